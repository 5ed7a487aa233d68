/*
 * Lists stops with a check box on each row and keeps at most one row ticked. The ticks live in
 * states rather than in the views, so getView reapplies them to recycled rows, and each row's
 * click rewrites the map and calls notifyDataSetChanged to redraw.
 */
package com.lanvador.ticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.entity.Stop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stop picker with a single selection: tapping a row ticks it and unticks the others, tapping the
 * ticked row again clears the selection.
 */
public class StationAdapter extends BaseAdapter {

	/**
	 * Shared by getView across calls; it is reassigned for each row before use.
	 */
	ViewHolder holder = null;
	protected BaseApplication mApplication;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<? extends Stop> mDatas = new ArrayList<Stop>();
	/**
	 * Selection per row, keyed by the position as a string; one entry per row, all false at first.
	 */
	public HashMap<String, Boolean> states = new HashMap<String, Boolean>();

	public StationAdapter(BaseApplication application, Context context,
			List<? extends Stop> datas) {
		this.mApplication = application;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		if (datas != null) {
			this.mDatas = datas;
		}
		for (int i = 0; i < mDatas.size(); i++) {
			// Only the rows present now get a key; a row without one reads as unticked, and a
			// click on it adds its key.
			states.put(i + "", false);
		}
	}

	@Override
	public int getCount() {
		return this.mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_station, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_listitem_station_name);
			holder.cb_choose = (CheckBox) convertView.findViewById(R.id.cb_listitem_station);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Stop stop = (Stop) this.getItem(position);
		holder.tv_name.setText(stop.getName());
		// Boolean.TRUE.equals treats a missing key as false instead of failing on null.
		holder.cb_choose.setChecked(Boolean.TRUE.equals(states.get(position + "")));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Worked case: row 2 is ticked and row 5 is tapped, so checked is false, every
				// entry goes false and row 5 becomes true. Tapping row 5 again gives checked true,
				// so after the reset it is set false and no row stays ticked.
				boolean checked = Boolean.TRUE.equals(states.get(position + ""));
				for (String key : states.keySet()) {
					states.put(key, false);
				}
				states.put(position + "", !checked);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView tv_name;
		CheckBox cb_choose;
	}
}
