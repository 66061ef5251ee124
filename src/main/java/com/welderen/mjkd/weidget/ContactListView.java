/*
 * A ListView of contacts that combines a pull-to-refresh header with an A–Z index bar drawn over
 * its right edge. initAdapter must be called first, because it creates the adapter's list and
 * section map. Dragging down while the top row is visible grows the header's top padding.
 * Releasing starts a background thread that eases the padding to a target and posts each step to
 * the UI thread through mHandler. Reaching REFRESHING starts a network request, which parses and
 * sorts contacts by pinyin and records where each letter starts; the result swaps the data and
 * calls completeRefresh. status, lastStatus, refreshBarPadding and isAutoScroll are shared between
 * that thread and the UI thread.
 */
package com.welderen.mjkd.weidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskThreadHandler;
import com.welderen.mjkd.data.CacheData;
import com.welderen.mjkd.data.ContactDataBase;
import com.welderen.mjkd.model.ContactModel;
import com.welderen.mjkd.param.GetContactParam;
import com.welderen.mjkd.param.GetGroupedContactParam;
import com.welderen.yhh.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view registers itself as its own scroll listener, and onScroll feeds isFirstItemVisible and
 * drawSections, which gate pull handling and the index bar.
 */
public class ContactListView extends ListView implements
		AbsListView.OnScrollListener {

	/** 没有状态 */
	private static final int NONE = 0;
	/** 释放刷新 */
	private static final int RELESE_TO_REFRESH = 1;
	/** 刷新中 */
	private static final int REFRESHING = 2;
	/** 普通状态 */
	private static final int REFRESH_NORMAL = 3;
	/** 刷新完成 */
	private static final int REFRESH_NONE = 4;
	/**
	 * A drag is divided by this ratio before it changes the header padding, so the header moves
	 * slower than the finger: a 90 px drag adds 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Message codes for mHandler: AUTO_REFRESH_SCROLL applies refreshBarPadding and scrolls to the
	 * top, and AUTO_SCROLL_UPDATE applies lastStatus.
	 */
	private static final int AUTO_REFRESH_SCROLL = 0;
	private static final int AUTO_SCROLL_UPDATE = 2;
	/**
	 * The largest padding step per 20 ms tick. AccelerateInterpolator's default curve squares its
	 * input, so factor 0.9 gives 81 px per step and 0.5 gives 25 px.
	 */
	private static final int AUTO_SCROLL_DISTANCE = 100;
	private static final int GET_CACHE_OVER = 3;

	private float mDensity;
	private float mScaledDensity;

	private boolean isSection = false;
	/** 检索滑动条的左右padding*/
	private float mTextBarMargin;

	/** 检索滑动条的宽度*/
	private float mTextBarWidth;
	private int mHeight;
	private int mWidth;
	private RectF mTextBarRectF;
	/**
	 * Created by the ContactAdapter constructor, so it stays null until initAdapter runs;
	 * refreshes replace its contents in place.
	 */
	private ArrayList<ContactModel> mUserList;
	private ContactAdapter mContactAdapter;
	/**
	 * Each maps a pyKey to the index of the first contact with that key in the sorted list.
	 * mTempSectionMap is filled while parsing and copied into mSelectionMap only on success.
	 */
	private HashMap<String, Integer> mSelectionMap, mTempSectionMap;
	private Context mContext;
	private boolean drawSections = false;
	/** 当前选中的section */
	private int mCurrentSection = -1;
	private Paint textPaint, textBarPaint, previewBgPaint, previewTextPaint;
	/** 检索滑动条文字显示区域的padding*/
	private float mPreviewPadding;
	/**
	 * mMinPadding is -60dp and hides the header, mMaxPadding is 110dp, and mRefreshingPadding is
	 * their sum, 50dp, the release threshold. At density 2 these are -120, 220 and 100 px.
	 */
	private int mMinPadding;
	private int mMaxPadding;
	private int mRefreshingPadding;
	private Handler mHandler;
	private float lastY;
	private int refreshBarPadding = 0;
	/**
	 * status is the live refresh state, and lastStatus is the state the auto-scroll thread wants
	 * applied once it settles.
	 */
	private int status = NONE;
	private int lastStatus = NONE;
	private boolean isFirstItemVisible = false;
	/**
	 * True from the construction of AutoRefreshScrollRunnable until its loop ends; meanwhile
	 * touches skip the section and pull handling.
	 */
	private boolean isAutoScroll = false;
	private View header;
	private ImageView iv_refresh_arrow;
	private ProgressBar pb_refresh;
	private TextView tv_refresh_msg;

	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	/**
	 * Null selects the full contact refresh; otherwise the grouped request uses this id, and it
	 * sticks for later pull refreshes.
	 */
	private String groupId = null;

	/** 英文检索条*/
	private static final String[] SECTIONS = new String[] { "#", "A", "B", "C",
			"D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	@SuppressLint({ "HandlerLeak", "NewApi" })
	public ContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ContactListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ContactListView(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mDensity = dm.density;
		mScaledDensity = dm.scaledDensity;

		mTextBarWidth = mDensity * 30;
		mTextBarMargin = mDensity * 5;
		mPreviewPadding = mDensity * 5;

		textPaint = new Paint();
		textPaint.setColor(Color.argb(0xFF, 0xFB, 0x4C, 0x07));
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(12 * mScaledDensity);

		textBarPaint = new Paint();
		textBarPaint.setColor(Color.BLACK);
		textBarPaint.setAlpha(64);
		textBarPaint.setAntiAlias(true);

		previewBgPaint = new Paint();
		previewBgPaint.setColor(Color.BLACK);
		previewBgPaint.setAlpha(200);
		previewBgPaint.setAntiAlias(true);
		previewBgPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

		previewTextPaint = new Paint();
		previewTextPaint.setColor(Color.WHITE);
		previewTextPaint.setAntiAlias(true);

		previewTextPaint.setTextSize(50 * mScaledDensity);

		// Sizes are computed in pixels from dp via the display metrics.
		mMinPadding = -(int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, dm);
		mMaxPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 110, dm);
		mRefreshingPadding = mMaxPadding + mMinPadding;
		refreshBarPadding = mMinPadding;

		header = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pull_listview_header, null);
		tv_refresh_msg = (TextView) header.findViewById(R.id.tv_refresh_msg);
		iv_refresh_arrow = (ImageView) header
				.findViewById(R.id.iv_refresh_arrow);
		pb_refresh = (ProgressBar) header.findViewById(R.id.pb_refresh);

		tv_refresh_msg.setText(R.string.pull_listview_refresh_normal);
		header.setPadding(0, refreshBarPadding, 0, 0);
		// The header is added here, before initAdapter hands the adapter to the list, so it
		// becomes list position 0.
		this.addHeaderView(header);

		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateUpAnim.setDuration(200);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateDownAnim.setDuration(200);
		mRotateDownAnim.setFillAfter(true);

		// The local setOnScrollListener override discards listeners, so the parent's method is
		// called directly.
		super.setOnScrollListener(this);
		// The Handler binds to the constructing thread's looper, so padding and status changes
		// posted from the auto-scroll thread run there.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case AUTO_SCROLL_UPDATE:
					updateStatus(lastStatus);
					break;
				case AUTO_REFRESH_SCROLL:
					header.setPadding(0, refreshBarPadding, 0, 0);
					setSelection(0);
					break;
				}
			}
		};
	}

	@SuppressWarnings("deprecation")
	public void draw(Canvas canvas) {
		// The index bar and preview are drawn after the list's children, so they overlay the rows.
		super.draw(canvas);
		drawFastSelections(canvas);
	}

	/**
	 * Adapters set from outside are dropped; only initAdapter installs ContactAdapter.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// 这个方法不做,在initAdapter()初始化
	}

	public void initAdapter() {
		mContactAdapter = new ContactAdapter();
		super.setAdapter(mContactAdapter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		// A strip 30dp wide inset by 5dp at the right edge. With w=720 and density 2, left is
		// 720-10-60=650 and right is 710.
		mTextBarRectF = new RectF(w - mTextBarMargin - mTextBarWidth,
				mTextBarMargin, w - mTextBarMargin, h - mTextBarMargin);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isAutoScroll) {
			return super.onTouchEvent(ev);
		}

		if (drawSections) {
			if (onSectionTouch(ev)) {
				return true;
			}
		}

		// Raw screen Y is used, so moving the list by changing header padding does not feed back
		// into the drag delta.
		float currentY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastY = currentY;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float delY = currentY - lastY;
			if (isFirstItemVisible) {
				updateRefreshBarHeight(delY / OFFSET_RADIO);
			}
			lastY = currentY;
			break;
		}
		case MotionEvent.ACTION_UP:
			if (isFirstItemVisible) {
				// Each release starts a new thread; its constructor sets isAutoScroll before the
				// next touch arrives.
				new Thread(new AutoRefreshScrollRunnable()).start();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 自动刷新上下滑动
	 */
	private class AutoRefreshScrollRunnable implements Runnable {
		public AutoRefreshScrollRunnable() {
			isAutoScroll = true;
		}

		@Override
		public void run() {
			int tagPadding = 0;
			// The target is chosen from the state: an active refresh settles at 0; a pull past the
			// threshold settles at 0 and becomes REFRESHING; anything else collapses to
			// mMinPadding and becomes REFRESH_NONE.
			switch (status) {
			case REFRESHING:
				tagPadding = 0;
				lastStatus = status;
				break;
			default:
				if (refreshBarPadding > mRefreshingPadding) {
					tagPadding = 0;
					lastStatus = REFRESHING;
				} else {
					tagPadding = mMinPadding;
					lastStatus = REFRESH_NONE;
				}
				break;

			}
			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			while (true) {
				// Big steps are taken above the threshold and small ones below. At density 2 from
				// 220 px: 139, 58, 33, 8, then clamped to 0.
				float factor = refreshBarPadding > mRefreshingPadding ? 0.9f
						: 0.5f;
				int delPadding = (int) (AUTO_SCROLL_DISTANCE * interpolator
						.getInterpolation(factor));
				refreshBarPadding -= delPadding;
				if (refreshBarPadding <= tagPadding) {
					refreshBarPadding = tagPadding;
				}
				// Each step only posts a message; the padding itself is applied on the UI thread.
				mHandler.sendEmptyMessage(AUTO_REFRESH_SCROLL);
				if (refreshBarPadding == tagPadding) {
					// The status message is sent only when the target status differs. For
					// REFRESHING it makes updateStatus start the network request. The check and
					// the end of the scroll happen under the view's lock, so a completeRefresh
					// either lands before them or sees the scroll over.
					synchronized (ContactListView.this) {
						if (lastStatus != status) {
							mHandler.sendEmptyMessage(AUTO_SCROLL_UPDATE);
						}
						isAutoScroll = false;
					}
					break;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		return;
	}

	/**
	 * Draws the side bar fast selection UI
	 */
	private void drawFastSelections(Canvas c) {

		if (drawSections) {

			if (mCurrentSection >= 0) {
				float previewTextWidth = previewTextPaint
						.measureText(SECTIONS[mCurrentSection]);
				// The preview is a square whose side is the text height plus padding on both
				// sides, centred in the view.
				float previewSize = 2 * mPreviewPadding
						+ previewTextPaint.descent() - previewTextPaint.ascent();
				RectF previewRect = new RectF((mWidth - previewSize) / 2,
						(mHeight - previewSize) / 2, (mWidth - previewSize) / 2
								+ previewSize, (mHeight - previewSize) / 2
								+ previewSize);

				c.drawRoundRect(previewRect, 5 * mDensity, 5 * mDensity,
						previewBgPaint);
				c.drawText(SECTIONS[mCurrentSection], previewRect.left
						+ (previewSize - previewTextWidth) / 2 - 1, previewRect.top
						+ mPreviewPadding - previewTextPaint.ascent() + 1,
						previewTextPaint);
			}

			c.drawRoundRect(mTextBarRectF, 5 * mDensity, 5 * mDensity,
					textBarPaint);

			// The bar's inner height is split evenly among the 27 letters: a 1000 px bar with 10
			// px margins gives 980/27 ≈ 36.3 px each.
			float sectionHeight = (mTextBarRectF.height() - 2 * mTextBarMargin)
					/ SECTIONS.length;
			// Each letter is vertically centred in its cell, with the baseline at the cell top
			// minus ascent.
			float paddingTop = (sectionHeight - (textPaint.descent() - textPaint
					.ascent())) / 2;
			for (int i = 0; i < SECTIONS.length; i++) {

				float paddingLeft = (mTextBarWidth - textPaint
						.measureText(SECTIONS[i])) / 2;

				c.drawText(SECTIONS[i], mTextBarRectF.left + paddingLeft,
						mTextBarRectF.top + mTextBarMargin + sectionHeight * i
								+ paddingTop - textPaint.ascent(), textPaint);
			}
		}
	}

	/**
	 * Handles touches on the section bar
	 *
	 * @return true if the touch was consumed by the section bar
	 */
	private boolean onSectionTouch(MotionEvent ev) {

		// A press inside the bar starts a section drag. Moves keep being consumed even outside the
		// bar, but only update while inside. Release clears the preview and is passed on.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (contains(ev.getX(), ev.getY())) {
				isSection = true;
				mCurrentSection = getSectionByPoint(ev.getY());
				int position = getPositionForSection(mCurrentSection);
				if (position > -1) {
					setSelection(position);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isSection) {
				isSection = false;
				mCurrentSection = -1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isSection) {

				if (contains(ev.getX(), ev.getY())) {
					mCurrentSection = getSectionByPoint(ev.getY());
					int position = getPositionForSection(mCurrentSection);
					if (position > -1) {
						setSelection(position);
					}
				}
				return true;

			}
			break;

		}

		return false;
	}

	/**
	 * Every touch is claimed by the list itself before any row, so onTouchEvent sees whole
	 * gestures.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/**
	 * Only the left edge, top and bottom are checked, so any x right of the bar's left edge
	 * counts.
	 */
	private boolean contains(float x, float y) {
		// Determine if the point is in the bounding box
		return x >= mTextBarRectF.left
				&& y >= mTextBarRectF.top
				&& y <= mTextBarRectF.top + mTextBarRectF.height();

	}

	/**
	 * Touches in the top margin map to "#" and those in the bottom margin map to "Z". Otherwise
	 * the index is the offset divided by the cell height: y 90 with top 10, margin 10 and 36.3 px
	 * cells gives 1, "A".
	 */
	private int getSectionByPoint(float y) {

		if (y < mTextBarRectF.top + mTextBarMargin) {
			return 0;
		}

		if (y >= mTextBarRectF.top + mTextBarRectF.height() - mTextBarMargin) {
			return SECTIONS.length - 1;
		}

		return (int) ((y - mTextBarRectF.top - mTextBarMargin) / ((mTextBarRectF
				.height() - 2 * mTextBarMargin) / SECTIONS.length));

	}

	private int getPositionForSection(int section) {
		String key = SECTIONS[section];
		if (mSelectionMap.containsKey(key)) {
			// The header count is added because the header occupies list position 0. -1 means no
			// contact starts with that letter.
			return mSelectionMap.get(key) + getHeaderViewsCount();
		}

		return -1;
	}

	/**
	 * @param dy
	 *            对headerView进行滚动
	 */
	private void updateRefreshBarHeight(float dy) {
		int tagPadding = 0;
		// The compound assignment truncates the float to int, so fractional drag movement is
		// dropped.
		refreshBarPadding += dy;
		// A pull past the threshold becomes RELESE_TO_REFRESH and going back below it returns to
		// REFRESH_NORMAL. While refreshing, the padding stays within 0 to mMaxPadding. The idle
		// states never go below mMinPadding.
		switch (status) {
		case RELESE_TO_REFRESH:
			if (refreshBarPadding > mMaxPadding) {
				refreshBarPadding = mMaxPadding;
			} else if (refreshBarPadding < mRefreshingPadding) {
				updateStatus(REFRESH_NORMAL);
			}

			tagPadding = mMinPadding;
			break;
		case REFRESHING:
			if (refreshBarPadding > mMaxPadding) {
				refreshBarPadding = mMaxPadding;
			} else if (refreshBarPadding < 0) {
				refreshBarPadding = 0;
			}
			break;
		default:
			if (refreshBarPadding < mMinPadding) {
				refreshBarPadding = mMinPadding;
			} else if (refreshBarPadding > mRefreshingPadding) {
				updateStatus(RELESE_TO_REFRESH);
			}

			tagPadding = mMinPadding;
			break;
		}
		header.setPadding(0, refreshBarPadding, 0, 0);
		// Scrolling to the top keeps the extended header in view; this is skipped when it sits at
		// the collapsed target.
		if (refreshBarPadding != tagPadding)
			setSelection(0);
	}

	/**
	 * 改变当前的刷新状态
	 *
	 * @param sta
	 */
	private void updateStatus(int sta) {
		// A repeat of the same state returns early, so crossing the threshold triggers each arrow
		// animation once.
		if (status == sta)
			return;
		status = sta;
		switch (status) {
		case RELESE_TO_REFRESH:
			tv_refresh_msg.setText(R.string.pull_listview_refresh_relese);
			iv_refresh_arrow.startAnimation(mRotateUpAnim);
			break;
		case REFRESHING:
			tv_refresh_msg.setText(R.string.pull_listview_refresing);
			iv_refresh_arrow.setVisibility(View.GONE);
			iv_refresh_arrow.clearAnimation();
			pb_refresh.setVisibility(View.VISIBLE);
			// The header is fully shown at padding 0 while the request runs.
			refreshBarPadding = 0;
			header.setPadding(0, refreshBarPadding, 0, 0);

			setSelection(0);

			// 这里处理刷新的逻辑
			if (groupId == null) {
				refresh();
			} else {
				refreshByGroupId(groupId);
			}

			break;
		case REFRESH_NORMAL:
			tv_refresh_msg.setText(R.string.pull_listview_refresh_normal);
			iv_refresh_arrow.startAnimation(mRotateDownAnim);
			break;
		case REFRESH_NONE:
			tv_refresh_msg.setText(R.string.pull_listview_refresh_normal);
			iv_refresh_arrow.setVisibility(View.VISIBLE);
			pb_refresh.setVisibility(View.GONE);
			refreshBarPadding = mMinPadding;
			header.setPadding(0, refreshBarPadding, 0, 0);

			setSelection(0);
			// REFRESH_NONE is only a transition; it resets to NONE so startRefresh can run again.
			status = NONE;
			break;
		}
	}

	/**
	 * 设置向下滚动的最大值
	 *
	 * @param inPx
	 */
	public void setOverScrollDistance(int inPx) {
		// Only the cap changes; mRefreshingPadding keeps the threshold computed in init.
		mMaxPadding = inPx;
	}

	/**
	 * 启动刷新
	 */
	public void startRefresh() {
		// A programmatic refresh starts only from the idle state.
		if (status != NONE)
			return;
		updateStatus(REFRESHING);
	}

	/**
	 * 刷新完成
	 */
	public synchronized void completeRefresh() {
		// This shares the view lock with the runnable's final block. While an auto-scroll runs,
		// the target is overwritten instead, so the scroll's last message collapses the header.
		if (status != REFRESHING)
			return;
		if (isAutoScroll) {
			lastStatus = REFRESH_NONE;
		} else {
			updateStatus(REFRESH_NONE);
		}
	}

	// 滚动事件
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Position 0 is the header, so this is true when the header row is on screen. The bar is
		// shown only when the rows do not all fit.
		isFirstItemVisible = firstVisibleItem == 0;
		// 如果可见item小于总item那么就需要检索栏，反之则不需要检索栏
		drawSections = visibleItemCount < totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Guards against overlapping requests and is cleared in result.
	 */
	private boolean isRequest = false;

	private void refresh() {
		if (isRequest) {
			return;
		}

		isRequest = true;

		GetContactParam param = new GetContactParam(mContext);
		NetWork.doGet(param, new TaskThreadHandler() {

			@Override
			public void resultInThread(String resMsg) {
				String msg = "更新失败";
				int ret = 1;
				ArrayList<ContactModel> beans = null;

				try {
					JSONObject json = new JSONObject(resMsg);
					// The server reports success as 1, while the local ret uses 0 for success and
					// starts at 1.
					if (json.getInt("ret") == 1) { // 成功
						beans = new ArrayList<ContactModel>();
						JSONArray array = json.getJSONArray("data");

						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							ContactModel bean = new ContactModel(obj);
							beans.add(bean);
						}

						Comparator<ContactModel> comparator = new Comparator<ContactModel>() {

							@Override
							public int compare(ContactModel lhs,
									ContactModel rhs) {
								return lhs.pinyin
										.compareToIgnoreCase(rhs.pinyin);
							}
						};

						// Contacts are ordered by pinyin, ignoring case, so the rows for one key
						// are contiguous.
						Collections.sort(beans, comparator);

						mTempSectionMap = new HashMap<String, Integer>();
						// Only the first index per key is kept: keys A, A, B give {A:0, B:2}.
						for (int i = 0; i < beans.size(); i++) {
							String key = beans.get(i).pyKey;
							if (!mTempSectionMap.containsKey(key)) {
								mTempSectionMap.put(key, i);
							}
						}

						// 将新更换的数据存到本地数据库
						ContactDataBase db = new ContactDataBase(mContext);
						db.updateContact(beans);

						// An empty list leaves ret at 1, so the message is shown as a toast and
						// the "CRT" value is saved as 0.
						if (beans.size() == 0) {
							msg = "通信录里还没有成员";
							CacheData.getInstance(mContext).save("CRT", 0);
						} else {
							msg = "ok";
							ret = 0;
							CacheData.getInstance(mContext).save("CRT",
									System.currentTimeMillis());
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached on every path, including a JSON failure with ret 1 and beans null.
				goToResult(ret, msg, beans);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void result(int code, String resMsg, Object object) {
				// On success the temp map is copied and the existing list is refilled, since the
				// adapter reads mUserList directly.
				if (code == 0) {
					ArrayList<ContactModel> list = (ArrayList<ContactModel>) object;
					mSelectionMap = new HashMap<String, Integer>(mTempSectionMap);
					mUserList.clear();
					mUserList.addAll(list);
				} else {
					Toast.makeText(mContext, resMsg, Toast.LENGTH_SHORT).show();
				}
				isRequest = false;
				mContactAdapter.notifyDataSetChanged();
				// The data is updated before completeRefresh collapses the header.
				completeRefresh();
			}
		});
	}

	/**
	 * groupId is set before startRefresh, because updateStatus reads it to pick the request; a
	 * null id returns to the full list.
	 */
	public void refresh(String groupId) {
		this.groupId = groupId;
		startRefresh();
	}

	private void refreshByGroupId(String groupId) {
		if (isRequest) {
			return;
		}

		isRequest = true;

		GetGroupedContactParam param = new GetGroupedContactParam(groupId);
		// Same parsing as refresh, but nothing is written to the database, and the temp map is
		// cleared after copying.
		NetWork.doGet(param, new TaskThreadHandler() {

			@Override
			public void resultInThread(String resMsg) {
				String msg = "更新失败";
				int ret = 1;
				ArrayList<ContactModel> beans = null;

				try {
					JSONObject json = new JSONObject(resMsg);
					if (json.getInt("ret") == 1) { // 成功
						beans = new ArrayList<ContactModel>();
						JSONArray array = json.getJSONArray("data");

						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							ContactModel bean = new ContactModel(obj);
							beans.add(bean);
						}

						Comparator<ContactModel> comparator = new Comparator<ContactModel>() {

							@Override
							public int compare(ContactModel lhs,
									ContactModel rhs) {
								return lhs.pinyin
										.compareToIgnoreCase(rhs.pinyin);
							}
						};

						Collections.sort(beans, comparator);

						mTempSectionMap = new HashMap<String, Integer>();
						for (int i = 0; i < beans.size(); i++) {
							String key = beans.get(i).pyKey;
							if (!mTempSectionMap.containsKey(key)) {
								mTempSectionMap.put(key, i);
							}
						}

						if (beans.size() == 0) {
							msg = "通信录里还没有成员";
							CacheData.getInstance(mContext).save("CRT", 0);
						} else {
							msg = "ok";
							ret = 0;
							CacheData.getInstance(mContext).save("CRT",
									System.currentTimeMillis());
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				goToResult(ret, msg, beans);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void result(int code, String resMsg, Object object) {
				if (code == 0) {
					ArrayList<ContactModel> list = (ArrayList<ContactModel>) object;
					mSelectionMap = new HashMap<String, Integer>(mTempSectionMap);
					mTempSectionMap = null;
					mUserList.clear();
					mUserList.addAll(list);
				} else {
					Toast.makeText(mContext, resMsg, Toast.LENGTH_SHORT).show();
				}
				isRequest = false;
				mContactAdapter.notifyDataSetChanged();
				completeRefresh();
			}
		});
	}

	/**
	 * Takes an index into the data list, not a list-view position, so the header offset is not
	 * subtracted; returns null when out of range.
	 */
	public ContactModel getAdapterItem(int position) {
		if (position >= 0 && position < mUserList.size()) {
			return mUserList.get(position);
		}

		return null;
	}

	/** 联系人列表的适配器*/
	private class ContactAdapter extends BaseAdapter {

		/**
		 * This constructor creates the backing list and section map, which is why initAdapter must
		 * precede any refresh.
		 */
		public ContactAdapter() {
			mUserList = new ArrayList<ContactModel>();
			mSelectionMap = new HashMap<String, Integer>();
		}

		@Override
		public int getCount() {
			return mUserList.size();
		}

		@Override
		public ContactModel getItem(int position) {
			return mUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = ((LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.item_contact, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_pinyin_key = (TextView) convertView
						.findViewById(R.id.tv_pinyin_key);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ContactModel contact = getItem(position);

			// The letter label is shown only on the first row of its key's group.
			if (mSelectionMap.get(contact.pyKey) == position) {
				holder.tv_pinyin_key.setVisibility(View.VISIBLE);
				holder.tv_pinyin_key.setText(contact.pyKey);
			} else {
				holder.tv_pinyin_key.setVisibility(View.GONE);
			}

			holder.tv_name.setText(contact.name);

			return convertView;
		}

	}

	private static class ViewHolder {
		TextView tv_name;
		TextView tv_pinyin_key;
	}

}
