// Stand-in for the Baidu Map SDK's map view (com.baidu.mapapi.map.MapView). It draws no map
// tiles and loads nothing: a plain background with the labels it is given, one per line.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final List<String> labels = new ArrayList<String>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
		paint.setColor(Color.rgb(0x33, 0x33, 0x33));
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
	}

	/** Adds one line of text (a route, a marker's name) to what the view shows. */
	public void addLabel(String text) {
		labels.add(text);
		// The labels are also the view's accessible text.
		setContentDescription(join());
		invalidate();
	}

	private String join() {
		StringBuilder sb = new StringBuilder();
		for (String label : labels) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(label);
		}
		return sb.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float lineHeight = paint.getFontSpacing();
		float x = getPaddingLeft() + lineHeight;
		float y = getPaddingTop() + lineHeight * 2;
		for (String label : labels) {
			canvas.drawText(label, x, y, paint);
			y += lineHeight * 1.5f;
		}
	}
}
