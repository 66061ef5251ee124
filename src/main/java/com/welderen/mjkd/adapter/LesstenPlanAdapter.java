/*
 * Shows scheduled course rows in a LesstenListView with paging. refresh resets page to 1, shows
 * cached rows if the list is empty, then fetches page 1, replacing the rows and caching that page.
 * loadmore fetches the next page and appends it without caching, rolling page back if nothing
 * loads. Both share the isRequest flag, so a refresh and a loadmore never run at once, and both
 * set the list view's load-more state by comparing the server's "total" with page.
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
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.LesstenPlanModel;
import com.welderen.mjkd.param.GetLesstenPlanParam;
import com.welderen.mjkd.weidget.LesstenListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LesstenPlanAdapter extends BaseAdapter{
	/**
	 * Cache key for the first page of plans; pages added by loadmore are never written under it.
	 */
	private static final String CACHE_KEY = "LesstenPlan";

	private ArrayList<LesstenPlanModel> mPlanList;

	private Context mContext;

	/**
	 * Set by refresh or loadmore and cleared only at the end of their network callbacks.
	 */
	private boolean isRequest = false;
	

	private LesstenListView mListView;
	
	/**
	 * The last page requested; loadmore raises it before asking and lowers it again if that page
	 * does not load.
	 */
	private int page = 1;
	
	/**
	 * Page count reported by the server; a failed request leaves the previous value in place.
	 */
	private int total = 1;

	public LesstenPlanAdapter(Context context,LesstenListView listView) {
		mContext = context;
		mPlanList = new ArrayList<LesstenPlanModel>();
		mListView=listView;
	}
	
	public boolean isListEmpty() {
		return mPlanList.isEmpty();
	}

	@Override
	public int getCount() {
		return mPlanList.size();
	}
	
	@Override
	public LesstenPlanModel getItem(int position) {
		return (position >= 0 && position< getCount()) ? mPlanList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private static class ViewHolder {
		TextView tv_lessten_name;
		
		ImageView iv_status;
		
		TextView tv_lessten_addr;
		
		TextView tv_lessten_time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_lessten_plan, null);
			holder = new ViewHolder();
			holder.tv_lessten_name = (TextView) convertView
					.findViewById(R.id.tv_lessten_name);
			
			holder.iv_status = (ImageView) convertView
					.findViewById(R.id.iv_status);
			holder.tv_lessten_addr = (TextView) convertView
					.findViewById(R.id.tv_lessten_addr);
			holder.tv_lessten_time = (TextView) convertView
					.findViewById(R.id.tv_lessten_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final LesstenPlanModel model = getItem(position);
		holder.tv_lessten_name.setText(model.name);
		holder.tv_lessten_time.setText(model.time);
		holder.tv_lessten_addr.setText(model.address);
		// Statuses 1 to 4 set an icon. Any other value clears it, so a recycled row does not keep
		// the icon of the row it last showed.
		switch (model.status) {
		case 1:
			holder.iv_status.setImageResource(R.drawable.lessten_plan_ordering);
			break;
		case 2:
			holder.iv_status.setImageResource(R.drawable.lessten_plan_order_over);
			break;
		case 3:
			holder.iv_status.setImageResource(R.drawable.lessten_plan_over);
			break;
		case 4:
			holder.iv_status.setImageResource(R.drawable.lessten_plan_checkin);
			break;
		default:
			holder.iv_status.setImageDrawable(null);
			break;
		}
		return convertView;
	}
	
	public void refresh() {
		if (isRequest) {
			return;
		}
		isRequest = true;
		// Starts paging over, so the request below asks for page 1 and the reply replaces earlier
		// rows.
		page=1;
		// As in the intro list, the cache is shown only when no rows exist yet, and a bad cache
		// string is logged and skipped.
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
			notifyDataSetChanged();
		}
		getDataFromNet();
	}

	private void getDataFromNet() {
		GetLesstenPlanParam param = new GetLesstenPlanParam(page);
		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int what, String resMsg) {
				if (what == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							// total is read before the rows, so a reply with "total" but a broken
							// "data" still updates the page count.
							total=json.getInt("total");
							doJson(json.getJSONArray("data"));
							notifyDataSetChanged();

							// 存入缓存
							CacheDataBase cacheDb = new CacheDataBase(
									mContext);
							cacheDb.updateCacheData(CACHE_KEY,
									json.getString("data"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
				// For example, total 3 after page 1 enables load more; total 1 with no rows gives
				// the empty-list message, the only call that passes true as the second argument.
				if(total>page){
					mListView.loadmoreEnable(true, false, null);
				}else {
					if(getCount()==0){
						mListView.loadmoreEnable(false, true, "还没有课程安排");
					}else {
						mListView.loadmoreEnable(false, false, "已显示所有课程安排");
					}
				}
				// completeRefresh runs before the flag clears, so a refresh started from its
				// handling would still be ignored.
				mListView.completeRefresh();
				isRequest=false;
				
			}
		});
	}

	/**
	 * Builds all models before replacing the rows, so a parse error on any element keeps the
	 * previous rows.
	 */
	private void doJson(JSONArray json) throws JSONException {
		ArrayList<LesstenPlanModel> temp = new ArrayList<LesstenPlanModel>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = json.getJSONObject(i);
			LesstenPlanModel model = new LesstenPlanModel(obj);
			temp.add(model);
		}
		mPlanList.clear();
		mPlanList.addAll(temp);
	}
	
	/**
	 * Appends the next page to the rows already shown. If page 2 fails with total 3, page returns
	 * to 1 and total still exceeds it, so load more stays enabled for a retry.
	 */
	public void loadmore(){
		if(isRequest){
			return;
		}
		// page advances before the request and goes back if no rows come of it.
		page++;
		isRequest = true;
		GetLesstenPlanParam param = new GetLesstenPlanParam(page);
		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int what, String resMsg) {
				boolean loaded = false;
				if (what == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							total=json.getInt("total");
							// Elements are collected first and added together, so a parse error
							// part way adds none of them, loaded stays false and page rolls back.
							ArrayList<LesstenPlanModel> temp = new ArrayList<LesstenPlanModel>();
							JSONArray arr=json.getJSONArray("data");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								LesstenPlanModel model = new LesstenPlanModel(obj);
								temp.add(model);
							}
							mPlanList.addAll(temp);
							loaded = true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (!loaded) {
					page--;
				}
				if(total>page){
					mListView.loadmoreEnable(true, false, null);
				}else {
					mListView.loadmoreEnable(false, false, "已显示所有课程安排");
				}
				mListView.completeLoadmore();
				// The view is notified on every outcome, after the list view has finished its
				// load-more state.
				notifyDataSetChanged();
				isRequest=false;
			}
		});
	}

}
