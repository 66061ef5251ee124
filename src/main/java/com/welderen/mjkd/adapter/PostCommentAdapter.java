/*
 * Lists the comments of one post with paging, fetched from the "SeasCloudsServices.ashx" endpoint
 * with t=GetCommentList, the page number and the post id as fpid. refresh(postid) stores the id,
 * restarts at page 1 and replaces the rows; loadmore asks for the following page of the same post
 * and appends. A request failure shows the response message in a toast. Both methods share
 * isRequest and update the PullListView's load-more state from the server's "total".
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.imgcache.ImageCache;
import com.welderen.mjkd.model.PostCommentModel;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentAdapter extends BaseAdapter{

	private ArrayList<PostCommentModel> mCommentList;

	private Context mContext;
	
	private ImageCache mCache;

	private boolean isRequest = false;
	
	private PullListView mListView;
	
	/**
	 * Last page requested for mPostId; loadmore raises it first and lowers it again when the page
	 * does not load.
	 */
	private int page = 1;
	
	private int total = 1;
	
	/**
	 * Set by refresh and reused by loadmore, so later pages belong to the post last refreshed.
	 */
	private String mPostId;


	public PostCommentAdapter(Context context,ImageCache cache,PullListView list) {
		mContext = context;
		mCache=cache;
		mListView=list;
		mCommentList = new ArrayList<PostCommentModel>();
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}
	
	@Override
	public PostCommentModel getItem(int position) {
		return mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private static class ViewHolder {
		
		ImageView iv_user_icon;
		
		TextView tv_name;
		
		TextView tv_content;
		
		TextView tv_time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_post_comment, null);
			holder=new ViewHolder();
			holder.iv_user_icon=(ImageView) convertView.findViewById(R.id.iv_user_icon);
			holder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_content=(TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PostCommentModel model = getItem(position);
		holder.tv_content.setText(model.Content);
		holder.tv_time.setText(model.CreateDate);
		holder.tv_name.setText(model.Author);
		mCache.displayImage(holder.iv_user_icon, model.Picture, R.drawable.default_user_icon);
		return convertView;
	}
	
	public void refresh(String postid) {
		// A null id is ignored entirely, keeping the previous post's id and rows.
		if (isRequest||postid==null) {
			return;
		}
		mPostId=postid;
		page=1;
		isRequest = true;
		Parameter param =new Parameter("SeasCloudsServices.ashx");
		param.setParam("t", "GetCommentList");
		param.setParam("page", page+"");
		param.setParam("fpid", mPostId);
		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int what, String resMsg) {
				if (what == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							total=json.getInt("total");
							// Old rows are cleared only after "ret" is 1 and "total" is read, so a
							// failed or refused reply keeps the comments already shown.
							mCommentList.clear();
							doJson(json.getJSONArray("data"));

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Notifies after any answered request, even one that changed nothing.
					notifyDataSetChanged();
				} else {
					// When the request itself fails, resMsg is shown to the user as the toast
					// text.
					Toast.makeText(mContext, resMsg, Toast.LENGTH_LONG).show();
				}
				// For example, total 4 after page 1 enables load more; total 1 with no comments
				// shows the empty message, the only call that passes true as the second argument.
				if(total>page){
					mListView.loadmoreEnable(true, false, null);
				}else {
					if(getCount()==0){
						mListView.loadmoreEnable(false, true, "还没有评论");
					}else {
						mListView.loadmoreEnable(false, false, "已显示所有评论");
					}
				}
				mListView.completeRefresh();
				isRequest=false;
			}
		});
	}
	
	public void loadmore(){
		if(isRequest){
			return;
		}
		isRequest=true;
		// page advances before the request and goes back when no rows come of it.
		page++;
		Parameter param =new Parameter("SeasCloudsServices.ashx");
		param.setParam("t", "GetCommentList");
		param.setParam("page", page+"");
		param.setParam("fpid", mPostId);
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
							// doJson appends and skips elements that fail to parse, so loaded
							// becomes true even if some comments on this page are dropped.
							doJson(json.getJSONArray("data"));
							loaded = true;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, resMsg, Toast.LENGTH_LONG).show();
				}
				// Any failed, refused or unparsable page puts page back, so the next loadmore asks
				// for the same page again.
				if (!loaded) {
					page--;
				}
				
				if(total>page){
					mListView.loadmoreEnable(true, false, null);
				}else {
					mListView.loadmoreEnable(false, false, "已显示所有评论");
				}
				mListView.completeLoadmore();
				isRequest=false;
			}
		});
	}



	/**
	 * Appends each element separately; one that fails to parse is logged and skipped while the
	 * rest are still added. Replacing rows is left to the caller clearing the list first.
	 */
	private void doJson(JSONArray json){
		
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj;
			try {
				obj = json.getJSONObject(i);
				PostCommentModel model = new PostCommentModel(obj);
				mCommentList.add(model);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
}
