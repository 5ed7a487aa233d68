/*
 * Binds orders to listitem_order_query rows: start and end city and stop, start time without its
 * last three characters, price, sName, and a status label with an icon. The status selects the
 * icon and label through a chain of separate equals checks. NOTPAID, PAID, AUDITING and an empty
 * status get the order_query_new image; FINISHED, CLOSED, SUCCESS and REFUSED get
 * order_query_havepay. Any other status changes neither, so a recycled row keeps the icon and
 * label of the order it last showed. getStatus must be non-null, since equals is called on it.
 */
package com.lanvador.ticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.entity.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderQueryAdapter extends BaseAdapter {

	protected BaseApplication mApplication;
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * The default empty list makes getCount 0 when the constructor gets null.
	 */
	protected List<? extends Order> mDatas = new ArrayList<Order>();

	public OrderQueryAdapter(BaseApplication application, Context context,
			List<? extends Order> datas) {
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
	public List<? extends Order> getDatas() {
		return this.mDatas;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates only without a recycled row; the ViewHolder tag avoids repeating the
		// findViewById lookups.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listitem_order_query, null);
			holder = new ViewHolder();
			holder.iv_header=(ImageView) convertView.findViewById(R.id.iv_order_query_item_head);
			holder.tv_start=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_startcity);
			holder.tv_start_stop=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_startstop);
			holder.tv_end=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_end);
			holder.tv_end_stop=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_end_stop);
			holder.tv_price_member=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_price_member);
			holder.tv_time=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_time);
			holder.tv_chedui=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_chedui);
			holder.tv_see=(TextView)convertView.findViewById(R.id.tv_listitem_order_query_see);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}	
		Order order = (Order) this.getItem(position);
        holder.tv_start.setText(order.getStartCity());
        holder.tv_start_stop.setText(order.getStartStop());
        holder.tv_end.setText(order.getEndCity());
        holder.tv_end_stop.setText(order.getEndStop());
        // Drops the last three characters, so a value ending in ":ss" shows only to the minute. A
        // start time shorter than three characters throws.
        holder.tv_time.setText(order.getStartTime().substring(0,order.getStartTime().length()-3));
        // Group and refund rows carry no total price; their price (deposit, refund amount) is shown instead.
        holder.tv_price_member.setText("￥"+(order.getTotalPrice() == null ? order.getPrice() : order.getTotalPrice()));
        holder.tv_chedui.setText(order.getsName());
        // At most one of these checks matches, because the status strings are distinct.
        if(order.getStatus().equals("NOTPAID")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_new));
        	holder.tv_see.setText("待付款");
        }
        if(order.getStatus().equals("PAID")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_new));
        	holder.tv_see.setText("待坐车");
        }
        if(order.getStatus().equals("FINISHED")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_havepay));
        	holder.tv_see.setText("已坐车");
        }
        if(order.getStatus().equals("CLOSED")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_havepay));
        	holder.tv_see.setText("已关闭");
        }
        // An empty status shows a placeholder label instead of being left unset.
        if(order.getStatus().equals("")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_new));
        	holder.tv_see.setText("服务器返回数据状态为空");
        }
        // SUCCESS, AUDITING and REFUSED are refund states, shown as refund succeeded, under review
        // and refused.
        if(order.getStatus().equals("SUCCESS")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_havepay));
        	holder.tv_see.setText("退款成功");
        }
        if(order.getStatus().equals("AUDITING")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_new));
        	holder.tv_see.setText("退款审核中");
        }
        if(order.getStatus().equals("REFUSED")){
        	holder.iv_header.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.order_query_havepay));
        	holder.tv_see.setText("退款已拒绝");
        }
		return convertView;
	}
	class ViewHolder  {
		ImageView iv_header;
		TextView tv_start,tv_start_stop,tv_end,tv_end_stop,tv_price_member,tv_time,tv_chedui,tv_see;
	}
	
}
