/*
 * Backs a pull-to-refresh list of contact group names, loaded from a local cache under GroupData
 * and from the server. When the list is empty, refresh() fills it from the cache and goes to the
 * network only if that left no rows or the cache is over an hour old. When the list already has
 * rows, it always fetches. The isRequest flag blocks overlapping refreshes; it is cleared either
 * on the cache-only path or in the network callback, and each of those also ends the list's
 * refresh animation.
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
import com.welderen.mjkd.model.ContactGroupModel;
import com.welderen.mjkd.param.GetContactGroupParam;
import com.welderen.mjkd.weidget.PullRefreshListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroupAdapter extends BaseAdapter{
	private static final String CACHE_KEY = "GroupData";
	
	private Context mContext;
	private PullRefreshListView mListView;
	private ArrayList<ContactGroupModel> mGroupList;
	
	private boolean isRequest = false;
	
	/**
	 * One instance serves the cache read, the cache age check and the cache write.
	 */
	private CacheDataBase mCacheData;
	
	public ContactGroupAdapter(Context context,PullRefreshListView listView){
		mContext = context;
		mListView = listView;
		mGroupList = new ArrayList<ContactGroupModel>();
		mCacheData = new CacheDataBase(context);
	}
	
	public boolean isListEmpty(){
		if(mGroupList.isEmpty()){
			return true;
		}
		return false;
	}
	
	@Override
	public int getCount() {
		return mGroupList.size();
	}

	@Override
	public ContactGroupModel getItem(int position) {
		if(position >= 0 && position < getCount()){
			return mGroupList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_contact_group, null);
			
			holder = new ViewHolder();
			holder.tv_group = (TextView)convertView.findViewById(R.id.tv_group);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		

		ContactGroupModel model = getItem(position);
		holder.tv_group.setText(model.name);
		
		return convertView;
	}

	 private static class ViewHolder{
	        TextView tv_group;
	 }
	 
	 public void refresh(){
        if(!isRequest){
        	isRequest = true;
        	
        	if(isListEmpty()){// 当Adapter中数据为空时，从本地缓存取数据
        		String res = mCacheData.getCacheData(CACHE_KEY);
        		
        		if(res != null){
	        		try {
						JSONArray JsonArray = new JSONArray(res);
						doJson(JsonArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		
        		// Cached rows are shown before the age check, so they stay visible even when a
        		// fetch follows.
        		notifyDataSetChanged();
        		
        		// 判断缓存时间是否小与1小时
				long cacheTime = mCacheData.getCacheTime(CACHE_KEY);
				// Age is counted in whole minutes by integer division: a cache written 90 minutes
				// ago gives 5,400,000 / 60,000 = 90 > 60 and triggers a fetch, while 60 minutes 59
				// seconds gives 60 and does not.
				if (mGroupList.size() == 0 || (System.currentTimeMillis() - cacheTime)/(1000 * 60) > 60) {
					getDataFromNet();
				} else {
					// Fresh cache that has rows: the request ends here with no network call, so
					// the flag and the refresh animation must be reset here.
					mListView.completeRefresh();
					isRequest = false;
				}
			} else {
				// A non-empty list means the user asked for new data, so the cache age is not
				// checked.
				getDataFromNet();
			}
        }
	}
	 
	 private void getDataFromNet(){
		GetContactGroupParam param = new GetContactGroupParam(mContext);
		
		NetWork.doGet(param,new TaskHandler(){
			
			@Override
			public void result(int code, String resMsg) {
				if (code == OK) {
					try {
						JSONObject json = new JSONObject(resMsg);
						if (json.getInt("ret") == 1) {// 成功获取数据
							doJson(json.getJSONArray("data"));
							notifyDataSetChanged();
							mCacheData.updateCacheData(CACHE_KEY, json.getString("data"));
						}
						// This check runs after any OK reply, including one whose ret is not 1, so
						// an empty list gets the no-groups message unless parsing threw.
						if (mGroupList.size() == 0) {
							Toast.makeText(mContext, "暂时还没有群组", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, resMsg, Toast.LENGTH_SHORT).show();
				}
				
				mListView.completeRefresh();
				isRequest = false;
			}
			
		});
	 }
	 
	private void doJson(JSONArray jsonarray) throws JSONException {

		// Built into a local list so a bad element leaves mGroupList untouched.
		ArrayList<ContactGroupModel> list = new ArrayList<ContactGroupModel>();
		ContactGroupModel model;
		// 循环所有群组
		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject jsonobj = jsonarray.getJSONObject(i);
			model = new ContactGroupModel(jsonobj);
			list.add(model);
		}

		mGroupList.clear();
		mGroupList.addAll(list);

	}
}
