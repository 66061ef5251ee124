/*
 * Backs a pull-to-refresh list of forum posts that are fetched page by page from a remote service,
 * with the first page cached locally. refresh() resets to page 1, shows the cached copy if the
 * list is empty, then requests page 1 and replaces the rows. loadmore() requests the next page and
 * appends its rows. Both share the page, total and isRequest fields, and isRequest stops a second
 * request from starting until the pending callback finishes. Each callback sets the PullListView's
 * load-more state from total and page before it notifies the list.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.PostModel;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostsAdapter extends BaseAdapter {

	private ArrayList<PostModel> mPostList;
	private Context mContext;
	/**
	 * Used only as the key for the local cache; the request itself never sends it.
	 */
	private String sid;
	private PullListView mListView;

	public PostsAdapter(Context context, String sid, PullListView listView) {
		mContext = context;
		this.sid = sid;
		mListView = listView;
		mPostList = new ArrayList<PostModel>();
	}

	public boolean isListEmpty(){
		return mPostList.isEmpty();
	}
	
	@Override
	public int getCount() {
		return mPostList.size();
	}

	@Override
	public PostModel getItem(int index) {
		return (index < 0 || index >= getCount()) ? null : mPostList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated once and its three TextViews are stored in a ViewHolder on the
		// view's tag, so a recycled row reuses those references without further lookups.
		if (convertview == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertview = inflater.inflate(R.layout.item_post, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertview.findViewById(R.id.tv_name);
			holder.tv_title = (TextView) convertview
					.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) convertview.findViewById(R.id.tv_time);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}
		PostModel model = getItem(position);
		// Alternate row backgrounds
		if (position % 2 == 0) {
			// Both branches set a background on every bind because a recycled row would otherwise
			// keep the colour of the position it showed before: even positions are white and odd
			// ones light grey.
			convertview.setBackgroundResource(R.color.white);
		} else {
			convertview.setBackgroundColor(Color.parseColor("#f2f2f2"));
		}
		holder.tv_name.setText(model.Author);
		holder.tv_time.setText(model.CreateDate);
		holder.tv_title.setText(model.Title);
		return convertview;
	}

	private static class ViewHolder {
		TextView tv_name, tv_title, tv_time;
	}

	/**
	 * isRequest stays true from the start of refresh() or loadmore() until that request's callback
	 * ends. total is the last value the server reported and is compared against page to decide
	 * whether more pages exist.
	 */
	private boolean isRequest = false;
	private int total = 1, page = 1;

	public void refresh() {
		if (!isRequest) {
			page = 1;
			isRequest = true;
			// Show cached posts while the first page is being fetched
			if (isListEmpty()) {
				// The cache holds the raw data array from the last successful first-page response,
				// so it parses directly into rows.
				CacheDataBase data = new CacheDataBase(mContext);
				String json = data.getCacheData(sid);
				if (json != null) {
					try {
						JSONArray array = new JSONArray(json);
						doJson(array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				notifyDataSetChanged();
			}
			getDataFromNet();
		}
	}
	private void getDataFromNet() {
		Parameter param = new Parameter("SeasCloudsServices.ashx");
		param.setParam("t", "GetForumPostsList");
		param.setParam("page", page + "");
		NetWork.doGet(param, new TaskHandler() {
			@Override
			public void result(int resCode, String resMsg) {
				// On a failed request or a ret other than 1, the rows and total keep their
				// previous values, but the list view state below is still updated and isRequest is
				// cleared.
				if (resCode == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							total = json.getInt("total");
							JSONArray array = json.getJSONArray("data");
							doJson(array);
							CacheDataBase data = new CacheDataBase(mContext);
							// Only first-page data is cached, because this callback serves
							// refresh() alone.
							data.updateCacheData(sid, json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (total > page) {
					mListView.loadmoreEnable(true, false, null);
				} else {
					// With total 1 and page 1, a list with no rows gets the second flag set to
					// true and its own message. A non-empty list has load-more switched off and
					// removed.
					if (getCount() == 0)
						mListView.loadmoreEnable(false, true, "还没有帖子");
					else {
						mListView.loadmoreEnable(false, false, "已显示所有帖子");
						mListView.removeLoadmore();
					}
				}
				mListView.completeRefresh();
				notifyDataSetChanged();
				// Cleared only after the list has been updated, which ends the guard set in
				// refresh().
				isRequest = false;
			}
		});

	}
	private void doJson(JSONArray array) throws JSONException {
		// Rows are built in a separate list first, so a malformed element throws before mPostList
		// is cleared and the rows on screen stay as they were.
		ArrayList<PostModel> list = new ArrayList<PostModel>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			PostModel model = new PostModel(obj);
			list.add(model);
		}
		mPostList.clear();
		mPostList.addAll(list);
	}

	public void loadmore() {
		if (!isRequest) {
			// page is advanced before the request and set back if no rows come of it.
			page++;
			isRequest = true;
			Parameter param = new Parameter("SeasCloudsServices.ashx");
			param.setParam("t", "GetForumPostsList");
			param.setParam("page", page + "");
			NetWork.doGet(param, new TaskHandler() {
				@Override
				public void result(int resCode, String resMsg) {
					boolean loaded = false;
					if (resCode == 0) {
						try {
							JSONObject json = new JSONObject(resMsg);
							int ret = json.getInt("ret");
							if (ret == 1) {
								total = json.getInt("total");
								JSONArray array = json.getJSONArray("data");
								ArrayList<PostModel> list = new ArrayList<PostModel>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									PostModel model = new PostModel(obj);
									list.add(model);
								}
								// Appends after the existing rows; unlike doJson, this never
								// clears the list.
								mPostList.addAll(list);
								loaded = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!loaded) {
						// Example: page 2 is raised to 3, the request fails, and page goes back to
						// 2, so the next loadmore() asks for page 3 again.
						page--;
					}
					if (total > page) {
						mListView.loadmoreEnable(true, false, null);						
					} else {
						mListView.loadmoreEnable(false, false, "已显示所有帖子");						
						mListView.removeLoadmore();
					}
					mListView.completeLoadmore();					
					notifyDataSetChanged();
					isRequest = false;
				}
			});
		}
	}

}
