/*
 * Sets up the shared ImageLoader singleton with its default configuration once, when the
 * application process starts and before any activity runs.
 */
package com.fk.base;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        //displayImage 和 clearDiskCache 之前必须初始化
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
