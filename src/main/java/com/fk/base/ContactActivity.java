/*
 * Shows a list of contact entries fetched from the server and offers a feedback button. On create
 * it wires the back and feedback buttons, attaches a ContactAdapter to the list view and calls
 * synContact. synContact posts the session values and, on status 1, hands each list item to the
 * adapter. The adapter keeps its rows in listTemp and changes them only on the UI thread; each row
 * shows a title, HTML content and an icon chosen by position. Request errors surface through
 * showTig as a dialog.
 */
package com.fk.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class ContactActivity extends BaseActivity {
  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_contact);
	
	findViewById(R.id.btn_back).setOnClickListener( new View.OnClickListener() {
    @Override
    public void onClick(View v) {
           finish();
    }
	} );
	
	findViewById(R.id.btnFeedback).setOnClickListener( new View.OnClickListener() {
    @Override
    public void onClick(View v) {
		   // Feedback needs a full session. A missing token or ukey, or a non-positive uid, sends
		   // the user to LoginActivity instead, and this screen stays on the back stack.
		   if( Common.token==null || Common.uid<=0 || Common.ukey==null || Common.ukey.length()<=0 ){
			   //判断如果没有登陆，则跳到登陆页面
				Intent intent = new Intent(ContactActivity.this,LoginActivity.class);
				startActivity(intent);
		   }else{
				Intent intent = new Intent(ContactActivity.this,FeedbackActivity.class);
				startActivity(intent);
		   }
    }
	} );
	//联系方式列表
	lvContact = findViewById(R.id.lvGoods);
	// The adapter is attached before synContact, so the request callback always has it to fill.
	contactAdapter = new ContactAdapter(ContactActivity.this);
	lvContact.setAdapter(contactAdapter);
	
	synContact();
    }
	
	//----------接口调用----------
	
	private void synContact(){
	System.out.println("Common.uid:"+Common.uid);
	// Only a missing token stops the request here. uid and ukey are sent as they are.
	if( Common.token==null ){ return ; }
	//调用接口
	JSONObject data = new JSONObject();
	try{
		data= new JSONObject();
		data.put("token",Common.token);
		data.put("id",Common.uid);
		data.put("ukey",Common.ukey);
		}catch(Exception ex){}
	 Request request = new Request.Builder()
		 .url( "https://api.example/act/contact" )
		 .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), data.toString()) )
		 .build();
	HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
		@Override
		public void onFailure(Request request, IOException e) {
			e.printStackTrace();
			showTig("Please connect the network ...");
		}
		@Override
		public void onResponse(Response response) throws IOException {
			// A non-2xx reply closes the body and throws, leaving the list empty.
			if (!response.isSuccessful()) {
				response.body().close();
				throw new IOException("Unexpected code " + response);
			}
			try {
				  	final JSONObject jsonRes = new JSONObject(response.body().string());
					System.out.println("jsonRes.toString():"+jsonRes.toString());
					int status = jsonRes.optInt("status", 0);
					if ( status == 1 ) {
						// optJSONArray returns null when list is absent or not an array, and the
						// loop then ends at once with nothing added.
						JSONArray list = jsonRes.optJSONArray("list");
						for(int i = 0 ;list!=null&&i<list.length() ;i++){
							// getJSONObject throws for a non-object element. The catch below then
							// skips the remaining items and the refresh.
							JSONObject one  = list.getJSONObject(i);
							contactAdapter.addData(one);
						}
						//刷新列表
						runOnUiThread(new Runnable() {
						  public void run() {
							// Rows are added on the UI thread too, ahead of this redraw.
							contactAdapter.notifyDataSetChanged();
						  }
						});
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});

	}
	
 //----------私有类----------
    ListView lvContact;
    ContactAdapter contactAdapter;
 //联系方式
   class ContactAdapter extends BaseAdapter{
	 private Context ctx;
	 public  ContactAdapter(Context context) {
		 super();
		 this.ctx = context;
	 }
	 /**
	  * Backing rows for the list. getCount and getView read them on the UI thread, so they are
	  * written there too.
	  */
	 List<JSONObject> listTemp = new ArrayList<JSONObject>();
	 //添加数据
	 public void addData( final JSONObject data ) {
	 runOnUiThread(new Runnable() {//列表数据只在 UI 线程修改
	   public void run() {
		 // Null items are dropped, so the row count counts only non-null objects.
		 if( data != null ){
			listTemp.add(data);
		 }
	   }
	 });
	 }
	 //清除数据
	 public void removeAll() {
		 // clear() runs on the caller's thread and does not refresh the list view on its own;
		 // notifyDataSetChanged must follow.
		 listTemp.clear();
	 }
    @Override
    public int getCount() {
       return listTemp.size();
    }

    @Override
    public Object getItem(int position) {
       return listTemp.get(position);
    }

    @Override
    public long getItemId(int position) {
       // The row position doubles as its id, so ids shift whenever rows are added or removed.
       return position;
    }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // A recycled row reuses its ViewHolder from the tag, so every field must be set again for each
    // position, which the icon branches below do.
    if (convertView == null) {
		holder = new ViewHolder();
		convertView = View.inflate(ctx, R.layout.item_contact, null);
		holder.ivHead = convertView.findViewById(R.id.ivHead) ;
		holder.tvTitle = convertView.findViewById(R.id.tvTitle) ;
		holder.tvContent = convertView.findViewById(R.id.tvContent) ;
		convertView.setTag(holder);
	}else{
		holder = (ViewHolder)convertView.getTag();
	}
	
    JSONObject item  = listTemp.get(position);
	if( item != null ){
		// optString returns an empty string for a missing key, so an absent title or content shows
		// as empty text.
		String name = item.optString("title");
		String price = item.optString("content");
		// Positions 1 to 8 map to c_2 through c_9. Position 0 and positions above 8 get the
		// default image, as a newly inflated row shows.
		if( position == 0 || position > 8 ){ holder.ivHead.setImageResource(R.mipmap.goods_default); }
		if( position == 1 ){ holder.ivHead.setImageResource(R.mipmap.c_2); }
		if( position == 2 ){ holder.ivHead.setImageResource(R.mipmap.c_3); }
		if( position == 3 ){ holder.ivHead.setImageResource(R.mipmap.c_4); }
		if( position == 4 ){ holder.ivHead.setImageResource(R.mipmap.c_5); }
		if( position == 5 ){ holder.ivHead.setImageResource(R.mipmap.c_6); }
		if( position == 6 ){ holder.ivHead.setImageResource(R.mipmap.c_7); }
		if( position == 7 ){ holder.ivHead.setImageResource(R.mipmap.c_8); }
		if( position == 8 ){ holder.ivHead.setImageResource(R.mipmap.c_9); }
		
		if( name != null ){ holder.tvTitle.setText(name); }
		if( price != null ){ 
			 Spanned _Html;
			 // Html.fromHtml with a flags argument exists from API 24 (N). Older devices use the
			 // one-argument form.
			 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			 _Html = Html.fromHtml(price, Html.FROM_HTML_MODE_LEGACY);
			 }else{
			 _Html = Html.fromHtml(price);
			 }
			holder.tvContent.setText( _Html );
		}
	}
	
		return convertView;
    }
	
