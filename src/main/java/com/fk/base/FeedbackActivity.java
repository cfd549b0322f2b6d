/*
 * Sends the text typed on the screen to the server as feedback for the user held in Common, and
 * closes the screen once the server answers with status 1. The send button checks that the text is
 * non-empty and that token, uid and ukey are set, then posts JSON with those and the content. The
 * answer arrives on a background thread, so messages go through showTig.
 */
package com.fk.base;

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

public class FeedbackActivity extends BaseActivity {
	EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		etContent = findViewById(R.id.etContent);
		findViewById(R.id.rl_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				feedback();
			}
		});
	}

	/**
	 * Empty text gets a toast straight away, since this runs in a click handler on the UI thread;
	 * missing credentials are only logged and the user sees nothing.
	 */
	private void feedback(){
		String content = etContent.getText().toString();
		if(content != null && content.length() != 0){
			System.out.println("Common.uid:"+Common.uid);
			if(Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0){
				System.out.println("login 1");


				JSONObject json = new JSONObject();
				try{
					json = new JSONObject();
					json.put("token",Common.token);
					json.put("id",Common.uid);
					json.put("ukey", Common.ukey);
					json.put("content", content);
				}catch (Exception e){ }

				System.out.println("login 2");
				Request request = new Request.Builder()
						.url("https://api.example/act/feedback")
						.post(RequestBody.create(
								MediaType.parse("application/json; encoding=utf-8"),
								json.toString()))
						.build();

				System.out.println("login 3");
				// enqueue returns at once, so "login 6" is printed before any answer arrives.
				HttpUtil.getInstance(FeedbackActivity.this).getHttpClient().newCall(request)
						.enqueue(new Callback() {
							@Override
							public void onFailure(Request request, IOException e) {
								e.printStackTrace();
								System.out.println("login 4");
								showTig("Please connect the network ...");
							}

							@Override
							public void onResponse(Response response) throws IOException {
								if (!response.isSuccessful()) {
									response.body().close();
									throw new IOException("Unexpected code " + response);
								}
								System.out.println("login 5");
								JSONObject jsonRes;
								try {
									String res = response.body().string();
									jsonRes = new JSONObject(res);
									int status = jsonRes.optInt("status",0);
									// On status 1 the toast is posted and the screen closes; any
									// other status shows "enmsg", and an empty one shows nothing.
									if(status == 1){
										showTig("send success");
										finish();
									}else{
										String enmsg = jsonRes.optString("enmsg");
										showTig(enmsg);
									}
								} catch (Exception e) { }
							}
						});
				System.out.println("login 6");
			}else{
				System.out.println("token is null");
			}
		}else{
			Toast.makeText(FeedbackActivity.this, "content is empty", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts the toast to the UI thread because the network callbacks call it; null or empty
	 * messages are skipped.
	 */
	private void showTig(final String msg){
		System.out.println("showTig msg:"+msg);
		if(msg != null && msg.length() > 0){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FeedbackActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});

		}
	}
}
