/*
 * Feeds notice images to a Gallery as an endless carousel. While any notice exists, getCount
 * reports Integer.MAX_VALUE and positions wrap onto the real list by modulo. refresh runs one
 * network request, replaces the notices on success and updates a loading label with progress, the
 * result or a failure message. isRequest blocks a new refresh while a request is running.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.imgcache.ImageCache;
import com.welderen.mjkd.model.NoticeModel;
import com.welderen.mjkd.param.NoticeParam;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeAdapter extends BaseAdapter{

	private ArrayList<NoticeModel> mNoticeList;

	private Context mContext;
	
	private ImageCache mCache;
	
	private int width;
	
	private int height;

	private boolean isRequest = false;
	
	/**
	 * Exposes the in-flight flag so callers can tell whether a refresh would be ignored.
	 */
	public boolean isRequest() {
		return isRequest;
	}

	private TextView tv_notice_loading;

	public NoticeAdapter(Context context,ImageCache cache,int w,int h,TextView tv) {
		mContext = context;
		mCache=cache;
		width=w;
		height=h;
		mNoticeList = new ArrayList<NoticeModel>();
		tv_notice_loading = tv;
	}
	
	public boolean isListEmpty() {
		return mNoticeList.isEmpty();
	}
	
	/**
	 * The true number of notices, since getCount is inflated for wrapping.
	 */
	public int getRealCount(){
		return mNoticeList.size();
	}

	@Override
	public int getCount() {
		// No notices gives 0 so the Gallery shows nothing; any notice gives Integer.MAX_VALUE so
		// scrolling never reaches an end.
		return isListEmpty() ? 0 : Integer.MAX_VALUE;
	}
	
	public int getListPosition(int position){
		// With 3 notices, position 7 maps to 7 % 3 = 1; with one notice every position maps to 0.
		return mNoticeList.size()>1? position%mNoticeList.size() : 0;
	}
	
	@Override
	public NoticeModel getItem(int position) {
		return mNoticeList.get(getListPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv_notice;
		if(convertView==null){
			iv_notice=new ImageView(mContext);
			// Each image takes the width and height passed to the constructor, cropped to fill
			// that box.
			Gallery.LayoutParams params=new Gallery.LayoutParams(width, height);
			iv_notice.setLayoutParams(params);
			iv_notice.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}else{
			iv_notice=(ImageView) convertView;
		}
		final NoticeModel model = getItem(position);
		// The cache draws the default image until the notice picture is ready.
		mCache.displayImage(iv_notice, model.notice_pic, R.drawable.default_image);
		return iv_notice;
	}
	
	public void refresh() {
		if (isRequest) {
			return;
		}
		isRequest = true;
		getDataFromNet();
	}

	private void getDataFromNet() {
		// The label shows loading text for each request and is hidden only once notices exist.
		tv_notice_loading.setText("正在加载公告...");
		NoticeParam param = new NoticeParam();
		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int what, String resMsg) {
				if (what == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							doJson(json.getJSONArray("data"));
							notifyDataSetChanged();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}finally {
						// Runs after a refusal or a parse error too; because doJson replaces the
						// list only on success, earlier notices keep the label hidden.
						if(getCount()>0){
							tv_notice_loading.setVisibility(View.GONE);
						}else {
							tv_notice_loading.setText("暂无公告");
						}
					}
				}else{
					// A failed request leaves any earlier notices in place and only changes the
					// label text.
					tv_notice_loading.setText("公告加载失败，点击重试");
				}
				// Cleared on every path, so the label's retry text can lead to a new refresh.
				isRequest=false;
			}
		});
	}

	private void doJson(JSONArray json) throws JSONException {
		ArrayList<NoticeModel> temp = new ArrayList<NoticeModel>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = json.getJSONObject(i);
			NoticeModel model = new NoticeModel(obj);
			temp.add(model);
		}
		mNoticeList.clear();
		mNoticeList.addAll(temp);
	}
	
}
