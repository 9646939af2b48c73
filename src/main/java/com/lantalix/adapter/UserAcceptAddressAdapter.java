/*
 * Binds a list of delivery addresses to rows of four text views: recipient, phone, detailed
 * address and postcode. Recycled rows are reused through a ViewHolder stored in the view's tag.
 * Because of that, the layout is inflated and the views are looked up only once per row view.
 */
package com.lantalix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalix.activity2.R;
import com.lantalix.entity.UserAcceptAddress;

import java.util.List;

public class UserAcceptAddressAdapter extends BaseAdapter {
	private Context context;
	private List<UserAcceptAddress> data;
	/**
	 * Shared across calls and reassigned on every getView, so it always points at the holder of
	 * the row currently being bound.
	 */
	private ViewHolder holder;

	public UserAcceptAddressAdapter(Context context,
			List<UserAcceptAddress> data) {
		super();
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the list position, so it changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.shouhuodizhi_item, null);
			holder.shouhuoren = (TextView) convertView
					.findViewById(R.id.lv_shouhuoren);
			holder.lianxi = (TextView) convertView.findViewById(R.id.lv_lianxi);

			holder.xiangxidizhi = (TextView) convertView
					.findViewById(R.id.lv_xiangxidizhi);
			holder.zip = (TextView) convertView.findViewById(R.id.lv_zip);

			// Storing the holder in the tag lets the else branch get the views back without
			// calling findViewById again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.shouhuoren.setText(data.get(position).getGood_shouhuoren());
		holder.lianxi.setText(data.get(position).getGood_tel());
		StringBuffer buffer = new StringBuffer();
		// Only a non-empty address is appended; an empty one leaves the address text blank.
		if (!"".equals(data.get(position).getGood_address())) {
			buffer.append(data.get(position).getGood_address());
		}
		holder.xiangxidizhi.setText(buffer.toString());
		holder.zip.setText(data.get(position).getGood_zip());
		return convertView;
	}

	final class ViewHolder {
		TextView shouhuoren;
		TextView lianxi;
		TextView xiangxidizhi;
		TextView zip;
	}
}
