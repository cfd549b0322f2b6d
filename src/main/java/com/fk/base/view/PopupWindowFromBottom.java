/*
 * Full-width popup as high as its content. The true passed to super makes it focusable, and the
 * transparent background is set so outside touches can dismiss it.
 */
package com.fk.base.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 底部弹出，宽度铺满，点击外部关闭
 */
public class PopupWindowFromBottom extends PopupWindow {
    public PopupWindowFromBottom(Activity context, View contentView) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
