/*
 * Lists contacts with a checkbox per row and keeps a running fee: each toggle changes
 * selectedCount by one and writes unitfee times the count into the TextView passed in. mDatas, the
 * isSelected map keyed by position, and selectedCount are static, so they are shared by every
 * instance and readable through getSelectNum and getIsSelected. Each construction replaces the
 * list and map, and initData resets every position to unchecked. Rows read isSelected by position,
 * so after the list grows initData must run before new rows bind, or unboxing a missing entry
 * throws.
 */
package com.lanvador.ticket.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.entity.Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {

	/**
	 * A field overwritten on each getView call; the click listener does not use it.
	 */
	ViewHolder holder = null;
	protected BaseApplication mApplication;
	protected Context mContext;
	public static int selectedCount=0;
	protected LayoutInflater mInflater;
	protected static List<? extends Contacts> mDatas = new ArrayList<Contacts>();
	protected TextView tv_total_fee;
	protected int ufee;
	private static HashMap<Integer,Boolean> isSelected;

	public ContactsAdapter(BaseApplication application, Context context,
			List<? extends Contacts> datas,TextView tv,int unitfee) {
		this.mApplication = application;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		if (datas != null) {
			mDatas = datas;
		}
		// A new map for each adapter replaces the static one that all instances read.
		isSelected=new HashMap<Integer, Boolean>(); 
		tv_total_fee=tv;
		this.ufee=unitfee;
		initData();
	}
	// 初始化isSelected的数据 
	public static void initData(){ 
		selectedCount=0;
		getIsSelected().clear();
	    // Puts one false entry for each position from 0 to size-1; an empty list leaves the map
	    // empty.
	    for(int i=0;i<mDatas.size();i++){ 
			getIsSelected().put(i,false); 
	    } 
	    
	} 
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public List<? extends Contacts> getDatas() {
		return mDatas;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listitem_contacts, null);
			holder = new ViewHolder();
			holder.iv_choose=(CheckBox) convertView.findViewById(R.id.iv_contacts);
			holder.tv_name_andphone=(TextView)convertView.findViewById(R.id.tv_contacts_name_and_phone);
			holder.tv_id=(TextView)convertView.findViewById(R.id.tv_contacts_id);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Contacts contact = (Contacts) this.getItem(position);
		holder.tv_name_andphone.setText(contact.getName()+"  "+contact.getPhone());
		holder.tv_id.setText("身份证："+contact.getIdcard());
		// A bound row shows what isSelected holds for its position, also after scrolling.
		holder.iv_choose.setChecked(isSelected.get(position));
		// Each bind sets a new listener capturing this row's position, so a recycled checkbox
		// toggles the entry of the row it now shows.
		holder.iv_choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the entry and adjusts the count by one; setIsSelected stores back the same
				// map.
				if (isSelected.get(position)) { 
					Log.i("--position-true---", ""+position);
					isSelected.put(position, false);
					setIsSelected(isSelected); 
					selectedCount--;
					ContactsAdapter.this.setFeeTextView(selectedCount);
				} else { 
					Log.i("--position-false---", ""+position);
					isSelected.put(position, true); 
					setIsSelected(isSelected); 
					selectedCount++;
					ContactsAdapter.this.setFeeTextView(selectedCount);
				} 
			}
		});
		return convertView;
	}
	class ViewHolder  {
		CheckBox iv_choose;
		TextView tv_name_andphone,tv_id;
	}
	private void setFeeTextView(int count){	
		// More than 3 selections only shows a toast; the selection stays and the fee still
		// updates.
		if(count>3){
			Toast.makeText(mContext, "一张订单最多购买三张票", Toast.LENGTH_LONG).show();
		}
		// Integer product; for example, ufee 50 with 4 selected shows "￥200".
		tv_total_fee.setText("￥"+(ufee*count));
	}
	
	public static int getSelectNum(){
	    	return selectedCount;
	    }

		public static HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			ContactsAdapter.isSelected = isSelected;
		}
	
}
