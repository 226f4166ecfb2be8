/*
 * Shows CarRecord2 rows, each with a plate line and an extra line built from card number, phone
 * and member name. getView reuses rows through CarInfoViewHolder and picks the extra text by which
 * of those three fields are empty, hiding the line when all three are. setItems stores the list by
 * reference without notifying, so callers refresh the view themselves.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarRecord2;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

public class CarInfoListAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Null until setItems is called. getCount returns 0 for null, but getItem and getItemId need a
	 * set list and a valid position.
	 */
	private ArrayList<CarRecord2> items = null;

	public CarInfoListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarInfoViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_item_car_info, null);
			holder = new CarInfoViewHolder();
			holder.plateNumView = (TextView) convertView.findViewById(R.id.plate_num);
			holder.brandView = (TextView) convertView.findViewById(R.id.brand);
			holder.extraInfoView = (TextView) convertView.findViewById(R.id.extra_info);
			convertView.setTag(holder);
		} else {
			holder = (CarInfoViewHolder) convertView.getTag();
		}
		CarRecord2 carInfo = items.get(position);
		holder.info = carInfo;
		holder.plateNumView.setText(CommonUtils.plateNumberOrDefault(context, carInfo.plateNumber));
		// The brand line is blanked on every bind, so recycled rows never show stale text.
		holder.brandView.setText("");
		StringBuilder sb;
		String extSep = "|";
		String vipNameSep = "\n";
		// extSep becomes "|" followed by the phone, and vipNameSep becomes a newline followed by
		// the name, so each can be appended directly to what precedes it. Example: card C1, phone
		// 555 and name Li give "C1|555", then "Li" on the next line.
		sb = new StringBuilder();
		sb.append(extSep).append(carInfo.phone);
		extSep = sb.toString();
		sb = new StringBuilder();
		sb.append(vipNameSep).append(carInfo.vipName);
		vipNameSep = sb.toString();
		// Made visible on every bind, because a recycled row may have been hidden by an earlier
		// record whose three fields were all empty.
		holder.extraInfoView.setVisibility(View.VISIBLE);
		// All eight empty/non-empty combinations are covered. The phone gets the "|" prefix only
		// when a card number comes before it, and a non-empty name goes on its own line only when
		// something comes before it.
		if (TextUtils.isEmpty(carInfo.cardNo)) {
			// 卡号为空
			if (TextUtils.isEmpty(carInfo.phone)) {
				// 卡号为空、电话为空
				if (TextUtils.isEmpty(carInfo.vipName)) {
					// 卡号为空、电话为空、姓名为空
					holder.extraInfoView.setVisibility(View.GONE);
				} else {
					// 卡号为空、电话为空、姓名不为空
					holder.extraInfoView.setText(carInfo.vipName);
				}
			} else {
				// 卡号为空、电话不为空
				if (TextUtils.isEmpty(carInfo.vipName)) {
					// 卡号为空、电话不为空、姓名为空
					holder.extraInfoView.setText(carInfo.phone);
				} else {
					// 卡号为空、电话不为空、姓名不为空
					holder.extraInfoView.setText(carInfo.phone + vipNameSep);
				}
			}
		} else {
			// 卡号不为空
			if (TextUtils.isEmpty(carInfo.phone)) {
				// 卡号不为空、电话为空
				if (TextUtils.isEmpty(carInfo.vipName)) {
					// 卡号不为空、电话为空、姓名为空
					holder.extraInfoView.setText(carInfo.cardNo);
				} else {
					// 卡号不为空、电话为空、姓名不为空
					holder.extraInfoView.setText(carInfo.cardNo + vipNameSep);
				}
			} else {
				// 卡号不为空、电话不为空
				if (TextUtils.isEmpty(carInfo.vipName)) {
					// 卡号不为空、电话不为空、姓名为空
					holder.extraInfoView.setText(carInfo.cardNo + extSep);
				} else {
					// 卡号不为空、电话不为空、姓名不为空
					holder.extraInfoView.setText(carInfo.cardNo + extSep + vipNameSep);
				}
			}
		}
		return convertView;
	}

	class CarInfoViewHolder {
		CarRecord2 info;
		TextView plateNumView, brandView, extraInfoView;
	}

	public void setItems(ArrayList<CarRecord2> items) {
		this.items = items;
	}

	/** 在列表中查找车辆信息 */
	public CarRecord2 getCarAt(int position) {
		// Returns null for an index at or past the end, or before setItems has been called.
		return items != null && position < items.size() ? items.get(position) : null;
	}
}
