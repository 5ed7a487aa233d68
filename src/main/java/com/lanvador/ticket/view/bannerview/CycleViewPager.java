package com.lanvador.ticket.view.bannerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvador.ticket.entity.ADInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad carousel fragment: shows one image at a time, switches on swipe and, with setWheel, on a
 * timer, and marks the current ad in a row of dots.
 * In cycle mode the views are [last, ad 0 .. ad n-1, first]; reaching a copy at either end
 * jumps to the real page without animation, so the carousel loops, and a page's position is
 * its ad index + 1.
 */
public class CycleViewPager extends Fragment {

	/** Told about a tap on an image: its ad, its page position and the image. */
	public interface ImageCycleViewListener {
		public void onImageClick(ADInfo info, int position, View imageView);
	}

	/**
	 * Milliseconds between automatic page turns.
	 */
	private static final int DEFAULT_TIME = 5000;
	private static final int SCROLL_DURATION = 400;
	private static final int DOT_COLOR = 0xFFFFFFFF;
	/**
	 * Unselected dots are half-transparent white.
	 */
	private static final int DOT_COLOR_OFF = 0x80FFFFFF;

	private PageView mPager;
	private LinearLayout mIndicatorLayout;
	private List<View> mIndicators = new ArrayList<View>();

	private List<ImageView> mViews = new ArrayList<ImageView>();
	private List<ADInfo> mInfos = new ArrayList<ADInfo>();
	private ImageCycleViewListener mImageCycleViewListener;

	private boolean isCycle = false;
	private boolean isWheel = false;
	private int time = DEFAULT_TIME;
	private int currentPosition = 0;

	/**
	 * The main looper runs the timer on the UI thread, where the pager may be changed.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable wheelRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling itself when the wheel is off or there is at most one page.
			if (isWheel && mViews.size() > 1) {
				int next = currentPosition + 1;
				// In non-cycle mode this animates from the last page back across all pages to the
				// first.
				if (next >= mViews.size()) {
					next = 0;
				}
				mPager.scrollToPage(next, true);
				// Reposts itself; restartWheel removes any pending run first, so only one is
				// queued.
				handler.postDelayed(this, time);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		FrameLayout root = new FrameLayout(context);

		mPager = new PageView(context);
		root.addView(mPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Dots sit at the bottom right unless setIndicatorCenter is called
		mIndicatorLayout = new LinearLayout(context);
		mIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT);
		int margin = dp(8);
		lp.setMargins(margin, margin, margin, margin);
		root.addView(mIndicatorLayout, lp);
		return root;
	}

	@Override
	public void onDestroy() {
		// Stops the timer so it does not run after the fragment is gone.
		handler.removeCallbacks(wheelRunnable);
		super.onDestroy();
	}

	/** Cycle mode; call before setData, whose views must then carry a copy at each end. */
	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public boolean isCycle() {
		return isCycle;
	}

