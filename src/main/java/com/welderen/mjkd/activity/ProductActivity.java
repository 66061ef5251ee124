/*
 * Shows a paged product list with pull-to-refresh and load-more wired straight to the adapter, and
 * opens the image pager for a tapped product. The adapter shares the activity's image cache for
 * thumbnails.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.welderen.mjkd.adapter.ProductAdapter;
import com.welderen.mjkd.model.ProductModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

/**
 * 产品列表页
 */
public class ProductActivity extends MjkdActivity implements
        AdapterView.OnItemClickListener {
    private ImageButton bt_back;
    private PullListView lv_product;
    private ProductAdapter mAdapter;

    @Override
    protected int setLayoutResID() {
        return R.layout.product_activity;
    }

    @Override
    protected void onCreateView() {
        bt_back = (ImageButton) findViewById(R.id.bt_back);
        lv_product = (PullListView) findViewById(R.id.lv_product);

        bt_back.setOnClickListener(this);

        // The list is passed to the adapter as well as given the adapter, so both sides hold each
        // other before the first refresh.
        mAdapter = new ProductAdapter(context, lv_product, mCache);
        lv_product.setAdapter(mAdapter);
        lv_product.setOnItemClickListener(this);
        lv_product.setOnActionListener(new PullListView.OnActionListener() {

            @Override
            public void refreshAction() {
                mAdapter.refresh();
            }

            @Override
            public void loadMoreAction() {
                mAdapter.loadmore();
            }
        });
        // Triggers the first load only after the adapter and both listeners are attached.
        lv_product.startRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_back:
            finish();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Subtracts one to turn the list row into an adapter index, so row 1 is item 0; a null
        // model means nothing opens. The model travels under "MODEL", the key the pager page
        // reads.
        ProductModel model = mAdapter.getItem(position - 1);
        if (model != null) {
            Intent intent = new Intent(this, ProductViewPagerActivity.class);
            intent.putExtra("MODEL", model);
            startActivity(intent);
        }
    }
}
