/*
 * Holds the session shared by all screens as static fields (token, uid, ukey) and offers small
 * display and format helpers.
 */
package com.fk.base;

import android.content.Context;

import java.util.Locale;

/**
 * 公共数据和工具
 */
public class Common {
    public static String token;
    public static int uid;
    public static String ukey;

    //manifest 的 versionName，失败时为 null
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    //屏幕宽度 px
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 gives 26.25 +
        // 0.5 = 26.75, so 26 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //保留 decimals 位小数，例如 3 和 2.5f 得到 "2.500"
    public static String decimalwithFormat(int decimals, float value) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
