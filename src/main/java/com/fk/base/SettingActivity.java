/*
 * Settings screen that links its buttons to navigation, a feedback entry that requires login,
 * cache clearing and a version label. Feedback opens only when Common holds a non-null token, a
 * positive uid and a non-empty ukey; otherwise the login screen starts instead. Cache clearing
 * first empties the image loader's disk cache. It then recursively deletes the internal cache
 * directory, and the external one as well when external storage is mounted.
 */
package com.fk.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, GoodsListActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.rl_Feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the login test: all three Common values must be present. Any missing one
                // sends the user to login rather than to feedback.
                if (Common.token == null || Common.uid <= 0 || Common.ukey == null || Common.ukey.length() <= 0) {
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.rl_CleanUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageLoader.getInstance().clearDiskCache();
                // deleteDir removes the cache directory itself as well as its contents, because it
                // ends with dir.delete().
                deleteDir(getCacheDir());
                // The external cache is touched only when the storage state reads MEDIA_MOUNTED.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    deleteDir(getExternalCacheDir());
                }
                // The toast appears whatever deleteDir returned; a failed deletion is not
                // reported.
                Toast.makeText(SettingActivity.this, "Clean up cache Success", Toast.LENGTH_SHORT).show();
            }
        });

        String str_version = Common.getAppVersionName(SettingActivity.this);
        System.out.println("str_version:" + str_version);
        // The version label keeps its layout text when no version name comes back.
        if (str_version != null) {
            ((TextView)findViewById(R.id.tv_version)).setText("Version Number " + str_version);
        }
    }

    /**
     * Deletes depth first: each child goes before its parent, because File.delete fails on a
     * non-empty directory. It returns false at the first child that cannot be deleted and leaves
     * the rest in place. A plain file skips the loop and is deleted directly, and null yields
     * false.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }
}
