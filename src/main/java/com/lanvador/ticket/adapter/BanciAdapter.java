/*
 * Binds a list of Banci entries to listitem_banci rows. The constructor keeps the caller's list,
 * or an empty one when given null. getView inflates a row only when there is no recycled one and
 * caches the row's views in a ViewHolder stored as its tag. It then fills in start time, shop
 * name, member and list price, stops, remaining count and seat type. Item ids are positions.
 */
package com.lanvador.ticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.entity.Banci;

import java.util.ArrayList;
import java.util.List;

public class BanciAdapter extends BaseAdapter {

	protected BaseApplication mApplication;
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * The default empty list makes getCount 0 when the constructor gets null.
	 */
	protected List<? extends Banci> mDatas = new ArrayList<Banci>();

	public BanciAdapter(BaseApplication application, Context context,
			List<? extends Banci> datas) {
		this.mApplication = application;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		if (datas != null) {
			// Stores the caller's list reference, not a copy.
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
	public List<? extends Banci> getDatas() {
		return this.mDatas;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder caches the findViewById lookups, so later binds of a recycled row skip them.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listitem_banci, null);
			holder = new ViewHolder();
			holder.tv_time=(TextView)convertView.findViewById(R.id.tv_listitem_banci_start_time);
			holder.tv_sname=(TextView)convertView.findViewById(R.id.tv_banci_sname);
			holder.tv_price_member=(TextView)convertView.findViewById(R.id.tv_listitem_banci_price_member);
			holder.tv_price_shichang=(TextView)convertView.findViewById(R.id.tv_listitem_banci_price_shichang);
			holder.tv_start=(TextView)convertView.findViewById(R.id.tv_listitem_banci_start_stop);
			holder.tv_end=(TextView)convertView.findViewById(R.id.tv_listitem_banci_end_stop);
			holder.tv_remain=(TextView)convertView.findViewById(R.id.tv_listitem_banci_number);
			holder.tv_seattype=(TextView)convertView.findViewById(R.id.tv_listitem_banci_style);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Banci ban = (Banci) this.getItem(position);		
		// Takes characters 11 to 15 and trims them; a "yyyy-MM-dd HH:mm:ss" value yields "HH:mm".
		// A start time shorter than 16 characters throws StringIndexOutOfBoundsException.
		String startTime=ban.getStartTime().substring(11, 16).trim();
		holder.tv_time.setText(startTime);
		// The concatenation turns a null shop name into the text "null".
		holder.tv_sname.setText(""+ban.getShopName());
		holder.tv_price_member.setText("￥" + ban.getMemberPrice());
		holder.tv_price_shichang.setText("原价￥" + ban.getPrice());
		holder.tv_start.setText(ban.getStartStop());
		// An end stop longer than 12 characters is cut to its first 12 plus "...". For example, a
		// 15-character name shows 12 characters and the ellipsis.
		if(ban.getEndStop().length()>12){
			holder.tv_end.setText(ban.getEndStop().substring(0, 12)+"...");
		}else{
			holder.tv_end.setText(ban.getEndStop());
		}
		holder.tv_remain.setText("剩余"+ban.getRemain()+"张");
		holder.tv_seattype.setText(ban.getSeatType());
		return convertView;
	}
	class ViewHolder  {
		TextView tv_time,tv_sname,tv_price_member,tv_price_shichang,tv_start,tv_end,tv_remain,tv_seattype;
	}
}
