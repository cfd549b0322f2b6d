/*
 * Registration screen: it collects username, contact, company, phone, email, password and
 * confirmation, plus a country code chosen from a bottom popup picker. The list of codes is
 * fetched once in onCreate by synGetcodes into arrZoneCode; opening the picker turns that array
 * into rows, and confirming a row copies its code into zone_code. register checks the fields in a
 * fixed order and posts them with the token, then shows the server's message in a dialog. Closing
 * the dialog after a successful registration also finishes the activity. The username and both
 * password fields drop trailing characters that are not ASCII letters or digits.
 */
package com.fk.base;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class RegisterActivity extends BaseActivity {
	/**
	 * Bottom popup that hosts the picker layout; showPop turns on the grey llBg overlay and the
	 * dismiss listener turns it off again.
	 */
	PopupWindowFromBottom menuWindow;
	RelativeLayout rlCountry;
	TextView tvCountry;
	ImageView ivCountry;
	/**
	 * Index into arrZoneCode of the last confirmed choice; it starts at 0 and preselects the
	 * picker row the next time it opens.
	 */
	int cur_selected_index;
	/**
	 * Track whether each password field is currently shown as plain text; every tap on its eye
	 * button flips the value.
	 */
	boolean is_show_pwd = false;
	boolean is_show_cpwd = false;

	ImageView btnClearUsername, btnClearInput, btnShowPwd, btnClearInputC, btnShowPwdC;
	EditText etUsername, etContact, etCompany, etPhone, etEmail, etPassword, etCPassword;
	/**
	 * Stays empty until a country row is confirmed, and register refuses to send while it is
	 * empty.
	 */
	String zone_code = "";
	/**
	 * Starts empty, so the picker opens with no rows until synGetcodes has replaced this array.
	 */
	JSONArray arrZoneCode = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		etUsername = findViewById(R.id.etUsername);
		etContact = findViewById(R.id.etContact);
		etCompany = findViewById(R.id.etCompany);
		etPhone = findViewById(R.id.etPhone);
		etEmail = findViewById(R.id.etEmail);
		etPassword = findViewById(R.id.etPassword);
		etCPassword = findViewById(R.id.etCPassword);
		btnClearUsername = findViewById(R.id.btnClearUsername);
		btnClearInput = findViewById(R.id.btnClearInput);
		btnShowPwd = findViewById(R.id.btnShowPwd);
		btnClearInputC = findViewById(R.id.btnClearInputC);
		btnShowPwdC = findViewById(R.id.btnShowPwdC);
		etUsername.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (etUsername.getText().toString().length() > 0) {
					btnClearUsername.setVisibility(View.VISIBLE);
				} else {
					btnClearUsername.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					String sEditable = editable.toString();
					// Looks only at the last character; when the text becomes empty, substring(-1,
					// 0) throws and the catch leaves the field as it is.
					char sub = sEditable.substring(sEditable.length() - 1, sEditable.length()).toCharArray()[0];
					// Keeps '0'-'9', 'A'-'Z' and 'a'-'z'. Deleting from the Editable calls this
					// watcher again, so after a paste of "ab--" both dashes are removed, leaving
					// "ab", while "a-b" is kept whole because it ends in a letter.
					if (sub >= 48 && sub <= 57) {
						return;
					}
					if (sub >= 65 && sub <= 90) {
						return;
					}
					if (sub >= 97 && sub <= 122) {
						return;
					}
					editable.delete(sEditable.length() - 1, sEditable.length());
				} catch (Exception e2) {
				}
			}
		});
		// Same clear and show buttons and the same trailing-character filter as the username
		// field, applied to the password.
		etPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (etPassword.getText().toString().length() > 0) {
					btnClearInput.setVisibility(View.VISIBLE);
					btnShowPwd.setVisibility(View.VISIBLE);
				} else {
					btnClearInput.setVisibility(View.INVISIBLE);
					btnShowPwd.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					String sEditable = editable.toString();
					char sub = sEditable.substring(sEditable.length() - 1, sEditable.length()).toCharArray()[0];
					if (sub >= 48 && sub <= 57) {
						return;
					}
					if (sub >= 65 && sub <= 90) {
						return;
					}
					if (sub >= 97 && sub <= 122) {
						return;
					}
					editable.delete(sEditable.length() - 1, sEditable.length());
				} catch (Exception e2) {
				}
			}
		});
		// Same rules for the confirmation field, which has its own clear and show buttons.
		etCPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (etCPassword.getText().toString().length() > 0) {
					btnClearInputC.setVisibility(View.VISIBLE);
					btnShowPwdC.setVisibility(View.VISIBLE);
				} else {
					btnClearInputC.setVisibility(View.INVISIBLE);
					btnShowPwdC.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					String sEditable = editable.toString();
					char sub = sEditable.substring(sEditable.length() - 1, sEditable.length()).toCharArray()[0];
					if (sub >= 48 && sub <= 57) {
						return;
					}
					if (sub >= 65 && sub <= 90) {
						return;
					}
					if (sub >= 97 && sub <= 122) {
						return;
					}
					editable.delete(sEditable.length() - 1, sEditable.length());
				} catch (Exception e2) {
				}
			}
		});
		btnClearUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etUsername.setText("");
			}
		});
		btnClearInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etPassword.setText("");
			}
		});
		btnShowPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				is_show_pwd = !is_show_pwd;
				if (is_show_pwd) {
					// Switching the input type changes whether the characters are masked; the eye
					// icon changes with it to show the current mode.
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					btnShowPwd.setImageResource(R.mipmap.eye_b);
				} else {
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					btnShowPwd.setImageResource(R.mipmap.eye_g);
				}
			}
		});
		btnClearInputC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etCPassword.setText("");
			}
		});
		btnShowPwdC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				is_show_cpwd = !is_show_cpwd;
				if (is_show_cpwd) {
					etCPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					btnShowPwdC.setImageResource(R.mipmap.eye_b);
				} else {
					etCPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					btnShowPwdC.setImageResource(R.mipmap.eye_g);
				}
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.rl_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});

		// Inflated without a parent because the layout is placed inside the popup window rather
		// than in this activity's view tree.
		picker = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.picker_content, null);
		picker_cancel = picker.findViewById(R.id.picker_cancel);
		picker_done = picker.findViewById(R.id.picker_done);
		menuWindow = new PopupWindowFromBottom(this, picker);
		// Runs however the popup closes, including Cancel, Done or a touch outside, so the overlay
		// never stays visible on its own.
		menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// 隐藏灰色背景
				findViewById(R.id.llBg).setVisibility(View.GONE);
			}
		});
		pickerscrlllview = picker.findViewById(R.id.pickerscrlllview);
		rlCountry = findViewById(R.id.rlCountry);
		tvCountry = findViewById(R.id.tvCountry);
		ivCountry = findViewById(R.id.ivCountry);
		rlCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds one row per array entry, titled as gj and code joined by " + ", with the
				// row's index as its id; entry 2 gets the id "2", which Done parses back.
				List<Pickers> list = new ArrayList<Pickers>();
				for (int i = 0; i < arrZoneCode.length(); i++) {
					String title = null;
					JSONObject obj = arrZoneCode.optJSONObject(i);
					if (obj != null) {
						title = obj.optString("gj", "") + " + " + obj.optString("code");
					}
					System.out.println("title:" + title);
					// An entry that is not an object still gets a row with an empty title, so row
					// ids keep matching array indices.
					if (title == null) {
						title = "";
					}
					list.add(new Pickers(title, "" + i));
				}
				pickerscrlllview.setData(list);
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
				Pickers pickers = pickerscrlllview.getSelectedPickers();
				if (pickers != null) {
					System.out.println("pickers!=null " + pickers.getShowId());
					try {
						// If the id does not parse, the previous index is kept and the range check
						// below decides whether it is used.
						cur_selected_index = Integer.parseInt(pickers.getShowId());
					} catch (Exception e) {
					}
					if (arrZoneCode != null && cur_selected_index >= 0 && cur_selected_index < arrZoneCode.length()) {
						JSONObject obj = arrZoneCode.optJSONObject(cur_selected_index);
						if (obj != null) {
							// A missing code stores an empty string, which shows the ivCountry
							// hint again and keeps register blocked.
							zone_code = obj.optString("code", "");
							tvCountry.setText(zone_code);
							if (zone_code != null && zone_code.length() > 0) {
								ivCountry.setVisibility(View.INVISIBLE);
							} else {
								ivCountry.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				// Closes the popup whether or not a row was selected.
				menuWindow.dismiss();
			}
		});

		// Fetched once per creation; without a token no request is made and the country list stays
		// empty.
		synGetcodes();

	}

	/* 底部弹出菜单 */
	private LinearLayout picker;
	private Button picker_cancel;
	private Button picker_done;
	/* 数据源的选择器 */
	private PickerScrollView pickerscrlllview;
	private static long back_pressed;

	/**
	 * Posts only the token; on a status of 1 the reply's "list" array replaces arrZoneCode, any
	 * other status keeps the old array, and a missing list becomes an empty one.
	 */
	private void synGetcodes() {
		System.out.println("Common.uid:" + Common.uid);
		if (Common.token != null) {
			JSONObject jsonSend = new JSONObject();
			try {
				jsonSend = new JSONObject();
				jsonSend.put("token", Common.token);
			} catch (Exception e2) {
			}
			Request request = new Request.Builder().url("https://api.example/act/getcodes")
					.post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
					.build();
			HttpUtil.getInstance(RegisterActivity.this).getHttpClient().newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					e.printStackTrace();
					showTig("Please connect the network ...");
				}

				@Override
				public void onResponse(Response response) throws IOException {
					if (response.isSuccessful()) {
						try {
							JSONObject jsonRes = new JSONObject(response.body().string());
							System.out.println("jsonRes.toString():" + jsonRes.toString());
							int status = jsonRes.optInt("status", 0);
							if (status == 1) {
								// Replaced on the OkHttp worker thread; the picker reads the new
								// array the next time rlCountry is tapped.
								arrZoneCode = jsonRes.optJSONArray("list");
								if (arrZoneCode == null) {
									arrZoneCode = new JSONArray();
								}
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
		}
	}

	/**
	 * register
	 */
	private void register() {
		// The checks run in field order and stop at the first failure, showing one dialog, so the
		// user is only told about the earliest missing value.
		final String username = etUsername.getText().toString();
		final String contact = etContact.getText().toString();
		final String company = etCompany.getText().toString();
		final String phone = etPhone.getText().toString();
		final String email = etEmail.getText().toString();
		final String password = etPassword.getText().toString();
		final String cpassword = etCPassword.getText().toString();
		if (username == null || username.length() == 0) {
			showTig("username is empty");
			return;
		}
		if (contact == null || contact.length() == 0) {
			showTig("contact is empty");
			return;
		}
		if (company == null || company.length() == 0) {
			showTig("company is empty");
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
		if (email == null || email.length() == 0) {
			showTig("email is empty");
			return;
		}
		if (password == null || password.length() == 0) {
			showTig("password is empty");
			return;
		}
		// Compared exactly; the password is already known to be non-empty here, so an empty
		// confirmation always fails.
		if (!password.equals(cpassword)) {
			showTig("confirm password is error");
			return;
		}
		// Checked after the form so that field errors are reported first; without a token no
		// request is built.
		if (Common.token == null) {
			showTig("token is empty");
			return;
		}
		System.out.println("login 1");
		JSONObject jsonSend = new JSONObject();
		try {
			jsonSend = new JSONObject();
			jsonSend.put("token", Common.token);
			jsonSend.put("username", username);
			jsonSend.put("company", company);
			jsonSend.put("nickname", contact);
			// The chosen country code goes to the server as "area".
			jsonSend.put("area", zone_code);
			jsonSend.put("phone", phone);
			jsonSend.put("email", email);
			jsonSend.put("password", password);
			// The confirmation is sent together with the password.
			jsonSend.put("qrpassword", cpassword);
		} catch (Exception e2) {
		}
		System.out.println("login 2");
		Request request = new Request.Builder().url("https://api.example/act/reg")
				.post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
				.build();
		System.out.println("login 3");
		HttpUtil.getInstance(RegisterActivity.this).getHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				e.printStackTrace();
				System.out.println("login 4");
				showTig("Please connect the network ...");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					System.out.println("login 5");
					try {
						JSONObject jsonRes = new JSONObject(response.body().string());
						int status = jsonRes.optInt("status", 0);
						// The same enmsg is used for success and failure; on success with an empty
						// message no dialog appears and the activity stays open.
						String enmsg = jsonRes.optString("enmsg");
						if (status == 1) {
							showTigWithFinish(enmsg);
						} else {
							showTig(enmsg);
						}
					} catch (Exception e) {
					}
				} else {
					response.body().close();
					throw new IOException("Unexpected code " + response);
				}
			}
		});
		System.out.println("login 6");
	}

	/* 显示底部菜单 */
	private void showPop() {
		// The overlay is shown first and then the popup, anchored at the bottom centre of ll_reg.
		findViewById(R.id.llBg).setVisibility(View.VISIBLE);
		menuWindow.showAtLocation((View) findViewById(R.id.ll_reg), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Shows the message in a dialog with the dialog_tig layout; empty messages are ignored, and
	 * nothing is shown once the activity is finishing.
	 */
	private void showTig(final String msg) {
		System.out.println("showTig msg:" + msg);
		if (msg != null && msg.length() > 0) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {//用户已离开本页时不再弹框
						return;
					}
					final AlertDialog dialog = new AlertDialog.Builder(RegisterActivity.this).create();
					// The custom layout is set after show() so that the AlertDialog's own content
					// setup during show does not replace it.
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_tig);
					WindowManager.LayoutParams param = window.getAttributes();
					// Width is Common.getWidth minus Common.dp2px of 30; if these return 1080 and
					// 90, the dialog is 990 pixels wide.
					param.width = Common.getWidth(RegisterActivity.this) - Common.dp2px(RegisterActivity.this, 30);
					window.setAttributes(param);
					TextView tv_dialog_message = window.findViewById(R.id.tv_dialog_message);
					tv_dialog_message.setText(msg);
					LinearLayout llCancel = window.findViewById(R.id.llCancel);
					llCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// Hides the soft keyboard so that it does not cover the dialog.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
					}
				}
			});
		}
	}

	/**
	 * Same dialog as showTig, except that closing it also ends the activity; it is used only when
	 * registration succeeded.
	 */
	private void showTigWithFinish(final String msg) {
		System.out.println("showTig msg:" + msg);
		if (msg != null && msg.length() > 0) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					final AlertDialog dialog = new AlertDialog.Builder(RegisterActivity.this).create();
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_tig);
					WindowManager.LayoutParams param = window.getAttributes();
					param.width = Common.getWidth(RegisterActivity.this) - Common.dp2px(RegisterActivity.this, 30);
					window.setAttributes(param);
					TextView tv_dialog_message = window.findViewById(R.id.tv_dialog_message);
					tv_dialog_message.setText(msg);
					LinearLayout llCancel = window.findViewById(R.id.llCancel);
					llCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Finishing after dismissing returns the user to the previous screen
							// once they have read the success message.
							finish();
						}
					});
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
					}
				}
			});
		}
	}

}
