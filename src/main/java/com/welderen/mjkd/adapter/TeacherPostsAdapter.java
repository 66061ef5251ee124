/*
 * Backs a pull-to-refresh list of teacher posts, where each row shows text, a time and an optional
 * picture. refresh() resets to page 1. If the list is empty, it first fills it from locally cached
 * JSON so rows appear before the network answers, then fetches page 1, replaces the list and
 * stores the reply's raw data array back in the cache. loadmore() fetches the next page and
 * appends it. Both share page, total and isRequest, which drops any call made while a request is
 * pending and is cleared only at the end of the response callback; that callback also sets the
 * list view's load-more footer.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.imgcache.ImageCache;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.TeacherPostModel;
import com.welderen.mjkd.param.GetTeacherPostParam;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherPostsAdapter extends BaseAdapter {
	private static final String CACHE_KEY = "TeacherPosts";
	/**
	 * Set before each request and cleared at the end of its callback; while it is true, refresh()
	 * and loadmore() return at once, so at most one request is in flight.
	 */
	private boolean isRequest = false;
	private Context mContext;
	private PullListView mListView;
	private ArrayList<TeacherPostModel> mPostList;
	private ImageCache mCache;

	/**
	 * Last total reported by the server; the callbacks compare it with page, so load-more stays
	 * enabled while total exceeds page, e.g. total 3 with page 1.
	 */
	private int total = 1;
	/**
	 * Page last requested; refresh() resets it to 1 and loadmore() advances it before sending.
	 */
	private int page = 1;

	public TeacherPostsAdapter(Context c, PullListView listView, ImageCache cache) {
		this.mContext = c;

		this.mListView = listView;
		this.mCache = cache;

		mPostList = new ArrayList<TeacherPostModel>();
	}

	public boolean isListEmpty() {
		return mPostList.isEmpty();
	}

	@Override
	public int getCount() {
		return mPostList.size();
	}

	@Override
	public TeacherPostModel getItem(int position) {
		// Out-of-range positions yield null instead of throwing.
		if (position < 0 || position >= getCount()) {
			return null;
		}
		return mPostList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is offered; its child views are looked up
		// once and kept in the view's tag.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.item_teacher_post, null);

			viewHolder = new ViewHolder();
			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		TeacherPostModel model = getItem(position);

		viewHolder.tv_content.setText(model.content);
		viewHolder.tv_time.setText(model.time);

		// Rows without a picture hide the image and clear its bitmap, so a recycled row does not
		// keep showing the previous post's picture.
		if (model.picture != null) {
			viewHolder.iv_image.setVisibility(View.VISIBLE);
			mCache.displayImage(viewHolder.iv_image, model.picture, 600, 600, R.drawable.default_image);
		} else {
			viewHolder.iv_image.setVisibility(View.GONE);
			viewHolder.iv_image.setImageBitmap(null);
		}

		return convertView;
	}

	public void refresh() {
		if (isRequest) {
			return;
		}
		page = 1;
		isRequest = true;
		// The cache is read only when the list is empty, so refreshing over visible rows keeps
		// them until the network reply replaces them.
		if (isListEmpty()) {
			String cacheString = new CacheDataBase(mContext).getCacheData(CACHE_KEY);
			if (cacheString != null) {
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(cacheString);
					doJson(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			notifyDataSetChanged();
		}
		getDataFromNet();
	}

	private void getDataFromNet() {
		GetTeacherPostParam param = new GetTeacherPostParam(page);
		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int result, String resMsg) {
				if (result == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							total = json.getInt("total");
							doJson(json.getJSONArray("data"));
							// Only a ret == 1 reply rewrites the cache, storing the raw data array
							// string that refresh() later parses.
							CacheDataBase dataBase = new CacheDataBase(mContext);
							dataBase.updateCacheData(CACHE_KEY, json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (total > page) {
					mListView.loadmoreEnable(true, false, null);
				} else {
					// An empty list after the last page shows the no-posts text with the empty
					// flag set; otherwise the end-of-list text is shown.
					if (getCount() == 0) {
						mListView.loadmoreEnable(false, true, "还没有" + mContext.getResources().getString(R.string.yulu));
					} else {
						mListView.loadmoreEnable(false, false,
								"已显示所有" + mContext.getResources().getString(R.string.yulu));
					}
				}
				mListView.completeRefresh();
				notifyDataSetChanged();
				isRequest = false;
			}
		});

	}

	private void doJson(JSONArray jsonData) throws JSONException {
		// Parses into a temporary list first; if any entry throws JSONException the current list
		// is left untouched, and only a full parse replaces it.
		ArrayList<TeacherPostModel> tempList = new ArrayList<TeacherPostModel>();
		for (int index = 0; index < jsonData.length(); index++) {
			JSONObject temp = jsonData.getJSONObject(index);
			TeacherPostModel model = new TeacherPostModel(temp);
			tempList.add(model);
		}
		this.mPostList.clear();
		mPostList.addAll(tempList);
	}

	public void loadmore() {
		if (isRequest) {
			return;
		}
		// Advanced before sending, e.g. with page at 2 this requests page 3.
		page++;
		isRequest = true;
		GetTeacherPostParam param = new GetTeacherPostParam(page);
		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int result, String resMsg) {
				boolean loaded = false;
				if (result == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							total = json.getInt("total");
							JSONArray jsonData = json.getJSONArray("data");

							ArrayList<TeacherPostModel> tempList = new ArrayList<TeacherPostModel>();
							for (int index = 0; index < jsonData.length(); index++) {
								JSONObject temp = jsonData.getJSONObject(index);
								TeacherPostModel model = new TeacherPostModel(temp);
								tempList.add(model);
							}
							// Appends to the current list. A page that fails to parse adds
							// nothing, and page goes back so the next load-more asks for it again.
							mPostList.addAll(tempList);
							loaded = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (!loaded) {
					page--;
				}
				if (total > page) {
					mListView.loadmoreEnable(true, false, null);
				} else {
					mListView.loadmoreEnable(false, false,
							"已显示所有" + mContext.getResources().getString(R.string.yulu));
				}
				mListView.completeLoadmore();
				notifyDataSetChanged();
				isRequest = false;
			}
		});
	}

	/**
	 * Holds one row's child views so getView skips findViewById on recycled rows.
	 */
	private static class ViewHolder {
		ImageView iv_image;
		TextView tv_content;
		TextView tv_time;
	}
}
