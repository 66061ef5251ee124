/*
 * Backs a pull-to-refresh list of forums grouped under headings. Both the server reply and the
 * ForumData cache hold an array of groups, each with an id, a name and a children array of forums.
 * doJson flattens these into one row per forum and records in mGroupMap the row where each group
 * starts. getView shows a group heading only on that first row, so the list and the map must be
 * replaced together. refresh() fills an empty list from the cache and then always fetches from the
 * network, with isRequest blocking overlapping calls.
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
import com.welderen.mjkd.model.ForumModel;
import com.welderen.mjkd.param.GetForumParam;
import com.welderen.mjkd.weidget.PullRefreshListView;
import com.welderen.yhh.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumAdapter extends BaseAdapter{
	private static final String CACHE_KEY = "ForumData";
	
	private Context mContext;
	private ArrayList<ForumModel> mForumList;
	
	/**
	 * Maps a group id to the position of that group's first forum in mForumList.
	 */
	private HashMap<String,Integer> mGroupMap;
	private LayoutInflater mInflater;
	
	private PullRefreshListView mListView;
	private boolean isRequest = false;
	
	public ForumAdapter(Context context,PullRefreshListView listView){
		mContext = context;
		mListView = listView;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mForumList = new ArrayList<ForumModel>();
		mGroupMap = new HashMap<String, Integer>();
	}
	
	public boolean isListEmpty(){
		if(mForumList.isEmpty()){
			return true;
		}
		return false;
	}
	
	@Override
	public int getCount() {
		return mForumList.size();
	}

	@Override
	public ForumModel getItem(int position) {
		// null outside the list, e.g. for the header rows
		return (position < 0 || position >= getCount()) ? null : mForumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_forum, null);
			
			holder = new ViewHolder();
			holder.tv_forum_group = (TextView)convertView.findViewById(R.id.tv_forum_group);
			holder.tv_forum_name = (TextView)convertView.findViewById(R.id.tv_forum_name);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		

		ForumModel model = getItem(position);
		// Only a group's first row shows its heading. For example, with group A (3 forums) and
		// then group B (2 forums), the map holds A to 0 and B to 3, so rows 0 and 3 show headings
		// and rows 1, 2 and 4 hide them.
		if(mGroupMap.get(model.group_id) == position){
			holder.tv_forum_group.setVisibility(View.VISIBLE);
			holder.tv_forum_group.setText(model.group_name);
		}else{//不同则隐藏
			// The heading is hidden explicitly because a recycled view may still show it from an
			// earlier row.
			holder.tv_forum_group.setVisibility(View.GONE);
		}
		holder.tv_forum_name.setText(model.forum_name);
		
		return convertView;
	}

	 private static class ViewHolder{
		 	TextView tv_forum_group;
	        TextView tv_forum_name;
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
        		
        		notifyDataSetChanged();
        	}
           getDataFromNet();
		}
	}
	 
	 private void getDataFromNet(){
		GetForumParam param = new GetForumParam();
		
		NetWork.doGet(param,new TaskHandler(){

		 	@Override
			public void result(int code, String resMsg) {
				// A failed request shows no message here; the rows stay as they were.
				if(code == OK){
					try {
						JSONObject json = new JSONObject(resMsg);
						
						if(json.getInt("ret") == 1){// 成功获取数据
							doJson(json.getJSONArray("data"));
							notifyDataSetChanged();
							
					        CacheDataBase data = new CacheDataBase(mContext);
					        data.updateCacheData(CACHE_KEY, json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The flag and the refresh animation are reset after every outcome, including a
				// caught JSON error.
				isRequest = false;
				mListView.completeRefresh();
			}
			
		});
	 }
	 
	private void doJson(JSONArray jsonarray) throws JSONException{
		
		ArrayList<ForumModel> list = new ArrayList<ForumModel>();
		ForumModel model;
		// The map is filled locally and swapped in only after the whole array has parsed.
		HashMap<String,Integer> map = new HashMap<String, Integer>();
		
		//大分类
		String group_id;
		String group_name;
		//每个大分类下至几项数据
		int count = 0;
		// 每个大分类第一项在列表中的位置
		int n = 0;
		//循环所有大分类
		for(int i=0;i<jsonarray.length();i++){
			JSONObject jsonobj = jsonarray.getJSONObject(i);
			group_id = jsonobj.getString("id");
			group_name = jsonobj.getString("name");
			
			JSONArray children = jsonobj.getJSONArray("children");
			count = children.length();
			//循环这个大分类下所有数据
			for(int j=0;j<count;j++){
				model = new ForumModel(children.getJSONObject(j));
				model.setGroupInfo(group_id,group_name);
				list.add(model);
			}
			
			// n is the running row count, so each group's start is the number of forums before it;
			// a group with no children gets the same start as the next group, and if two groups
			// share an id the later put wins.
			map.put(group_id, n);
			n += count;
		}
		
		mForumList.clear();
		mForumList.addAll(list);
		
		// The list and the map are both replaced only after a full parse, so a JSONException
		// leaves the old rows and headings in step.
		mGroupMap = new HashMap<String, Integer>(map);
	}

}
