/*
 * Lists forum posts for the section whose ID arrives in the "ID" extra, loading pages through the
 * adapter as the user pulls to refresh or scrolls for more. Tapping a row opens that post in the
 * detail page, passing the model under "MODEL". The edit button opens the new-post page for
 * signed-in users and the login page for guests.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welderen.mjkd.adapter.PostsAdapter;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.PostModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

/**
 * 帖子列表页
 */
public class PostsActivity extends MjkdActivity implements
        AdapterView.OnItemClickListener {
    private ImageButton bt_back, bt_edit;
    private TextView tv_title;
    private PullListView lv_posts;
    private PostsAdapter mPostsAdapter;
    private String id;

    @Override
    protected int setLayoutResID() {
        return R.layout.posts_activity;
    }

    @Override
    protected void onCreateView() {
        bt_back = (ImageButton) findViewById(R.id.bt_back);
        bt_edit = (ImageButton) findViewById(R.id.bt_edit);
        tv_title = (TextView) findViewById(R.id.tv_title);
        lv_posts = (PullListView) findViewById(R.id.lv_posts);

        bt_back.setOnClickListener(this);
        bt_edit.setOnClickListener(this);

        Intent intent = getIntent();
        intent.getStringExtra("CONTENT");
        id = intent.getStringExtra("ID");

        tv_title.setText("云海汇论坛");
        // The adapter receives the section ID read above; if the extra is absent, it gets null.
        mPostsAdapter = new PostsAdapter(context, id, lv_posts);
        lv_posts.setAdapter(mPostsAdapter);
        lv_posts.setOnItemClickListener(this);
        lv_posts.setOnActionListener(new PullListView.OnActionListener() {
            @Override
            public void refreshAction() {
                mPostsAdapter.refresh();
            }

            @Override
            public void loadMoreAction() {
                mPostsAdapter.loadmore();
            }
        });
        // Triggers the first load once the adapter and listeners are in place.
        lv_posts.startRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_back:
            finish();
            break;
        case R.id.bt_edit:
            Intent intent;
            // Same login gate as commenting: with no stored user, the login page opens instead.
            if (UserData.getInstance(context).isEmpty()) {
                intent = new Intent(this, LoginActivity.class);
            } else {
                intent = new Intent(this, AddPostActivity.class);
            }
            startActivity(intent);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Row positions are offset by one from adapter indexes, so row 1 reads item 0; the null
        // check skips any row for which the adapter returns no model.
        PostModel model = mPostsAdapter.getItem(position - 1);
        if (model != null) {
            Intent intent = new Intent(this, PostDetailActiity.class);
            intent.putExtra("MODEL", model);
            startActivity(intent);
        }
    }
}
