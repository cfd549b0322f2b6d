/*
 * Screens extending this class register a receiver for the "LOGINOUT" broadcast action for as long
 * as they exist.
 */
package com.fk.base;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fk.base.view.LoginOutBroadcastReceiver;

/**
 * 基类
 */
public class BaseActivity extends Activity {
    private LoginOutBroadcastReceiver loginOutBroadcastReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginOutBroadcastReceiver = new LoginOutBroadcastReceiver();
        registerReceiver(loginOutBroadcastReceiver, new IntentFilter("LOGINOUT"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same instance registered in onCreate; the two calls must stay paired or
        // the receiver leaks or unregistering throws.
        unregisterReceiver(loginOutBroadcastReceiver);
    }
}
