/*
 * Backs a pull-to-refresh list of videos of the type given at construction, with a download or
 * play button on each row. Paging works as in a cached list: an empty list is first filled from
 * the cache entry for this type, page 1 replaces the list and is written back to the cache, and
 * later pages are appended; isRequest lets only one request run at a time. Download status comes
 * from VideoDataBase through refreshStatus(), which reloads a map from video id to status and
 * redraws, and getView uses that map to pick each row's button. A play click opens the downloaded
 * file; if the file is gone, its record is deleted and the status is reloaded.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.imgcache.ImageCache;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.data.VideoDataBase;
import com.welderen.mjkd.model.VideoModel;
import com.welderen.mjkd.param.GetVideoaram;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;
import com.welderen.yhh.download.DownloadConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdapter extends BaseAdapter {
	private static final String CACHE_KEY = "VideoData";
	private boolean isRequest = false;
	private boolean isClickPause = false;
	private Context mContext;
	private PullListView mListView;
	private ImageCache mCache;
	private ArrayList<VideoModel> mVideoList;
	/**
	 * Video id to download status, replaced as a whole by refreshStatus(); ids absent from it are
	 * shown as not downloaded.
	 */
	private HashMap<String, Integer> mStatusMap;

	private int total = 1;
	private int page = 1;
	private VideoDataBase mVideoDataBase;
	/**
	 * Appended to CACHE_KEY so each type has its own cache entry, e.g. type "2" uses key
	 * "VideoData2"; it is also sent with the page in every request.
	 */
	private String videoTypeId;

	public VideoAdapter(Context c, PullListView listView, ImageCache cache, String videoType) {
		this.mContext = c;

		this.mListView = listView;
		this.mCache = cache;

		mVideoList = new ArrayList<VideoModel>();
		mStatusMap = new HashMap<String, Integer>();
		mVideoDataBase = new VideoDataBase(mContext);
		this.videoTypeId=videoType;
	}

	public boolean isListEmpty() {
		return mVideoList.isEmpty();
	}

	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public VideoModel getItem(int position) {
		if (position < 0 || position >= getCount())
			return null;
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.item_video, null);

			viewHolder = new ViewHolder();
			viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.bt_play = (Button) convertView.findViewById(R.id.bt_play);
			viewHolder.bt_download = (Button) convertView.findViewById(R.id.bt_download);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		VideoModel model = getItem(position);

		viewHolder.tv_time.setText(model.time);
		viewHolder.tv_title.setText(model.title);

		mCache.displayImage(viewHolder.iv_image, model.picture, 300, 300, R.drawable.default_image_square);
		int status = DownloadConstant.STATUS_NONE;
		// Missing ids keep STATUS_NONE, so a row shows the download button until refreshStatus()
		// has loaded a status for it.
		if (mStatusMap.containsKey(model.id)) {
			status = mStatusMap.get(model.id);
		}

		// 0: not downloaded, 3: download finished
		switch (status) {
		// Listeners are set again on every bind because the row view is recycled and must act on
		// the current model.
		case DownloadConstant.STATUS_NONE:
			viewHolder.bt_play.setVisibility(View.GONE);
			viewHolder.bt_download.setVisibility(View.VISIBLE);
			viewHolder.bt_download.setOnClickListener(new OnDownloadClick(model));
			break;
		case DownloadConstant.STATUS_DOWNLOADED:
			viewHolder.bt_play.setVisibility(View.VISIBLE);
			viewHolder.bt_download.setVisibility(View.GONE);
			viewHolder.bt_play.setOnClickListener(new OnPlayClick(model.id));
			break;
		// Any other status hides both buttons.
		default:
			viewHolder.bt_play.setVisibility(View.GONE);
			viewHolder.bt_download.setVisibility(View.GONE);
			break;
		}

		return convertView;
	}

	private class OnDownloadClick implements View.OnClickListener {
		private VideoModel model;

		public OnDownloadClick(VideoModel model) {
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			if ( isClickPause) {
				return;
			}
			if (model == null) {
				return;
			}
			// Only a model with a video value is passed to the download service; without one a
			// toast is shown and nothing starts.
			if (model.video != null) {
				// The download service is reached through the action name in DownloadConstant,
				// with ACTION_ADD and the whole model as extras.
				Intent intent = new Intent(DownloadConstant.SERVICE_NAME);
				intent.putExtra(DownloadConstant.ACTION_TYPE, DownloadConstant.ACTION_ADD);
				//把参数添加到intent，传递到service中
				intent.putExtra("MODEL", model);
				mContext.startService(intent);
			} else {
				Toast.makeText(mContext, "下载失败，视频文件不存在或正在上传中", Toast.LENGTH_LONG).show();
			}
		}
	}

	private class OnPlayClick implements View.OnClickListener {
		private String id = null;

		public OnPlayClick(String id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			if (id == null) {
				return;
			}
			// The stored path is checked on disk before playing, because the file may have been
			// moved or removed after the download finished.
			String filePath = mVideoDataBase.getFilePath(id);
			File file = new File(filePath);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file: URI typed video/mp4 lets a video player app handle the view intent.
				Uri uri = Uri.parse("file:" + filePath);
				intent.setDataAndType(uri, "video/mp4");
				mContext.startActivity(intent);
			} else {
				// Dropping the stale record and reloading the status map turns this row back into
				// a download button.
				mVideoDataBase.deleteDownload(id);
				//更新界面
				refreshStatus();
				Toast.makeText(mContext, "播放失败，视频文件已被移动或删除", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void refreshStatus() {
		if (isClickPause) {
			isClickPause = false;
		}
		// Reloads every status from the database instead of updating one entry, then redraws all
		// rows.
		mStatusMap = mVideoDataBase.getDownloadStatusMap();
		notifyDataSetChanged();
	}

	public void refresh() {
		if (isRequest) {
			return;
		}
		page = 1;
		isRequest = true;
		if (isListEmpty()) {
			// Reads the same type-specific key that getDataFromNet() writes.
			String cacheString = new CacheDataBase(mContext).getCacheData(CACHE_KEY + videoTypeId);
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
		GetVideoaram param = new GetVideoaram(page,videoTypeId);
		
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
							CacheDataBase dataBase = new CacheDataBase(mContext);
							dataBase.updateCacheData(CACHE_KEY + videoTypeId, json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// On a failed request resMsg is shown as it stands; the footer,
					// completeRefresh and isRequest are still updated below.
					Toast.makeText(mContext, resMsg, Toast.LENGTH_SHORT).show();
				}
				// Load-more stays enabled while total exceeds page; at the end, an empty list gets
				// the no-videos text with the empty flag set.
				if (total > page) {
					mListView.loadmoreEnable(true, false, null);
				} else {
					if (getCount() == 0) {
						mListView.loadmoreEnable(false, true, "还没有视频");
					} else {
						mListView.loadmoreEnable(false, false, "已显示所有视频");
					}
				}
				mListView.completeRefresh();
				notifyDataSetChanged();
				isRequest = false;
			}
		});
	}

	private void doJson(JSONArray jsonData) throws JSONException {
		ArrayList<VideoModel> tempList = new ArrayList<VideoModel>();
		// Parses every entry before clearing, so a JSONException keeps the existing list.
		for (int index = 0; index < jsonData.length(); index++) {
			JSONObject temp = jsonData.getJSONObject(index);
			VideoModel model = new VideoModel(temp);
			tempList.add(model);
		}
		this.mVideoList.clear();
		mVideoList.addAll(tempList);
	}

	public void loadmore() {
		if (isRequest) {
			return;
		}
		// Advanced before sending; the loaded flag below decides whether it is stepped back.
		page++;
		isRequest = true;
		GetVideoaram param = new GetVideoaram(page,videoTypeId);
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

							ArrayList<VideoModel> tempList = new ArrayList<VideoModel>();
							for (int index = 0; index < jsonData.length(); index++) {
								JSONObject temp = jsonData.getJSONObject(index);
								VideoModel model = new VideoModel(temp);
								tempList.add(model);
							}
							mVideoList.addAll(tempList);
							loaded = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, resMsg, Toast.LENGTH_SHORT).show();
				}
				// A page that brought no rows is asked for again by the next load-more.
				if (!loaded) {
					page--;
				}
				// Unlike refresh, the end state here always shows the all-shown text and never the
				// empty one.
				if (total > page) {
					mListView.loadmoreEnable(true, false, null);
				} else {
					mListView.loadmoreEnable(false, false, "已显示所有视频");
				}
				mListView.completeLoadmore();
				notifyDataSetChanged();
				isRequest = false;
			}
		});
	}

	private static class ViewHolder {
		ImageView iv_image;
		TextView tv_title;
		TextView tv_time;
		Button bt_play;
		Button bt_download;
	}
}
