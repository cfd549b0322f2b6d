/*
 * Loads the signed-in member's profile from the server each time the screen resumes and shows
 * username, contact, company, phone and email. getMember posts the stored credentials from Common,
 * and on a status of 1 keeps the whole reply in jsonRes before filling the text views on the UI
 * thread. The edit button hands that same JSON, as a string, to UpdateProfileActivity, so it stays
 * inert until one load has succeeded. Network errors and server messages are shown as toasts
 * through showTig.
 */
package com.fk.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class PersonalSettingActivity extends BaseActivity {
	TextView tvUsername;
	TextView tvContact;
	TextView tvEmail;
	TextView tvPhone;
	TextView tvCompany;
	/**
	 * Last reply whose status was 1; null until the first successful load, and written from the
	 * network callback thread.
	 */
	JSONObject jsonRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_setting);

		tvUsername = findViewById(R.id.tvUsername);
		tvContact = findViewById(R.id.tvContact);
		tvCompany = findViewById(R.id.tvCompany);
		tvPhone = findViewById(R.id.tvPhone);
		tvEmail = findViewById(R.id.tvEmail);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (jsonRes != null) {
					Intent intent = new Intent(PersonalSettingActivity.this, UpdateProfileActivity.class);
					// Sent as text because Intent extras cannot carry a JSONObject; the receiver
					// has to parse it back.
					intent.putExtra("profile", jsonRes.toString());
					startActivity(intent);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume, not only in onCreate, refreshes the fields when the user
		// comes back from the edit screen.
		getMember();
	}

	private void getMember() {
		System.out.println("Common.uid:" + Common.uid);
		// Sends no request unless there is a token, a positive uid and a non-empty ukey; otherwise
		// the fields keep whatever they showed before.
		if (Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0) {
			JSONObject jsonSend = new JSONObject();
			try {
				jsonSend = new JSONObject();
				jsonSend.put("token", Common.token);
				jsonSend.put("id", Common.uid);
				jsonSend.put("ukey", Common.ukey);
			} catch (Exception e2) {
			}
			Request request = new Request.Builder().url("https://api.example/act/member")
					.post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
					.build();
			// enqueue returns at once and the callbacks run on an OkHttp worker thread, so every
			// view change below goes through runOnUiThread.
			HttpUtil.getInstance(PersonalSettingActivity.this).getHttpClient().newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
					System.out.println("onFailure..");
					showTig("Please connect the network ...");
				}

				@Override
				public void onResponse(Response response) throws IOException {
					if (response.isSuccessful()) {
						System.out.println("login 5");
						try {
							JSONObject jsonRet = new JSONObject(response.body().string());
							System.out.println("jsonRes.toString():" + jsonRet.toString());
							int status = jsonRet.optInt("status", 0);
							if (status == 1) {
								// Assigned before posting the runnable so that the runnable reads
								// the new reply.
								jsonRes = jsonRet;//只有资料才交给编辑页
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											String username = jsonRes.optString("username");
											String nickname = jsonRes.optString("nickname");
											String company = jsonRes.optString("company");
											// With area "86" and phone "1234" the phone view shows
											// "86-1234"; a missing area gives "-1234".
											String area = jsonRes.optString("area", "");
											String phone = jsonRes.optString("phone");
											String email = jsonRes.optString("email");
											// optString returns an empty string for a missing key,
											// so these checks pass and a missing field clears its
											// view.
											if (username != null) {
												tvUsername.setText(username);
											}
											if (nickname != null) {
												tvContact.setText(nickname);
											}
											if (company != null) {
												tvCompany.setText(company);
											}
											if (phone != null) {
												tvPhone.setText(area + "-" + phone);
											}
											if (email != null) {
												tvEmail.setText(email);
											}
										} catch (Exception e) {
										}
									}
								});
							} else {
								// A status other than 1 shows the server's enmsg; an empty or
								// absent message shows nothing.
								String enmsg = jsonRet.optString("enmsg");
								showTig(enmsg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
				}
			});
			System.out.println("login 6");
		} else {
			System.out.println("token is null");
		}
	}

	/**
	 * Toasts only non-empty messages and can be called from any thread because it posts to the UI
	 * thread.
	 */
	private void showTig(final String msg) {
		System.out.println("showTig msg:" + msg);
		if (msg != null && msg.length() > 0) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PersonalSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
