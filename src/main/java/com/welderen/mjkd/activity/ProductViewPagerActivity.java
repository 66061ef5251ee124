/*
 * Pages through one product's images with a cube transition, each page a zoomable photo view
 * loaded from its URL. The product comes from the "MODEL" extra, and its image list backs the
 * adapter. Tapping a photo hides or shows the top bar. The adapter records each page view in the
 * pager by position when the page is created and removes it by that same position when the page is
 * destroyed.
 */
package com.welderen.mjkd.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welderen.mjkd.model.ProductModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.JazzyViewPager;
import com.welderen.yhh.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 产品详情页
 */
public class ProductViewPagerActivity extends MjkdActivity {
	JazzyViewPager viewPager;
	ProductModel model;
	RelativeLayout rl_top;
	private ImageButton bt_back;

	@Override
	protected int setLayoutResID() {
		return R.layout.product_view_pager_activity;
	}

	@Override
	protected void onCreateView() {
		model = (ProductModel) getIntent().getSerializableExtra("MODEL");
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		viewPager = (JazzyViewPager) findViewById(R.id.view_pager);
		viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);
		// The adapter counts pages from this list, so an empty image list gives a pager with no
		// pages.
		viewPager.setAdapter(new MyPagerAdapter(model.ImageList));
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		default:
			break;
		}
	}

	private class MyPagerAdapter extends PagerAdapter {

		List<String> list;

		public MyPagerAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView view = new PhotoView(ProductViewPagerActivity.this);
			view.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View view, float x, float y) {
					// tapping the photo toggles the top bar
					if (rl_top.getVisibility()==View.VISIBLE) {
						rl_top.setVisibility(View.GONE);
					} else {
						rl_top.setVisibility(View.VISIBLE);
					}
				}
			});
			ImageLoader.getInstance().displayImage(list.get(position), view);
			container.addView(view);

			// Registers the view with the pager under its position; destroyItem looks it up by the
			// same position, so both must use matching indexes.
			viewPager.setObjectForPosition(view, position);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Removes the view registered for this position rather than the object passed in.
			container
					.removeView(viewPager.findViewFromObject(position));
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// The pager may wrap a page in an outline container, so a page also matches when that
			// container's first child is the instantiated object.
			if (view instanceof JazzyViewPager.OutlineContainer) {
				return ((JazzyViewPager.OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

	}
}
