package com.lanvador.ticket.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for the rows of a SpinerPopWindow: one text row per item (its toString()),
 * with the selected row highlighted.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {

	/** Told the position of the row the user picked. */
	public static interface IOnItemSelectListener {
		public void onItemClick(int pos);
	}

	protected Context mContext;
	private List<T> mObjects = new ArrayList<T>();
	private int mSelectItem = 0;

	public AbstractSpinerAdapter(Context context) {
		mContext = context;
	}

	/** Replaces the items and marks selIndex (clamped to the list) as the selected one. */
	public void refreshData(List<T> objects, int selIndex) {
		// The caller's list is held, not copied. Later changes to it show after the next
		// notifyDataSetChanged.
		mObjects = objects;
		if (selIndex < 0) {
			selIndex = 0;
		}
		// Clamped to the last row, e.g. 7 with 5 items becomes 4. An empty list gives -1, so no
		// row is highlighted.
		if (selIndex >= mObjects.size()) {
			selIndex = mObjects.size() - 1;
		}
		mSelectItem = selIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int pos) {
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = new TextView(mContext);
			// 10dp in pixels for this screen, e.g. 20 px at density 2.0.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					mContext.getResources().getDisplayMetrics());
			textView.setPadding(pad, pad, pad, pad);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			textView.setTextColor(Color.BLACK);
			textView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			convertView = textView;
		} else {
			textView = (TextView) convertView;
		}
		// String.valueOf shows a null item as "null" instead of throwing.
		textView.setText(String.valueOf(mObjects.get(position)));
		// Both colours are set because rows are recycled and might otherwise keep an old
		// highlight.
		textView.setBackgroundColor(position == mSelectItem ? 0xFFE0E0E0 : Color.TRANSPARENT);
		return convertView;
	}
}
