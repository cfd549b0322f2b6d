/*
 * Shows a list of entries, each with an image, title, text and time, fetched from the server in
 * one JSON POST when the screen is created. synGx sends the shared Common credentials and, on
 * status 1, clears and refills the GxAdater list, then asks the ListView to redraw. Every change
 * to the adapter's list is posted to the UI thread, so the redraw runs after the refill. A network
 * failure opens a dialog through showTig, while a server-side error shows its enmsg as a long
 * toast through tigShow.
 */
package com.fk.base;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogActivity extends BaseActivity {
    ListView lvGx;
    GxAdater gxAdater;
    /**
     * Same image settings as the about screen: placeholder for loading, empty URI and failure,
     * disk-only cache, RGB_565 decoding.
     */
    DisplayImageOptions options;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.goods_default)
                .showImageForEmptyUri(R.mipmap.goods_default).showImageOnFail(R.mipmap.goods_default).cacheInMemory(false)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvGx = findViewById(R.id.lvGx);

        gxAdater = new GxAdater(this);
        lvGx.setAdapter(gxAdater);
        // The adapter must be attached before this call, since the callback fills it.
        synGx();
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    //同步公告数据
    private void synGx(){
        System.out.println("Common.uid:"+Common.uid);
        // All three credentials must be present, with a positive uid and non-empty ukey; otherwise
        // nothing is requested and the list stays empty.
        if(Common.token!=null&&Common.uid>0&&Common.ukey!=null&&Common.ukey.length()>0){
            JSONObject jsonSend = new JSONObject();
            try {
                jsonSend = new JSONObject();
                jsonSend.put("token",Common.token);
                jsonSend.put("id",Common.uid);
                jsonSend.put("ukey",Common.ukey);
            }catch (Exception e){}
            final Request request = new Request.Builder()
                    .url("https://api.example/act/gx")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
                    .build();
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Request request, IOException e){
                    e.printStackTrace();
                    showTig("Please connect the network ...");
                }

                @Override public void onResponse(Response response) throws IOException{
                    // A non-2xx reply releases the body and ends the callback by throwing, leaving
                    // the current list untouched.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }
                    try{
                        final JSONObject jsonRes = new JSONObject(response.body().string());
                        System.out.println("jsonRes.toString():"+jsonRes.toString());
                        if(jsonRes.optInt("status",0)==1){
                            // removeAll, each addData and the notify below are all queued on the
                            // UI thread from this one worker thread, so they run in that order:
                            // clear, append each entry, then redraw.
                            gxAdater.removeAll();
                            JSONArray list = jsonRes.optJSONArray("list");
                            // A missing list array skips the loop and leaves the list cleared; a
                            // reply with three entries queues three appends.
                            for(int i=0;list!=null&&i<list.length();i++){
                                gxAdater.addData(list.getJSONObject(i));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gxAdater.notifyDataSetChanged();

                                }
                            });
                        }else{
                            String enmsg = jsonRes.optString("enmsg");
                            // Server errors go to a toast, while network failures use the dialog
                            // in showTig.
                            tigShow(enmsg);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });

        }
    }
    /**
     * Posts a long toast on the UI thread for any non-null message.
     */
    public void tigShow(final String msg){
        if(msg!=null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CatalogActivity.this,msg,Toast.LENGTH_LONG).show();
                }
            });

        }
    }
    /**
     * Backs the ListView with the raw JSON objects from the reply; getCount and getView read
     * listTemp on the UI thread.
     */
    class GxAdater extends BaseAdapter {
        private Context ctx;
        List<JSONObject> listTemp = new ArrayList<JSONObject>();
        public GxAdater(Context context){
            this.ctx = context;
        }
        /**
         * The append is queued rather than done here, so the list grows only once the posted task
         * runs; null entries are dropped.
         */
        public void addData(final JSONObject data){
            runOnUiThread(new Runnable() {//列表数据只在 UI 线程修改
                @Override
                public void run() {
                    if (data != null){
                        listTemp.add(data);
                    }
                }
            });
        }

        public void removeAll(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listTemp.clear();
                }
            });
        }

        @Override
        public int getCount() {
            return listTemp.size();
        }

        @Override
        public Object getItem(int position) {
            return listTemp.get(position);
        }

        /**
         * The row position doubles as the id, so ids are not stable across a refill.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view;
            // Recycled rows reuse the ViewHolder stored in the tag, skipping the inflate and the
            // four findViewById lookups.
            if (convertView == null){
                holder = new ViewHolder();
                view = View.inflate(ctx, R.layout.item_catalog, null);
                holder.tvTitle = view.findViewById(R.id.tvTitle);
                holder.ivHead = view.findViewById(R.id.ivHead);
                holder.tvSubTitle = view.findViewById(R.id.tvSubTitle);
                holder.tvDate = view.findViewById(R.id.tvDate);
                view.setTag(holder);
            }else{
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            JSONObject data = listTemp.get(position);
            if (data != null){
                int id = data.optInt("id");
                String title = data.optString("title");
                String sub_title = data.optString("content");
                String cover = data.optString("image");
                long addtime = data.optLong("addtime");
                // Each field resets its view when empty, because a recycled row would otherwise
                // still show the previous entry's image or text.
                if(cover!=null&&cover.length()>0){
                    ImageLoader.getInstance().displayImage(cover, holder.ivHead, options);
                }else{
                    holder.ivHead.setImageResource(R.mipmap.goods_default);
                }
                if(title!=null&&title.length()>0){
                    holder.tvTitle.setText(title);
                }else{
                    holder.tvTitle.setText("");
                }
                if(sub_title!=null&&sub_title.length()>0){
                    holder.tvSubTitle.setText(sub_title);
                }else{
                    holder.tvSubTitle.setText("");
                }
                // addtime is in seconds and Date wants milliseconds, so 90 becomes 90000 before
                // formatting as year-month-day hour:minute in the device's default time zone.
                if(addtime>0){
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
                    Date date = new Date(addtime*1000);
                    holder.tvDate.setText(formatter.format(date));
                }else{
                    holder.tvDate.setText("");
                }
            }
            return view;
        }
        /**
         * Caches one row's four views so getView looks them up once per inflated row.
         */
        public class ViewHolder {
            public TextView tvTitle;
            public ImageView ivHead;
            public TextView tvSubTitle;
            public TextView tvDate;
        }
    }
    /**
     * Shows msg in the dialog_tig layout on the UI thread, skipping null or empty text.
     */
    private void showTig(final String msg){
        System.out.println("showTig msg:"+msg);
        if(msg!=null&&msg.length()>0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {//用户已离开本页时不再弹框
                        return;
                    }
                    final AlertDialog alertDialog = new AlertDialog.Builder(CatalogActivity.this).create();
                    // The custom layout is set after show, because AlertDialog installs its own
                    // content when first shown.
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.dialog_tig);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    // Width is screen width minus a 30dp margin; if getWidth gives 1080 and dp2px
                    // gives 90, the dialog is 990 px wide.
                    attributes.width = Common.getWidth(CatalogActivity.this) - Common.dp2px(CatalogActivity.this,30);
                    window.setAttributes(attributes);
                    TextView tvDialogMessage = window.findViewById(R.id.tv_dialog_message);
                    tvDialogMessage.setText(msg);
                    LinearLayout llCancel = window.findViewById(R.id.llCancel);
                    llCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    // Closes the soft keyboard tied to this screen's window so it does not cover
                    // the dialog.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });
        }
    }

}