/**
 * Caches the three row views found at inflation, so recycled rows skip findViewById.
 */
public class ViewHolder {
	public  ImageView ivHead;
	public  TextView tvTitle;
	public  TextView tvContent;
}
   }

//----------公共方法----------
 //显示提示框
 private void showTig(final String msg) {
   System.out.println("showTig msg:"+msg);
   if( msg == null || msg.length() <= 0 )return ;
   
   runOnUiThread(new Runnable() {
	 public void run() {
		 
		  if (isFinishing()) {//用户已离开本页时不再弹框
		  	return;
		  }
		  // Each call creates a new dialog. It is shown before its window content is replaced with
		  // dialog_tig.
		  final AlertDialog dialog = new AlertDialog.Builder(ContactActivity.this).create();
          dialog.show();
          final Window window = dialog.getWindow();
          // 设置布局
          window.setContentView(R.layout.dialog_tig);
		  WindowManager.LayoutParams params = window.getAttributes();
		  // The width is Common.getWidth less Common.dp2px for 30. It takes effect once written
		  // back through setAttributes.
		  params.width = Common.getWidth(ContactActivity.this) - Common.dp2px(ContactActivity.this, 30);
	      window.setAttributes(params);
		  TextView tvMsg = window.findViewById(R.id.tv_dialog_message);
          tvMsg.setText(msg);
          final LinearLayout llCancel = window.findViewById(R.id.llCancel);
          llCancel.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
				  dialog.dismiss();
			 }
          });
		  //隐藏键盘
		  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		  if (imm != null) {
			  // Uses the activity's decor view token, not the dialog's, to hide the keyboard.
			  imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		  }
	   }
	 });

  }

}
