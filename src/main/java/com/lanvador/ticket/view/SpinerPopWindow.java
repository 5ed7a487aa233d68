/*
 * The popup's only content is a white ListView that shows whatever adapter setAdapter gives it.
 * Row taps go to this window, which closes itself and passes the row position on to the listener
 * from setItemListener.
 */
package com.lanvador.ticket.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvador.ticket.adapter.AbstractSpinerAdapter;

/**
 * Drop-down popup listing an AbstractSpinerAdapter's items. Picking a row closes the popup
 * and tells the item listener its position.
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private AbstractSpinerAdapter<?> mAdapter;
	private AbstractSpinerAdapter.IOnItemSelectListener mItemSelectListener;

	public SpinerPopWindow(Context context) {
		super(context);
		mListView = new ListView(context);
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setOnItemClickListener(this);
		setContentView(mListView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup takes the touches and key presses meant for it instead of the window
		// below.
		setFocusable(true);
		// A background lets a touch outside close the popup
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener) {
		mItemSelectListener = listener;
	}

	public void setAdapter(AbstractSpinerAdapter<?> adapter) {
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Dismissed before the callback, so the listener runs with the popup already closed. No
		// header rows are added, so pos is the adapter index.
		dismiss();
		// The listener is optional; without one a tap only closes the popup.
		if (mItemSelectListener != null) {
			mItemSelectListener.onItemClick(pos);
		}
	}
}
