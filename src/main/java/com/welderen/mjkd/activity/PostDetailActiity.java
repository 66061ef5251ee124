/*
 * Shows one forum post and its comment thread, and lets a signed-in user add a comment. The post
 * arrives as a serialized model under the "MODEL" extra and fills a header row inflated into the
 * comment list. Its ID drives every comment refresh. Adding a comment posts it to the server, and
 * on success clears the box and reloads the list through the same adapter refresh that
 * pull-to-refresh uses.
 */
package com.welderen.mjkd.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.utils.DemenUtil;
import com.welderen.mjkd.adapter.PostCommentAdapter;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.PostModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.mjkd.weidget.ShareDialog;
import com.welderen.yhh.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情页
 */
public class PostDetailActiity extends MjkdActivity {
    private ImageButton bt_back, bt_share;
    private Button bt_comment;
    private EditText et_comment;
    private ProgressBar pb_add;

    private PullListView lv_comments;
    private PostCommentAdapter mCommentAdapter;

    private PostModel model;

    private ImageView iv_user_icon, iv_image;
    private TextView tv_name, tv_post_title, tv_post_content;

    private ShareDialog mShareDialog;

    @Override
    protected int setLayoutResID() {
        return R.layout.post_detail_activity;
    }

    @Override
    protected void onCreateView() {
        pb_add = (ProgressBar) findViewById(R.id.pb_add);
        et_comment = (EditText) findViewById(R.id.et_comment);
        bt_comment = (Button) findViewById(R.id.bt_comment);

        // The list must be found before setHeader runs, because setHeader adds its header row to
        // it.
        lv_comments = (PullListView) findViewById(R.id.lv_comments);

        bt_back = (ImageButton) findViewById(R.id.bt_back);
        bt_share = (ImageButton) findViewById(R.id.bt_share);

        bt_back.setOnClickListener(this);
        bt_share.setOnClickListener(this);
        bt_comment.setOnClickListener(this);

        // Runs before the model is read, since it assigns the title, content, name and image views
        // that are filled in below.
        setHeader();

        mCommentAdapter = new PostCommentAdapter(context, mCache, lv_comments);
        lv_comments.setAdapter(mCommentAdapter);
        lv_comments.setOnActionListener(new PullListView.OnActionListener() {
            @Override
            public void refreshAction() {
                // Reads model at call time; model is assigned further down but before
                // startRefresh, so the first refresh already has its ID.
                mCommentAdapter.refresh(model.ID);
            }

            @Override
            public void loadMoreAction() {
                mCommentAdapter.loadmore();
            }
        });
        model = (PostModel) getIntent().getSerializableExtra("MODEL");
        tv_post_title.setText(model.Title);
        tv_post_content.setText(model.Content);
        tv_name.setText(model.Author + "　　　发表于" + model.CreateDate);

        // A post with no picture leaves the image view at its layout visibility; only a non-null,
        // non-empty path shows it and starts the load with a placeholder.
        if (model.Picture != null && !model.Picture.equals("")) {
            iv_image.setVisibility(View.VISIBLE);
            mCache.displayImage(iv_image, model.Picture,
                    R.drawable.default_image);
        }

        lv_comments.startRefresh();
        mShareDialog = new ShareDialog(this);

    }

    /**
     * Builds the list header from a separate layout and keeps references to its views in fields
     * for onCreateView to fill.
     */
    private void setHeader() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_header_of_post_detail, null);
        iv_user_icon = (ImageView) v.findViewById(R.id.iv_user_icon);
        iv_image = (ImageView) v.findViewById(R.id.iv_image);
        tv_name = (TextView) v.findViewById(R.id.tv_name);
        tv_post_title = (TextView) v.findViewById(R.id.tv_post_title);
        tv_post_content = (TextView) v.findViewById(R.id.tv_post_content);

        DemenUtil util = new DemenUtil(context);
        // Caps the picture at screen width less 20 dp in both directions, and adjustViewBounds
        // keeps the aspect ratio within that box; for example, on a 1080 px screen where 20 dp is
        // 60 px, the limit is 1020 px.
        int max = util.getWidthPx() - util.dipToPx(20);
        iv_image.setMaxHeight(max);
        iv_image.setMaxWidth(max);
        iv_image.setAdjustViewBounds(true);
        lv_comments.addHeaderView(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_back:
            finish();
            break;
        case R.id.bt_share:
            mShareDialog.show(model.ID, ShareDialog.TYPE_POST);
            break;
        case R.id.bt_comment:
            // A guest tapping send is taken to the login page instead, and the typed text stays in
            // the box.
            if (UserData.getInstance(context).isEmpty()) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                addComment();
            }
            break;
        }
    }

    private void addComment() {
        String content = et_comment.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty and nothing is sent.
        if (content.equals("")) {
            Toast.makeText(context, "请输入评论内容", Toast.LENGTH_SHORT).show();
            return;
        }
        closeKeyboard();
        // Swapping the send button for the spinner stops a second tap from posting the same
        // comment while the request runs; the result handler swaps them back on every outcome.
        pb_add.setVisibility(View.VISIBLE);
        bt_comment.setVisibility(View.GONE);
        Toast.makeText(context, "正在评论...", Toast.LENGTH_SHORT).show();
        Parameter param = new Parameter("SeasCloudsServices.ashx");
        param.setParam("t", "AddComment");
        param.setParam("fpid", model.ID);
        param.setParam("content", content);
        param.setParam("sid", UserData.getInstance(context).getString("ID"));
        NetWork.doPost(param, new TaskHandler() {

            @Override
            public void result(int code, String resMsg) {
                // Success needs both a transport OK and a JSON body whose "ret" is 1; a parse
                // error, a missing "ret" or any other value falls through to the failure toast.
                boolean success = false;
                if (code == OK) {
                    JSONObject json;
                    try {
                        json = new JSONObject(resMsg);
                        int ret = json.getInt("ret");
                        if (ret == 1) {
                            success = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (success) {
                    et_comment.setText("");
                    // Reloads the comments for this post so the new one can appear.
                    mCommentAdapter.refresh(model.ID);
                    Toast.makeText(context, "评论成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "评论失败，请检查网络后重试", Toast.LENGTH_LONG)
                            .show();
                }
                pb_add.setVisibility(View.GONE);
                bt_comment.setVisibility(View.VISIBLE);
                et_comment.clearFocus();
            }

        });
    }
}