	/**
	 * Shows the views as pages, one dot per ad. In cycle mode views holds the two end copies
	 * around the ads and the first real page is shown.
	 */
	public void setData(List<ImageView> views, List<ADInfo> list, ImageCycleViewListener listener) {
		mImageCycleViewListener = listener;
		mInfos = list;
		// Copied, so later changes to the caller's list do not change the pages; mInfos is kept as
		// passed.
		mViews = new ArrayList<ImageView>(views);

		mPager.removeAllViews();
		for (int i = 0; i < mViews.size(); i++) {
			final ImageView v = mViews.get(i);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mImageCycleViewListener != null) {
						// Uses currentPosition, not this view's index; the two match once the page
						// has settled.
						mImageCycleViewListener.onImageClick(mInfos.get(realIndex(currentPosition)),
								currentPosition, view);
					}
				}
			});
			// The pager's child order is the page order.
			mPager.addView(v);
		}

		// Five views in cycle mode give 3 dots; with fewer than 2 views the count is negative and
		// no dots are made.
		int count = isCycle ? mViews.size() - 2 : mViews.size();
		mIndicatorLayout.removeAllViews();
		mIndicators.clear();
		int size = dp(8);
		int margin = dp(4);
		for (int i = 0; i < count; i++) {
			View dot = new View(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, 0, margin, 0);
			mIndicatorLayout.addView(dot, lp);
			mIndicators.add(dot);
		}

		// Cycle mode starts at position 1, the first real ad. Before layout the width is 0, so
		// this only sets the position and onLayout scrolls there.
		mPager.scrollToPage(isCycle ? 1 : 0, false);
	}

	/** Auto-scroll: turns to the next page every setTime milliseconds. */
	public void setWheel(boolean isWheel) {
		this.isWheel = isWheel;
		// Restarting gives a full interval from now.
		restartWheel();
	}

	/** Auto-scroll interval in milliseconds. */
	public void setTime(int time) {
		this.time = time;
		restartWheel();
	}

	/** Centres the dots horizontally. */
	public void setIndicatorCenter() {
		// The cast holds because onCreateView added the layout to a FrameLayout, so call this
		// after onCreateView.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIndicatorLayout.getLayoutParams();
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mIndicatorLayout.setLayoutParams(lp);
	}

	/** Index into the ads of a page position (the end copies map to the ad they copy). */
	private int realIndex(int position) {
		if (!isCycle) {
			return position;
		}
		int count = mViews.size() - 2;
		// With 3 ads (5 views): position 0 gives 2, 1 gives 0, 3 gives 2, 4 gives 0. Adding count
		// keeps position 0 from going negative.
		return (position - 1 + count) % count;
	}

	private void setIndicator(int selected) {
		for (int i = 0; i < mIndicators.size(); i++) {
			// Every dot gets a new drawable on each call.
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			d.setColor(i == selected ? DOT_COLOR : DOT_COLOR_OFF);
			mIndicators.get(i).setBackground(d);
		}
	}

	// In cycle mode a copy at either end is replaced by the real page it shows
	private void onPageSettled() {
		// The copy shows the same image as the real page, so the jump without animation is not
		// visible.
		if (isCycle && mViews.size() > 2) {
			if (currentPosition == 0) {
				// Position 0 copies the last ad, which is at size - 2.
				mPager.scrollToPage(mViews.size() - 2, false);
			} else if (currentPosition == mViews.size() - 1) {
				mPager.scrollToPage(1, false);
			}
		}
	}

	// A finger on the pager holds the timer; releasing it starts a full interval again
	private void onUserTouch() {
		handler.removeCallbacks(wheelRunnable);
	}

	private void restartWheel() {
		handler.removeCallbacks(wheelRunnable);
		if (isWheel) {
			handler.postDelayed(wheelRunnable, time);
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getActivity().getResources().getDisplayMetrics());
	}

	/** Lays its children side by side, one page wide each, and scrolls between them. */
	private class PageView extends ViewGroup {

		private int mTouchSlop;
		private float mDownX;
		private float mDownY;
		private float mLastX;
		private boolean mDragging;
		private ValueAnimator mAnimator;

		PageView(Context context) {
			super(context);
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		void scrollToPage(int page, boolean animate) {
			// Set before scrolling, so the dot and the click target follow the destination at
			// once, even during the animation.
			currentPosition = page;
			setIndicator(realIndex(page));
			if (mAnimator != null) {
				// Cancelling fires the old animator's cancel callback, so it does not settle an
				// outdated page.
				mAnimator.cancel();
				mAnimator = null;
			}
			int target = page * getWidth();
			// At zero width (before layout) there is no offset to animate to; onLayout scrolls to
			// currentPosition later.
			if (!animate || getWidth() == 0 || getScrollX() == target) {
				scrollTo(target, 0);
				onPageSettled();
				return;
			}
			mAnimator = ValueAnimator.ofInt(getScrollX(), target);
			mAnimator.setDuration(SCROLL_DURATION);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollTo((Integer) animation.getAnimatedValue(), 0);
				}
			});
			mAnimator.addListener(new AnimatorListenerAdapter() {
				// Per animator. onAnimationEnd also follows a cancel, and this flag tells the two
				// apart.
				private boolean mCanceled;

				@Override
				public void onAnimationCancel(Animator animation) {
					mCanceled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!mCanceled) {
						mAnimator = null;
						onPageSettled();
					}
				}
			});
			mAnimator.start();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(width, height);
			// Each child gets exactly the pager's size, so every page is one full width.
			int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(childWidth, childHeight);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l;
			int h = b - t;
			for (int i = 0; i < getChildCount(); i++) {
				// Page i spans i*w to (i+1)*w; with w = 1080, page 2 covers 2160 to 3240.
				getChildAt(i).layout(i * w, 0, (i + 1) * w, h);
			}
			// Skipped while animating or dragging, so a layout pass does not snap a moving page.
			if (mAnimator == null && !mDragging) {
				scrollTo(currentPosition * w, 0);
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				mDragging = false;
				// A finger down holds the timer until UP or CANCEL.
				onUserTouch();
				if (mAnimator != null) {
					// catch a page that is still moving
					mAnimator.cancel();
					mAnimator = null;
					// Takes the gesture at once, so the moving page is caught where it is.
					startDrag();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// A drag starts only past the touch slop and when more horizontal than vertical;
				// mostly vertical moves stay with the parent.
				if (!mDragging && dx > mTouchSlop && dx > dy) {
					startDrag();
					mLastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// a tap handled by the image itself
				restartWheel();
				break;
			}
			// Returning true takes the rest of the gesture from the image, so it gets no click.
			return mDragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (getChildCount() == 0) {
				return false;
			}
			float x = ev.getX();
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				mDownY = ev.getY();
				onUserTouch();
				break;
			case MotionEvent.ACTION_MOVE:
				// Only horizontal slop counts here, since the pager already has the gesture.
				if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
					startDrag();
				}
				if (mDragging) {
					int maxX = (getChildCount() - 1) * getWidth();
					// The finger moving left scrolls right. The clamp to 0..maxX stops scrolling
					// past the first or last page.
					int newX = (int) (getScrollX() + mLastX - x);
					scrollTo(Math.max(0, Math.min(maxX, newX)), 0);
				}
				mLastX = x;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mDragging = false;
					// moved is positive for a swipe to the left, towards the next page.
					settle(mDownX - x);
				}
				restartWheel();
				break;
			}
			return true;
		}

		private void startDrag() {
			mDragging = true;
			if (getParent() != null) {
				// Stops a parent, such as a scrolling list, from taking the gesture mid-drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}

		// A drag over a fifth of the width turns the page that way; a shorter one springs back
		private void settle(float moved) {
			int w = getWidth();
			if (w == 0) {
				return;
			}
			// With w = 1000 and scrollX = 2300, pagePos is 2.3. A leftward drag over 200 turns to
			// page 3; a shorter one rounds back to 2.
			float pagePos = (float) getScrollX() / w;
			int page;
			if (moved > w / 5f) {
				page = (int) Math.ceil(pagePos);
			} else if (moved < -w / 5f) {
				page = (int) Math.floor(pagePos);
			} else {
				page = Math.round(pagePos);
			}
			// Clamped to the pages that exist.
			page = Math.max(0, Math.min(getChildCount() - 1, page));
			scrollToPage(page, true);
		}
	}
}
