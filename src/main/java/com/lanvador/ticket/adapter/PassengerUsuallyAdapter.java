/*
 * Shows a list of Contacts as rows with name, phone and ID number. The constructor keeps the
 * caller's list itself rather than a copy, or an empty list when given null, and getCount, getItem
 * and getView all read that list. getView inflates the row layout only when no recycled view is
 * passed in. It caches the row's child views in a ViewHolder stored as the view's tag, then fills
 * the text from the contact at that position.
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
import com.lanvador.ticket.entity.Contacts;

import java.util.ArrayList;
import java.util.List;

public class PassengerUsuallyAdapter extends BaseAdapter {
    protected BaseApplication mApplication;
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<? extends Contacts> mDatas;
    /**
     * A null list leaves the empty ArrayList in place, so getCount returns 0 instead of throwing.
     */
    public PassengerUsuallyAdapter(BaseApplication application, Context cxt, List<? extends Contacts> list) {
        mDatas = new ArrayList<>();
        mApplication = application;
        mContext = cxt;
        this.mInflater = LayoutInflater.from(cxt);
        if (list != null) {
            this.mDatas = list;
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
        // The id is only the position, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }
    public List<? extends Contacts> getDatas() {
        return mDatas;
    }
    /**
     * Shared field that each getView call reassigns before use, so it only ever refers to the row
     * currently being bound.
     */
    ViewHolder holder=null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_passenger_usually, null);
            holder=new ViewHolder();
            holder.iv_modify= (ImageView) convertView.findViewById(R.id.iv_listitem_pu);
            holder.tv_name= (TextView) convertView.findViewById(R.id.tv_itempu_name);
            holder.tv_phone= (TextView) convertView.findViewById(R.id.tv_pu_phone);
            holder.tv_id= (TextView) convertView.findViewById(R.id.tv_listitem_pu_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Contacts contact= (Contacts) getItem(position);
        holder.tv_name.setText(contact.getName());
        holder.tv_phone.setText("手机号码："+contact.getPhone());
        holder.tv_id.setText("身份证号码："+contact.getIdcard());
        return convertView;
    }
    class ViewHolder{
        ImageView iv_modify;
        TextView tv_name,tv_phone,tv_id;
    }
}
