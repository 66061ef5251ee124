/*
 * Backs a pull-to-refresh list of clubs, one club name per row. refresh() first fills an empty
 * list from the local cache under ClubData, then always asks the server. A successful reply
 * replaces the rows and overwrites the cache with the reply's data array. The isRequest flag is
 * set at the start of refresh() and cleared only in the network callback, so refresh calls made
 * while a request is in flight are dropped.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.ClubModel;
import com.welderen.mjkd.param.GetClubParam;
import com.welderen.mjkd.weidget.PullRefreshListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubAdapter extends BaseAdapter{
	private static final String CACHE_KEY = "ClubData";
	
	private Context mContext;
	private ArrayList<ClubModel> mClubList;
	
	private PullRefreshListView mListView;
	/**
	 * True from the start of refresh() until the network callback finishes.
	 */
	private boolean isRequest = false;
	
	public ClubAdapter(Context context,PullRefreshListView listView){
		mContext = context;
		mClubList = new ArrayList<ClubModel>();
		mListView = listView;
	}
	
	public boolean isListEmpty(){
		if(mClubList.isEmpty()){
			return true;
		}
		return false;
	}
	
	@Override
	public int getCount() {
		return mClubList.size();
	}

	@Override
	public ClubModel getItem(int position) {
		// null outside the list, e.g. for the header rows
		return (position < 0 || position >= getCount()) ? null : mClubList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			// Rows are inflated without a parent and then reused through the ViewHolder tag, so
			// findViewById runs once per new view.
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_club, null);
			
			holder = new ViewHolder();
			holder.tv_club_name = (TextView)convertView.findViewById(R.id.tv_club_name);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		

		ClubModel model = getItem(position);
		holder.tv_club_name.setText(model.club_name);
		
		return convertView;
	}

	 private static class ViewHolder{
	        TextView tv_club_name;
	 }
	 
	 public void refresh(){
        if(!isRequest){
        	isRequest = true;
        	
        	if(isListEmpty()){// 当Adapter中数据为空时，从本地缓存取数据
        		CacheDataBase data = new CacheDataBase(mContext);
        		String res = data.getCacheData(CACHE_KEY);
        		
        		if(res != null){
	        		try {
						JSONArray JsonArray = new JSONArray(res);
						doJson(JsonArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		
        		// Runs even when the cache was empty or unreadable, so the list draws at once with
        		// whatever rows it has.
        		notifyDataSetChanged();
        	}
           // The server is queried whether or not the cache supplied rows; cached rows only fill
           // the wait.
           getDataFromNet();
		}
	}
	 
	 private void getDataFromNet(){
		GetClubParam param = new GetClubParam();
		
		NetWork.doGet(param,new TaskHandler(){

		 	@Override
			public void result(int code, String resMsg) {
				if(code == OK){
					try {
						JSONObject json = new JSONObject(resMsg);
						
						// Rows and cache change only when ret is 1; any other ret leaves both as
						// they were and shows no message.
						if(json.getInt("ret") == 1){// 成功获取数据
							doJson(json.getJSONArray("data"));
							notifyDataSetChanged();
							
					        CacheDataBase data = new CacheDataBase(mContext);
					        data.updateCacheData(CACHE_KEY, json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(mContext, resMsg, Toast.LENGTH_SHORT).show();
				}
				
				// The list view may be null, so it is checked before ending the pull-to-refresh
				// animation.
				if(mListView != null){
					mListView.completeRefresh();
				} 
				// Cleared after every outcome, including a JSON error caught above, so a later
				// refresh can run.
				isRequest = false;
			}
			
		});
	 }
	 
	private void doJson(JSONArray jsonarray)
			throws JSONException {
		// Models are collected locally first; if an element throws JSONException, mClubList keeps
		// its old rows because it is cleared only after the loop.
		ArrayList<ClubModel> list = new ArrayList<ClubModel>();
		ClubModel model;
		// 循环所有俱乐部
		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject jsonobj = jsonarray.getJSONObject(i);
			model = new ClubModel(jsonobj);
			list.add(model);
		}

		mClubList.clear();
		mClubList.addAll(list);
	}
}
