/*
 * Shows course introduction rows in a LesstenListView, filled from a cached JSON array first and
 * then from the network. refresh reads the cache only while the list is empty, then always calls
 * getDataFromNet. A successful reply replaces the rows and writes the raw "data" array back to the
 * cache under CACHE_KEY. The isRequest flag is set by refresh and cleared only in the network
 * callback, so a second refresh during a request does nothing.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.LesstenIntoModel;
import com.welderen.mjkd.param.GetLesstenIntoParam;
import com.welderen.mjkd.weidget.LesstenListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LesstenIntroAdapter extends BaseAdapter{
	/**
	 * Key under which CacheDataBase holds the last good "data" array, stored as a JSON string that
	 * refresh parses back with new JSONArray.
	 */
	private static final String CACHE_KEY = "LesstenIntro";

	private ArrayList<LesstenIntoModel> mIntroList;

	private Context mContext;

	/**
	 * Guard against overlapping loads: true from refresh until the network callback finishes.
	 */
	private boolean isRequest = false;
	

	private LesstenListView mListView;


	public LesstenIntroAdapter(Context context,LesstenListView listView) {
		mContext = context;
		mIntroList = new ArrayList<LesstenIntoModel>();
		mListView=listView;
	}
	
	public boolean isListEmpty() {
		return mIntroList.isEmpty();
	}

	@Override
	public int getCount() {
		return mIntroList.size();
	}
	
	@Override
	public LesstenIntoModel getItem(int position) {
		// A position outside 0..getCount()-1 yields null instead of throwing.
		return (position >= 0 && position< getCount()) ? mIntroList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private static class ViewHolder {
		TextView tv_lessten_name;
		
		TextView tv_lessten_price;
		
		TextView tv_lessten_time;
		
		TextView tv_lessten_target;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_lessten_intro, null);
			holder = new ViewHolder();
			holder.tv_lessten_name = (TextView) convertView
					.findViewById(R.id.tv_lessten_name);
			
			holder.tv_lessten_price = (TextView) convertView
					.findViewById(R.id.tv_lessten_price);
			holder.tv_lessten_target = (TextView) convertView
					.findViewById(R.id.tv_lessten_target);
			holder.tv_lessten_time = (TextView) convertView
					.findViewById(R.id.tv_lessten_time);
			// Storing the holder on the row lets a recycled view skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final LesstenIntoModel model = getItem(position);
		holder.tv_lessten_name.setText(model.title);
		
		holder.tv_lessten_price.setText("课程价格:  "+model.price);
		holder.tv_lessten_time.setText("课程课时:  "+model.duration);
		holder.tv_lessten_target.setText("授课对象:  "+model.target);
		return convertView;
	}
	
	public void refresh() {
		if (isRequest) {
			return;
		}
		isRequest = true;
		// The cache is read only when nothing is shown yet, so a refresh over existing rows keeps
		// them until the network reply replaces them.
		if (isListEmpty()) {
			// 读取缓存
			CacheDataBase cacheDb = new CacheDataBase(mContext);
			String cacheData = cacheDb.getCacheData(CACHE_KEY);
			if (cacheData != null) {
				try {
					JSONArray json = new JSONArray(cacheData);
					doJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Notifies even when there was no cache, so the view always redraws after the cache
			// step.
			notifyDataSetChanged();
		}
		// The network request follows the cache read in every case, and the flag set above stays
		// on until its callback runs.
		getDataFromNet();
	}

	private void getDataFromNet() {
		GetLesstenIntoParam param = new GetLesstenIntoParam();
		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int what, String resMsg) {
				// Only what == 0 is parsed, and only a "ret" of 1 changes the rows or the cache;
				// any other result falls through to clearing the flag.
				if (what == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							doJson(json.getJSONArray("data"));
							notifyDataSetChanged();

							// 存入缓存
							CacheDataBase cacheDb = new CacheDataBase(
									mContext);
							// The cache receives the "data" array as a string, the same form
							// refresh reads back.
							cacheDb.updateCacheData(CACHE_KEY,
									json.getString("data"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
				// Reached after success, a refusal or a caught parse error alike, so the list
				// view's refresh indicator ends and refresh works again.
				isRequest=false;
				mListView.completeRefresh();
			}
		});
	}

	/**
	 * Parses every element into a temporary list before clearing the rows, so a JSONException on
	 * any element leaves the old rows intact. An empty array clears the list.
	 */
	private void doJson(JSONArray json) throws JSONException {
		ArrayList<LesstenIntoModel> temp = new ArrayList<LesstenIntoModel>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = json.getJSONObject(i);
			LesstenIntoModel model = new LesstenIntoModel(obj);
			temp.add(model);
		}
		mIntroList.clear();
		mIntroList.addAll(temp);
	}

}
