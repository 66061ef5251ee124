/*
 * Shows the locally recorded video downloads as list rows, each row's buttons and progress area
 * set by its download status. Row buttons send pause, delete or start requests for that item's id
 * to the download service as Intents, or open a finished file in a video player. The isClickPause
 * flag is shared by every row's listeners: after one service request it blocks all further
 * requests until refresh() reloads the list from the database and clears it. The list starts
 * empty, so callers must call refresh() to fill it.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.imgcache.ImageCache;
import com.welderen.frame.manage.PhoneManage;
import com.welderen.mjkd.data.VideoDataBase;
import com.welderen.mjkd.model.VideoManageModel;
import com.welderen.yhh.R;
import com.welderen.yhh.download.DownloadConstant;

import java.io.File;
import java.util.ArrayList;

//视频下载列表数据适配器
public class VideoManageAdapter extends BaseAdapter {
	/**
	 * Set after a service request is sent, or through setClickPause(); only refresh() sets it back
	 * to false, so at most one service request is sent per reload.
	 */
	private boolean isClickPause=false;
	private Context mContext;
	private ImageCache mCache;
	private ArrayList<VideoManageModel> mVideoList;
	private VideoDataBase mDataBase;
	/**
	 * Shown by refresh() when the database returns no rows, hidden otherwise.
	 */
	private TextView tv_empty;
	
	public VideoManageAdapter(Context c,ImageCache cache,TextView tvempty){
		mContext=c;
		mVideoList=new ArrayList<VideoManageModel>();
		mDataBase=new VideoDataBase(mContext);
		mCache=cache;
		tv_empty=tvempty;
	}
	
	@Override
	public int getCount() {
		return mVideoList.size();
	}
	
	public boolean isClickPause(){
		return isClickPause;
	}
	
	/**
	 * Lets outside code block row actions until the next refresh(); there is no way to clear the
	 * flag except refresh().
	 */
	public void setClickPause(){
		isClickPause=true;
	}

	@Override
	public VideoManageModel getItem(int position) {
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView==null) {
			LayoutInflater inflater=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.item_video_manage, null);
			vh=new ViewHolder();
			vh.iv_image=(ImageView) convertView.findViewById(R.id.iv_image);
			vh.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
			vh.fl_status=(FrameLayout) convertView.findViewById(R.id.fl_status);
			vh.bt_pause=(Button) convertView.findViewById(R.id.bt_pause);
			vh.tv_status=(TextView) convertView.findViewById(R.id.tv_status);
			vh.pb=(ProgressBar) convertView.findViewById(R.id.pb);
			vh.bt_play=(Button) convertView.findViewById(R.id.bt_play);
			vh.bt_cancel=(Button) convertView.findViewById(R.id.bt_cancel);
			vh.bt_download=(Button) convertView.findViewById(R.id.bt_download);
			convertView.setTag(vh);
		}else {
			vh=(ViewHolder) convertView.getTag();
		}
		// ArrayList.get throws IndexOutOfBoundsException for a position outside the list.
		final VideoManageModel vm=getItem(position);
		mCache.displayImage(vh.iv_image, vm.picture, 300, 300, R.drawable.default_image_square);
		vh.tv_title.setText(vm.title);
		// Each handled status sets the visibility of all four buttons and replaces the listener it
		// shows, because a recycled row would otherwise keep the buttons of the status it showed
		// before.
		switch (vm.status) {
		case DownloadConstant.STATUS_WAITING_DOWNLOAD:
			//等待中
			vh.fl_status.setVisibility(View.VISIBLE);
			vh.bt_cancel.setVisibility(View.VISIBLE);
			vh.bt_download.setVisibility(View.GONE);
			vh.bt_pause.setVisibility(View.GONE);
			vh.bt_play.setVisibility(View.GONE);
			vh.pb.setProgress(0);
			vh.tv_status.setText("等待中");
			vh.bt_cancel.setOnClickListener(new OnCancelClick(vm.id));
			break;
		case DownloadConstant.STATUS_DOWNLOADING:
			//下载中
			vh.fl_status.setVisibility(View.VISIBLE);
			vh.bt_cancel.setVisibility(View.GONE);
			vh.bt_download.setVisibility(View.GONE);
			vh.bt_pause.setVisibility(View.VISIBLE);
			vh.bt_play.setVisibility(View.GONE);
			vh.pb.setProgress(vm.progress);
			// For example, fileSizeInM 120 and fProgress 35 give "共120M", a line break, then
			// "已下载:35%".
			vh.tv_status.setText("共"+vm.fileSizeInM+"M"+"\n"+"已下载:"+vm.fProgress+"%");
			vh.bt_pause.setOnClickListener(new OnPauseClick(vm.id));
			break;
		case DownloadConstant.STATUS_DOWNLOADED:
			//完成
			vh.fl_status.setVisibility(View.GONE);
			vh.bt_cancel.setVisibility(View.GONE);
			vh.bt_download.setVisibility(View.GONE);
			vh.bt_pause.setVisibility(View.GONE);
			vh.bt_play.setVisibility(View.VISIBLE);
			vh.bt_play.setOnClickListener(new OnPlayClick(vm.id,vm.path));
			break;
		case DownloadConstant.STATUS_PAUSE:
			//暂停
			vh.fl_status.setVisibility(View.VISIBLE);
			vh.bt_cancel.setVisibility(View.GONE);
			vh.bt_download.setVisibility(View.VISIBLE);
			vh.bt_pause.setVisibility(View.GONE);
			vh.bt_play.setVisibility(View.GONE);
			vh.pb.setProgress(vm.progress);
			vh.tv_status.setText("暂停下载");
			vh.bt_download.setOnClickListener(new OnStartClick(vm.id));
			break;
		case DownloadConstant.STATUS_ERROR:
			//错误
			vh.fl_status.setVisibility(View.VISIBLE);
			vh.bt_cancel.setVisibility(View.GONE);
			vh.bt_download.setVisibility(View.VISIBLE);
			vh.bt_pause.setVisibility(View.GONE);
			vh.bt_play.setVisibility(View.GONE);
			vh.pb.setProgress(0);
			vh.tv_status.setText("下载出错");
			vh.bt_download.setOnClickListener(new OnStartClick(vm.id));
			break;
		// An unknown status leaves the recycled row's previous visibility and listeners unchanged.
		default:
			break;
		}
		return convertView;
	}
	
	private static class ViewHolder{
		ImageView iv_image;
		TextView  tv_title;
		FrameLayout fl_status;
		Button bt_pause;
		TextView tv_status;
		ProgressBar  pb;
		Button bt_play;
		Button bt_cancel;
		Button bt_download;
	}
	
	/**
	 * Each listener captures the row's id when the row is bound, so a click acts on the item shown
	 * at bind time.
	 */
	private class OnPauseClick implements View.OnClickListener{
		private String id;
		
		public OnPauseClick(String id){
			this.id=id;
		}

		@Override
		public void onClick(View v) {
			// Ignored while another service request is pending; the flag is set right after
			// sending, so fast repeated clicks send only one request.
			if (!isClickPause) {
				Intent intent=new Intent(DownloadConstant.SERVICE_NAME);
				intent.putExtra(DownloadConstant.ACTION_TYPE, DownloadConstant.ACTION_PAUSE);
				intent.putExtra("ID", id);
				mContext.startService(intent);
				isClickPause=true;
			}
		}
	}
	
	private class OnCancelClick implements View.OnClickListener{
		private String id;
		
		public OnCancelClick(String id){
			this.id=id;
		}

		@Override
		public void onClick(View v) {
			if (!isClickPause) {
				Intent intent=new Intent(DownloadConstant.SERVICE_NAME);
				intent.putExtra(DownloadConstant.ACTION_TYPE, DownloadConstant.ACTION_DELETE);
				intent.putExtra("ID", id);
				mContext.startService(intent);
				isClickPause=true;
			}
		}
	}
	
	private class OnStartClick implements View.OnClickListener{
		private String id;
		
		public OnStartClick(String id){
			this.id=id;
		}

		@Override
		public void onClick(View v) {
			if (!isClickPause) {
				Intent intent=new Intent(DownloadConstant.SERVICE_NAME);
				intent.putExtra(DownloadConstant.ACTION_TYPE, DownloadConstant.ACTION_START);
				intent.putExtra("ID", id);
				mContext.startService(intent);
				isClickPause=true;
			}
		}
	}
	
	private class OnPlayClick implements View.OnClickListener{
		private String id;
		private String path;
		
		public OnPlayClick(String id,String path){
			this.id=id;
			this.path=path;
		}

		@Override
		public void onClick(View v) {
			// A null id makes the click do nothing.
			if (id!=null) {
				if (!PhoneManage.isSdCardExit()) {
					Toast.makeText(mContext, "播放失败，未插入SD卡无法找到视频文件",Toast.LENGTH_LONG).show();
				}else {
					File file=new File(path);
					if (!file.exists()) {
						// A missing file removes its download record. The list is reloaded only
						// when no service request is pending, because refresh() would clear the
						// pending flag.
						mDataBase.deleteDownload(id);
						if (!isClickPause) {
							refresh();
						}
						Toast.makeText(mContext, "播放失败，视频文件已被移动或删除",Toast.LENGTH_LONG).show();
					}else {
						Intent intent=new Intent(Intent.ACTION_VIEW);
						// The URI is made by prefixing the raw path with "file:", and the MIME
						// type is always video/mp4.
						Uri uri = Uri.parse("file:"+path);  
						intent.setDataAndType(uri, "video/mp4");
						mContext.startActivity(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the rows with the database list, notifies the view, clears the pending-request flag
	 * and shows or hides the empty view.
	 */
	public void refresh(){
		ArrayList<VideoManageModel> list=mDataBase.getDownloadManagerList();
		// Clearing and refilling the same list object keeps the adapter's list reference
		// unchanged.
		mVideoList.clear();
		mVideoList.addAll(list);
		notifyDataSetChanged();
		if (isClickPause) {
			isClickPause=false;
		}
		if (mVideoList.isEmpty()) {
			tv_empty.setVisibility(View.VISIBLE);
		}else {
			tv_empty.setVisibility(View.GONE);
		}
	}
}
