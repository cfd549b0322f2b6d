/*
 * Lets a signed-in user change their password. On create it binds the email field, the three
 * password fields and their clear and show icons, then getMember fetches the account email into
 * etEmail. Each password field has a watcher that shows its icons while it holds text and strips a
 * trailing character that is not an ASCII letter or digit. Tapping the reset row runs reset, which
 * checks the four fields and the Common session values, then posts the passwords. Both requests
 * answer on OkHttp's callback thread and reach the UI through runOnUiThread, either directly or
 * through showTig.
 */
package com.fk.base;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class ChangePasswordActivity  extends BaseActivity{
  

@Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout is set before any findViewById call below, which would otherwise find no views.
    setContentView(R.layout.activity_changepassword);

	findViewById(R.id.btn_back).setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	       finish();
	}
	} );
	
	//绑定输入框、输入图标事件
	etEmail = findViewById(R.id.etEmail) ;
	etOldPassword = findViewById(R.id.etOldPassword) ;
	etPassword = findViewById(R.id.etPassword) ;
	etCPassword = findViewById(R.id.etCPassword) ;
	btnClearInputO = findViewById(R.id.btnClearInputO) ;
	btnShowPwdO = findViewById(R.id.btnShowPwdO) ;
	btnClearInput = findViewById(R.id.btnClearInput) ;
	btnShowPwd = findViewById(R.id.btnShowPwd) ;
	btnClearInputC = findViewById(R.id.btnClearInputC) ;
	btnShowPwdC = findViewById(R.id.btnShowPwdC) ;
	
	//输入框输入事件
	etOldPassword.addTextChangedListener(new TextWatcher() {
		@Override  
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both icons use INVISIBLE rather than GONE, so they keep their layout space while the
			// field is empty.
			if( etOldPassword.getText().toString().length()>0 ){
				btnClearInputO.setVisibility(View.VISIBLE);
				btnShowPwdO.setVisibility(View.VISIBLE);
			}else{
				btnClearInputO.setVisibility(View.INVISIBLE);
				btnShowPwdO.setVisibility(View.INVISIBLE);
			}
		}
		@Override  
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override  
		public void afterTextChanged(Editable s) {
			//只保留数字和字母，删除最后输入的其他字符
			try{
				String text = s.toString();
				int len = text.length();
				// On empty text len is 0, so substring(-1, 0) throws and the empty catch swallows
				// it; clearing the field deletes nothing.
				String endStr = text.substring(len-1, len);
				char endChar = endStr.toCharArray()[0];
				if( endChar>='0' && endChar<='9' )return ;
				if( endChar>='A' && endChar<='Z' )return ;
				if( endChar>='a' && endChar<='z' )return ;
				// Only the last character is tested, so each pass removes at most one. Deleting
				// from s makes the framework call this watcher again, which then tests the new
				// last character. Example: typing "ab#" leaves "ab".
				s.delete(len-1, len);
			}catch(Exception ex){
			}
		}
		} 
	);
	//输入框输入事件
	etPassword.addTextChangedListener(new TextWatcher() {
		@Override  
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if( etPassword.getText().toString().length()>0 ){
				btnClearInput.setVisibility(View.VISIBLE);
				btnShowPwd.setVisibility(View.VISIBLE);
			}else{
				btnClearInput.setVisibility(View.INVISIBLE);
				btnShowPwd.setVisibility(View.INVISIBLE);
			}
		}
		@Override  
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override  
		public void afterTextChanged(Editable s) {
			// Uses the same trailing-character filter as the old password field, including the
			// same silent exception on empty text.
			try{
				String text = s.toString();
				int len = text.length();
				String endStr = text.substring(len-1, len);
				char endChar = endStr.toCharArray()[0];
				if( endChar>='0' && endChar<='9' )return ;
				if( endChar>='A' && endChar<='Z' )return ;
				if( endChar>='a' && endChar<='z' )return ;
				s.delete(len-1, len);
			}catch(Exception ex){
			}
		}
		} 
	);
	//输入框输入事件
	etCPassword.addTextChangedListener(new TextWatcher() {
		@Override  
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if( etCPassword.getText().toString().length()>0 ){
				btnClearInputC.setVisibility(View.VISIBLE);
				btnShowPwdC.setVisibility(View.VISIBLE);
			}else{
				btnClearInputC.setVisibility(View.INVISIBLE);
				btnShowPwdC.setVisibility(View.INVISIBLE);
			}
		}
		@Override  
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override  
		public void afterTextChanged(Editable s) {
			// Uses the same filter again for the confirmation field.
			try{
				String text = s.toString();
				int len = text.length();
				String endStr = text.substring(len-1, len);
				char endChar = endStr.toCharArray()[0];
				if( endChar>='0' && endChar<='9' )return ;
				if( endChar>='A' && endChar<='Z' )return ;
				if( endChar>='a' && endChar<='z' )return ;
				s.delete(len-1, len);
			}catch(Exception ex){
			}
		}
		} 
	);
	
	
	//点击清除输入
	btnClearInputO.setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		// Setting empty text fires the watcher above, which hides this field's clear and eye icons
		// again.
		etOldPassword.setText("");
	}
	} );
	//点击隐藏显示密码
	btnShowPwdO.setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		// The flag flips first. The first tap (flag false) switches to visible text with eye_b,
		// and the next tap restores masked input with eye_g.
		is_show_pwdO = !is_show_pwdO;
		if( is_show_pwdO ){
			etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			btnShowPwdO.setImageResource(R.mipmap.eye_b);
		}else{
			 etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			 btnShowPwdO.setImageResource(R.mipmap.eye_g);
		}
	}
	} );
	//点击清除输入
	btnClearInput.setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		etPassword.setText("");
	}
	} );
	//点击隐藏显示密码
	btnShowPwd.setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		// Uses the same toggle as the old password field, with its own flag, so each field's
		// visibility is independent.
		is_show_pwd = !is_show_pwd;
		if( is_show_pwd ){
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			btnShowPwd.setImageResource(R.mipmap.eye_b);
		}else{
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			btnShowPwd.setImageResource(R.mipmap.eye_g);
		}
	}
	} );
	//点击清除输入
	btnClearInputC.setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		etCPassword.setText("");
	}
	} );
	//点击隐藏显示密码
	btnShowPwdC.setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		// Uses the same toggle for the confirmation field, driven by is_show_cpwd.
		is_show_cpwd = !is_show_cpwd;
		if( is_show_cpwd ){
			etCPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			btnShowPwdC.setImageResource(R.mipmap.eye_b);
		}else{
			 etCPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			 btnShowPwdC.setImageResource(R.mipmap.eye_g);
		}
	}
	} );

	//点击重置密码
	findViewById(R.id.rl_reset).setOnClickListener( new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		reset();
	}
	} );
    
    // getMember runs only after every view is bound, because its callback writes into etEmail.
    getMember();
  }
 //----------接口调用----------
	private void getMember(){
	System.out.println("Common.uid:"+Common.uid);
	// Without a full session (a token, a positive uid and a non-empty ukey), no request is sent
	// and etEmail keeps its layout value.
	if( Common.token==null || Common.uid<=0 || Common.ukey==null || Common.ukey.length()<=0 ){
		System.out.println("token is null");
		return ;
	}
	//调用接口
	JSONObject data = new JSONObject();
	// Any JSONException is ignored, so the body holds whichever keys were put before it.
	try{
		data= new JSONObject();
		data.put("token",Common.token);
		data.put("id",Common.uid);
		data.put("ukey",Common.ukey);
		}catch(Exception ex){}
	 Request request = new Request.Builder()
		 .url( "https://api.example/act/member" )
		 .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), data.toString()) )
		 .build();

	// enqueue returns at once. The callbacks below run on OkHttp's worker thread, not the UI
	// thread.
	HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
		@Override
		public void onFailure(Request request, IOException e) {
			e.printStackTrace();
			System.out.println("onFailure..");
			showTig("Please connect the network ...");
		}

		@Override
		public void onResponse(Response response) throws IOException {
			// A non-2xx reply closes the body and throws, so neither the email nor a message is
			// shown.
			if (!response.isSuccessful()) {
				response.body().close();
				throw new IOException("Unexpected code " + response);
			}
			 System.out.println("login 5");
			try {
				  	final JSONObject jsonRes = new JSONObject(response.body().string());
					int status = jsonRes.optInt("status", 0);
					// Only status 1 counts as success. A missing status reads as 0 and falls to
					// the message branch.
					if ( status == 1) {
					 
					  //显示邮箱
					  runOnUiThread(new Runnable() {
						public void run() {
						  try{
								String email = jsonRes.optString("email");
								if( email != null ){
									etEmail.setText(email);
								}
						  }catch(Exception ex){}

						  }
					  });
					  
					  
					}else{
						// optString returns an empty string when enmsg is absent, and showTig then
						// shows nothing.
						String msg_ennxt = jsonRes.optString("enmsg");
						showTig(msg_ennxt);
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
    System.out.println("login 6");
	 
	}
  
 //----------按钮事件----------
 //重置密码
	private void reset(){
	
	// getText().toString() gives a string even for an empty field, so the checks below in effect
	// reject only empty fields.
	String email = etEmail.getText().toString();
	String old_password = etOldPassword.getText().toString();
	String password = etPassword.getText().toString();
	String cpassword = etCPassword.getText().toString();
    // The checks run in screen order and stop at the first empty field, which is named in a short
    // toast.
    if( email==null || email.length()==0 ){
	  Toast.makeText(this, "email is empty", Toast.LENGTH_SHORT).show();
      return ;
    }
    if( old_password==null || old_password.length()==0 ){
	  Toast.makeText(this, "old_password is empty", Toast.LENGTH_SHORT).show();
      return ;
    }

    if( password==null || password.length()==0 ){
	  Toast.makeText(this, "password is empty", Toast.LENGTH_SHORT).show();
      return ;
    }
    if( cpassword==null || cpassword.length()==0 ){
	  Toast.makeText(this, "cpassword is empty", Toast.LENGTH_SHORT).show();
      return ;
    }
	
	System.out.println("Common.uid:"+Common.uid);
	// The session check comes after field validation, so an empty field is reported even when
	// signed out. Without a session the request is skipped with only a console line.
	if( Common.token==null || Common.uid<=0 || Common.ukey==null || Common.ukey.length()<=0 ){
		System.out.println("token is null");
		return ;
	}
	//调用接口
	System.out.println("login 1");
	JSONObject data = new JSONObject();
	try{
		data= new JSONObject();
		data.put("token",Common.token);
		data.put("id",Common.uid);
		data.put("ukey",Common.ukey);
		// The server receives the old password as password, the new one as newpassword and the
		// confirmation as qrpassword.
		data.put("password",old_password);
		data.put("newpassword",password);
		data.put("qrpassword",cpassword);
		}catch(Exception ex){}
	 Request request = new Request.Builder()
		 .url( "https://api.example/act/changepw" )
		 .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), data.toString()) )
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
			if (!response.isSuccessful()) {
				response.body().close();
				throw new IOException("Unexpected code " + response);
			}
			System.out.println("login 5");
			// Any parse error in the reply is swallowed, leaving the screen open with no message.
			try {
				  	final JSONObject jsonRes = new JSONObject(response.body().string());
					int status = jsonRes.optInt("status", 0);
					// Status 1 queues a success toast and closes the screen. Any other status
					// shows the server's enmsg.
					if ( status == 1) {
						showTig("reset success");
						finish();
					}else{
						String msg_ennxt = jsonRes.optString("enmsg");
						showTig(msg_ennxt);
					}
			} catch (Exception e) {}
		}
	});
    System.out.println("login 6");
 
	}
	
	 
 //----------公共方法----------
 //显示提示
 private void showTig(final String msg) {
   System.out.println("showTig msg:"+msg);
   // Null or empty messages are dropped before anything is posted, for example a reply with no
   // enmsg.
   if( msg == null || msg.length() <= 0 )return ;
   
   // The toast is posted to the UI thread because callers include the OkHttp callbacks.
   runOnUiThread(new Runnable() {
	 public void run() {
		 
	    Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
	   
	   }
	 });

  }
private static long back_pressed;
     
   /**
    * Tracks whether the old password is shown as plain text. It starts false and flips on each eye
    * tap.
    */
   boolean is_show_pwdO = false;
	EditText etEmail;
	EditText etOldPassword;
	ImageView btnClearInputO;
	ImageView btnShowPwdO;
	/**
	 * Plays the same visibility role for the new password field.
	 */
	boolean is_show_pwd = false;
	EditText etPassword;
	ImageView btnClearInput;
	ImageView btnShowPwd;
	/**
	 * Plays the same visibility role for the confirmation field.
	 */
	boolean is_show_cpwd = false;
	EditText etCPassword;
	ImageView btnClearInputC;
	ImageView btnShowPwdC;
}
