package com.lanvador.ticket.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header and a load-more footer.
 * The header is always the list's one header row, so onItemClick positions are offset by one;
 * the id argument still comes from the wrapped adapter.
 */
public class XListView extends ListView {

	/** Callbacks for the header (refresh) and the footer (load more). */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	// Header and footer states
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	// Finger travel is divided by this, so the header follows at a slower pace
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * All *_DP values are converted with dp(). The header turns to "release" only once its visible
	 * height exceeds this.
	 */
	private static final int HEADER_HEIGHT_DP = 60;
	private static final int FOOTER_HEIGHT_DP = 50;
	/**
	 * The footer's bottom margin must pass this before a release loads more.
	 */
	private static final int PULL_LOAD_MORE_DELTA_DP = 50;

	private IXListViewListener mListViewListener;

	private HeaderView mHeaderView;
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private FooterView mFooterView;
	private int mPullLoadDelta;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	/**
	 * -1 means no gesture is tracked; the next event sets the reference.
	 */
	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderViewHeight = dp(HEADER_HEIGHT_DP);
		mPullLoadDelta = dp(PULL_LOAD_MORE_DELTA_DP);

		mHeaderView = new HeaderView(context);
		// Not selectable: a tap on the header never reaches onItemClick
		addHeaderView(mHeaderView, null, false);

