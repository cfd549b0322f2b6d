/*
 * Profile editing screen. It prefills its fields from a JSON string in the launching intent's
 * "profile" extra, fetches country codes from the backend, and lets the user pick one from a
 * bottom popup picker. It then posts the edited profile back. The chosen code lives in zone_code,
 * which starts as the profile's "area" value and is replaced only when the picker's done button is
 * pressed. The code list arrives asynchronously in arrZoneCode, and until then the picker is built
 * from an empty array. Network callbacks run off the UI thread, so their messages go through
 * showTig, which posts toasts to the UI thread.
 */
package com.fk.base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fk.base.view.PopupWindowFromBottom;
import com.pickerscrollview.bean.Pickers;
import com.pickerscrollview.views.PickerScrollView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProfileActivity extends BaseActivity {
    EditText etUsername, etContact, etCompany, etPhone , etEmail;
    TextView tvCountry;
    JSONObject jsonRes;
    /**
     * Country code sent as "area". While it is empty, updateinfo refuses to submit.
     */
    String zone_code = "";
    /**
     * Starts as an empty array so that building the picker and checking an index work before the
     * fetch completes.
     */
    JSONArray arrZoneCode = new JSONArray();

    RelativeLayout rlCountry;
    private Button picker_cancel, picker_done;
    private LinearLayout picker;
    PopupWindowFromBottom menuWindow;
    ImageView ivCountry;
    RelativeLayout rl_confirm;
    private PickerScrollView pickerscrlllview;
    /**
     * Index into arrZoneCode last confirmed with done. It is used to reopen the picker at that
     * row.
     */
    int cur_selected_index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        etUsername = findViewById(R.id.etUsername);
        etContact = findViewById(R.id.etContact);
        etCompany = findViewById(R.id.etCompany);
        tvCountry = findViewById(R.id.tvCountry);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.rl_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateinfo();
            }
        });

        // Inflated with no parent because the view is hosted by the popup window, not by the
        // activity layout.
        picker = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.picker_content, null);
        picker_cancel = picker.findViewById(R.id.picker_cancel);
        picker_done = picker.findViewById(R.id.picker_done);
        menuWindow = new PopupWindowFromBottom(UpdateProfileActivity.this, picker);
        // Hides llBg, the view that showPop made visible, however the popup is closed.
        menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                findViewById(R.id.llBg).setVisibility(View.GONE);
            }
        });
        pickerscrlllview = picker.findViewById(R.id.pickerscrlllview);
        rlCountry = findViewById(R.id.rlCountry);
        tvCountry= findViewById(R.id.tvCountry);
        ivCountry= findViewById(R.id.ivCountry);
        rlCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are rebuilt on every tap, so they reflect whatever arrZoneCode holds at
                // that moment. Each row's id is its array index as text. For example, entry 2
                // {"gj":"A","code":"1"} becomes title "A + 1" with id "2", which lets done map the
                // selection back.
                List<Pickers> list = new ArrayList<>();

                for (int i = 0; i < arrZoneCode.length(); ++i) {
                    String title = null;
                    JSONObject obj = arrZoneCode.optJSONObject(i);
                    if (obj != null) {
                        // A missing "gj" contributes an empty string. Entries that are not objects
                        // get an empty title but still keep their index.
                        title = obj.optString("gj", "") + " + " + obj.optString("code");
                    }
                    System.out.println("title:" + title);
                    if (title == null) {
                        title = "";
                    }
                    list.add(new Pickers(title, "" + i));
                }

                pickerscrlllview.setData(list);
                // Restores the last confirmed row. It is 0 on first open.
                pickerscrlllview.setSelected(cur_selected_index);

                showPop();
            }
        });

        picker_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuWindow.dismiss();
            }
        });
        picker_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected row's id is parsed back into an index. If parsing fails, the
                // previous index is kept.
                Pickers pickers = pickerscrlllview.getSelectedPickers();
                if (pickers != null) {
                    System.out.println("pickers!=null " + pickers.getShowId());
                    try {
                        cur_selected_index = Integer.parseInt(pickers.getShowId());
                    }
                    catch (Exception ex) {}
                    // The bounds check guards against the list having changed since the picker was
                    // filled.
                    if (arrZoneCode != null && cur_selected_index >= 0 && cur_selected_index < arrZoneCode.length()) {
                        JSONObject obj = arrZoneCode.optJSONObject(cur_selected_index);
                        if (obj != null) {
                            // The code replaces zone_code and the label. The arrow icon is hidden
                            // once a non-empty code is shown and appears again when the code is
                            // empty.
                            zone_code = obj.optString("code", "");
                            tvCountry.setText(zone_code);
                            if(zone_code!=null&&zone_code.length()>0){
                                ivCountry.setVisibility(View.INVISIBLE);
                            }else{
                                ivCountry.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }
                // Dismisses in every case, including when no row was selected.
                menuWindow.dismiss();
            }
        });
        try {
            // If the extra is absent or is not valid JSON, the constructor throws. The catch then
            // logs it and the fields keep their layout text, while the code fetch below still
            // runs.
            jsonRes = new JSONObject(getIntent().getStringExtra("profile"));
            // optString returns an empty string for a missing key, so absent profile fields end up
            // as empty text.
            String username = jsonRes.optString("username");
            String nickname = jsonRes.optString("nickname");
            String company = jsonRes.optString("company");
            zone_code = jsonRes.optString("area", "");
            String phone = jsonRes.optString("phone");
            String email = jsonRes.optString("email");
            System.out.println("username:" + username + " nickname:" + nickname + " company:" + company
                    + " zone_code:" + zone_code + " phone:" + phone + " email:" + email);
            if (username != null) {
                etUsername.setText(username);
            }
            if (nickname != null) {
                etContact.setText(nickname);
            }
            if (company != null) {
                etCompany.setText(company);
            }
            // Shows the arrow icon only when the profile has no area yet, matching the rule used
            // by the done button.
            if (zone_code != null && zone_code.length() > 0) {
                tvCountry.setText(zone_code);
                ivCountry.setVisibility(View.INVISIBLE);
            } else {
                ivCountry.setVisibility(View.VISIBLE);
            }
            if (phone != null) {
                etPhone.setText(phone);
            }
            if (email != null) {
                etEmail.setText(email);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the code fetch after prefill. Picker taps before it finishes show an empty or
        // partial list.
        synGetcodes();
    }

    private void showPop() {
        findViewById(R.id.llBg).setVisibility(View.VISIBLE);
        // Anchored to the root layout at bottom centre with no offset.
        menuWindow.showAtLocation((View) findViewById(R.id.ll_update_profile), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Runs only when Common.token is set, and sends just that token. A response with status 1
     * replaces arrZoneCode with its "list", or with an empty array when "list" is absent. Any
     * other status leaves the current array unchanged. A non-2xx reply closes the body and throws
     * from the callback, so the array again stays as it was.
     */
    private void synGetcodes() {
        System.out.println("Common.uid:" + Common.uid);
        if (Common.token != null ) {
            JSONObject jsonSend = new JSONObject();
            try {
                jsonSend = new JSONObject();
                jsonSend.put("token", Common.token);
            }
            catch (Exception ef) {}

            // The JSON payload is posted with a JSON media type. Both requests on this screen are
            // built the same way.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString());
            Request request = new Request.Builder()
                    .url("https://api.backend.example/act/getcodes")
                    .post(body)
                    .build();
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    showTig("Please connect the network ...");
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }
                    try {
                        // This local jsonRes shadows the field holding the profile, which is left
                        // untouched.
                        JSONObject jsonRes = new JSONObject(response.body().string());
                        System.out.println("jsonRes.toString():" + jsonRes.toString());
                        int status = jsonRes.optInt("status", 0);
                        if (status == 1) {
                            arrZoneCode = jsonRes.optJSONArray("list");
                            if (arrZoneCode == null) {
                                arrZoneCode = new JSONArray();
                            }
                        }
                    }
                    catch (Exception exx) {
                        exx.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checks contact, company, country and phone in that order and stops at the first empty one
     * with a message. The username and email fields are never sent. The request is sent only when
     * the login test passes; otherwise it only logs.
     */
    private void updateinfo() {
        String contact = etContact.getText().toString();
        String company=etCompany.getText().toString();
        String phone=etPhone.getText().toString();

        // This runs on the UI thread from a click, so Toast can be called directly here.
        if (contact == null || contact.length() == 0) {
            Toast.makeText(this, "contact is empty", Toast.LENGTH_SHORT).show();
            return;
        }


        if (company == null || company.length() == 0) {
            Toast.makeText(this, "company is empty", Toast.LENGTH_SHORT).show();
            return;
        }

        if (zone_code == null || zone_code.length() == 0) {
            showTig("Please Select The Country");
            return;
        }
        if (phone == null || phone.length() == 0) {
            showTig("phone is empty");
            return;
        }

        System.out.println("Common.uid:"+Common.uid);

        // Same login test as the feedback row on the settings screen: a token, a positive uid and
        // a non-empty ukey.
        if (Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0) {
            System.out.println("login 1");
            JSONObject jsonSend = new JSONObject();
            try {
                jsonSend = new JSONObject();
                jsonSend.put("token", Common.token);
                jsonSend.put("id", Common.uid);
                jsonSend.put("ukey", Common.ukey);
                jsonSend.put("company", company);
                jsonSend.put("nickname", contact);
                // The picked zone_code goes to the server under "area", the same key the profile
                // was read from.
                jsonSend.put("area", zone_code);
                jsonSend.put("phone", phone);
            } catch (Exception ee) {
            }

            System.out.println("login 2");

            RequestBody body = RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString());
            Request request = new Request.Builder()
                    .url("https://api.backend.example/act/updateinfo")
                    .post(body)
                    .build();

            System.out.println("login 3");
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    System.out.println("login 4");
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // A non-2xx reply closes the body and throws, so the user sees no message and
                    // the screen stays open.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }

                    System.out.println("login 5");
                    try {
                        JSONObject jsonRes = new JSONObject(response.body().string());
                        int status = jsonRes.optInt("status", 0);
                        // Status 1 shows a success toast and closes the screen. Any other status
                        // shows the server's "enmsg", and showTig skips it when it is empty.
                        if (status == 1) {
                            showTig("confirm success");
                            UpdateProfileActivity.this.finish();
                        } else {
                            String enmsg = jsonRes.optString("enmsg");
                            showTig(enmsg);
                        }
                    } catch (Exception eww) {
                    }
                }
            });
            System.out.println("login 6");
        } else {
            System.out.println("token is null");
        }
    }

    /**
     * Ignores null or empty messages. Posting through runOnUiThread lets the OkHttp callback
     * threads show toasts safely on the main thread.
     */
    private void showTig(final String msg) {
        System.out.println("showTig msg:" + msg);
        if (msg == null || msg.length() <= 0)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UpdateProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
