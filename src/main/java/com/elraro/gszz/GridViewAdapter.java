/*
 * Backs a grid with a list of Items and builds a new cell on every getView call. Each cell holds
 * an image chosen by the item's img value, the desc beneath it, and a click handler that opens the
 * url in WebviewActivity with desc as title. One AsynImageLoader serves the whole adapter, so its
 * cache is shared across cells.
 */
package com.elraro.gszz;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elraro.core.model.Item;
import com.elraro.core.utils.AsynImageLoader;

import java.util.LinkedList;

/**
 * A cell per item: its image above its desc; a tap opens its url.
 */
public class GridViewAdapter extends BaseAdapter {

    private Context mContext;
    private LinkedList<Item> mItems;
    private AsynImageLoader mImageLoader;

    public GridViewAdapter(Context context, LinkedList<Item> items) {
        mContext = context;
        mItems = items;
        mImageLoader = new AsynImageLoader(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = mItems.get(position);
        LinearLayout cell = new LinearLayout(mContext);
        cell.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(mContext);
        // The same rule as the ads: an http image, the default for "", else a drawable's name.
        if (item.img.startsWith("http://")) {
            // With skipCache false, an image this adapter has already fetched is reused without a
            // new download.
            mImageLoader.showImageAsyn(imageView, item.img, R.drawable.default_ad, false);
        } else if ("".equals(item.img)) {
            imageView.setImageResource(R.drawable.default_ad);
        } else {
            // Only the part before the first dot is used, so "icon.png" looks up drawable "icon"
            // in the fixed package. A name with no match gives id 0, which leaves the view without
            // an image.
            imageView.setImageResource(mContext.getResources().getIdentifier(
                    item.img.split("\\.")[0], "drawable", "com.elraro.gszz"));
        }
        TextView textView = new TextView(mContext);
        textView.setText(item.desc);
        cell.addView(imageView);
        cell.addView(textView);
        cell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("url", item.url);
                intent.putExtra("title", item.desc);
                mContext.startActivity(intent);
            }
        });
        return cell;
    }
}
