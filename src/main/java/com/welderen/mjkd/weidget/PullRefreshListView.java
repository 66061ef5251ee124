/*
 * Turns a ListView into a pull-to-refresh list whose header bar is shown and hidden by changing
 * the header's top padding. While the first row is visible, touch moves feed scaled finger
 * distance into updateRefreshBarHeight, which clamps the padding and switches between the pull and
 * release hints. On finger up, a background AutoRefreshScrollRunnable eases the padding toward a
 * target and posts each step to mHandler, which applies it on the view's thread and finally
 * applies the chosen state. updateStatus owns the header widgets and calls the listener when
 * refreshing starts; completeRefresh must then be called to hide the bar again.
 */
package com.welderen.mjkd.weidget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welderen.yhh.R;

public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    // 空闲状态
    private static final int NONE = 0;
    // 松开刷新
    private static final int RELESE_TO_REFRESH = 1;
    // 正在刷新
    private static final int REFRESHING = 2;
    // 下拉可刷新
    private static final int REFRESH_NORMAL = 3;
    // 刷新完成
    private static final int REFRESH_NONE = 4;

    // 实际的padding的距离与界面上偏移距离的比例
    private final static float OFFSET_RADIO = 1.8f;

    private View header;// 刷新条
    private TextView tv_refresh_msg;
    private ImageView iv_refresh_arrow;
    private ProgressBar pb_refresh;

    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;

    /**
     * Raw screen Y of the previous touch event; each move adds only the distance since that event,
     * so the pull builds up step by step.
     */
    private float lastY;
    /**
     * Current header top padding in pixels: mMinPadding at rest and 0 while refreshing. Both the
     * touch path and the auto-scroll thread write it.
     */
    private int refreshBarPadding = 0;
    private int mMinPadding;// 刷新条padding的最小值
    private int mMaxPadding;// 刷新条padding的最大值
    /**
     * Pull threshold, mMaxPadding + mMinPadding, e.g. 110dp - 60dp = 50dp; releasing with the
     * padding above it starts a refresh.
     */
    private int mRefreshingPadding;// 正在刷新状态的刷新条高度值

    /**
     * Visible state; REFRESH_NONE never stays here, because updateStatus turns it straight back
     * into NONE.
     */
    private int status = NONE;
    /**
     * State the auto-scroll will apply once it stops; completeRefresh may overwrite it while the
     * scroll is still running.
     */
    private int lastStatus = NONE;

    private OnActionListener mListener;

    /**
     * The header is row 0, so this is true only while the header row heads the visible range.
     */
    private boolean isFirstItemVisible = false;// 是否第一个item可见

    public PullRefreshListView(Context context) {
        super(context);
        init(context, null);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mMinPadding = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
        mMaxPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, dm);
        // At density 1 this gives min -60 px, max 110 px and threshold 50 px; the padding starts
        // at min.
        mRefreshingPadding = mMaxPadding + mMinPadding;
        refreshBarPadding = mMinPadding;

        header = LayoutInflater.from(context).inflate(R.layout.pull_listview_header, null);
        tv_refresh_msg = (TextView) header.findViewById(R.id.tv_refresh_msg);
        iv_refresh_arrow = (ImageView) header.findViewById(R.id.iv_refresh_arrow);
        pb_refresh = (ProgressBar) header.findViewById(R.id.pb_refresh);

        tv_refresh_msg.setText(R.string.pull_listview_refresh_normal);
        header.setPadding(0, refreshBarPadding, 0, 0);
        this.addHeaderView(header);

        mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setDuration(200);
        mRotateUpAnim.setFillAfter(true);
        mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(200);
        mRotateDownAnim.setFillAfter(true);

        // Calls super because the overridden setOnScrollListener discards every listener,
        // including this one.
        super.setOnScrollListener(this);
    }

    /**
     * 设置下拉刷新的高度范围
     * 
     * @param inPx
     */
    public void setOverScrollDistance(int inPx) {
        // Only the upper cap moves; mRefreshingPadding keeps the value computed in init.
        mMaxPadding = inPx;
    }

    public void setOnActionListener(OnActionListener l) {
        mListener = l;
    }

    /**
     * 模拟用户操作，启动下拉刷新
     */
    public void startRefresh() {
        // Works only from idle and goes straight to REFRESHING, which sets padding 0 and calls
        // refreshAction without any pull.
        if (status == NONE) {
            updateStatus(REFRESHING);
        }
    }

    /**
     * 刷新操作完成，需要调用此方法以恢复刷新条
     */
    public synchronized void completeRefresh() {
        if (status == REFRESHING) {
            // While the runnable still moves the bar, the change is only stored in lastStatus; the
            // runnable's final check then sees it differ from REFRESHING and posts it.
            if (isAutoScroll) {
                lastStatus = REFRESH_NONE;
            } else {
                updateStatus(REFRESH_NONE);
            }
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // 不允许设置listView的滑动监听
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 第一个item可见
        isFirstItemVisible = (firstVisibleItem == 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private boolean isAutoScroll = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 自动滚动时不处理下拉逻辑，防止二次滚动
        if (isAutoScroll) {
            return super.onTouchEvent(ev);
        }
        // Uses raw screen coordinates, so the deltas are not shifted when the header padding moves
        // the list itself.
        float y = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = y - lastY;
                // 必须在第一个条目可见的情况下才支持刷新
                if (isFirstItemVisible) {
                    // Dividing by 1.8 makes the bar lag the finger: a 90 px drag adds 50 px of
                    // padding.
                    updateRefreshBarHeight(delta / OFFSET_RADIO);
                }
                // lastY is updated even when row 0 is not visible, so a pull that starts mid-list
                // counts only from the moment the top is reached.
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (isFirstItemVisible) {
                    // The constructor sets isAutoScroll here on the touch thread before start, so
                    // the rest of the gesture skips the pull logic.
                    new Thread(new AutoRefreshScrollRunnable()).start();
                }
                break;
            default:
                break;
        }
        // The event always reaches ListView too, so normal scrolling goes on alongside the padding
        // changes.
        return super.onTouchEvent(ev);
    }

    /**
     * Adds dy to the padding and clamps it by state. While refreshing, it stays within 0 to max.
     * In the release state it is capped at max and drops back to the normal hint below the
     * threshold. Otherwise it is floored at min and switches to the release hint above the
     * threshold. For example, at density 1 a padding of -60 with dy 120 gives 60, which is above
     * 50, so the release hint appears.
     */
    private void updateRefreshBarHeight(float dy) {
        int tagPadding = 0;
        refreshBarPadding += dy;
        switch (status) {
            case REFRESHING:
                if (refreshBarPadding > mMaxPadding) {
                    refreshBarPadding = mMaxPadding;
                } else if (refreshBarPadding < tagPadding /* 0 */) {
                    refreshBarPadding = tagPadding;
                }
                break;
            case RELESE_TO_REFRESH:
                tagPadding = mMinPadding;
                if (refreshBarPadding > mMaxPadding) {
                    refreshBarPadding = mMaxPadding;
                } else if (refreshBarPadding < mRefreshingPadding) {
                    updateStatus(REFRESH_NORMAL);
                }
                break;
            default:
                tagPadding = mMinPadding;
                if (refreshBarPadding < tagPadding) {
                    refreshBarPadding = tagPadding;
                } else if (refreshBarPadding > mRefreshingPadding) {
                    updateStatus(RELESE_TO_REFRESH);
                }
                break;
        }
        header.setPadding(0, refreshBarPadding, 0, 0);
        // Pinning the selection to row 0 keeps the header at the top while the bar is open; at the
        // floor no pin is done.
        if (refreshBarPadding != tagPadding) {
            setSelection(0);
        }
    }

    /**
     * 更新状态
     * 
     * @param status
     */
    private void updateStatus(int status) {
        // Repeated states are ignored, so the arrow animation is not restarted on every move
        // event.
        if (this.status != status) {
            this.status = status;
            switch (this.status) {
                case NONE:
                    break;
                case RELESE_TO_REFRESH:
                    tv_refresh_msg.setText(R.string.pull_listview_refresh_relese);
                    iv_refresh_arrow.startAnimation(mRotateUpAnim);
                    break;
                case REFRESHING:
                    tv_refresh_msg.setText(R.string.pull_listview_refresing);
                    iv_refresh_arrow.setVisibility(View.GONE);
                    iv_refresh_arrow.clearAnimation();
                    pb_refresh.setVisibility(View.VISIBLE);
                    // Snaps the bar to its refreshing position of 0, however far it was pulled.
                    refreshBarPadding = 0;
                    header.setPadding(0, refreshBarPadding, 0, 0);
                    setSelection(0);
                    if (mListener != null) {
                        mListener.refreshAction();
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
                    // REFRESH_NONE acts only as a reset step; the stored status falls back to
                    // NONE, ready for the next pull or startRefresh.
                    this.status = NONE;
                    break;
                default:
                    break;
            }
        }
    }

    private static final int AUTO_REFRESH_SCROLL = 0;
    private static final int AUTO_SCROLL_UPDATE = 2;
    private static final int AUTO_SCROLL_DISTANCE = 100;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so the
     * steps posted by the runnable run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AUTO_REFRESH_SCROLL:
                    // Reads refreshBarPadding when the message is handled, not the value it had
                    // when the message was posted.
                    header.setPadding(0, refreshBarPadding, 0, 0);
                    setSelection(0);
                    break;
                case AUTO_SCROLL_UPDATE:
                    updateStatus(lastStatus);
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Moves the header padding toward a target on its own thread in steps 20 ms apart, then
     * requests the resulting state.
     */
    private class AutoRefreshScrollRunnable implements Runnable {

        public AutoRefreshScrollRunnable() {
            isAutoScroll = true;
        }

        @Override
        public void run() {
            // 将要回到的位置
            int tagPadding = 0;
            switch (status) {
                case REFRESHING:
                    lastStatus = status;
                    tagPadding = 0;
                    break;
                default:
                    // Released past the threshold means refresh, with target 0 and end state
                    // REFRESHING; otherwise the bar returns to min and resets.
                    if (refreshBarPadding > mRefreshingPadding) {
                        lastStatus = REFRESHING;
                        tagPadding = 0;
                    } else {
                        lastStatus = REFRESH_NONE;
                        tagPadding = mMinPadding;
                    }
                    break;
            }

            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            int deltaPadding = 0;
            while (true) {
                // AccelerateInterpolator with its default factor squares its input: 0.9 gives
                // about 80 px per step above the threshold and 0.5 gives 25 px below it. At
                // density 1, a release at 100 px goes to 20, then is clamped to 0, and then
                // REFRESHING is posted.
                deltaPadding = (int) (interpolator.getInterpolation(refreshBarPadding > mRefreshingPadding ? 0.9f
                        : 0.5f) * AUTO_SCROLL_DISTANCE);
                refreshBarPadding -= deltaPadding;
                if (refreshBarPadding <= tagPadding) {
                    refreshBarPadding = tagPadding;
                }
                mHandler.sendEmptyMessage(AUTO_REFRESH_SCROLL);
                if (refreshBarPadding == tagPadding) {
                    // The handler reads lastStatus when it runs, so completeRefresh can still
                    // change it. The check and the end of the scroll happen under the view's
                    // lock, so a completeRefresh either lands before them or sees the scroll over.
                    synchronized (PullRefreshListView.this) {
                        // Only a differing state is posted; if the bar was already refreshing and
                        // completeRefresh was not called, nothing changes.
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

    /**
     * refreshAction is called by updateStatus each time REFRESHING is entered, whether from a pull
     * or from startRefresh.
     */
    public interface OnActionListener {
        void refreshAction();

        void loadMoreAction();
    }

}
