/*
 * A full-screen dialog with three share buttons. For a picture share it first asks the server for
 * an image URL, downloads it to a local file and then starts ShareActivity with the text and file
 * path. show(aid, pictype) or show(content) stores what is shared. A button tap dismisses the
 * dialog and runs share, which goes straight to toIntent when the picture type is 0. Otherwise it
 * chains loadPic, getPic and toIntent through network callbacks, with isLoading and the progress
 * dialog covering that chain.
 */
package com.welderen.mjkd.weidget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.frame.encode.MD5;
import com.welderen.frame.http.DownloadListener;
import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.Parameter;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.utils.StringUtil;
import com.welderen.mjkd.activity.ShareActivity;
import com.welderen.mjkd.param.GetPostSharePicParam;
import com.welderen.mjkd.param.GetTeacherPostSharePicParam;
import com.welderen.yhh.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener {

    public static final String SHARE_TYPE = "SHARE_TYPE";
    public static final String SHARE_CONTENT = "SHARE_CONTENT";
    public static final String SHARE_FILE_PATH = "SHARE_FILE_PATH";
    public static final String SHARE_FILE_URL = "SHARE_FILE_URL";

    public static final int SHARE_SINA = 100;
    public static final int SHARE_WEIXIN = 200;
    public static final int SHARE_WX_CIRCLE = 300;

    public static final int TYPE_POST = 400;
    public static final int TYPE_TEACHER_POST = 500;

    /**
     * Set by getPic and read by toIntent; null until a download has been started.
     */
    private File mPicFile;
    private String picUrl;
    private ProgressDialog mProgressDialog;

    private RelativeLayout rl_dialog;
    private Button bt_share_sina;
    private Button bt_share_wxcircle;
    private Button bt_share_weixin;

    private Activity mActivity;
    /**
     * Stored so the asynchronous callbacks reach toIntent with the chosen share target.
     */
    private int mShareType;
    /**
     * 0 means text-only; TYPE_POST selects the post parameter, and any other non-zero value
     * selects the teacher post parameter.
     */
    private int mPicType;

    private String mAid;
    /**
     * Prevents a second request while one is in flight; it is cleared only in the request's
     * failure branch or in the download callback.
     */
    private boolean isLoading = false;
    private String share_content;

    public ShareDialog(Activity activity) {
        super(activity, R.style.ShareDialog);
        mActivity = activity;
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage("正在加载分享内容...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_dailog);

        // With MATCH_PARENT on both sides, rl_dialog can fill the window, so taps outside the
        // buttons can land on it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(R.style.share_dialog_animations);

        rl_dialog = (RelativeLayout) findViewById(R.id.rl_dialog);
        bt_share_sina = (Button) findViewById(R.id.bt_share_sina);
        bt_share_wxcircle = (Button) findViewById(R.id.bt_share_wxcircle);
        bt_share_weixin = (Button) findViewById(R.id.bt_share_weixin);

        // A tap on the background goes through onClick, which dismisses the dialog and matches no
        // share case.
        rl_dialog.setOnClickListener(ShareDialog.this);

        bt_share_sina.setOnClickListener(this);
        bt_share_wxcircle.setOnClickListener(this);
        bt_share_weixin.setOnClickListener(this);
    }

    /**
     * 显示分享对话框
     * 
     * @param aid
     * @param pictype
     */
    public void show(String aid, int pictype) {
        // On the first show, super.show() runs onCreate; the stored fields are read only later, on
        // a button tap.
        super.show();
        mAid = aid;
        mPicType = pictype;
    }

    public void show(String content) {
        super.show();
        share_content = content;
    }

    @Override
    public void onClick(View v) {
        // The progress dialog is a separate window, so it still shows during loading after this
        // dismiss.
        dismiss();
        switch (v.getId()) {
            case R.id.bt_share_sina:
                share(SHARE_SINA);
                break;
            case R.id.bt_share_wxcircle:
                share(SHARE_WX_CIRCLE);
                break;
            case R.id.bt_share_weixin:
                share(SHARE_WEIXIN);
                break;
        }
    }

    private void share(int type) {
        mShareType = type;
        if (mPicType != 0) {
            loadPic();
        } else {
            toIntent();
        }
    }

    /**
     * 跳转分享
     */
    private void toIntent() {
        Intent intent = null;
        // Only SHARE_SINA builds an intent; for the other share types intent stays null and
        // nothing is started.
        switch (mShareType) {
            case ShareDialog.SHARE_SINA:
                intent = new Intent(mActivity, ShareActivity.class);
                intent.putExtra(ShareDialog.SHARE_CONTENT, share_content);
                // 纯文本分享时没有图片文件
                intent.putExtra(ShareDialog.SHARE_FILE_PATH, mPicFile != null ? mPicFile.getAbsolutePath() : null);
                break;
        }
        if (intent != null) {
            mActivity.startActivity(intent);
        }
    }

    /**
     * 从网络加载图片
     */
    private void loadPic() {
        // Shown even when a load is already running, so a repeated tap keeps it visible without
        // sending a second request.
        mProgressDialog.show();
        if (!isLoading) {
            isLoading = true;
            Parameter param;

            if (mPicType == TYPE_POST) {
                param = new GetPostSharePicParam(mAid);
            } else {
                param = new GetTeacherPostSharePicParam(mAid);
            }

            NetWork.doGet(param, new TaskHandler() {
                @Override
                public void result(int code, String resMsg) {
                    boolean success = false;
                    // Success needs OK, a JSON body with ret equal to 1 and a data string, taken
                    // as the image URL; anything else, including a JSONException, falls to the
                    // failure branch.
                    if (code == OK) {
                        try {
                            JSONObject object = new JSONObject(resMsg);
                            int result = object.getInt("ret");
                            if (result == 1) {
                                picUrl = object.getString("data");
                                success = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (success) {
                        // isLoading stays true and the progress dialog stays up until the download
                        // callback.
                        getPic();
                    } else {
                        mProgressDialog.dismiss();
                        isLoading = false;
                        toastMsg("分享内容加载失败，请重试");
                    }
                }
            });
        }
    }

    /**
     * 下载图片
     */
    private void getPic() {
        // The name is built from the URL's MD5, so the same URL always maps to the same file path,
        // and ends in the extension of the URL's last path segment, if it has one.
        mPicFile = new File(FrameConstant.SAVE_FILE_DIR_PATH + MD5.md5Encode(picUrl)
                + StringUtil.extension(picUrl));
        com.welderen.frame.http.NetWork.download(picUrl, mPicFile, new DownloadListener() {
            @Override
            public void result(int code, String msg) {
                isLoading = false;
                mProgressDialog.dismiss();
                // Code 0 means the download succeeded; isLoading and the progress dialog are reset
                // first in both cases.
                if (code == 0) {
                    toIntent();
                } else {
                    toastMsg("分享内容加载失败:" + msg);
                }
            }

            @Override
            public void progress(int p) {

            }
        });

    }

    private void toastMsg(String msg) {
        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
    }

}