		mFooterView = new FooterView(context);
		addFooterView(mFooterView, null, false);
		// The footer starts collapsed until setPullLoadEnable(true).
		mFooterView.hide();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** Enables or disables the pull-to-refresh header. */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			// The header row stays in the list but takes no space and shows nothing.
			mHeaderView.setVisibleHeight(0);
			mHeaderView.setContentVisible(false);
		} else {
			mHeaderView.setContentVisible(true);
		}
	}

	/** Enables or disables the load-more footer (pull up or tap). */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears a pending load-more, so the footer can start a new one.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/** Ends the refresh: the header goes back to its normal state and hides. */
	public void stopRefresh() {
		// Without an ongoing refresh this is a no-op.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(STATE_NORMAL);
			// The flag is cleared first, so resetHeaderHeight collapses the header to 0 instead of
			// keeping it fully shown.
			resetHeaderHeight();
		}
	}

	/** Ends the load-more: the footer goes back to its normal state. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(STATE_NORMAL);
		}
	}

	/** Sets the last refresh time shown in the header. */
	public void setRefreshTime(String time) {
		mHeaderView.setTime(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * Starts a refresh from code, as a pull past the threshold would: the header shows its
	 * loading state and onRefresh is called.
	 */
	public void setOnReFresh() {
		if (mEnablePullRefresh) {
			// With refresh disabled the header stays hidden, but onRefresh is still called below.
			mHeaderView.setVisibleHeight(mHeaderViewHeight);
			setSelection(0);
		}
		startRefresh();
	}

	private void updateHeaderHeight(float delta) {
		// delta is negative when the finger moves back up; setVisibleHeight clamps the result at
		// 0.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		// During a refresh the header keeps its loading state while it is dragged.
		if (!mPullRefreshing) {
			// Strictly greater: at exactly the full height the hint still says pull.
			if (mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
				mHeaderView.setState(STATE_READY);
			} else {
				mHeaderView.setState(STATE_NORMAL);
			}
		}
		// keep the header in view while it grows
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisibleHeight();
		if (height == 0) {
			return;
		}
		// While refreshing the header stays fully shown
		if (mPullRefreshing && height > mHeaderViewHeight) {
			mHeaderView.setVisibleHeight(mHeaderViewHeight);
		} else if (!mPullRefreshing) {
			mHeaderView.setVisibleHeight(0);
		}
	}

	private void updateFooterHeight(float delta) {
		// Upward finger travel grows the bottom margin; setBottomMargin clamps it at 0.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (!mPullLoading) {
			if (height > mPullLoadDelta) {
				mFooterView.setState(STATE_READY);
			} else {
				mFooterView.setState(STATE_NORMAL);
			}
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		// Snaps back whether or not loading; loading is shown by the hint, not the margin.
		mFooterView.setBottomMargin(0);
	}

	private void startRefresh() {
		// Set before the callback, so a stopRefresh made inside onRefresh takes effect.
		mPullRefreshing = true;
		mHeaderView.setState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Set before the callback, so a stopLoadMore made inside onLoadMore takes effect.
		mPullLoading = true;
		mFooterView.setState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move with no tracked down takes its own position as the start, so its delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive deltaY means the finger moved down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// When both ends are visible, as in a short list, the header branch wins.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				// at the top and pulling down, or the header is already out
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// at the bottom and pulling up
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// up or cancel
			mLastY = -1;
			// A release past full height starts a refresh. The header then shrinks to full height
			// while refreshing, or else to 0.
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			// The margin always snaps back, even after load-more starts.
			if (getLastVisiblePosition() == getCount() - 1) {
				if (mEnablePullLoad && mFooterView.getBottomMargin() > mPullLoadDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The list still handles every event, so scrolling and clicks work as usual.
		return super.onTouchEvent(ev);
	}

	/** The refresh header: its visible height grows as the list is pulled down. */
	private class HeaderView extends LinearLayout {

		private LinearLayout mContainer;
		private LinearLayout mContent;
		private TextView mArrowView;
		private ProgressBar mProgressBar;
		private TextView mHintView;
		private TextView mTimeView;
		/**
		 * -1 matches no state, so the first setState always applies.
		 */
		private int mState = -1;

		HeaderView(Context context) {
			super(context);
			setOrientation(VERTICAL);

			// The container's height is the header's visible height; the content sits at its bottom
			mContainer = new LinearLayout(context);
			mContainer.setGravity(Gravity.BOTTOM);
			// Height 0: the header is hidden until pulled.
			addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

			mContent = new LinearLayout(context);
			mContent.setOrientation(HORIZONTAL);
			mContent.setGravity(Gravity.CENTER);
			// The content always has the full header height, whatever the container's height.
			mContainer.addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight));

			mArrowView = new TextView(context);
			mArrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			mArrowView.setTextColor(Color.GRAY);
			mArrowView.setText("↓");
			mContent.addView(mArrowView, new LayoutParams(dp(30), LayoutParams.WRAP_CONTENT));

			mProgressBar = new ProgressBar(context);
			mProgressBar.setVisibility(GONE);
			mContent.addView(mProgressBar, new LayoutParams(dp(30), dp(30)));

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			LayoutParams textsParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			textsParams.leftMargin = dp(10);
			mContent.addView(texts, textsParams);

			mHintView = new TextView(context);
			mHintView.setTextColor(Color.DKGRAY);
			mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			texts.addView(mHintView);

			mTimeView = new TextView(context);
			mTimeView.setTextColor(Color.GRAY);
			mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			mTimeView.setVisibility(GONE);
			texts.addView(mTimeView);

			setState(STATE_NORMAL);
		}

		void setState(int state) {
			// Repeating the current state changes nothing, so updateHeaderHeight can call this on
			// every move.
			if (state == mState) {
				return;
			}
			if (state == STATE_LOADING) {
				mArrowView.setVisibility(GONE);
				mProgressBar.setVisibility(VISIBLE);
				mHintView.setText("正在加载...");
			} else {
				mArrowView.setVisibility(VISIBLE);
				mProgressBar.setVisibility(GONE);
				if (state == STATE_READY) {
					mArrowView.setText("↑");
					mHintView.setText("松开刷新数据");
				} else {
					mArrowView.setText("↓");
					mHintView.setText("下拉刷新");
				}
			}
			mState = state;
		}

		void setTime(String time) {
			mTimeView.setText("上次更新时间：" + time);
			mTimeView.setVisibility(VISIBLE);
		}

		void setContentVisible(boolean visible) {
			mContent.setVisibility(visible ? VISIBLE : INVISIBLE);
		}

		void setVisibleHeight(int height) {
			// Clamped because a negative height would be read as MATCH_PARENT (-1) or WRAP_CONTENT
			// (-2).
			if (height < 0) {
				height = 0;
			}
			ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
			lp.height = height;
			mContainer.setLayoutParams(lp);
		}

		int getVisibleHeight() {
			// Read from the layout params, so it is the last value set, even before layout has
			// run.
			return mContainer.getLayoutParams().height;
		}
	}

	/** The load-more footer: pulled up by its content's bottom margin, or tapped. */
	private class FooterView extends LinearLayout {

		private LinearLayout mContent;
		private ProgressBar mProgressBar;
		private TextView mHintView;

		FooterView(Context context) {
			super(context);
			setOrientation(VERTICAL);

			mContent = new LinearLayout(context);
			mContent.setOrientation(HORIZONTAL);
			mContent.setGravity(Gravity.CENTER);
			addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, dp(FOOTER_HEIGHT_DP)));

			mProgressBar = new ProgressBar(context);
			mProgressBar.setVisibility(GONE);
			mContent.addView(mProgressBar, new LayoutParams(dp(30), dp(30)));

			mHintView = new TextView(context);
			mHintView.setTextColor(Color.DKGRAY);
			mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mContent.addView(mHintView);

			setState(STATE_NORMAL);
		}

		/**
		 * Unlike HeaderView, every call updates the views, even with the same state.
		 */
		void setState(int state) {
			if (state == STATE_LOADING) {
				mProgressBar.setVisibility(VISIBLE);
				mHintView.setText("正在加载...");
			} else {
				mProgressBar.setVisibility(GONE);
				mHintView.setText(state == STATE_READY ? "松开载入更多" : "查看更多");
			}
		}

		void setBottomMargin(int height) {
			// Clamped so dragging back down cannot give a negative margin.
			if (height < 0) {
				height = 0;
			}
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			lp.bottomMargin = height;
			mContent.setLayoutParams(lp);
		}

		int getBottomMargin() {
			return ((LayoutParams) mContent.getLayoutParams()).bottomMargin;
		}

		/** Collapses the footer to no height. */
		void hide() {
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			// The footer row stays in the list and in getCount, but takes no space.
			lp.height = 0;
			lp.bottomMargin = 0;
			mContent.setLayoutParams(lp);
			mContent.setVisibility(GONE);
		}

		void show() {
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			// Restores the height that hide() set to 0; the margin stays 0.
			lp.height = dp(FOOTER_HEIGHT_DP);
			mContent.setLayoutParams(lp);
			mContent.setVisibility(VISIBLE);
		}
	}
}
