/*
 * Shows the favorite goods of the user held in Common (token, uid, ukey), lets the user tick rows
 * and delete them on the server, and opens a tapped item's PDF screen. onCreate builds image
 * options, wires the back, delete-mode and delete-bar controls, attaches the adapter and asks the
 * server for the list. The adapter's rows are the server's JSON objects, and a "checked" flag
 * written onto each object carries the tick state from getView to the delete handler. A delete
 * joins the ticked ids with commas and, on success, reloads the whole list. Network callbacks run
 * off the UI thread, so list changes, refreshes and toasts are posted back with runOnUiThread.
 */
package com.fk.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteActivity extends BaseActivity {
	/**
	 * Image loader settings that use the default goods picture while loading, for an empty URL and
	 * on failure.
	 */
	DisplayImageOptions options;
	GoodsAdapter goodsAdapter;
	ListView lvGoods;
	/**
	 * True while delete mode is on; getView reads it to show or hide the tick icon on every row.
	 */
	boolean is_show_checkbox;
	/**
	 * Bar that confirms the deletion; it is visible only in delete mode.
	 */
	RelativeLayout rl_del;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		// Images are cached on disk but not in memory, and are decoded as RGB_565, which uses two
		// bytes a pixel.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.goods_default)
				.showImageForEmptyUri(R.mipmap.goods_default)
				.showImageOnFail(R.mipmap.goods_default).cacheInMemory(false)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
		// Toggles delete mode, and clears every tick both on entering and on leaving it.
		findViewById(R.id.btn_del).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						is_show_checkbox = !is_show_checkbox;
						for (int i = 0;i < goodsAdapter.getCount();i++){//每轮删除从不勾选开始
							((JSONObject) goodsAdapter.getItem(i)).remove("checked");
						}
						// Makes getView run again so the tick icons appear or vanish with the new
						// flag.
						goodsAdapter.notifyDataSetChanged();
						if(is_show_checkbox){
							rl_del.setVisibility(View.VISIBLE);
						}else{
							rl_del.setVisibility(View.GONE);
						}
					}
				});

		lvGoods = findViewById(R.id.lvGoods);
		goodsAdapter = new GoodsAdapter(FavoriteActivity.this);
		lvGoods.setAdapter(goodsAdapter);

		rl_del = findViewById(R.id.rl_del);
		rl_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Example: rows with ids 5 and 9 ticked give "5,9"; an id that is missing or 0 is
				// skipped because optInt returns 0.
				String str_goods_id = "";
				for (int i = 0;i < goodsAdapter.getCount();i++){
					// the tick is kept on the row's data, so rows scrolled out of sight count too
					JSONObject jsonGoods = (JSONObject) goodsAdapter.getItem(i);
					if(jsonGoods != null && jsonGoods.optBoolean("checked")){
						int goods_id = jsonGoods.optInt("id");
						if(goods_id > 0){
							// The comma goes only between ids, so the string never starts or ends
							// with one.
							if(str_goods_id.length() > 0){
								str_goods_id += ",";
							}
							str_goods_id += goods_id;
						}
					}
				}
				System.out.println("str_goods_id:"+str_goods_id);
				// synDelFavorite sends nothing for an empty string, so pressing the bar with
				// nothing ticked only leaves delete mode.
				synDelFavorite(str_goods_id);
				// Delete mode ends before the server answers; the "checked" flags stay on the rows
				// until a successful delete reloads them or the next toggle clears them.
				is_show_checkbox = false;
				goodsAdapter.notifyDataSetChanged();
				rl_del.setVisibility(View.GONE);
			}
		});

		// goGoodsPdf ignores rows without a file_path, so tapping those does nothing.
		lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonGoods = (JSONObject) goodsAdapter.getItem(position);
				if(jsonGoods != null){
					int goods_id = jsonGoods.optInt("id",0);
					String title = jsonGoods.optString("title");
					String pdf_url = jsonGoods.optString("file_path");
					goGoodsPdf(goods_id,title,pdf_url);
				}
			}
		});

		// First load of the list.
		synFavorites();
	}

	class GoodsAdapter extends BaseAdapter {
		private Context ctx;
		/**
		 * Changed only through addData and removeAll on the UI thread; getCount and getItem read
		 * it directly.
		 */
		List<JSONObject> listTemp = new ArrayList<JSONObject>();

		public GoodsAdapter(Context context) {
			this.ctx = context;
		}

		/**
		 * A null object is dropped; the caller must call notifyDataSetChanged afterwards, since
		 * this method does not.
		 */
		public void addData(final JSONObject json) {
			runOnUiThread(new Runnable() {//列表数据只在 UI 线程修改
				@Override
				public void run() {
					if(json != null){
						listTemp.add(json);
					}
				}
			});
		}

		/**
		 * Posted the same way as addData, so when both are called from a background thread the
		 * clear runs before adds queued after it.
		 */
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
		public Object getItem(int i) {
			return listTemp.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position serves as the row id.
			return i;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(ctx, R.layout.item_favorite, null);
				viewHolder.tvTitle = convertView.findViewById(R.id.tvTitle);
				viewHolder.ivHead = convertView.findViewById(R.id.ivHead);
				viewHolder.ivCheck = convertView.findViewById(R.id.ivCheck);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final JSONObject json = listTemp.get(index);
			if(json != null){
				int id = json.optInt("id");
				String title = json.optString("title");
				String image = json.optString("image");
				// optString returns "" for a missing key, so a row without an image gets the
				// default picture.
				if(image != null && image.length() > 0){
					ImageLoader.getInstance().displayImage(image,viewHolder.ivHead, options);
				}else{
					viewHolder.ivHead.setImageResource(R.mipmap.goods_default);
				}
				if(title != null && title.length() > 0){
					viewHolder.tvTitle.setText(title);
				}else{
					viewHolder.tvTitle.setText("");
				}
				if(is_show_checkbox){
					viewHolder.ivCheck.setVisibility(View.VISIBLE);
				}else{
					viewHolder.ivCheck.setVisibility(View.GONE);
				}
				// Tick state and icon come from the row's data, not from the recycled view, so
				// they follow the row when scrolling.
				viewHolder.ivCheck.setSelected(json.optBoolean("checked"));
				viewHolder.ivCheck.setImageResource(json.optBoolean("checked") ? R.mipmap.check_selected : R.mipmap.check_unselected);

				// The listener holds this row's JSON object; a tap flips the tick and writes it
				// back as "checked" for the delete bar to read.
				viewHolder.ivCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						viewHolder.ivCheck.setSelected(!viewHolder.ivCheck.isSelected());
						try {
							json.put("checked", viewHolder.ivCheck.isSelected());
						} catch (Exception e) { }
						if(viewHolder.ivCheck.isSelected()){
							viewHolder.ivCheck.setImageResource(R.mipmap.check_selected);
						}else{
							viewHolder.ivCheck.setImageResource(R.mipmap.check_unselected);
						}
					}
				});
			}


			return convertView;
		}

		/**
		 * Keeps the found views so findViewById runs only once per inflated row.
		 */
		public class ViewHolder {
			public TextView tvTitle;
			public ImageView ivHead,ivCheck;
		}
	}

	/**
	 * Does nothing unless the token is set, uid is positive and ukey is non-empty; on status 1 the
	 * response's "list" array becomes the rows, otherwise its "enmsg" is shown.
	 */
	private void synFavorites(){
		System.out.println("Common.uid:"+Common.uid);
		if(Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0){

			JSONObject json = new JSONObject();
			try{
				json = new JSONObject();
				json.put("token",Common.token);
				json.put("id",Common.uid);
				json.put("ukey", Common.ukey);
			}catch (Exception e){ }


			Request request = new Request.Builder()
					.url("https://api.example/act/list_favorites")
					.post(RequestBody.create(
							MediaType.parse("application/json; encoding=utf-8"),
							json.toString()))
					.build();

			// enqueue returns at once and the callbacks run on a background thread.
			HttpUtil.getInstance(FavoriteActivity.this).getHttpClient().newCall(request)
					.enqueue(new Callback() {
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
							JSONObject jsonRes;
							try {
								String res = response.body().string();
								jsonRes = new JSONObject(res);
								System.out.println("jsonRes.toString():"+jsonRes.toString());
								int status = jsonRes.optInt("status",0);
								// The list is cleared for any parsed response, so a status other
								// than 1 leaves it empty.
								goodsAdapter.removeAll();
								if(status == 1){
									JSONArray jarray = jsonRes.optJSONArray("list");
									if(jarray != null){
										for (int i = 0;i < jarray.length();i++){
											goodsAdapter.addData(jarray.getJSONObject(i));
										}
									}
								}else{
									String enmsg = jsonRes.optString("enmsg");
									showTig(enmsg);
								}
								// Posted after the queued clear and adds, so the list view sees
								// the complete data.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										goodsAdapter.notifyDataSetChanged();
									}
								});
							}
							catch (Exception e) { e.printStackTrace(); }
						}
					});
		}
	}

	/**
	 * Takes the comma-joined ids built by the delete bar; an empty string sends no request.
	 */
	private void synDelFavorite(String favorites_id){
		System.out.println("synDelFavorite");
		if(favorites_id.length() > 0){
			System.out.println("Common.uid:"+Common.uid);
			if(Common.token != null && Common.uid > 0 && Common.ukey != null && Common.ukey.length() > 0){

				JSONObject json = new JSONObject();
				try{
					json = new JSONObject();
					json.put("token",Common.token);
					json.put("id",Common.uid);
					json.put("ukey", Common.ukey);
					json.put("favorites_id", favorites_id);
				}catch (Exception e){ }

				Request request = new Request.Builder()
						.url("https://api.example/act/del_favorites")
						.post(RequestBody.create(
								MediaType.parse("application/json; encoding=utf-8"),
								json.toString()))
						.build();

				HttpUtil.getInstance(FavoriteActivity.this).getHttpClient().newCall(request)
						.enqueue(new Callback() {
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
								}
								JSONObject jsonRes;
								try {
									String res = response.body().string();
									jsonRes = new JSONObject(res);
									int status = jsonRes.optInt("status",0);
									if(status == 1){
										showTig("delete favorite success");
										// Reloads the list from the server so the removed rows
										// disappear.
										synFavorites();
									}else{
										String enmsg = jsonRes.optString("enmsg");
										showTig(enmsg);
									}
								} catch (Exception e) { }
							}
						});
			}else{
				System.out.println("token is null");
			}
		}
	}

	/**
	 * Starts the PDF screen only when pdf_url is non-empty, passing the id, title and URL as
	 * extras.
	 */
	private void goGoodsPdf(int goods_id,String title,String pdf_url) {
		if(pdf_url != null && pdf_url.length() > 0){
			Intent intent = new Intent(FavoriteActivity.this,GoodsPdfActivity.class);
			intent.putExtra("goods_id",goods_id);
			intent.putExtra("title",title);
			intent.putExtra("pdf_url",pdf_url);
			startActivity(intent);
		}
	}

	/**
	 * Safe to call from a network callback because the toast is posted to the UI thread; a null or
	 * empty message, such as a missing "enmsg", shows nothing.
	 */
	private void showTig(final String msg){
		System.out.println("showTig msg:"+msg);
		if(msg != null && msg.length() > 0){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FavoriteActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});

		}
	}



}
