/*
 * Drives a two-step password-reset screen: the first panel collects an email and a verification
 * code, and the second collects a new password typed twice. The code button posts the email and
 * the shared Common.token to one endpoint, and a success status starts a 60-second cooldown held
 * in down_time. A background thread lowers that cooldown once a second and mirrors it on the
 * button label. The reset action checks the fields, posts email, code and new password to a second
 * endpoint, and on success shows a dialog whose dismissal finishes the activity. Validation errors
 * and server replies all reach the user through showTig, which moves dialog work onto the UI
 * thread.
 */
package com.fk.base;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity  {

    /**
     * The send action hides llFirst and shows llSecond; nothing in this class switches them back.
     */
    LinearLayout llFirst,llSecond;

    /**
     * etEmailShow only echoes the email on the second panel; reset() still reads etEmail and
     * etCode, which stay filled while their panel is hidden.
     */
    EditText etEmail,etCode,etEmailShow,etNewPassword,etConfirmNewPassword;

    Button btnGetCode;
    ImageView btnClearUsername;
    private static long back_pressed;

    /**
     * Loop condition for the countdown thread started in onCreate; onDestroy clears it so the loop
     * ends after its current iteration.
     */
    boolean is_thread_runnging = true;
    /**
     * Seconds left before another code request is allowed, shared between the ticker thread, the
     * network callback and the UI thread. The ticker keeps subtracting below zero between
     * requests, so every check treats any value of 0 or less as ready. Example: a success sets 60,
     * the first tick shows "59 seconds...", and the sixtieth tick reaches 0 and restores the
     * button text.
     */
    volatile int down_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgotpassword);

        llFirst = findViewById(R.id.llFirst);
        llSecond = findViewById(R.id.llSecond);
        etEmail = findViewById(R.id.etEmail);
        etCode = findViewById(R.id.etCode);

        etEmailShow = findViewById(R.id.etEmailShow);

        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmNewPassword = findViewById(R.id.etConfirmNewPassword);
        btnGetCode = findViewById(R.id.btnGetCode);

        btnClearUsername = findViewById(R.id.btnClearUsername);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field rather than s; INVISIBLE keeps the clear button's space in the
                // layout, so the row does not shift as text appears.
                if (etEmail.getText().toString().length() > 0) {
                    btnClearUsername.setVisibility(View.VISIBLE);
                } else {
                    btnClearUsername.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnClearUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Setting empty text fires onTextChanged above, which hides the clear button
                // again.
                etEmail.setText("");
            }
        });

        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during a running cooldown are dropped silently; the label already shows the
                // remaining seconds.
                if (down_time <= 0) {
                    getCode();
                }

            }
        });

        findViewById(R.id.rl_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This step makes no network call: it only checks that both fields are non-empty,
                // and the code is first checked by the server during reset().
                String edit_email = etEmail.getText().toString();
                String edit_code = etCode.getText().toString();

                if (edit_email == null || edit_email.length() == 0) {
                    showTig("email is empty");
                } else if (edit_code == null || edit_code.length() == 0) {
                    showTig("code is empty");
                } else {
                    etEmailShow.setText(edit_email);
                    llFirst.setVisibility(View.GONE);
                    llSecond.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.rl_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

        // Countdown ticker for the "get code" button, runs until the activity is destroyed
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (is_thread_runnging) {
                    try {
                        // Sleeping before the decrement means the first change shows about one
                        // second after the thread starts; an interrupt is ignored and the loop
                        // simply continues.
                        Thread.sleep(1000);
                    } catch (Exception e) {}

                    synchronized (ForgotPasswordActivity.this) {//与收到验证码时的置 60 互斥
                        // The decrement runs on the ticker thread while the network callback
                        // writes 60; sharing the activity lock keeps that write from being lost
                        // between the read and write of the decrement.
                        down_time--;
                    }

                    // Views may only be touched on the UI thread; down_time is read again there
                    // and may already hold a newer value.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (down_time > 0) {
                                btnGetCode.setText(down_time + " seconds...");
                            } else {
                                btnGetCode.setText("Get verification code");
                            }
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread sees the flag only after its current sleep, so the loop can run one more
        // iteration after destruction.
        is_thread_runnging = false;
    }

    /**
     * Returns right after enqueueing; the outcome arrives later on an OkHttp worker thread, which
     * is why every message goes through showTig.
     */
    private void getCode() {
        String edit_email = etEmail.getText().toString();

        if (edit_email == null || edit_email.length() == 0) {
            showTig("email is empty");
        } else if (Common.token == null) {
            showTig("token is empty");
        } else {

            JSONObject obj_json_login = new JSONObject();
            try {
                obj_json_login = new JSONObject();
                obj_json_login.put("token", Common.token);
                obj_json_login.put("email", edit_email);
            } catch (Exception e) {

            }

            String url = "https://api.example/act/findpw";
            // Uses the OkHttp 2 API: RequestBody.create takes the media type first, and the body
            // is the JSON {"token", "email"} object as text.
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), obj_json_login.toString()))
                    .build();


            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    System.out.println("onFailure..");
                    // Called for transport errors such as no connection or a timeout, not for
                    // server error statuses.
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // A non-2xx reply closes the body to free the connection and then throws out
                    // of the callback, so the user sees no dialog for it.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }
                    System.out.println("login 5");

                    try {
                        String str_body = response.body().string();

                        System.out.println("str_body:" + str_body);

                        JSONObject obj = new JSONObject(str_body);

                        // A missing status defaults to 0, so only an explicit 1 counts as success
                        // and starts the cooldown.
                        int status = obj.optInt("status", 0);
                        if (status == 1) {
                            // Same lock as the ticker's decrement, so the next tick shows 59.
                            synchronized (ForgotPasswordActivity.this) {
                                down_time = 60;
                            }
                            showTig("email is send");
                        } else {
                            // optString returns "" when enmsg is absent, and showTig ignores empty
                            // text; for example {"status":0} produces no dialog at all.
                            String enmsg = obj.optString("enmsg");
                            showTig(enmsg);
                        }

                    } catch (Exception e) {}

                }
            });

            System.out.println("login 6");
        }
    }

    /**
     * Checks run in order and stop at the first failure, so the user sees one message per tap.
     */
    private void reset() {
        String edit_email = etEmail.getText().toString();
        String edit_code = etCode.getText().toString();

        String new_password = etNewPassword.getText().toString();
        String confirm_new_new_password = etConfirmNewPassword.getText().toString();

        if (edit_email == null || edit_email.length() == 0) {
            showTig("email is empty");
        } else if (edit_code == null || edit_code.length() == 0) {
            showTig("code is empty");
        } else if (new_password == null || new_password.length() == 0) {
            showTig("new password is empty");
        } else if (confirm_new_new_password == null || confirm_new_new_password.length() == 0) {
            showTig("confirm new password is empty");
        } else if (!confirm_new_new_password.equals(new_password)) {
            showTig("confirm new password is error");
        } else if (Common.token == null) {
            System.out.println("token is null");
        } else {

            JSONObject obj_json_login = new JSONObject();
            try {
                obj_json_login = new JSONObject();
                obj_json_login.put("token", Common.token);

                obj_json_login.put("email", edit_email);
                // The server receives the code as "vcode" together with the email it was sent to;
                // this is where the code is actually checked.
                obj_json_login.put("vcode", edit_code);

                obj_json_login.put("newpassword", new_password);
            } catch (Exception e) {

            }

            String url = "https://api.example/act/findsetpw";
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), obj_json_login.toString()))
                    .build();


            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    System.out.println("onFailure");
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }


                    try {
                        String str_body = response.body().string();

                        JSONObject obj = new JSONObject(str_body);

                        int status = obj.optInt("status", 0);
                        // Success uses the finishing variant, so closing the dialog also leaves
                        // this screen.
                        if (status == 1) {
                            showTigWithFinish("reset success");
                        } else {
                            String enmsg = obj.optString("enmsg");
                            showTig(enmsg);
                        }

                    } catch (Exception e) {

                    }

                }
            });

            System.out.println("login 6");
        }
    }

    /**
     * Can be called from any thread: null or empty text is only logged, and anything else builds a
     * dialog on the UI thread. Each call creates a new dialog, so several quick messages stack on
     * top of each other.
     */
    private void showTig(String msg) {
        System.out.println("showTig msg:" + msg);

        if (msg != null && msg.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {//用户已离开本页时不再弹框
                        return;
                    }
                    final AlertDialog dialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                    // The dialog is shown before its content is replaced, because AlertDialog
                    // installs its own layout when first shown and would overwrite an earlier
                    // setContentView.
                    dialog.show();
                    Window window =  dialog.getWindow();
                    window.setContentView(R.layout.dialog_tig);
                    WindowManager.LayoutParams p = window.getAttributes(); //获取对话框当前的参数值
                    p.width = Common.getWidth(ForgotPasswordActivity.this) - Common.dp2px(ForgotPasswordActivity.this,30); //屏幕宽度减去30dp
                    window.setAttributes(p);

                    TextView tv_message = window.findViewById(R.id.tv_dialog_message);
                    tv_message.setText(msg);

                    LinearLayout llCancel = window.findViewById(R.id.llCancel);
                    llCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // Hides the keyboard using the activity's own decor-view token so the dialog
                    // is not partly covered by the input method.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Hide the soft keyboard
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });

        }
    }



    /**
     * Same dialog as showTig, except that closing it also finishes the activity.
     */
    private void showTigWithFinish(String msg) {
        System.out.println("showTig msg:" + msg);

        if (msg != null && msg.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    final AlertDialog dialog = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                    dialog.show();
                    Window window =  dialog.getWindow();
                    window.setContentView(R.layout.dialog_tig);
                    WindowManager.LayoutParams p = window.getAttributes(); //获取对话框当前的参数值
                    p.width = Common.getWidth(ForgotPasswordActivity.this) - Common.dp2px(ForgotPasswordActivity.this,30); //屏幕宽度减去30dp
                    window.setAttributes(p);

                    TextView tv_message = window.findViewById(R.id.tv_dialog_message);
                    tv_message.setText(msg);

                    LinearLayout llCancel = window.findViewById(R.id.llCancel);
                    llCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Dismissing first closes the dialog window before the activity is
                            // torn down.
                            finish();
                        }
                    });

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Hide the soft keyboard
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });

        }
    }


}
