/*
 * Shows one level of a goods category tree as a grid of square images with names, built from a
 * JSON array passed as the string extra "arr_son". Tapping a category that has a "son" array opens
 * this same activity with those children, and a category without one opens GoodsListActivity with
 * its id, so the tree is walked one screen per level.
 */
package com.fk.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsTypeActivity extends BaseActivity {
    TextView tv_title;
    private GridView mPullRefreshListView;
    private GoodsTypeAdapter mAdapter;
    private int mItemCount = 10;
    /**
     * Shared by every grid cell: the default goods image is shown while loading, for an empty URI
     * and on failure; images are cached on disk but not in memory and decoded as RGB_565, two
     * bytes per pixel instead of four.
     */
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_type);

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
        tv_title = findViewById(R.id.tv_title);

        mPullRefreshListView = findViewById(R.id.pull_refresh_grid);
        mAdapter = new GoodsTypeAdapter(this);
        mPullRefreshListView.setAdapter(mAdapter);

        try {

            String sub_title = getIntent().getStringExtra("sub_title");
            if (sub_title != null) {
                tv_title.setText(sub_title);
            }
            String arr_son = getIntent().getStringExtra("arr_son");
            System.out.println("arr_son:" + arr_son);
            // An absent or malformed extra throws here; the catch leaves the grid empty but keeps
            // any title already set.
            setArrSon(new JSONArray(arr_son));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends rather than replaces; entries that are not objects come back null from optJSONObject
     * and are dropped by addData, and the grid refreshes once at the end.
     */
    public void setArrSon(JSONArray arrSon) {
        for (int i = 0; arrSon != null && i < arrSon.length(); i++) {
            mAdapter.addData(arrSon.optJSONObject(i));
            System.out.println("arrSon-----:" + i);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Any non-null child array, even an empty one, opens another category screen; only a missing
     * or non-array "son" opens the goods list with the class id.
     */
    private void goGoodsList(int classId, String sub_title, JSONArray arrSon) {
        if (arrSon != null) {
            Intent intent = new Intent(GoodsTypeActivity.this, GoodsTypeActivity.class);
            intent.putExtra("sub_title", sub_title);
            intent.putExtra("arr_son", arrSon.toString());
            startActivity(intent);
        } else {
            System.out.println("c_id:" + classId);
            Intent intent = new Intent(GoodsTypeActivity.this, GoodsListActivity.class);
            intent.putExtra("c_id", classId);
            startActivity(intent);
        }
    }

    class GoodsTypeAdapter extends BaseAdapter {
        private Context ctx;
        /**
         * Category objects in display order; addData keeps null out of it.
         */
        List<JSONObject> listTemp = new ArrayList<JSONObject>();

        public GoodsTypeAdapter(Context c) {
            ctx = c;
        }

        public void addData(JSONObject json) {
            if (json != null) {
                listTemp.add(json);
            }
        }

        public void removeAll() {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ctx, R.layout.item_goods_type, null);
                holder.id_grid_item_img = convertView.findViewById(R.id.id_grid_item_img);
                holder.id_grid_item_text = convertView.findViewById(R.id.id_grid_item_text);

                // Cells are square, half of the screen width after 24 dp of margins; for example a
                // 1080 px screen with a 72 px margin value gives (1080 - 72) / 2 = 504 px. The
                // size is set only on inflation because recycled views keep it.
                int width = (Common.getWidth(GoodsTypeActivity.this) - Common.dp2px(GoodsTypeActivity.this, 24)) / 2;
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(width, width);
                holder.id_grid_item_img.setLayoutParams(tp);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners are set again on every bind because convertView is recycled; otherwise a
            // reused cell would keep the previous category's handler.
            JSONObject obj = listTemp.get(position);
            if (obj != null) {
                final int classId = obj.optInt("id");
                final String class_name_cn = obj.optString("class_name_cn");
                String image = obj.optString("image");
                final JSONArray arrSon = obj.optJSONArray("son");
                System.out.println("class_name_cn：" + class_name_cn + " image：" + image);
                if (image != null && image.length() > 0) {
                    ImageLoader.getInstance().displayImage(image, holder.id_grid_item_img, options);
                } else {
                    holder.id_grid_item_img.setImageResource(R.mipmap.goods_default);
                }
                if (class_name_cn != null && class_name_cn.length() > 0) {
                    holder.id_grid_item_text.setText(class_name_cn);

                    holder.id_grid_item_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goGoodsList(classId, class_name_cn, arrSon);
                        }
                    });
                } else {
                    // A nameless entry clears its text and text listener, but its image stays
                    // tappable.
                    holder.id_grid_item_text.setText("");
                    holder.id_grid_item_text.setOnClickListener(null);
                }

                holder.id_grid_item_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goGoodsList(classId, class_name_cn, arrSon);
                    }
                });
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView id_grid_item_text;
            public ImageView id_grid_item_img;
        }
    }

}
