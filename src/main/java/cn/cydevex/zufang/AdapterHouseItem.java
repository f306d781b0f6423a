/*
 * Reads the count and each house straight from the collection on every call, so calling
 * notifyDataSetChanged after the collection changes is all a refresh needs. A recycled view is
 * reused when it is a ViewHouseItem; any other view is replaced by a new row.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.zufang.controller.IHouseCollection;

/**
 * One ViewHouseItem row a house of the collection.
 */
public class AdapterHouseItem extends BaseAdapter {
	private final IHouseCollection houses;
	private final Context context;

	public AdapterHouseItem(IHouseCollection houses, Context context) {
		this.houses = houses;
		this.context = context;
	}

	@Override
	public int getCount() {
		return houses.size();
	}

	@Override
	public Object getItem(int position) {
		return houses.getHouse(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHouseItem item = convertView instanceof ViewHouseItem ? (ViewHouseItem) convertView
				: new ViewHouseItem(context);
		item.setHouse(houses.getHouse(position));
		return item;
	}
}
