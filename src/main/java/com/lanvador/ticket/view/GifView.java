/*
 * Decoding, sizing and drawing share two fields: setMovieResource fills mMovie and clears
 * mMovieStart, onMeasure sizes the view to the movie plus padding within the parent's limits, and
 * onDraw fixes the start time on its first frame. Each later frame is chosen from the uptime
 * elapsed since then, wrapped by the movie's duration. Each draw that finds the view visible
 * schedules the next one.
 */
package com.lanvador.ticket.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource with android.graphics.Movie, scaled to fit and centred.
 * It keeps animating while visible; an invisible view is not drawn, so playback stops then.
 */
public class GifView extends View {

	/**
	 * Used when the Movie reports no duration, so the modulo in onDraw never divides by zero.
	 */
	private static final int DEFAULT_DURATION = 1000;

	private Movie mMovie;
	private long mMovieStart;

	public GifView(Context context) {
		super(context);
		init();
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Movie draws through a software canvas
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** Loads the GIF with the given resource id (e.g. R.mipmap.loading_background) and plays it. */
	public void setMovieResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		mMovie = Movie.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Zero means "not started": the next onDraw records the start time, so a new resource
		// plays from its first frame.
		mMovieStart = 0;
		// The measured size depends on the movie's size, so a new resource needs a new layout, not
		// just a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			int w = resolveSize(mMovie.width() + getPaddingLeft() + getPaddingRight(),
					widthMeasureSpec);
			int h = resolveSize(mMovie.height() + getPaddingTop() + getPaddingBottom(),
					heightMeasureSpec);
			setMeasuredDimension(w, h);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		if (duration <= 0) {
			duration = DEFAULT_DURATION;
		}
		// For example, with an 800 ms movie and 2000 ms elapsed, the frame at 2000 % 800 = 400 ms
		// is shown.
		mMovie.setTime((int) ((now - mMovieStart) % duration));

		int availW = getWidth() - getPaddingLeft() - getPaddingRight();
		int availH = getHeight() - getPaddingTop() - getPaddingBottom();
		// For example, a 300x200 area and a 100x100 movie give scale min(3, 2) = 2, so the drawn
		// 200x200 image is offset 50 px from the left padding and 0 px from the top padding.
		float scale = Math.min((float) availW / mMovie.width(), (float) availH / mMovie.height());
		float left = getPaddingLeft() + (availW - mMovie.width() * scale) / 2f;
		float top = getPaddingTop() + (availH - mMovie.height() * scale) / 2f;

		canvas.save();
		canvas.translate(left, top);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();

		if (getVisibility() == View.VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
