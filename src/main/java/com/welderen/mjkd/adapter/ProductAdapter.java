/*
 * Backs a pull-to-refresh list of products, each shown with a name and a picture loaded through an
 * ImageCache. refresh() resets to page 1, shows cached products if the list is empty, then fetches
 * page 1 and replaces the rows with the result. loadmore() fetches the following page and appends
 * it. The shared isRequest flag keeps requests from overlapping, and each callback uses total and
 * page to set the PullListView's load-more state.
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
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.imgcache.ImageCache;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.ProductModel;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends BaseAdapter {
	/**
	 * Fixed key under which the first page's data array is stored and later read back.
	 */
	private static final String CACHE_KEY = "Products";

	private ArrayList<ProductModel> mProductList;
	private Context mContext;
	private PullListView mListView;
	private ImageCache mCache;

	public ProductAdapter(Context context, PullListView listView, ImageCache cache) {
		mContext = context;
		mListView = listView;
		mCache = cache;
		mProductList = new ArrayList<ProductModel>();
	}

	public boolean isListEmpty() {
		return mProductList.isEmpty();
	}

	@Override
	public int getCount() {
		return mProductList.size();
	}

	@Override
	public ProductModel getItem(int index) {
		return (index < 0 || index >= getCount()) ? null : mProductList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and findViewById happen only for a new row; recycled rows take their
		// ViewHolder from the tag.
		if (convertview == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertview = inflater.inflate(R.layout.item_product, null);
			holder = new ViewHolder();
			holder.tv_title = (TextView) convertview
					.findViewById(R.id.tv_title);
			holder.iv_pic = (ImageView) convertview.findViewById(R.id.iv_pic);
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}
		ProductModel model = getItem(position);
		holder.tv_title.setText(model.Name);
		// Runs on every bind, so a recycled row's ImageView is always given the current product's
		// picture, together with the default_image drawable.
		mCache.displayImage(holder.iv_pic, model.Picture,
				R.drawable.default_image);
		return convertview;
	}

	private static class ViewHolder {
		TextView tv_title;
		ImageView iv_pic;
	}

	/**
	 * isRequest covers the whole span from starting a request to the end of its callback. page is
	 * the last page asked for, and total is the server's last reported value.
	 */
	private boolean isRequest = false;
	private int total = 1, page = 1;

	public void refresh() {
		if (!isRequest) {
			page = 1;
			isRequest = true;
			// Show cached products while the first page is being fetched
			if (isListEmpty()) {
				// The cached string is the data array saved by a successful first-page fetch.
				CacheDataBase data = new CacheDataBase(mContext);
				String json = data.getCacheData(CACHE_KEY);
				if (json != null) {
					try {
						JSONArray array = new JSONArray(json);
						doJson(array);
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
		Parameter param = new Parameter("SeasCloudsServices.ashx");
		param.setParam("t", "GetProductList");
		param.setParam("page", page + "");
		NetWork.doGet(param, new TaskHandler() {
			@Override
			public void result(int resCode, String resMsg) {
				// If the request fails or ret is not 1, the rows and total stay unchanged, yet the
				// load-more state is still recomputed and isRequest is released.
				if (resCode == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							total = json.getInt("total");
							JSONArray array = json.getJSONArray("data");
							doJson(array);
							CacheDataBase data = new CacheDataBase(mContext);
							data.updateCacheData(CACHE_KEY,
									json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// total counts pages. With total 2 and page 1, load-more stays on.
				if (total > page) {
					mListView.loadmoreEnable(true, false, null);
				} else {
					// With no rows at all, the call passes the second flag as true along with a
					// separate message. Otherwise load-more is turned off and removed.
					if (getCount() == 0)
						mListView.loadmoreEnable(false, true, "暂无数据");
					else {
						mListView.loadmoreEnable(false, false, "已显示所有数据");
						mListView.removeLoadmore();
					}
				}
				mListView.completeRefresh();
				notifyDataSetChanged();
				// Released last, after the list view and the data set have been updated.
				isRequest = false;
			}

		});

	}

	private void doJson(JSONArray array) throws JSONException {
		// Parsing into a temporary list means a JSONException leaves mProductList untouched,
		// because clear() is never reached.
		ArrayList<ProductModel> list = new ArrayList<ProductModel>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			ProductModel model = new ProductModel(obj);
			list.add(model);
		}
		mProductList.clear();
		mProductList.addAll(list);
	}

	public void loadmore() {
		if (!isRequest) {
			// page advances before the request and goes back if no rows come of it.
			page++;
			isRequest = true;
			Parameter param = new Parameter("SeasCloudsServices.ashx");
			param.setParam("t", "GetProductList");
			param.setParam("page", page + "");
			NetWork.doGet(param, new TaskHandler() {
				@Override
				public void result(int resCode, String resMsg) {
					boolean loaded = false;
					if (resCode == 0) {
						try {
							JSONObject json = new JSONObject(resMsg);
							int ret = json.getInt("ret");
							if (ret == 1) {
								total = json.getInt("total");
								JSONArray array = json.getJSONArray("data");
								ArrayList<ProductModel> list = new ArrayList<ProductModel>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									ProductModel model = new ProductModel(obj);
									list.add(model);
								}
								// Adds the new page after the current rows without clearing them.
								mProductList.addAll(list);
								loaded = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!loaded) {
						// Example: a failed request for page 3 returns page to 2, so total 3 still
						// keeps load-more enabled and the next call retries page 3.
						page--;
					}
					if (total > page) {
						mListView.loadmoreEnable(true, false, null);
					} else {
						mListView.loadmoreEnable(false, false, "已显示所有数据");
						mListView.removeLoadmore();
					}
					mListView.completeLoadmore();
					notifyDataSetChanged();
					isRequest = false;
				}
			});
		}
	}

}
