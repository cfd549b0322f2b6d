/*
 * Shows a goods PDF downloaded from the intent's URL and lets a logged-in user add or remove the
 * goods as a favorite. onCreate reads goods_id, title and pdf_url from the intent, starts downPdf
 * and then asks for storage write permission, and onResume asks the server whether the goods is
 * already a favorite. downPdf caches the file in the external storage root under the MD5 hex of
 * its URL: it downloads into a "_temp" file first and copies it to the final name on the UI thread
 * before openPdfWithFragment renders it. The favorite requests share favorite_status and
 * favorites_id, which their network callbacks set and showCollection turns into the button icon.
 */
package com.fk.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class GoodsPdfActivity extends BaseActivity {
    private static Context context;

    TextView tv_title;
    int goods_id;
    /**
     * Server id of the favorite record; set from the checkfav and add_favorites replies and sent
     * by synDelFavorite to name the record to delete.
     */
    int favorites_id;//是否收藏的ID
    /**
     * Also holds whatever status checkfav returns, and starts at 0, so any value other than 1 or 4
     * makes a click on the button do nothing.
     */
    int favorite_status;//1：添加收藏；4：取消收藏；
    PDFView pdfView;
    ImageView btnFavorite;
    TextView tvLoading;
    private static final String TAG = "SampleActivity";

    private static final String SAMPLE_FILE = "sample.pdf";
    private static final String SEARCH_TEXT = "text";
    private static final String FILE_PATH = "filepath";


    private PdfFragment fragment;
    private RelativeLayout root;
    private String quanxianshuoming = "Denying permission may cause it to no longer function as intended. If you would like the chance to allow access again then press “TRY AGAIN”, otherwise press “EXIT” to leave the app.";
    private String tuichu = "EXIT";
    private String jixu = "TRY AGAIN";


    /**
     * Callers run on OkHttp callback threads, so the icon change is posted to the UI thread; only
     * status 4, already a favorite, shows the selected icon, and every other value shows the
     * normal one.
     */
    private void showCollection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (favorite_status == 4) {
                    btnFavorite.setImageResource(R.mipmap.collection_selected);
                } else {
                    btnFavorite.setImageResource(R.mipmap.collection_normal);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goodspdf);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root = findViewById(R.id.root);


        tv_title = findViewById(R.id.tv_title);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("OnClickListener...favorite_status:" + favorite_status);
                // A click acts only when all three session values are present; otherwise it opens
                // the login screen and leaves favorite_status unchanged.
                if (Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0) {
                    if (favorite_status == 1) {//添加收藏
                        synAddFavorite();
                    } else if (favorite_status == 4) {//取消收藏
                        synDelFavorite();
                    }
                } else {
                    Intent intent = new Intent(GoodsPdfActivity.this, LoginActivity.class);
                    startActivity(intent);
                }

            }
        });


        pdfView = findViewById(R.id.pdfView);

        tvLoading = findViewById(R.id.tvLoading);
        // Defaults to 0 when the extra is missing, which makes synCheckfav return early and the
        // add and delete methods show a toast instead of sending.
        goods_id = getIntent().getIntExtra("goods_id", 0);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            tv_title.setText(title);
        }
        // The download starts before permission is checked; if write permission is granted later,
        // onRequestPermissionsResult calls downPdf again with the same URL.
        String pdf_url = getIntent().getStringExtra("pdf_url");
        if (pdf_url != null && pdf_url.length() > 0) {
            downPdf(pdf_url);
        }

        checkPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the login screen opened by the
        // favorite button, so the icon follows the current session.
        synCheckfav();
    }


    /**
     * A runtime request is made only on API 23 and later; request code 100 is not checked in
     * onRequestPermissionsResult, which looks only at the first permission and its result.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With an empty result array no decision was made, so neither the download retry nor the
        // popup is shown.
        if (grantResults.length == 0) {//请求被打断
            return;
        }
        if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            String pdf_url = getIntent().getStringExtra("pdf_url");
            if (pdf_url != null && pdf_url.length() > 0) {
                downPdf(pdf_url);
            }
        } else {//拒绝

            // On denial a full-screen popup offers a retry, which calls checkPermission again, or
            // an exit, which sends a broadcast with the action "LOGINOUT".
            View contentView = LayoutInflater.from(GoodsPdfActivity.this).inflate(R.layout.pop_permission, null);
            final PopupWindow popupWindow = new PopupWindow(GoodsPdfActivity.this);
            popupWindow.setContentView(contentView);
            TextView tv_jixu = contentView.findViewById(R.id.tv_jixu);
            TextView tv_tuichu = contentView.findViewById(R.id.tv_tuichu);
            tv_jixu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    checkPermission();//继续

                }
            });
            tv_tuichu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent it = new Intent("LOGINOUT");
                    sendBroadcast(it);
                }
            });
            popupWindow.setFocusable(false);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
     * characters for 16 bytes; null or empty input gives "". The mask b & 0xff turns a negative
     * byte such as -1 into "ff" instead of a sign-extended value, and a one-digit result such as
     * "a" for 0x0a is padded to "0a".
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies in 1 KB chunks and turns any exception, including a missing source file, into false;
     * downPdf uses false to delete the partly written target.
     */
    private boolean copyFile(String oldPath$Name, String newPath$Name) {
        try {
            FileInputStream fileInputStream = new FileInputStream(oldPath$Name);
            FileOutputStream fileOutputStream = new FileOutputStream(newPath$Name);
            byte[] buffer = new byte[1024];
            int byteRead;
            while ((byteRead = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, byteRead);
            }
            fileInputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The cache name depends only on the URL, so a URL whose final file exists is never downloaded
     * again.
     */
    private void downPdf(String url) {
        if (url != null) {
            String fileNamePdf = md5(url) + ".pdf";//文件名
            final File SAVE_FOLDER = Environment.getExternalStorageDirectory();//SD卡根目录
            final String file_path = SAVE_FOLDER.getAbsolutePath() + "/" + fileNamePdf;
            File file = new File(file_path);
            // A cached file is opened at once on the calling thread, which is the UI thread in
            // both callers.
            if (file.exists()) {
                System.out.println("file.exists():" + file_path);
                openPdfWithFragment(file_path);
                return;
            } else {
                // Downloads go to a separate name so the final name appears only through the copy
                // step, since an existing final file is always treated as a complete PDF.
                fileNamePdf = md5(url) + "_temp.pdf";//文件名
            }
            final String file_path_temp = SAVE_FOLDER.getAbsolutePath() + "/" + fileNamePdf;

            // A new OkHttpClient is built for each download instead of the HttpUtil client used by
            // the favorite requests; enqueue runs the callbacks off the UI thread.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    System.out.println("onFailure");
                    // Only a toast; tvLoading stays visible because openPdfWithFragment is never
                    // reached.
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    try {
                        is = response.body().byteStream();
                        // The throw lands in the catch below, which deletes the temp file.
                        if (!response.isSuccessful()) {//错误页不当作 PDF 保存
                            throw new IOException("Unexpected code " + response);
                        }
                        // contentLength can be -1 when the server sends no length; the progress
                        // value is only printed, so the saved file does not depend on it. Example:
                        // total 4096 and sum 2048 give progress 50.
                        long total = response.body().contentLength();
                        System.out.println("file_path_temp:" + file_path_temp);
                        File file = new File(file_path_temp);

                        fos = new FileOutputStream(file);
                        long sum = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            int progress = (int) (sum * 1.0f / total * 100);
                            // 下载中
                            System.out.println("progress=" + progress + " len:" + len);
                        }
                        fos.flush();
                        // 下载完成
                        System.out.println("文件下载成功");
                        // File moves and rendering run together on the UI thread so
                        // openPdfWithFragment, which touches views, sees the finished copy.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Any old final file is removed first; if the copy fails the
                                // partly written final file is deleted, so openPdfWithFragment
                                // finds no file, hides the loading text and renders nothing.
                                File file = new File(file_path);
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (!copyFile(file_path_temp, file_path)) {
                                    file.delete();
                                }
                                // The temp file is removed whether or not the copy succeeded.
                                File fileTemp = new File(file_path_temp);
                                if (fileTemp.exists()) {
                                    fileTemp.delete();
                                }
                                openPdfWithFragment(file_path);
                            }
                        });


                    } catch (Exception e) {
                        System.out.println("文件下载失败");
                        // A failed download leaves no temp file behind, so the next attempt starts
                        // from scratch.
                        new File(file_path_temp).delete();
                    } finally {
                        // Errors while closing are ignored because the download has already
                        // succeeded or failed by this point.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });

        }
    }


    /**
     * Hides the loading text even when the file is missing, leaving the viewer empty; otherwise
     * renders from page 0 with horizontal swiping, a scroll handle, annotations and a spacing of
     * 10 between pages. Must run on the UI thread.
     */
    public void openPdfWithFragment(String file_path) {
        tvLoading.setVisibility(View.GONE);
        File file = new File(file_path);
        if (file.exists()) {
            pdfView.fromFile(file)
                    .defaultPage(0)
                    .enableAnnotationRendering(true)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .swipeHorizontal(true)
                    .spacing(10)
                    .load();
        }
    }

    /**
     * Without a positive goods_id or a full session nothing is sent, so favorite_status keeps its
     * current value, 0 on first entry.
     */
    private void synCheckfav() {//查看当前用户是否收藏

        System.out.println("synCheckfav goods_id:" + goods_id);
        if (goods_id <= 0) {
            return;
        }


        System.out.println("Common.uid:" + Common.uid);
        if (Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0) {
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject();
                json.put("token", Common.token);
                json.put("id", Common.uid);
                json.put("ukey", Common.ukey);
                json.put("goods_id", goods_id);
            } catch (Exception e) {

            }
            // The body carries the session values plus goods_id; an exception from put is
            // swallowed, so the request still goes out with whatever keys were already set.
            Request request = new Request.Builder()
                    .url("https://shop.example/act/checkfav")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), json.toString()))
                    .build();
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    System.out.println("onFailure");
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // A non-2xx reply closes the body and throws, leaving favorite_status and the
                    // icon as they were.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    } else {
                        try {
                            JSONObject jsonRet = new JSONObject(response.body().string());
                            int status = jsonRet.optInt("status", 0);
                            // The server's status is stored as it comes, so a reply of 1 or 4
                            // decides which request the next click sends, and a missing status
                            // gives 0.
                            favorite_status = status;
                            favorites_id = jsonRet.optInt("favorites_id", 0);
                            System.out.println("------favorite_status:" + jsonRet.toString());
                            showCollection();

                        } catch (Exception e) {

                        }
                    }
                }
            });
        } else {
            System.out.println("token is null");
        }
    }

    /**
     * Reached from the click handler only when favorite_status is 1; a reply with status 1 stores
     * the new favorites_id and switches to 4, so the next click deletes the record.
     */
    private void synAddFavorite() {//添加收藏
        System.out.println("synAddFavorite favorite_status:" + favorite_status + " goods_id:" + goods_id);
        if (goods_id <= 0) {
            Toast.makeText(GoodsPdfActivity.this, "goods is is empty", Toast.LENGTH_SHORT).show();
            return;
        }

        System.out.println("Common.uid:" + Common.uid);
        if (Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0) {
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject();
                json.put("token", Common.token);
                json.put("id", Common.uid);
                json.put("ukey", Common.ukey);

                json.put("goods_id", goods_id);

                System.out.println("jsonSend goods_id:" + goods_id);
            } catch (Exception e) {

            }
            Request request = new Request.Builder()
                    .url("https://shop.example/act/add_favorites")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), json.toString()))
                    .build();
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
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
                    } else {
                        try {
                            JSONObject jsonRet = new JSONObject(response.body().string());
                            int status = jsonRet.optInt("status", 0);///1:成功；0：失败
                            if (status == 1) {

                                showTig("add favorite success");
                                favorites_id = jsonRet.optInt("favorites_id", 0);
                                favorite_status = 4;
                                showCollection();

                            } else {
                                // optString gives "" for a missing enmsg, and showTig shows
                                // nothing for an empty message.
                                String enmsg = jsonRet.optString("enmsg");
                                showTig(enmsg);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } else {
            System.out.println("token is null");
        }
    }


    /**
     * Names the record by favorites_id rather than goods_id, so it depends on an earlier checkfav
     * or add reply; goods_id is checked only as a guard.
     */
    private void synDelFavorite() {//删除收藏
        System.out.println("synDelFavorite favorite_status:" + favorite_status + " favorites_id:" + favorites_id);
        if (goods_id <= 0) {
            Toast.makeText(GoodsPdfActivity.this, "goods is is empty", Toast.LENGTH_SHORT).show();
            return;
        }


        System.out.println("Common.uid:" + Common.uid);
        if (Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0) {
            JSONObject json = new JSONObject();
            try {
                json = new JSONObject();
                json.put("token", Common.token);
                json.put("id", Common.uid);
                json.put("ukey", Common.ukey);

                json.put("favorites_id", favorites_id);

                System.out.println("jsonSend favorites_id:" + favorites_id);
            } catch (Exception e) {

            }
            Request request = new Request.Builder()
                    .url("https://shop.example/act/del_favorites")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), json.toString()))
                    .build();
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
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
                    } else {
                        try {
                            JSONObject jsonRet = new JSONObject(response.body().string());
                            int status = jsonRet.optInt("status", 0);///1:成功；0：失败
                            if (status == 1) {
                                showTig("delete favorite success");
                                // favorites_id keeps the deleted record's id until the next add or
                                // check replaces it.
                                favorite_status = 1;
                                showCollection();

                            } else {
                                String enmsg = jsonRet.optString("enmsg");
                                showTig(enmsg);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } else {
            System.out.println("token is null");
        }
    }


    /**
     * Posts the toast to the UI thread so the network callbacks can call it directly; a null or
     * empty message is only logged.
     */
    private void showTig(final String msg) {

        System.out.println("showTig msg:" + msg);
        if (msg != null && msg.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoodsPdfActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


}
