/*
 * Ends the app by killing its own process whenever a broadcast reaches this receiver, without
 * looking at the intent.
 */
package com.fk.base.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到 LOGINOUT（权限弹窗的 EXIT）后退出应用
 */
public class LoginOutBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
