/*
 * Runs up to two video downloads at a time over Wi-Fi, driven by intents that reach onStart with
 * an action type. The queue lives in VideoDataBase, and DownloadManager reloads it after every
 * change. mThreads holds the two download slots and mDownloads holds the vids currently assigned
 * to them. Each DownloadThread sizes the file, checks free space, streams a ranged GET into a
 * ".part" file from the saved offset, and stores progress after every chunk. Other threads control
 * it only by setting its status field. When it ends it posts a message to mHandler, which frees
 * the slot, fills it with the next waiting item and broadcasts a refresh, while a connectivity
 * receiver stops every thread when Wi-Fi drops.
 */
package com.welderen.yhh.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.frame.utils.StringUtil;
import com.welderen.mjkd.activity.VideoManageActivity;
import com.welderen.mjkd.data.VideoDataBase;
import com.welderen.mjkd.model.VideoModel;
import com.welderen.yhh.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

public class DownloadService extends Service {

	/**
	 * Message codes sent from download threads to mHandler; arg1 always carries the slot index, 0
	 * or 1.
	 */
	private final static int HANDLER_UPDATE_PROGRESS = 1;
	private final static int HANDLER_DOWNLOAD_OVER = 2;
	private final static int HANDLER_PAUSE_TO_OTHER = 3;
	private final static int HANDLER_STOP = 4;
	
	/**
	 * Values for DownloadThread.threadStatus, which other threads set and the download loop reads
	 * after each chunk; THREAD_NONE means keep going, and at the end it means the download
	 * completed.
	 */
	private final static int THREAD_NONE = 100;
	private final static int THREAD_PAUSE = 101;
	private final static int THREAD_STOP =102;
	private final static int THREAD_DELETE = 103;
	private final static int THREAD_ERROR = 104;
	
	/**
	 * Minimum gap in milliseconds between handler messages, measured from duration.
	 */
	private final static int BROADCAST_DELAY = 2000; 
	
