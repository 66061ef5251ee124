/*
 * Backs a list of completed homework for one plan, identified by cpid, for the user whose ID is
 * stored in UserData. refresh() fills an empty list from a cache entry keyed by JobData plus cpid,
 * then always queries GetCompletedWork.ashx. A reply with ret 1 replaces the rows and rewrites
 * that cache entry. The caller supplies the progress bar and the no-homework text, which this
 * adapter shows and hides around each request. isRequest drops refresh calls made while a request
 * is running.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.JobModel;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAdapter extends BaseAdapter {
	/** The cache key is followed by cpid, so each plan keeps its own rows. */
	private static final String CACHE_KEY = "JobData";

	private Context mContext;
	private ArrayList<JobModel> mJobList;
	/**
	 * Sent as the cpid request parameter as well as used in the cache key.
	 */
	private String cpid;

	private TextView tv_not_job;
	private ProgressBar progress_bar;

	private boolean isRequest = false;

	public JobAdapter(Context context, String cpid, TextView tv_not_job,
			ProgressBar progress_bar) {
		mContext = context;
		this.cpid = cpid;
		this.tv_not_job = tv_not_job;
		this.progress_bar = progress_bar;
		mJobList = new ArrayList<JobModel>();
	}

	public boolean isListEmpty() {
		if (mJobList.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return mJobList.size();
	}

	@Override
	public JobModel getItem(int position) {
		return mJobList.get(position);
	}
	
	/**
	 * Empties the rows without notifying the list; a following refresh() sees an empty list and
	 * reloads from the cache first.
	 */
	public void clear(){
		mJobList.clear();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_job, null);

			holder = new ViewHolder();
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_lessten = (TextView) convertView
					.findViewById(R.id.tv_lessten);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JobModel model = getItem(position);
		// The title gets a fixed label in front; the other three fields are shown as received.
		holder.tv_title.setText("作业：" + model.Title);
		holder.tv_time.setText(model.CreateDate);
		holder.tv_lessten.setText(model.CourseName);
		holder.tv_content.setText(model.UserWork);

		return convertView;
	}

	private static class ViewHolder {
		TextView tv_title;
		TextView tv_time;
		TextView tv_lessten;
		TextView tv_content;
	}

	public void refresh() {
		if (!isRequest) {
			isRequest = true;

			if (isListEmpty()) {// 当Adapter中数据为空时，从本地缓存取数据
				CacheDataBase data = new CacheDataBase(mContext);
				String res = data.getCacheData(CACHE_KEY + cpid);

				if (res != null) {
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

	private void getDataFromNet() {
		// Shown for every fetch, even when cached rows are already on screen.
		progress_bar.setVisibility(View.VISIBLE);

		Parameter param = new Parameter("GetCompletedWork.ashx");
		// sid is the current user's stored ID.
		param.setParam("sid", UserData.getInstance(mContext).getString("ID"));
		param.setParam("cpid", cpid);

		NetWork.doGet(param, new TaskHandler() {

			@Override
			public void result(int code, String resMsg) {
				if (code == OK) {
					try {
						JSONObject json = new JSONObject(resMsg);

						if (json.getInt("ret") == 1) {// 成功获取数据
							doJson(json.getJSONArray("data"));
							notifyDataSetChanged();

							CacheDataBase data = new CacheDataBase(mContext);
							data.updateCacheData(CACHE_KEY + cpid,
									json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, resMsg, Toast.LENGTH_SHORT).show();
				}

				isRequest = false;
				// Decided from the rows held after the reply, so rows from the cache or an earlier
				// success keep the empty text hidden even when this request fails.
				tv_not_job.setVisibility(mJobList.size() == 0 ? View.VISIBLE : View.GONE);
				progress_bar.setVisibility(View.GONE);
			}

		});
	}

	private void doJson(JSONArray jsonarray) throws JSONException {

		// Collected locally so mJobList is cleared only after every element has parsed.
		ArrayList<JobModel> list = new ArrayList<JobModel>();

		JobModel model;
		JSONObject jsonobj = null;
		for (int i = 0; i < jsonarray.length(); i++) {
			jsonobj = jsonarray.getJSONObject(i);
			model = new JobModel(jsonobj);
			list.add(model);
		}

		mJobList.clear();
		mJobList.addAll(list);

	}
}
