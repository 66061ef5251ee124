/*
 * Shows video types as cells with a name and a square image, each side half the screen width.
 * refresh() first fills an empty list from cached JSON, then requests page 1 from the network. A
 * response with resCode 0 and ret 1 replaces the list and stores its data array in the cache under
 * CACHE_KEY. isRequest blocks overlapping refreshes until the network callback clears it.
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
import com.welderen.mjkd.app.MjkdApplication;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.VideoTypeModel;
import com.welderen.mjkd.param.GetVideoTypeParam;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTypeAdapter extends BaseAdapter {
	/**
	 * Key for the cached raw "data" array, which refresh() parses back with JSONArray.
	 */
	private static final String CACHE_KEY="VideoType";
	private ArrayList<VideoTypeModel> mList;
	private Context mContext;
	private ImageCache mCache;
	private boolean isRequest = false;
	/**
	 * Stored from each successful response; refresh() always resets page to 1.
	 */
	private int total=1;
	private int page=1;
	
	public VideoTypeAdapter(Context c,ImageCache cache){
		mContext=c;
		mCache=cache;
		mList=new ArrayList<VideoTypeModel>();
	}
	
	public boolean isListEmpty(){
		return mList.isEmpty();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public VideoTypeModel getItem(int position) {
		// Returns null for any position outside the list instead of throwing.
		return position>=0 && position<getCount()?mList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_video_type, null);
			vh = new ViewHolder();
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vh.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			// Size is set only when a cell is inflated; recycled cells keep it. With a screen
			// width of 1080 the image is 540 by 540.
			ViewGroup.LayoutParams lp= vh.iv_image.getLayoutParams();
			lp.height = MjkdApplication.getInstance().mScreenWidth/2;
			lp.width = MjkdApplication.getInstance().mScreenWidth/2;
			vh.iv_image.setLayoutParams(lp);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// getView does not check for null here; positions passed by the view are within
		// getCount().
		VideoTypeModel vtm = getItem(position);
		vh.tv_name.setText(vtm.name);
		// When there is no picture, the view is hidden and its bitmap cleared, so a recycled row
		// does not show the previous type's picture.
		if (vtm.picture!=null && !vtm.picture.equals("")) {
			vh.iv_image.setVisibility(View.VISIBLE);
			mCache.displayImage(vh.iv_image, vtm.picture, R.drawable.default_image);
		} else {
			vh.iv_image.setVisibility(View.GONE);
			vh.iv_image.setImageBitmap(null);
		}
		return convertView;
	}
	
	private static class ViewHolder {
		ImageView iv_image;
		TextView tv_name;
	}
	
	public void refresh() {
		if (!isRequest) {
			page = 1;
			this.isRequest = true;
			// The cache is read only when nothing is shown yet, so it never replaces data already
			// in the list.
			if (this.isListEmpty()) {
				CacheDataBase db=new CacheDataBase(mContext);
				String s=db.getCacheData(CACHE_KEY);
				if (s != null){
					try{
						JSONArray data = new JSONArray(s);
						doJson(data);
					} catch (JSONException e){
						e.printStackTrace();
					}
				}
				// The view is notified even when there is no cached data.
				notifyDataSetChanged();
			}
			this.getDataFromNet();
		}
	}

	private void getDataFromNet() {
		NetWork.doGet(new GetVideoTypeParam(page),new TaskHandler() {
			@Override
			public void result(int resCode, String resMsg) {
				// Only resCode 0 is parsed. Any other code still reaches the notify and the reset
				// of isRequest below.
				if (resCode == 0) {
					try {
						JSONObject jobj = new JSONObject(resMsg);
						int ret = jobj.getInt("ret");
						if (ret == 1) {
							total = jobj.getInt("total");
							JSONArray data = jobj.getJSONArray("data");
							doJson(data);
							CacheDataBase db=new CacheDataBase(mContext);
							db.updateCacheData(CACHE_KEY, jobj.getString("data"));
						}
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
				}
				notifyDataSetChanged();
				// Cleared on every path of the callback, including failures, so the next refresh()
				// can send a new request.
				isRequest = false;
			}
		});
	}
	
	private void doJson(JSONArray data) throws JSONException {
		ArrayList<VideoTypeModel> list = new ArrayList<VideoTypeModel>();
		int nLen = data.length();
		for (int i = 0; i < nLen; i++) {
			JSONObject jobject = data.getJSONObject(i);
			VideoTypeModel videoTypeModel= new VideoTypeModel(jobject);
			list.add(videoTypeModel);
		}
		mList.clear();
		mList.addAll(list);
	}
}
