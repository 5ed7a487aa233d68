package com.lanvador.ticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.entity.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only list of the group-buy contact person: name and phone, then the id card.
 */
public class GroupBuyingPassengerAdapter extends BaseAdapter {

	ViewHolder holder = null;
	protected BaseApplication mApplication;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<? extends Contacts> mDatas = new ArrayList<Contacts>();

	public GroupBuyingPassengerAdapter(BaseApplication application, Context context,
			List<? extends Contacts> datas) {
		this.mApplication = application;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		if (datas != null) {
			this.mDatas = datas;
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
			convertView = mInflater.inflate(R.layout.listitem_group_buying_passenger, null);
			holder = new ViewHolder();
			holder.tv_name_andphone = (TextView) convertView
					.findViewById(R.id.tv_group_buying_passenger_name_and_phone);
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_group_buying_passenger_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contacts contact = (Contacts) this.getItem(position);
		holder.tv_name_andphone.setText(contact.getName() + "  " + contact.getPhone());
		holder.tv_id.setText("身份证：" + contact.getIdcard());
		return convertView;
	}

	class ViewHolder {
		TextView tv_name_andphone, tv_id;
	}
}
