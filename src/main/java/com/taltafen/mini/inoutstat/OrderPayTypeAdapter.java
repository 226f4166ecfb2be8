/*
 * A ListView adapter over PayTypeBean2 rows, each showing the name, the count with a 次 suffix and
 * the formatted total price. The list is null until setItems is called, so getCount reports 0.
 * setItems only swaps the reference, and OrderPayStatisticsFragment calls notifyDataSetChanged
 * right after it. getView reuses recycled rows through a ViewHolder stored as the view's tag.
 */
package com.taltafen.mini.inoutstat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.query.model.PayTypeBean2;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

public class OrderPayTypeAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<PayTypeBean2> items = null;

	public OrderPayTypeAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows its empty view before the first
		// result.
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// The row is inflated without a parent, so the ListView lays it out when adding it.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_pay, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.countView = (TextView) convertView.findViewById(R.id.count);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);

			// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PayTypeBean2 item = items.get(position);
		holder.item = item;

		holder.nameView.setText(item.name);
		// "%s" formats totalCount through String.valueOf, so a count of 5 shows as "5次".
		holder.countView.setText(String.format("%s次", item.totalCount));
		holder.priceView.setText(CommonUtils.formatMoney(item.totalPrice));

		return convertView;
	}


	class ViewHolder {
		PayTypeBean2 item;
		TextView nameView;
		TextView countView;
		TextView priceView;
	}


	/**
	 * Only the reference is stored, and later changes to the passed list show up on the next
	 * redraw.
	 */
	public void setItems(ArrayList<PayTypeBean2> items) {
		this.items = items;
	}

	public ArrayList<PayTypeBean2> getItems() {
		return items;
	}
}
