/*
 * Shows an about screen whose title, HTML body and picture come from one JSON POST sent from
 * onCreate. getAbout builds the request from the shared Common credentials and enqueues it. The
 * callback parses the reply on the network thread, then hands the view updates to the UI thread
 * through runOnUiThread. A non-success status shows the server's enmsg text as a toast via
 * showTig, and a network failure shows a fixed message the same way. The back button closes the
 * screen and the search button opens GoodsListActivity.
 */
package com.fk.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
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

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
    TextView tvTitle;
    TextView tvContent;
    ImageView ivImage;
    /**
     * The goods_default placeholder appears while loading, for an empty URI and on failure; images
     * are cached on disk but not in memory and decoded as RGB_565.
     */
    DisplayImageOptions options;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.goods_default)
                .showImageForEmptyUri(R.mipmap.goods_default).showImageOnFail(R.mipmap.goods_default).cacheInMemory(false)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
        ivImage = findViewById(R.id.ivImage);
        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this,GoodsListActivity.class);
                startActivity(intent);
            }
        });
        // The views must be bound before this call, since the callback writes to tvTitle,
        // tvContent and ivImage.
        getAbout();
    }

    //获取关于我们数据
    private void getAbout(){
        System.out.println("Common.uid:"+Common.uid);
        // Without a token no request is sent and the screen keeps its layout defaults.
        if(Common.token!=null){
            JSONObject jsonSend = new JSONObject();
            // A failing put stops the remaining puts, and whatever was added before it is still
            // sent.
            try {
                jsonSend = new JSONObject();
                jsonSend.put("token",Common.token);
                jsonSend.put("id",Common.uid);
                jsonSend.put("ukey",Common.ukey);
            }catch (Exception e){}
            final Request request = new Request.Builder()
                    .url("https://api.example/act/about")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
                    .build();
            // enqueue returns at once and the callbacks run later on an OkHttp worker thread, so
            // nothing in them may touch views directly.
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Request request, IOException e){
                    e.printStackTrace();
                    System.out.println("onFailure..");
                    showTig("Please connect the network ...");
                }

                @Override public void onResponse(Response response) throws IOException{
                    // A non-2xx reply closes the body so the connection can be released, then ends
                    // the callback by throwing.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }
                    System.out.println("login 5");
                    try{
                        final JSONObject jsonRes = new JSONObject(response.body().string());
                        // A missing status counts as 0, so only an explicit status of 1 fills the
                        // screen.
                        if(jsonRes.optInt("status",0)==1){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String title = jsonRes.optString("title");
                                        String content = jsonRes.optString("content");
                                        String image = jsonRes.optString("image");
                                        System.out.println("title:"+title+" content:"+content+" image:"+image);
                                        if(title!=null){
                                            tvTitle.setText(title);
                                        }
                                        if(content!=null){
                                            Spanned sp = null;
                                            // Android N and later take a flags argument; the
                                            // legacy mode matches the block spacing of the
                                            // one-argument form used on older releases.
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                                sp = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
                                            }else{
                                                sp = Html.fromHtml(content); //支持html
                                            }
                                            tvContent.setText(sp);
                                        }
                                        // An empty image string skips loading, so ivImage keeps
                                        // whatever the layout shows.
                                        if(image!=null&&image.length()>0){
                                            ImageLoader.getInstance().displayImage(image, ivImage, options);
                                        }
                                    }catch (Exception e){
                                    }

                                }
                            });
                        }else{
                            String enmsg = jsonRes.optString("enmsg");
                            showTig(enmsg);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
            // Printed right after enqueue, before any reply has arrived.
            System.out.println("login 6");
        }else{
            System.out.println("token is null");
        }
    }
    /**
     * Posts a short toast on the UI thread, so it can be called from the network callback; null or
     * empty messages show nothing.
     */
    private void showTig(final String msg){
        System.out.println("showTig msg:"+msg);
        if(msg!=null&&msg.length()>0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AboutActivity.this,msg,Toast.LENGTH_SHORT).show();
                }
            });

        }
    }
}
