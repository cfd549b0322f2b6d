/*
 * Shows the login form and posts the username, the password and Common.token as JSON through the
 * shared HttpUtil client. A status of 1 in the answer stores uid and ukey in Common and closes the
 * screen. Any other answer shows the server's enmsg, and a network failure shows a fixed toast.
 * The remaining buttons close the screen or open registration and password recovery.
 */
package com.fk.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    EditText etUsername;
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.rl_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    /**
     * The checks run in order (username, then password, then token), and the first one that fails
     * shows its toast and stops. Common.token is only set once MainActivity's token request has
     * succeeded, so logging in before that is refused here without a request.
     */
    private void login() {
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        if (username.length() == 0) {
            showTig("username is empty");
            return;
        }
        if (password.length() == 0) {
            showTig("password is empty");
            return;
        }
        if (Common.token == null) {
            showTig("token is empty");
            return;
        }
        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("token", Common.token);
            jsonSend.put("username", username);
            jsonSend.put("password", password);
        } catch (Exception e) {
        }
        Request request = new Request.Builder().url("https://api.example/act/login")
                .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
                .build();
        // OkHttp runs enqueue callbacks on a background thread, which is why every message goes
        // through showTig and its runOnUiThread.
        HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                showTig("Please connect the network ...");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx status closes the body before throwing, so the connection is released.
                // No toast is shown in this case.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }
                try {
                    JSONObject jsonRes = new JSONObject(response.body().string());
                    System.out.println("jsonRes.toString():" + jsonRes.toString());
                    // Success is status 1. A missing status defaults to 0 and is handled as a
                    // refusal. A missing enmsg becomes an empty string, and showTig only prints
                    // it.
                    if (jsonRes.optInt("status", 0) == 1) {
                        // optInt returns 0 when id is absent, and MainActivity.go treats a uid of
                        // 0 as no session.
                        Common.uid = jsonRes.optInt("id");
                        Common.ukey = jsonRes.optString("ukey");
                        finish();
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
     * Callable from the network thread, because the toast is posted to the UI thread. A null or
     * empty message is only printed to the console.
     */
    private void showTig(final String msg) {
        System.out.println("showTig msg:" + msg);
        if (msg != null && msg.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
