/*
 * Backs a list of CarInfo2 rows, each showing a plate, a brand and an optional delete icon.
 * getView fills recycled rows through CarViewHolder and tags each delete icon with its row's car.
 * The adapter's own onClick reads the car back from the tapped view and passes it to the
 * registered BindCarClickListener. setItems swaps the backing list by reference without a redraw,
 * while upsertCar and removeCar edit the list in place and then call notifyDataSetChanged.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarInfo2;

import java.util.ArrayList;

/**
 * Bound cars keyed by plateNum: upsertCar and removeCar match on it. A tap on a row's delete
 * button reports that row's car to the listener.
 */
public class BindCarAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;

	private ArrayList<CarInfo2> items = null;
	/**
	 * Read only in getView, and the setter triggers no redraw, so a change shows only once rows
	 * are bound again.
	 */
	private boolean showDeleteButtons = false;
	private BindCarClickListener listener;

	public BindCarAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<CarInfo2>();
	}
	
	/** 是否显示删除按钮 */
	public void setShowDeleteButtons(boolean showDeleteButtons) {
		this.showDeleteButtons = showDeleteButtons;
	}

	public void setOnItemClickListener(BindCarClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// The tag is the car set in getView. A view with no tag is ignored, and nothing happens
		// when no listener has been set.
		if (v != null && v.getTag() != null) {
			CarInfo2 carInfo = (CarInfo2) v.getTag();
			if (listener != null) {
				listener.onCarClick(carInfo);
			}
		}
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
		// Uses the car's id field as the row id. getItem and getItemId expect a non-null list and
		// an in-range position.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_item_car_info_tiny, null);
			holder = new CarViewHolder();
			holder.plateNumView = (TextView) convertView.findViewById(R.id.plate_num);
            holder.brandView = (TextView) convertView.findViewById(R.id.brand);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.btn_delete);
            // The listener is attached once, when a row is inflated. Recycled rows keep it, and
            // only their tag is refreshed below.
            holder.deleteButton.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (CarViewHolder) convertView.getTag();
		}
		CarInfo2 car = items.get(position);
		holder.car = car;
		holder.deleteButton.setVisibility(showDeleteButtons ? View.VISIBLE : View.GONE);
		// The tag is reset on every bind, because otherwise a recycled row would report the car it
		// showed before.
		holder.deleteButton.setTag(car);
		// A plate that starts with "T" is shown as the fixed label 临牌 instead of the number.
		// plateNum must be non-null here.
		holder.plateNumView.setText(car.plateNum.startsWith("T") ? "临牌" : car.plateNum);
		holder.brandView.setText(car.brand);
		return convertView;
	}
	
	class CarViewHolder {
		CarInfo2 car;
		TextView plateNumView, brandView;
		ImageView deleteButton;
	}

	public void setItems(ArrayList<CarInfo2> items) {
		this.items = items;
	}
	
	public ArrayList<CarInfo2> getItems() {
		return items;
	}

	/** 在列表中查找车辆信息 */
    public CarInfo2 getCarAt(int position) {
        // Returns null for an index at or past the end, or when setItems stored null.
        return items != null && position < items.size() ? items.get(position) : null;
    }
    
    /** 在列表中删除车辆信息 */
    public void removeCar(CarInfo2 car) {
    	
    	// The first car with the same plateNum is removed. The list is redrawn even when
    	// nothing matched.
    	CarInfo2 target = null;
    	if (items != null) {
    		for (CarInfo2 c : items) {
				if (c.plateNum.equals(car.plateNum)) {
					target = c;
					break;
				}
			}
    	}
    	if (target != null) {
    		items.remove(target);
    	}
    	
    	notifyDataSetChanged();
    }

	/** 更新列表中的车辆信息 */
	public void upsertCar(CarInfo2 car) {
		// setItems may have stored null, so a list is created before the first insert.
		if (items == null) {
			items = new ArrayList<CarInfo2>();
		}
		CarInfo2 target = null;
		for (CarInfo2 c : items) {
			if (c.plateNum.equals(car.plateNum)) {
				target = c;
				break;
			}
		}
		// Only brand is copied onto the matched car, and the incoming object is not stored.
		// Example: the list holds plate X with brand A; upserting X with brand B keeps the same
		// object and row count, and only changes its brand to B.
		if (target != null) {
			// 存在该车牌车辆信息-更新
			target.brand = car.brand;
		} else {
			// 不存在该车牌车辆信息-新增
			items.add(car);
		}
		notifyDataSetChanged();
	}
	
	/** 车辆信息点击监听器 */
	public static interface BindCarClickListener {
		void onCarClick(CarInfo2 car);
	}

}