	/**
	 * Set in onCreate and by NetWorkReciver; ACTION_ADD and ACTION_START refuse to do work while
	 * it is false.
	 */
	public static boolean isWifiConnected = false;
	/**
	 * Time of the last message posted to mHandler, shared by all the handler* methods for
	 * throttling.
	 */
	private long duration;
	private NetWorkReciver mNetWorkReciver;
	/**
	 * Two download slots, where null means free; a slot's index equals its thread's posId.
	 */
	private DownloadThread[] mThreads;
	/**
	 * Vids that currently own a slot; goToDownload skips them, and ACTION_DELETE uses them to
	 * choose between deleting directly and flagging a running thread.
	 */
	private Stack<String> mDownloads;
	private DownloadManager mDownloadManager;
	private VideoDataBase mDataBase;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A progress message only leads to the refresh broadcast at the end of handleMessage.
			case HANDLER_UPDATE_PROGRESS:
				break;
			case HANDLER_DOWNLOAD_OVER:
				Downloader d = null;
				int posId = msg.arg1;
				if (posId >= 0 && posId < 2) {
					if (mThreads[posId] != null) {
						d =  mThreads[posId].getDownloader();
						mDownloads.remove(d.vid);
					}
					mThreads[posId] = null;
				}
				// Fills any free slot, including the one just cleared, with the next waiting item.
				goToDownload(null);
				sendStatusBroadCast();
				// arg2 is 0 only on the THREAD_NONE path, so paused, deleted and failed items get
				// no completion notification.
				if (msg.arg2 == 0 && d != null) {
					sendDownloadedNotification(d);
				}
				break;
			case HANDLER_PAUSE_TO_OTHER:
				posId = msg.arg1;
				if (posId >= 0 && posId < 2) {
					if (mThreads[posId] != null) {
						mDownloads.remove(mThreads[posId].getDownloader().vid);
					}
					mThreads[posId] = null;
				}
				// Hands the freed slot to the vid the paused thread carried, which is how
				// ACTION_START takes over slot 0 when both slots are busy.
				goToDownload((String) msg.obj);
				break;
			// A stop frees the slot but starts nothing new.
			case HANDLER_STOP:
				posId = msg.arg1;
				if (posId >= 0 && posId < 2) {
					if (mThreads[posId] != null) {
						mDownloads.remove(mThreads[posId].getDownloader().vid);
					}
					mThreads[posId] = null;
				}
				break;
			}
			// Every message, progress ticks included, ends with a refresh broadcast.
			sendBroadCast();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadManager = new DownloadManager(getApplicationContext());
		mThreads = new DownloadThread[2];
		mDataBase = new VideoDataBase(getApplicationContext());
		// Starting the clock at creation means the first progress tick cannot go out within 2000
		// ms, and end messages spin until that time has passed.
		duration = System.currentTimeMillis();
		// The status reset runs before initDownloadList so the loaded list reflects it.
		mDataBase.initStatus();
		initDownloadList();
		mDownloads = new Stack<String>();
		isWifiConnected = isWifiAvailable();
		registerNetWorkRecevier();
		Log.i("DownloadService", "onCreate");
	}

	@Override
	public void onDestroy() {
		// Flags the threads to stop before the receiver goes away; the threads finish their own
		// cleanup afterwards.
		stopAll();
		unregisterReceiver(mNetWorkReciver);
		super.onDestroy();
		Log.i("DownloadService", "onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Intents without ACTION_TYPE are ignored.
		if (intent != null && intent.hasExtra(DownloadConstant.ACTION_TYPE)) {
			int type = intent.getIntExtra(DownloadConstant.ACTION_TYPE, 0);
			switch (type) {
			case DownloadConstant.ACTION_ADD:
				// Without Wi-Fi the model is not stored at all, only a toast is shown.
				if (isWifiConnected) {
					VideoModel model = (VideoModel) intent
							.getSerializableExtra("MODEL");
					if (model != null) {
						addDownload(model);
						goToDownload(null);
						sendAddNotification(model);
					}
					sendStatusBroadCast();
				} else {
					Toast.makeText(getApplicationContext(), "wifi连接已断开，请检查网络后再下载", Toast.LENGTH_LONG).show();
				}
				
				break;
			case DownloadConstant.ACTION_PAUSE:
				String vid = intent.getStringExtra("ID");
				// Pause only sets a flag; the thread writes one more chunk at most, saves the
				// pause status and then frees its slot through the handler.
				for (int i = 0; i < 2; i++) {
					if (mThreads[i] != null && mThreads[i].isMe(vid)) {
						mThreads[i].pauseDownload();
						break;
					}
				}
				break;
			case DownloadConstant.ACTION_START:
				vid = intent.getStringExtra("ID");
				if (isWifiConnected) {
					// A free slot starts the item at once; otherwise slot 0 is asked to pause, and
					// its exit message passes the slot to vid.
					if (mThreads[0] == null || mThreads[1] == null) {
						goToDownload(vid);
					} else {
						mThreads[0].pauseDownload(vid);
					}
				} else {
					Toast.makeText(getApplicationContext(), "wifi连接已断开，请检查网络后继续下载", Toast.LENGTH_SHORT).show();
					sendBroadCast();
				}
				break;
			case DownloadConstant.ACTION_DELETE:
				vid = intent.getStringExtra("ID");
				// An item with no slot is removed and the queue is refilled. A running item is
				// flagged, and its thread deletes it on exit.
				if (!mDownloads.contains(vid)) {
					deleteDownload(vid);
					goToDownload(null);
					sendBroadCast();
				} else {
					for (int i = 0; i < 2; i++) {
						if (mThreads[i] != null && mThreads[i].isMe(vid)) {
							mThreads[i].delDownload();
							break;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the slots and mDownloads at once, without waiting for the threads; each one then
	 * leaves its loop and takes the THREAD_STOP branch.
	 */
	private void stopAll() {
		synchronized (mThreads) {
			for (int i = 0; i < 2; i++) {
				if (mThreads[i] != null) {
					mThreads[i].stopDownload();
					mThreads[i] = null;
				}
			}
			mDownloads.clear();
		}
	}

	private synchronized void initDownloadList() {
		mDownloadManager.initDownloadList();
	}

	/**
	 * 添加新下载
	 * 
	 * @param vModel
	 */
	private synchronized void addDownload(VideoModel vModel) {
		mDataBase.addDownload(vModel);
		initDownloadList();
	}

	/**
	 * With null, each free slot takes the first item in list order that is STATUS_WAITING_DOWNLOAD
	 * and not in mDownloads. For example, with slot 1 running "b" and the list [b, c] both
	 * waiting, slot 0 gets "c". With a vid, that item goes into the first free slot without a
	 * status check, and nothing happens if neither slot is free.
	 */
	private synchronized void goToDownload(String vid) {
		if (mDownloadManager.isEmpty()) {
			return;
		}
		if (vid == null) {
			for (int i = 0; i < 2; i++) {
				if (mThreads[i] == null) {
					for (int k = 0; k < mDownloadManager.mDownloaderList.size(); k++) {
						Downloader d = mDownloadManager.getDownloader(k);
						if (d != null && !mDownloads.contains(d.vid) && d.status == DownloadConstant.STATUS_WAITING_DOWNLOAD) {
							mDownloads.add(d.vid);
							mThreads[i] = new DownloadThread(i, d);
							mThreads[i].start();
							break;
						}
					}
				}
			}
		} else {
			Downloader d = mDownloadManager.getDownloader(vid);
			if (d == null) {
				return;
			}
			for (int i = 0; i < 2; i++) {
				if (mThreads[i] == null) {
					mDownloads.add(d.vid); 
					mThreads[i] = new DownloadThread(i, d);
					mThreads[i].start();
					break;
				}
			}
		}
	}

	/**
	 * 检查保存文件夹
	 * 
	 */
	private synchronized boolean checkSaveFolder() {
		// Returns true only when external storage is mounted, creating the video folder if needed.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = new File(FrameConstant.VIDEO_DIR_PATH);
			if (!f.exists()) {
				f.mkdirs();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Drops any call that comes within 2000 ms of the last message, so progress ticks go out at
	 * most once every two seconds.
	 */
	private synchronized void handlerDownloadProgress() {
		long nowTime = System.currentTimeMillis();
		if (nowTime - duration > BROADCAST_DELAY) { 				
			duration = nowTime;
			mHandler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);
		}
	}
	
	/**
	 * Busy-waits until 2000 ms have passed since the last message, so end messages are never
	 * dropped. The calling thread holds the service monitor while spinning, which blocks the other
	 * synchronized methods for up to two seconds.
	 */
	private synchronized void handlerDownloadOver(int posId, int arg2) {
		long nowTime = System.currentTimeMillis();
		while (nowTime - duration < BROADCAST_DELAY) {  
			nowTime = System.currentTimeMillis();
		}
		duration = nowTime;
		Message m = mHandler.obtainMessage();
		m.what = HANDLER_DOWNLOAD_OVER;
		m.arg1 = posId;
		m.arg2 = arg2;
		mHandler.sendMessage(m);
	}
	
	/**
	 * Same wait as handlerDownloadOver; the vid to start next travels in obj.
	 */
	private synchronized void handlerPauseToDownloadOther(String vid, int posId) {
		long nowTime = System.currentTimeMillis();
		while (nowTime - duration < BROADCAST_DELAY) {  
			nowTime = System.currentTimeMillis();
		}
		duration = nowTime;
		Message m = mHandler.obtainMessage();
		m.what = HANDLER_PAUSE_TO_OTHER;
		m.obj = vid;
		m.arg1 = posId;
		mHandler.sendMessage(m);
	}
	
	private synchronized void handlerStop(int posId) {
		long nowTime = System.currentTimeMillis();
		while (nowTime - duration < BROADCAST_DELAY) {  
			nowTime = System.currentTimeMillis();
		}
		duration = nowTime;
		Message m = mHandler.obtainMessage();
		m.what = HANDLER_STOP;
		m.arg1 = posId;
		mHandler.sendMessage(m);
	}

	/**
	 * These database wrappers are synchronized on the service, so the two threads and the main
	 * thread write one at a time.
	 */
	private synchronized void updateDownloaderFileInfo(String vid, String filePath, long fileSize, long completed) {
		mDataBase.updateFileInfo(vid, filePath, fileSize, completed);
	}
	
	private synchronized void updatePath(String vid, String renameFilePath) {
		mDataBase.updatePath(vid, renameFilePath);
	}
	
	private synchronized void updateDownloadInfo(String vid, long completed) { 
		mDataBase.updateFileInfo(vid, completed);
	}

	private synchronized void updateDownloadStatus(String vid, int status) {
		mDataBase.updateStatus(vid, status);
	}

	private synchronized void deleteDownload(String vid) {
		mDataBase.deleteDownload(vid);
		initDownloadList();
	}

	/**
	 * 发送下载广播
	 * 
	 */
	private void sendBroadCast() {
		Intent intent = new Intent();
		intent.setAction(DownloadConstant.REFRESH_BROADCAST_NAME);
		sendBroadcast(intent);
	}
	
	/**
	 * 发送下载状态广播
	 * 
	 */
	private void sendStatusBroadCast() {
		Intent intent = new Intent();
		intent.setAction(DownloadConstant.STATUS_BROADCAST_NAME);
		sendBroadcast(intent);
	}
	
	private void registerNetWorkRecevier() {
		mNetWorkReciver = new NetWorkReciver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Connectivity change broadcasts are delivered to this receiver while the service is
		// registered.
		filter.setPriority(1000);
		registerReceiver(mNetWorkReciver, filter);
	}

	private class NetWorkReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every change that leaves Wi-Fi unavailable stops all downloads and refreshes. The
			// toast shows only on the change from connected, and only if a slot was busy.
			boolean wifiAvailable = isWifiAvailable();
			if(!wifiAvailable) {
				if (isWifiConnected != wifiAvailable){
					if (mThreads[0] != null || mThreads[1] != null) {
						Toast.makeText(getApplicationContext(), "wifi连接已断开，请检查网络后继续下载", Toast.LENGTH_LONG).show();
					}
				}
				stopAll();
				sendBroadCast();
			}
			isWifiConnected = wifiAvailable;
		}

	}
	
	/**
	 * Wi-Fi counts only when it is both available and connected.
	 */
	private boolean isWifiAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null && info.isAvailable() && info.isConnected()) {
				return true;
			} 
		}
		return false;
	}
	
	private void sendAddNotification(VideoModel model) {
		String msg = "视频：" + model.title + " 加入到下载队列";
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, msg , System.currentTimeMillis());  //新新Notification(图标, 文本, 时间)  
		notification.flags = Notification.FLAG_AUTO_CANCEL; //自动消失   
		notification.defaults = Notification.DEFAULT_SOUND;  //有声音提示
		notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
		Intent notificationIntent = new Intent(this, VideoManageActivity.class);  //点击 
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contextIntent = PendingIntent.getActivity(this, 0,  
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);  
		notification.setLatestEventInfo(this, "视频：" + model.title, "加入到下载队列", contextIntent);  
		// Id 1 makes each new add notification replace the previous one; completions use id 2.
		nm.notify(1, notification);   
	}
	
	private void sendDownloadedNotification(Downloader downloader) {
		String msg = "视频：" + downloader.title + " 下载完成";
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, msg , System.currentTimeMillis());  //新新Notification(图标, 文本, 时间)  
		notification.flags = Notification.FLAG_AUTO_CANCEL; //自动消失   
		notification.defaults = Notification.DEFAULT_SOUND;  //有声音提示
		notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		// Opens the finished local file, as video/mp4, when the notification is tapped.
		Uri uri = Uri.parse("file:" + downloader.filePath);
		notificationIntent.setDataAndType(uri, "video/mp4");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contextIntent = PendingIntent.getActivity(this, 0,  
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);  
		notification.setLatestEventInfo(this, "视频：" + downloader.title, "下载完成，点击立即播放", contextIntent);  
		nm.notify(2, notification);   
	}

	/**
	 * 下载线程
	 * 
	 */
	private class DownloadThread extends Thread {

		private Downloader mDownloader;
		private int posId;
		/**
		 * Written by other threads through the pause, stop and delete methods; run reads it after
		 * each chunk and again in finally.
		 */
		private int threadStatus;
		/**
		 * Vid to start in this slot after a pause, or null for a plain pause.
		 */
		private String nextVid;

		public DownloadThread(int posId, Downloader downloader) {
			this.posId = posId;
			mDownloader = downloader;
			threadStatus = THREAD_NONE;
		}
		
		public Downloader getDownloader() {
			return mDownloader;
		}

		public boolean isMe(String vid) {
			return mDownloader.vid.equals(vid);
		}
		
		public int getPositionId() {
			return posId;
		}

		public void stopDownload() {
			threadStatus = THREAD_STOP;
		}
		
		public void pauseDownload(String vid) {
			this.threadStatus = THREAD_PAUSE;
			nextVid = vid;
		}

		public void pauseDownload() {
			this.nextVid = null;
			this.threadStatus = THREAD_PAUSE;
		}

		public void delDownload() {
			threadStatus = THREAD_DELETE;
		}
		
		@Override
		public void interrupt() {
			Log.e("DownloadService", "interrupt");
			super.interrupt();
		}
		
		@Override
		public void destroy() {
			Log.e("DownloadService", "destroy");
			super.destroy();
		}

		@Override
		public void run() {
			if (checkSaveFolder()) {
				boolean flag = false;
				// A fileSize of 1 or a missing path means the item was never sized, so a fresh
				// sizing request is needed; otherwise the saved file and offset are reused.
				if (mDownloader.fileSize == 1 || mDownloader.filePath == null) {
					flag = firstDownload();
				} else {
					flag = checkFile();
				}
				
				// 剩余空间需大于文件大小的两倍
				if (flag) {  
					long availableSize = getAvailableSize();
					// Free space is compared with the full file size even when resuming; for
					// example, a 100 MB file needs more than 200 MB free.
					if (availableSize > mDownloader.fileSize * 2) {
						flag = true;
					} else {
						flag = false;
					}
				}
				if (flag) {
					updateDownloadStatus(mDownloader.vid, DownloadConstant.STATUS_DOWNLOADING);
					handlerDownloadProgress();
					HttpURLConnection conn = null;
					RandomAccessFile raf = null;
					InputStream is = null;
					try {
						URL url = new URL(mDownloader.videoUrl);
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5 * 1000);
						conn.setRequestMethod("GET");
						// Resumes from the saved offset; for example, completed 4096 of 10000 asks
						// for "bytes=4096-10000" and writes from byte 4096.
						conn.setRequestProperty("Range", "bytes=" + mDownloader.completed + "-" + mDownloader.fileSize);
						// "rwd" mode writes each chunk's content to the device synchronously.
						raf = new RandomAccessFile(new File(mDownloader.filePath), "rwd");
						raf.seek(mDownloader.completed);
						is = conn.getInputStream();
						byte[] buffer = new byte[1024 * 4];
						int length = -1;
						while ((length = is.read(buffer)) != -1) {
							raf.write(buffer, 0, length);
							mDownloader.completed += length;
							// The offset is saved after every chunk of up to 4 KB, so a resume
							// restarts at the last byte written.
							updateDownloadInfo(mDownloader.vid, mDownloader.completed);
							// Control flags are checked only after a chunk is written, so a pause,
							// stop or delete takes effect after at most one more read.
							if (threadStatus != THREAD_NONE) {
								break;
							}
							handlerDownloadProgress();
						}
					} catch (IOException e) {
						e.printStackTrace();
						// Any I/O failure is treated as a pause: the item gets STATUS_PAUSE and
						// its slot is freed.
						threadStatus = THREAD_PAUSE;
					} finally {
						try {
							if (is != null)
								is.close();
							if (raf != null)
								raf.close();
							if (conn != null)
								conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
						switch (threadStatus) {
						case THREAD_NONE:
							String oldFilePath = mDownloader.filePath;
							File oldFile = new File(oldFilePath);
							// Drops the ".part" suffix, so "dir/abc.mp4.part" becomes
							// "dir/abc.mp4".
							String renameFilePath = oldFilePath.substring(0, oldFilePath.lastIndexOf("."));
							File renameFile = new File(renameFilePath);
							oldFile.renameTo(renameFile);
							mDownloader.filePath = renameFile.getAbsolutePath();
							updatePath(mDownloader.vid, renameFile.getAbsolutePath());
							updateDownloadStatus(mDownloader.vid, DownloadConstant.STATUS_DOWNLOADED);
							// Reloads the list before the handler runs goToDownload, so the
							// finished item is no longer picked as waiting.
							initDownloadList();
							handlerDownloadOver(getPositionId(), 0);
							break;
						case THREAD_PAUSE:
							updateDownloadStatus(mDownloader.vid, DownloadConstant.STATUS_PAUSE);
							initDownloadList();
							// A plain pause frees the slot for the queue, while a hand-off starts
							// nextVid in the same slot.
							if (nextVid == null) {
								handlerDownloadOver(getPositionId(), 1);
							} else {
								handlerPauseToDownloadOther(nextVid, getPositionId());
							}
							break;
						case THREAD_DELETE:
							deleteDownload(mDownloader.vid);
							handlerDownloadOver(getPositionId(), 1);
							break;
						case THREAD_STOP:
							updateDownloadStatus(mDownloader.vid, DownloadConstant.STATUS_PAUSE);
							// Unlike the other cases, no slot message is sent here, because
							// stopAll has already cleared this thread's slot. The list is reloaded
							// so a resume starts from the saved offset, and the refresh shows the
							// stop.
							synchronized (mDataBase) {
								mDataBase.initStatus();
							}
							initDownloadList();
							mHandler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);
							break;
						}
					}
				} else {
					// Sizing failed or space was short, so the item is marked as an error and its
					// slot freed.
					updateDownloadStatus(mDownloader.vid, DownloadConstant.STATUS_ERROR);
					handlerDownloadOver(getPositionId(), 1);
				}
			} else {
				// Without a mounted card the item fails, and its slot is freed for the next one.
				updateDownloadStatus(mDownloader.vid, DownloadConstant.STATUS_ERROR);
				handlerDownloadOver(getPositionId(), 1);
			}
		}
		
		private String getFilePath() {
			// Builds dir + vid + URL extension + ".part". For vid "abc" and a URL ending ".mp4"
			// this gives "abc.mp4.part"; a last path segment without a dot gives "abc.part".
			return FrameConstant.VIDEO_DIR_PATH + mDownloader.vid
					+ StringUtil.extension(mDownloader.videoUrl) + ".part";
		}

		/**
		 * Keeps the saved path and offset when the partial file still exists; otherwise it sizes
		 * the file again from scratch, resetting completed to 0.
		 */
		private boolean checkFile() {
			File f = new File(mDownloader.filePath);
			if (!f.exists()) {
				return firstDownload();
			}
			return true;
		}

		/**
		 * Deletes any old partial file, reads the content length from a GET, and preallocates a
		 * file of that length. It then stores the path, size and a zero offset in both the object
		 * and the database. It returns false when the length is not positive or an IOException
		 * occurs.
		 */
		private boolean firstDownload() {
			String filePath = getFilePath();
			File f = new File(filePath);
			if (f.exists()) {
				f.delete();
			}
			try {
				int fileSize = -1;
				URL url = new URL(mDownloader.videoUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				fileSize = conn.getContentLength();
				conn.disconnect();
				if (fileSize > 0) {
					f.createNewFile();
					RandomAccessFile raf = new RandomAccessFile(f, "rwd");
					raf.setLength(fileSize);
					raf.close();
					conn.disconnect();
					mDownloader.filePath = filePath;
					mDownloader.fileSize = fileSize;
					mDownloader.completed = 0;
					updateDownloaderFileInfo(mDownloader.vid, filePath, fileSize, 0);
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * 获取剩余空间大小
		 * 
		 */
		private long getAvailableSize() {
			// Free bytes equal block size times available blocks; for example, 4096 × 50000 =
			// 204,800,000.
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return (blockSize * availableBlocks);
		}

	}

}
