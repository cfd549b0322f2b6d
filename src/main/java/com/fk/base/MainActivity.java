/*
 * Home screen. On creation it requests a fresh token into Common.token. Each menu entry either
 * opens its screen or, for entries that need a session, opens login while none exists. Products
 * first fetches the goods categories with the token and hands them as a JSON string to
 * GoodsTypeActivity. Every request goes through post on the shared client, and the callbacks
 * report refusals and network failures via showTig.
 */
package com.fk.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：取 token，每个栏目一个入口
 */
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One listener serves every entry and dispatches on the clicked view's id.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tvProducts: synGoodsType(); break;
                    case R.id.tvSearch: go(GoodsListActivity.class, false); break;
                    case R.id.tvCatalog: go(CatalogActivity.class, true); break;
                    case R.id.tvCalculator: go(CalcalatorActivity.class, false); break;
                    case R.id.tvFavorite: go(FavoriteActivity.class, true); break;
                    case R.id.tvPersonal: go(PersonalSettingActivity.class, true); break;
                    case R.id.tvChangePassword: go(ChangePasswordActivity.class, true); break;
                    case R.id.tvAbout: go(AboutActivity.class, false); break;
                    case R.id.tvContact: go(ContactActivity.class, false); break;
                    case R.id.tvSetting: go(SettingActivity.class, false); break;
                    case R.id.tvLogin: go(LoginActivity.class, false); break;
                }
            }
        };
        // Each id here must exist in activity_main; otherwise findViewById returns null and
        // setOnClickListener throws.
        int[] ids = {R.id.tvProducts, R.id.tvSearch, R.id.tvCatalog, R.id.tvCalculator, R.id.tvFavorite, R.id.tvPersonal,
                R.id.tvChangePassword, R.id.tvAbout, R.id.tvContact, R.id.tvSetting, R.id.tvLogin};
        for (int id : ids) {
            findViewById(id).setOnClickListener(onClick);
        }
        // Runs after the listeners are set. Until the answer arrives Common.token stays null, so
        // Products does nothing and login refuses with "token is empty".
        synToken();
    }

    //未登录时跳到登陆页面
    private void go(Class<?> cls, boolean needLogin) {
        // A session counts only when a token, a positive uid and a non-empty ukey are all present,
        // so a uid of 0 left by a refused login still leads to login.
        if (needLogin && (Common.token == null || Common.uid <= 0 || Common.ukey == null || Common.ukey.length() <= 0)) {
            cls = LoginActivity.class;
        }
        startActivity(new Intent(MainActivity.this, cls));
    }

    private void synToken() {
        // The token request sends an empty JSON object. Status 1 overwrites Common.token, and any
        // other status shows the server's enmsg.
        post("https://api.example/act/token", new JSONObject(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                showTig("Please connect the network ...");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx answer is handled as in LoginActivity: the body is closed, the call
                // throws, and no toast appears.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }
                try {
                    JSONObject jsonRes = new JSONObject(response.body().string());
                    if (jsonRes.optInt("status", 0) == 1) {
                        Common.token = jsonRes.optString("token");
                        System.out.println("token:" + Common.token);
                    } else {
                        showTig(jsonRes.optString("enmsg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //商品分类
    private void synGoodsType() {
        // Without a token no request is sent and the user sees nothing, only a console line.
        if (Common.token == null) {
            System.out.println("token is null");
            return;
        }
        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("token", Common.token);
        } catch (Exception e) {
        }
        post("https://shop.example/act/goods_type", jsonSend, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                showTig("Please connect the network ...");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }
                try {
                    JSONObject jsonRes = new JSONObject(response.body().string());
                    System.out.println("jsonRes.toString():" + jsonRes.toString());
                    if (jsonRes.optInt("status", 0) == 1) {
                        JSONArray list = jsonRes.optJSONArray("list");
                        Intent intent = new Intent(MainActivity.this, GoodsTypeActivity.class);
                        intent.putExtra("sub_title", "Products");
                        // A missing list is passed as "[]", so the next screen always receives a
                        // JSON array string it can parse.
                        intent.putExtra("arr_son", list == null ? "[]" : list.toString());
                        startActivity(intent);
                    } else {
                        showTig(jsonRes.optString("enmsg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Serializes the JSON as the request body and enqueues it asynchronously. The callback alone
     * decides what happens with the answer.
     */
    private void post(String url, JSONObject jsonSend, Callback callback) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
                .build();
        HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * Same as LoginActivity.showTig: posted to the UI thread, and empty or null text is only
     * printed.
     */
    private void showTig(final String msg) {
        System.out.println("showTig msg:" + msg);
        if (msg != null && msg.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
