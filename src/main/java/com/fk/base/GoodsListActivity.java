/*
 * Shows either a goods list for a category passed in by intent, or a search screen with three
 * modes: catalog keyword, own part number and other reference part number. Typing in the keyword
 * box asks the server for suggestions, and the search button asks for a full match. All three
 * network calls post JSON with the session fields from Common and hand their results back through
 * runOnUiThread. GoodsAdapter holds goods or catalog hits, and TigAdapter holds suggestions or
 * saved history; both change their row lists only on the UI thread. Shared fields such as
 * search_type, is_search and the product_* values decide how rows render and what a tap opens, and
 * search history is kept per mode as a JSON array in SharedPreferences.
 */
package com.fk.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all screen state in plain fields. The OkHttp callbacks run off the UI thread and write
 * fields such as product_goods_id and product_image, and they queue changes to the adapters'
 * lists, while views are touched only inside runOnUiThread blocks.
 */
public class GoodsListActivity extends BaseActivity {
    GoodsAdapter goodsAdapter;
    TigAdapter tigAdapter;
    ListView lvGoods;
    ListView lvSearchTig;
    TextView tvSearchType;
    /**
     * Category id from the c_id intent extra. Zero or less means there is no category, so the
     * screen opens in search mode and shows history instead of loading goods.
     */
    int type_id=0;
    /**
     * Set true by synSearch and false by synLikemodel. GoodsAdapter.getView and the row click both
     * branch on it to pick how a row is drawn and what a tap opens.
     */
    boolean is_search=false;
    /**
     * Current mode, from 1 to 3. It is sent to the server as type and picks the history key
     * history_keyword_N. Only setSearchType changes it, and it accepts just those three values.
     */
    int search_type=1;
    int syn_goods_count;
    EditText etKeyword;
    LinearLayout llSearchTig;
    LinearLayout llMenu;
    TextView tvMenuCatalog;
    TextView tvMenuPart;
    TextView tvMenuOther;
    DisplayImageOptions options;
    /**
     * Wires views and listeners, then loads either the category list or the history. All view
     * lookups happen before any load starts, because the load callbacks and showHistoryKeyword use
     * llSearchTig, llPart and both adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_list);
        tvSearchType = findViewById(R.id.tvSearchType);
        etKeyword = findViewById(R.id.etKeyword);
        llSearchTig = findViewById(R.id.llSearchTig);
        lvSearchTig = findViewById(R.id.lvSearchTig);
        // Built once and reused for every image load. The placeholder shows while an image loads,
        // for an empty URL and on failure, and images are cached on disk but not in memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.goods_default)
                .showImageForEmptyUri(R.mipmap.goods_default)
                .showImageOnFail(R.mipmap.goods_default)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Search button. Catalog mode needs a non-empty keyword before it calls synSearch. The
        // part modes always call it and let synSearch warn about an empty box. Mode 3 first sends
        // a user with no token, a uid of zero or less, or a null or empty ukey to LoginActivity,
        // and stops there without saving history.
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(search_type==1){
                    if(etKeyword.getText().length()>0) synSearch();
                }else{
                    if(search_type==3&&(Common.token==null|| Common.uid<=0||Common.ukey==null||Common.ukey.length()<=0)){
                        Intent intent = new Intent(GoodsListActivity.this, LoginActivity.class);
                        startActivity(intent);
                        return;
                    }
                    synSearch();
                }
               // Part-number keywords go into history on the tap itself, before any result
               // arrives. A catalog keyword is stored only when a goods row is opened, and the
               // row's title is stored instead of the typed text.
               String keyword = etKeyword.getText().toString();
                if(search_type==2||search_type==3){//历史搜索 缓存
                    addHistoryKeyword(keyword);
                }
            }
        });
        lvGoods = findViewById(R.id.lvGoods);
        goodsAdapter=new GoodsAdapter(this);
        lvGoods.setAdapter(goodsAdapter);
        lvSearchTig = findViewById(R.id.lvSearchTig);
        tigAdapter=new TigAdapter(this);
        lvSearchTig.setAdapter(tigAdapter);
        // These part panel views must be found before setSearchType or synSearch runs, because
        // both write to them.
        llPart = findViewById(R.id.llPart);
        ivPart = findViewById(R.id.ivPart);
        tvPartOther = findViewById(R.id.tvPartOther);
        tvPartFitok = findViewById(R.id.tvPartFitok);
        tvPartDesc = findViewById(R.id.tvPartDesc);
        llMenu = findViewById(R.id.llMenu);
        tvMenuCatalog = findViewById(R.id.tvMenuCatalog);
        tvMenuPart = findViewById(R.id.tvMenuPart);
        tvMenuOther = findViewById(R.id.tvMenuOther);
        // Row tap. In search mode only catalog mode opens anything, and it opens the single
        // product kept by the last synSearch rather than the tapped row's JSON. Outside search
        // mode it opens the row's own id, title and file_path.
        lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("lvGoods.setOnItemClickListener...");
                JSONObject jsonObject = (JSONObject)goodsAdapter.getItem(position);
                if(jsonObject!=null){
                    if(is_search) {
                        if(search_type==1){
                            goGoodsPdf(product_goods_id,product_goods_title,product_file_path);
                        }

                    }else{
                        int goods_id = jsonObject.optInt("id",0);
                        String title = jsonObject.optString("title");
                        String file_path = jsonObject.optString("file_path");
                        goGoodsPdf(goods_id,title,file_path);
                        System.out.println("addHistoryKeyword search_type:"+search_type+" title:"+title);
                        if(search_type==1){//历史搜索 缓存
                            addHistoryKeyword(title);
                        }
                    }
                }
            }
        });
        // The part panel's download row opens the product from the last part search. Nothing
        // happens when that file_path was empty or was cleared by a failed search.
        findViewById(R.id.rlPartDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(product_file_path!=null&&product_file_path.length()>0){
                    goGoodsPdf(product_goods_id, product_goods_title, product_file_path);
                }
            }
        });
        // Shows or hides the mode menu; each of its three entries calls setSearchType with its
        // mode number.
        tvSearchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llMenu.getVisibility()==View.VISIBLE){
                    llMenu.setVisibility(View.GONE);
                }else {
                    llMenu.setVisibility(View.VISIBLE);
                }
            }
        });
        tvMenuCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchType(1);
            }
        });
        tvMenuPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchType(2);
            }
        });
        tvMenuOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchType(3);
            }
        });
        etKeyword.addTextChangedListener(new EditChangedListener());
        // With a category id the goods list loads at once. Without one, the saved history for the
        // starting catalog mode is shown as suggestions.
        type_id = getIntent().getIntExtra("c_id",0);
        if(type_id>0){
            synGoodsList();
        }else{
            showHistoryKeyword();
        }
    }

    /**
     * Adds nothing to the base behaviour; data loads only from onCreate and from the user's
     * actions.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Posts the session fields and type_id to the goods list endpoint. On status 1 it replaces the
     * goods rows with the list array. Nothing is sent when Common.token is null. A reply that is
     * not successful closes the body and throws from the callback, so the rows do not change. Any
     * other status shows the server's enmsg as a toast.
     */
    private void synGoodsList(){
        System.out.println("Common.uid:"+Common.uid);
        if(Common.token!=null){
            JSONObject jsonSend = new JSONObject();
            // Errors from put are swallowed, so a failing key leaves the object partly filled and
            // it is still sent.
            try {
                jsonSend = new JSONObject();
                jsonSend.put("token", Common.token);
                jsonSend.put("id", Common.uid);
                jsonSend.put("ukey", Common.ukey);
                jsonSend.put("type_id",type_id);
            } catch (Exception e) {
            }
            Request request = new Request.Builder()
                    .url("https://shop.example/act/goods_list")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
                    .build();
            // enqueue runs the callbacks on an OkHttp worker thread, which is why every view
            // change below is wrapped in runOnUiThread.
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }
                    try {
                        JSONObject jsonRes = new JSONObject(response.body().string());
                        System.out.println("jsonRes.toString():"+jsonRes.toString());
                        int status = jsonRes.optInt("status",0);
                        if(status==1){
                            syn_goods_count++;
                            // removeAll and each addData are posted to the UI thread in call
                            // order, and the notify runnable is posted after them. The adapter
                            // therefore holds the whole new list before it redraws.
                            goodsAdapter.removeAll();
                            JSONArray arrayList = jsonRes.optJSONArray("list");
                            // A missing list array is treated as empty, so the rows are simply
                            // cleared.
                            for(int i=0;arrayList!=null&&i<arrayList.length();i++){
                                goodsAdapter.addData(arrayList.getJSONObject(i));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    goodsAdapter.notifyDataSetChanged();
                                }
                            });
                        }else{
                            String enmsg = jsonRes.optString("enmsg");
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
     * Last keyword sent for suggestions; synLikemodel skips a keyword equal to it. A tapped
     * suggestion stores its title here so that filling the box does not ask again. setSearchType
     * clears it so the same text can be queried in a new mode.
     */
    String str_old_keyword;
    /**
     * Image of the product from the last synSearch. In catalog search every row shows this one
     * image.
     */
    String product_image;
    /**
     * Set true by the text watcher and false when a suggestion is tapped. A part-mode suggestion
     * reply that arrives while it is false is dropped, so a list closed by a tap does not pop
     * back.
     */
    boolean is_changing_keyword;
    /**
     * Fetches suggestions for the current text. For example, typing ab and then abc sends two
     * requests, but a second change that leaves abc sends none because it equals str_old_keyword.
     * It sets is_search false before the reply comes back, so goods rows drawn from then on use
     * the non-search layout. In catalog mode the reply replaces the goods rows; in the part modes
     * it fills the suggestion list instead.
     */
    private void synLikemodel(){
        String keyword = etKeyword.getText().toString();
        if(keyword==null||keyword.length()==0){
            return;
        }
        System.out.println("Common.uid:"+Common.uid);
        System.out.println("keyword:"+keyword+" str_old_keyword:"+str_old_keyword);
        if(keyword.equals(str_old_keyword)){
            System.out.println("fit str_old_keyword::"+keyword);
            return;
        }
        // The keyword is recorded even when the token is null and no request goes out, so the same
        // text is not tried again until it changes.
        str_old_keyword = keyword;
        is_search = false;
        if(Common.token!=null){
            JSONObject jsonSend = new JSONObject();
            try {
                jsonSend = new JSONObject();
                jsonSend.put("token", Common.token);
                jsonSend.put("id", Common.uid);
                jsonSend.put("ukey", Common.ukey);
                jsonSend.put("type",search_type);// type: 1 catalog, 2 own P/N, 3 other reference P/N
                jsonSend.put("keyword",keyword);
            } catch (Exception e) {
            }
            Request request = new Request.Builder()
                    .url("https://shop.example/act/likemodel")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
                    .build();
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }

                    try {

                        JSONObject jsonRes = new JSONObject(response.body().string());
                        int status = jsonRes.optInt("status",0);
                        if(status==1){
                            // search_type is read when the reply arrives, not when the request was
                            // sent. If the mode is switched in between, the list goes to the view
                            // of the current mode.
                            if(search_type==1) {
                                goodsAdapter.removeAll();
                                System.out.println("synSearch  status=1...:" + goodsAdapter.getCount());
                                JSONArray arrayList = jsonRes.optJSONArray("list");
                                for (int i = 0; arrayList != null && i < arrayList.length(); i++) {
                                    goodsAdapter.addData(arrayList.getJSONObject(i));
                                    System.out.println("synSearch  list..." + arrayList.get(i).toString());
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        System.out.println("synSearch  runOnUiThread...:" + goodsAdapter.getCount());
                                        goodsAdapter.notifyDataSetChanged();
                                    }
                                });
                            }else{
                                System.out.println("is_changing_keyword:"+is_changing_keyword);
                                if(!is_changing_keyword){
                                   return;
                                }
                                tigAdapter.removeAll();
                                JSONArray arrayList = jsonRes.optJSONArray("list");
                                for (int i = 0; arrayList != null && i < arrayList.length(); i++) {
                                    tigAdapter.addData(arrayList.getJSONObject(i));
                                }
                                // Server suggestions get no delete control; only history rows show
                                // it.
                                tigAdapter.setIsShowDel(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(tigAdapter.getCount()>0) {
                                            llSearchTig.setVisibility(View.VISIBLE);
                                        }else{
                                            llSearchTig.setVisibility(View.GONE);
                                        }
                                        tigAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
    }
    /**
     * Runs the full search for the box text in the current mode. Catalog mode fills the goods rows
     * from list and keeps the reply's product id, title, file path and image. Part modes fill the
     * part panel from other, part and content. A status other than 1 clears the rows, hides the
     * panel, drops the file path and shows enmsg.
     */
    private void synSearch(){
        String keyword = etKeyword.getText().toString();
        // An empty box shows a short toast and sends nothing.
        if(keyword==null||keyword.length()==0){
            Toast.makeText(this,"keyword is empty",Toast.LENGTH_SHORT).show();
            return;
        }
        System.out.println("Common.uid:"+Common.uid);
        if(Common.token!=null){
            JSONObject jsonSend = new JSONObject();
            try {
                jsonSend = new JSONObject();
                jsonSend.put("token", Common.token);
                jsonSend.put("id", Common.uid);
                jsonSend.put("ukey", Common.ukey);
                jsonSend.put("type",search_type);// type: 1 catalog, 2 own P/N, 3 other reference P/N
                jsonSend.put("keyword",keyword);
            } catch (Exception e) {
            }
            // is_search is set before the reply, so rows redrawn while the request is pending
            // already use the search layout.
            is_search = true;
            Request request = new Request.Builder()
                    .url("https://shop.example/act/model")
                    .post(RequestBody.create(MediaType.parse("application/json; encoding=utf-8"), jsonSend.toString()))
                    .build();
            HttpUtil.getInstance(this).getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    showTig("Please connect the network ...");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("Unexpected code " + response);
                    }

                    try {

                        JSONObject jsonRes = new JSONObject(response.body().string());
                        System.out.println("jsonRes.toString():"+jsonRes.toString());
                        int status = jsonRes.optInt("status",0);
                        if(status==1){
                            if(search_type==1) {
                                // These product fields are written on the callback thread and read
                                // later by the row click, the download row and
                                // GoodsAdapter.getView.
                                product_goods_id = jsonRes.optInt("id");
                                product_goods_title = jsonRes.optString("title");
                                product_file_path = jsonRes.optString("file_path");
                                product_image = jsonRes.optString("image");
                                goodsAdapter.removeAll();
                                System.out.println("synSearch  status=1...:" + goodsAdapter.getCount());
                                JSONArray arrayList = jsonRes.optJSONArray("list");
                                for (int i = 0; arrayList != null && i < arrayList.length(); i++) {
                                    goodsAdapter.addData(arrayList.getJSONObject(i));
                                    System.out.println("synSearch  list..." + arrayList.get(i).toString());
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        System.out.println("synSearch  runOnUiThread...:" + goodsAdapter.getCount());
                                        goodsAdapter.notifyDataSetChanged();
                                    }
                                });
                            }else if(search_type==2||search_type==3){
                                product_goods_id = jsonRes.optInt("id");
                                product_goods_title = jsonRes.optString("title");
                                product_file_path = jsonRes.optString("file_path");
                                product_image = jsonRes.optString("image");
                                // The values are copied into finals so the UI runnable can use
                                // them; an empty string blanks the matching text view.
                                final String other = jsonRes.optString("other");
                                final String part = jsonRes.optString("part");
                                final String content = jsonRes.optString("content");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(product_image!=null&&product_image.length()>0){
                                            ImageLoader.getInstance().displayImage(product_image, ivPart, options);
                                        }else{
                                            ivPart.setImageResource(R.mipmap.goods_default);
                                        }
                                        if(other!=null&&other.length()>0){
                                            tvPartOther.setText(other);
                                        }else{
                                            tvPartOther.setText("");
                                        }
                                        if(part!=null&&part.length()>0){
                                            tvPartFitok.setText(part);
                                        }else{
                                            tvPartFitok.setText("");
                                        }
                                        if(content!=null&&content.length()>0){
                                            tvPartDesc.setText(content);
                                        }else{
                                            tvPartDesc.setText("");
                                        }
                                    }
                                });

                            }
                            // Posted after the data runnables above, so the list or part panel
                            // becomes visible once its content is set. In the part modes the
                            // suggestion list is also hidden.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(search_type==1) {
                                        lvGoods.setVisibility(View.VISIBLE);
                                        llPart.setVisibility(View.GONE);
                                    }else if(search_type==2||search_type==3){
                                        lvGoods.setVisibility(View.GONE);
                                        llPart.setVisibility(View.VISIBLE);
                                        llSearchTig.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }else{
                            // With the path cleared, goGoodsPdf returns early for both the
                            // download row and catalog rows until a later search succeeds.
                            product_file_path = null;
                            goodsAdapter.removeAll();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    llPart.setVisibility(View.GONE);
                                    goodsAdapter.notifyDataSetChanged();
                                }
                            });
                            tigShow(jsonRes.optString("enmsg"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
    }
    int product_goods_id;
    String product_goods_title;
    String product_file_path;
    ImageView ivPart;
    LinearLayout llPart;
    TextView tvPartOther;
    TextView tvPartFitok;
    TextView tvPartDesc;
    /**
     * Opens GoodsPdfActivity with goods_id, title and pdf_url extras. A null or empty URL opens
     * nothing, which also covers a missing file_path, because optString gives an empty string for
     * an absent key.
     */
    private void goGoodsPdf(int goods_id,String title,String pdf_url){
        if(pdf_url==null||pdf_url.length()<=0){
            return;
        }
        Intent intent = new Intent(GoodsListActivity.this, GoodsPdfActivity.class);
        intent.putExtra("goods_id", goods_id);
        intent.putExtra("title", title);
        intent.putExtra("pdf_url", pdf_url);
        startActivity(intent);
    }
    /**
     * Shows a long toast on the UI thread, so callers on OkHttp threads can use it; a null message
     * shows nothing.
     */
    public void tigShow(final String tig){
        if(tig!=null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoodsListActivity.this,tig,Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Backs the goods list with JSON rows. Its list changes only on the UI thread, through posted
     * runnables, so callers post notifyDataSetChanged after their addData calls for the redraw to
     * include them.
     */
    class GoodsAdapter extends BaseAdapter {
        List<JSONObject> listTemp = new ArrayList<JSONObject>();
        private Context ctx;
        public GoodsAdapter(Context ctx) {
            this.ctx=ctx;
        }

        public void addData(final JSONObject temp) {
            runOnUiThread(new Runnable() {//列表数据只在 UI 线程修改
                @Override
                public void run() {
                    // Null rows are dropped, so the count includes only real objects.
                    if(temp!=null) {
                        listTemp.add(temp);
                    }
                }
            });
        }

        public void removeAll() {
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

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row view and its ViewHolder through the view's tag. In catalog search a row
         * shows part and content with the shared product image. In part-mode search the row is
         * left as it is, because those modes show the part panel instead of the list. Outside
         * search a row shows its own image and title.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ctx,R.layout.item_goods,null);
                holder.tvTitle = convertView.findViewById(R.id.tvTitle);
                holder.ivHead= convertView.findViewById(R.id.ivHead);
                holder.tvSubTitle = convertView.findViewById(R.id.tvSubTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(is_search){//全局搜索
                if(search_type==1){
                    JSONObject jsonObject = listTemp.get(position);
                    if(jsonObject!=null){
                        String part = jsonObject.optString("part");
                        String content = jsonObject.optString("content");
                        if(part!=null&&part.length()>0)
                        holder.tvTitle.setText(part);
                        else holder.tvTitle.setText("");
                        if(content!=null&&content.length()>0)
                            holder.tvSubTitle.setText(content);
                        else holder.tvSubTitle.setText("");
                        if(product_image!=null&&product_image.length()>0){
                            ImageLoader.getInstance().displayImage(product_image, holder.ivHead, options);
                        }else{
                            holder.ivHead.setImageResource(R.mipmap.goods_default);
                        }
                    }else{
                        holder.tvTitle.setText("");
                    }
                }
            }else {//非搜索
                JSONObject jsonObject = listTemp.get(position);
                if(jsonObject!=null){
                    jsonObject.optInt("id");
                    final String title = jsonObject.optString("title");
                    String image = jsonObject.optString("image");
                    if(image!=null&&image.length()>0){
                        ImageLoader.getInstance().displayImage(image, holder.ivHead, options);
                    }else{
                        holder.ivHead.setImageResource(R.mipmap.goods_default);
                    }
                    if(title!=null&&title.length()>0){
                        holder.tvTitle.setText(title);
                    }
                    // Non-search rows carry no subtitle, so the field is always cleared.
                    holder.tvSubTitle.setText("");
                }
            }
            return convertView;
        }
        public class ViewHolder {
            public TextView tvTitle;
            public TextView tvSubTitle;
            public ImageView ivHead;
        }
    }
    /**
     * Watches the keyword box and asks for suggestions on each change, except within one second
     * after a suggestion is tapped.
     */
    class EditChangedListener implements TextWatcher {

        private CharSequence temp;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        private final int charMaxNum = 10;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // change_time is set when a suggestion is tapped, just before its title is written
            // into the box. For example, a tap at time T followed by the box change at T+5 ms
            // gives T < T+5-1000, which is false, so that change sends no request; a change at
            // T+1200 ms passes.
            if(change_time<new Date().getTime()-1000) {
                String keyword = etKeyword.getText().toString();
                System.out.println("keyword:"+keyword);
                if (keyword != null && keyword.length() > 0) {
                    // Each non-empty change marks the keyword as being typed, so part-mode
                    // suggestion replies may open the list.
                    is_changing_keyword = true;
                    synLikemodel();
                    // In catalog mode suggestions fill the goods rows, so the suggestion list is
                    // hidden while typing; an emptied box hides it in every mode.
                    if(search_type==1)
                    llSearchTig.setVisibility(View.GONE);//搜索时隐藏提示搜索的
                }else {
                    llSearchTig.setVisibility(View.GONE);//搜索时隐藏提示搜索的
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }
    /**
     * Switches the mode and resets the screen; values other than 1 to 3 are ignored. The goods
     * rows, the part panel texts and the box are cleared, the goods list is shown again and the
     * new mode's history is loaded. Emptying the box fires the text watcher, which only hides the
     * suggestion list, and the history loaded after it can show the list again.
     */
    private void setSearchType(int _search_type){
        if(_search_type==1||_search_type==2||_search_type==3){
            search_type = _search_type;
            // Clearing the last keyword lets the same text be queried again under the new mode.
            str_old_keyword = null;
            goodsAdapter.removeAll();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llMenu.setVisibility(View.GONE);
                    if(search_type==1){
                        tvSearchType.setText("Catalog ▼");
                        etKeyword.setHint("please input keyword");
                    }else if(search_type==2){
                        tvSearchType.setText("Acme P/N ▼");
                        etKeyword.setHint("Acme P/N");
                    }else if(search_type==3){
                        tvSearchType.setText("Other P/N ▼");
                        etKeyword.setHint("Other reference P/N");
                    }
                    goodsAdapter.notifyDataSetChanged();
                    tvPartOther.setText("");
                    tvPartFitok.setText("");
                    tvPartDesc.setText("");
                    llPart.setVisibility(View.GONE);
                    lvGoods.setVisibility(View.VISIBLE);
                    etKeyword.setText("");
                    showHistoryKeyword();
                }
            });
        }
    }
    /**
     * Time in milliseconds of the last suggestion tap. Zero lets the first keystroke through.
     */
    long change_time=0;
    /**
     * Adds a keyword to the current mode's history, stored under history_keyword_ plus the mode
     * number. The newest keyword goes first, and a keyword already present keeps its place. For
     * example, a stored [b, a] plus c becomes [c, b, a], and adding a again leaves [b, a]. Null or
     * empty keywords are not stored.
     */
    private void addHistoryKeyword(String keyword){
        if(keyword==null||keyword.length()<=0){
            return;
        }
        SharedPreferences config = this.getSharedPreferences("config", this.MODE_PRIVATE);
        String str_history_keyword = config.getString("history_keyword_"+search_type, "");
        JSONArray arrHKTemp=null;
        // A missing or malformed stored value fails to parse, and the catch leaves the array null
        // so the next line starts an empty one.
        try{
            arrHKTemp = new JSONArray(str_history_keyword);
        }catch (Exception e){
        }
        if(arrHKTemp==null) arrHKTemp = new JSONArray();
        System.out.println("history_keyword_"+search_type+" arrHKTemp.length():"+arrHKTemp.length());
        boolean isExist=false;
        for(int i=0;i<arrHKTemp.length();i++){
            try {
                // An entry that is not a string throws on the cast and is skipped, both in the
                // duplicate check and in the copy below.
                String item = (String) arrHKTemp.get(i);
                if(keyword.equals(item)){
                    isExist=true;
                    break;
                }
            }catch(Exception e){
            }
        }
        if(!isExist){
           JSONArray newArrHKTemp = new JSONArray();
            newArrHKTemp.put(keyword);
            for(int i=0;i<arrHKTemp.length();i++){
                try {
                    String item = (String) arrHKTemp.get(i);
                    newArrHKTemp.put(item);
                }catch(Exception e){
                }
            }
            SharedPreferences.Editor editor = config.edit();
            editor.putString("history_keyword_"+search_type, newArrHKTemp.toString());
            // commit writes synchronously, so the history read right after it sees the change.
            editor.commit();
        }
    }
    /**
     * Rebuilds the suggestion list from the current mode's saved history, with delete controls
     * shown, and opens the list only when it has entries. Each entry is wrapped in an object with
     * a title, so TigAdapter treats it like a server suggestion.
     */
    private void showHistoryKeyword(){
        tigAdapter.removeAll();
        SharedPreferences config = this.getSharedPreferences("config", this.MODE_PRIVATE);
        String str_history_keyword = config.getString("history_keyword_"+search_type, "");
        JSONArray arrHKTemp=null;
        try{
            arrHKTemp = new JSONArray(str_history_keyword);
        }catch (Exception e){

        }
        if(arrHKTemp==null) arrHKTemp = new JSONArray();
        System.out.println("showHistoryKeyword history_keyword_"+search_type+" arrHKTemp.length():"+arrHKTemp.length());
        for(int i=0;arrHKTemp!=null&&i<arrHKTemp.length();i++){
            try {
                String item = (String) arrHKTemp.get(i);
                if(item!=null&&item.length()>0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title",item);
                    tigAdapter.addData(jsonObject);
                }
            }catch(Exception e){
            }
        }
        // Set before the redraw so that every history row shows its delete control.
        tigAdapter.setIsShowDel(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(tigAdapter.getCount()>0) {
                    llSearchTig.setVisibility(View.VISIBLE);
                }else{
                    llSearchTig.setVisibility(View.GONE);
                }
                tigAdapter.notifyDataSetChanged();
            }
        });

    }
    /**
     * Removes the entry at the given index from the current mode's saved history, then reloads the
     * list. The index is the tapped row's position. For example, deleting position 1 from [c, b,
     * a] stores [c, a], and an index past the end removes nothing.
     */
    private void delHistoryKeyWord(int del_position){
        SharedPreferences config = this.getSharedPreferences("config", this.MODE_PRIVATE);
        String str_history_keyword = config.getString("history_keyword_"+search_type, "");
        JSONArray arrHKTemp=null;
        try{
            arrHKTemp = new JSONArray(str_history_keyword);
        }catch (Exception e){

        }
        if(arrHKTemp==null) arrHKTemp = new JSONArray();
        System.out.println("history_keyword_"+search_type+" arrHKTemp.length():"+arrHKTemp.length());
        JSONArray arrHKRes = new JSONArray();
        for(int i=0;i<arrHKTemp.length();i++){
            try {
                if(del_position!=i) {
                    String item = (String) arrHKTemp.get(i);
                    arrHKRes.put(item);
                }
            }catch(Exception e){
            }
        }
        SharedPreferences.Editor editor = config.edit();
        editor.putString("history_keyword_"+search_type, arrHKRes.toString());
        editor.commit();
        showHistoryKeyword();
    }
    /**
     * Backs the suggestion list, which shows either server suggestions or saved history. Like
     * GoodsAdapter, it changes its rows only on the UI thread, and is_show_del decides whether
     * rows show a delete control.
     */
    class TigAdapter extends BaseAdapter {
        List<JSONObject> listTemp = new ArrayList<JSONObject>();
        boolean is_show_del=false;
        private Context ctx;

        public TigAdapter(Context ctx) {
            this.ctx = ctx;
        }

        public void setIsShowDel(boolean _is_show_del){
            this.is_show_del=_is_show_del;
        }
        public void addData(final JSONObject temp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (temp != null) {
                        listTemp.add(temp);
                    }
                }
            });
        }



        public void removeAll() {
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

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a title and sets new click handlers on every bind, so a recycled row acts on its
         * current position and title.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ctx, R.layout.item_search_tig, null);
                holder.item_linearLayout = convertView.findViewById(R.id.item_linearLayout);
                holder.tvTitle = convertView.findViewById(R.id.tvTitle);
                holder.llDel= convertView.findViewById(R.id.llDel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject jsonObject = listTemp.get(position);
            if (jsonObject != null) {
                final String title = jsonObject.optString("title");
                if (title != null && title.length() > 0) {
                    holder.tvTitle.setText(title);
                } else {
                    holder.tvTitle.setText("");
                }
                // Tapping a suggestion fills the box without a new request. The title becomes the
                // last keyword, the time stamp blocks the watcher, and is_changing_keyword set to
                // false drops any pending part-mode reply. It does not search; the search button
                // still has to be pressed.
                holder.item_linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        str_old_keyword = title;
                        is_changing_keyword = false;
                        change_time = new Date().getTime();
                        etKeyword.setText(title);
                        tigAdapter.removeAll();
                        tigAdapter.notifyDataSetChanged();
                        llSearchTig.setVisibility(View.GONE);
                    }
                });
                holder.llDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time. The history reloads afterwards,
                        // which rebinds every row.
                        delHistoryKeyWord(position);
                    }
                });
            }else{
                holder.tvTitle.setText("");
            }
            if(is_show_del){
                holder.llDel.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE still reserves the control's space in the row layout.
                holder.llDel.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView tvTitle;
            public LinearLayout item_linearLayout;
            public LinearLayout llDel;
        }
    }
    /**
     * Shows a dialog with the message on the UI thread and hides the soft keyboard; the network
     * failure callbacks use it. A null or empty message shows nothing, and nothing is shown once
     * the activity is finishing.
     */
    private void showTig(final String msg){
        System.out.println("showTig msg:" + msg);
        if(msg!=null&&msg.length()>0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {//用户已离开本页时不再弹框
                        return;
                    }
                    final AlertDialog dlg = new AlertDialog.Builder(GoodsListActivity.this).create();
                    // show comes first because AlertDialog builds its own content when it is first
                    // shown, which would replace a layout set before that.
                    dlg.show();
                    Window window = dlg.getWindow();
                    window.setContentView(R.layout.dialog_tig);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // screen width minus a 30dp margin
                    lp.width = Common.getWidth(GoodsListActivity.this) - Common.dp2px(GoodsListActivity.this, 30);
                    window.setAttributes(lp);
                    TextView tv_dialog_message = window.findViewById(R.id.tv_dialog_message);
                    tv_dialog_message.setText(msg);
                    LinearLayout llCancel = window.findViewById(R.id.llCancel);
                    llCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });
                    // Hides the keyboard so it does not cover the dialog that was just shown.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
            });
        }
    }
}
