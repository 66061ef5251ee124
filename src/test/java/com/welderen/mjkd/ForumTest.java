/*
 * Exercises the forum screens through AppTestBase against the backend. The tests cover the post
 * list's paging, refresh and empty state, post details with their picture and paged comments,
 * commenting and posting with a camera picture, an album picture or none, sharing, and the member
 * center's forum sections. Failures are caused by stopping the backend, restarting it without one
 * of its seeded lists, or answering every request with a body that does not parse, and the tests
 * then check toasts and load-more footers. MediaProvider is registered under the "media" authority
 * to answer the app's media store queries and scans with one known picture file.
 */
package com.welderen.mjkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.mjkd.activity.AddPostActivity;
import com.welderen.mjkd.activity.ForumActivity;
import com.welderen.mjkd.activity.LoginActivity;
import com.welderen.mjkd.activity.MainActivity;
import com.welderen.mjkd.activity.MemberCenterActivity;
import com.welderen.mjkd.activity.MemberIntroActivity;
import com.welderen.mjkd.activity.PostDetailActiity;
import com.welderen.mjkd.activity.PostsActivity;
import com.welderen.mjkd.activity.ShareActivity;
import com.welderen.mjkd.data.CacheData;
import com.welderen.mjkd.model.PostModel;
import com.welderen.yhh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Backend;

/** The forum: posts, comments, new posts, sharing and the forum sections. */
public class ForumTest extends AppTestBase {

	@Test
	public void forumTileListsPostsPagesAndRefreshes() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.iv_forum);
		PostsActivity posts = next(main, PostsActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.lv_posts);
		// The first page brings ten posts; load more brings the remaining two, twelve in all,
		// after which the footer hides because nothing is left.
		waitFor(() -> rows(list) == 10);
		assertEquals("年终总结怎么写", rowText(list, 1, R.id.tv_title));
		assertEquals("张伟", rowText(list, 1, R.id.tv_name));
		assertEquals("2025-12-01 09:30", rowText(list, 1, R.id.tv_time));
		assertEquals("点击加载更多", footerText(list));
		loadMore(list);
		waitFor(() -> rows(list) == 12);
		assertEquals("欢迎来到会员论坛", rowText(list, 12, R.id.tv_title));
		assertNull(footerText(list));
		// A pull reloads from the first page, so the list drops back to ten rows and load more is
		// offered again.
		pull(list);
		waitFor(() -> rows(list) == 10);
		assertEquals("点击加载更多", footerText(list));
		// Post rows start at position 1, so position 2 opens the second post.
		list.performItemClick(null, 2, 0);
		PostDetailActiity detail = next(posts, PostDetailActiity.class);
		assertEquals("销售旺季的备货经验", text(detail, R.id.tv_post_title));
	}

	@Test
	public void postsAreForMembersAboveLevelZeroAndSayWhenThereAreNone() throws Exception {
		// This user is not above level zero, so the forum tile leads to the member intro screen
		// instead of the posts.
		login("13800000003");
		MainActivity main = open(MainActivity.class);
		click(main, R.id.iv_forum);
		next(main, MemberIntroActivity.class);

		// The backend restarts with an empty posts list, so the list shows the no-posts footer
		// text instead of rows.
		restart("posts");
		PostsActivity posts = open(PostsActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.lv_posts);
		waitFor(() -> "还没有帖子".equals(footerText(list)));
	}

	@Test
	public void failedLoadMoreCanBeTriedAgain() throws Exception {
		PostsActivity posts = open(PostsActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.lv_posts);
		waitFor(() -> rows(list) == 10);
		// Post 12 is on the second page, so openPost loads more before clicking it.
		PostDetailActiity detail = openPost(12);
		ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		waitFor(() -> rows(comments) == 10);
		// With the backend stopped, both load-mores fail; the wait needs the failure toast and
		// also the posts footer to have left its loading text before the footers are read.
		backend.stop();
		loadMore(list);
		loadMore(comments);
		waitFor(() -> "网络连接失败，请检查网络".equals(toast()) && !"正在加载...".equals(footerText(list)));
		assertEquals("点击加载更多", footerText(list));
		assertEquals("点击加载更多", footerText(comments));
		// The full seeded data is back, so the two attempts that follow fail only because of the
		// unparsable reply.
		restart(null);
		// a reply that does not parse brings no rows either
		loadMoreFails(list, "<html>502 Bad Gateway</html>");
		loadMoreFails(comments, "<html>502 Bad Gateway</html>");
		// Once the backend is back, each list still gets its two missing rows, so none of the
		// failed attempts moved a list past its next page.
		loadMore(list);
		loadMore(comments);
		waitFor(() -> rows(list) == 12 && rows(comments) == 12);
	}

	@Test
	public void postDetailShowsPictureAndPagesComments() {
		PostDetailActiity detail = openPost(12);
		assertEquals("欢迎来到会员论坛", text(detail, R.id.tv_post_title));
		assertEquals("大家可以在这里交流经营心得，互相学习。", text(detail, R.id.tv_post_content));
		assertEquals("张伟　　　发表于2025-11-20 09:00", text(detail, R.id.tv_name));
		ImageView picture = (ImageView) detail.findViewById(R.id.iv_image);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The picture is loaded in the background; shown returns null until a bitmap is set, so
		// the wait polls until one of the expected size appears.
		waitFor(() -> "120x80".equals(shown(picture)));
		ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		waitFor(() -> rows(comments) == 10);
		// Comment rows start at position 2 here, so the twelfth comment after load more sits at
		// position 13; in the posts list, rows start at 1.
		assertEquals("以后常来看看。", rowText(comments, 2, R.id.tv_content));
		assertEquals("赵敏", rowText(comments, 2, R.id.tv_name));
		loadMore(comments);
		waitFor(() -> rows(comments) == 12);
		assertEquals("沙发！", rowText(comments, 13, R.id.tv_content));
		// After the last page the comments footer stays visible with the all-shown text, unlike
		// the posts list, whose footer hides.
		assertEquals("已显示所有评论", footerText(comments));
		pull(comments);
		waitFor(() -> rows(comments) == 10);
		assertEquals("点击加载更多", footerText(comments));
	}

	@Test
	public void commentIsStoredAndListedOnceLoggedIn() {
		PostDetailActiity detail = openPost(1);
		ListView comments = (ListView) detail.findViewById(R.id.lv_comments);
		waitFor(() -> "还没有评论".equals(footerText(comments)));
		type(detail, R.id.et_comment, "写得好");
		// Without a login the comment button opens the login screen and keeps the typed text, so
		// after logging in the same click sends it.
		click(detail, R.id.bt_comment);
		next(detail, LoginActivity.class);
		assertEquals("写得好", text(detail, R.id.et_comment));

		login("13800000002");
		click(detail, R.id.bt_comment);
		// On success the comment becomes the only row, by the user now logged in, and the input is
		// emptied.
		waitFor(() -> rows(comments) == 1);
		assertEquals("评论成功", toast());
		assertEquals("", text(detail, R.id.et_comment));
		assertEquals("写得好", rowText(comments, 2, R.id.tv_content));
		assertEquals("李娜", rowText(comments, 2, R.id.tv_name));
	}

	@Test
	public void newPostWithACameraPictureIsStoredAndListed() throws IOException {
		login("13800000002");
		PostsActivity posts = open(PostsActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.lv_posts);
		waitFor(() -> rows(list) == 10);
		click(posts, R.id.bt_edit);
		// The screen is built through a controller, so it can be recreated later as it would be
		// while the camera is in front.
		ActivityController<AddPostActivity> screen = Robolectric.buildActivity(AddPostActivity.class,
				shadowOf(posts).getNextStartedActivity()).setup();
		type(screen.get(), R.id.et_title, "展会回顾");
		type(screen.get(), R.id.et_content, "今年展会收获很多。");
		// the camera's file address goes through the device's media store
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		click(screen.get(), R.id.bt_image);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is written to the output address the app handed the camera, which is where the
		// app reads it after the result.
		writeJpeg(new File(output.getPath()));
		// the screen is recreated while the camera is open
		screen.recreate();
		AddPostActivity add = screen.get();
		// the picture is saved in the background, and a submit before it is done waits for it
		List<Runnable> saving = new ArrayList<>();
		// Background tasks are queued instead of run, so the picture is still being saved when
		// submit is clicked, and the screen must refuse and stay open.
		ShadowPausedAsyncTask.overrideExecutor(saving::add);
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		click(add, R.id.bt_edit);
		assertEquals("图片处理中，请稍后提交", toast());
		assertFalse(add.isFinishing());
		// The normal executor is restored before the queued work runs, so tasks started later are
		// not caught in the list.
		ShadowPausedAsyncTask.overrideExecutor(null);
		saving.forEach(Runnable::run);
		ImageView preview = (ImageView) add.findViewById(R.id.iv_image);
		// The preview shows the 64x48 photo written above once the save has run.
		waitFor(() -> "64x48".equals(shown(preview)));
		click(add, R.id.bt_edit);
		waitFor(() -> add.isFinishing());
		assertEquals("帖子已提交审核，请耐心等待", toast());
		// A refresh lists the new post first; its author is the logged-in user and its picture
		// name ends in .jpg, so the uploaded picture was stored with it.
		pull(list);
		waitFor(() -> "展会回顾".equals(rowText(list, 1, R.id.tv_title)));
		PostModel post = (PostModel) list.getAdapter().getItem(1);
		assertEquals("李娜", post.Author);
		assertTrue(post.Picture.endsWith(".jpg"));
	}

	@Test
	public void newPostNeedsLoginAndTakesAnAlbumPictureOrNone() throws Exception {
		PostsActivity posts = open(PostsActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.lv_posts);
		// Posting needs a login, so the first click only opens the login screen.
		click(posts, R.id.bt_edit);
		next(posts, LoginActivity.class);

		login("13800000004");
		click(posts, R.id.bt_edit);
		AddPostActivity add = next(posts, AddPostActivity.class);
		type(add, R.id.et_title, "仓库选址");
		type(add, R.id.et_content, "选址要看交通。");
		click(add, R.id.bt_image);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
		writeJpeg(photo);
		// MediaProvider answers every query with this path, so the picked content address resolves
		// to the written photo; the number at its end is never checked.
		MediaProvider.picture = photo.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ImageView preview = (ImageView) add.findViewById(R.id.iv_image);
		waitFor(() -> "64x48".equals(shown(preview)));
		click(add, R.id.bt_edit);
		waitFor(() -> add.isFinishing());
		// Submitting leaves the album file it read in place.
		assertTrue(photo.exists());

		click(posts, R.id.bt_edit);
		AddPostActivity plain = next(posts, AddPostActivity.class);
		type(plain, R.id.et_title, "招聘司机");
		type(plain, R.id.et_content, "有意者私信。");
		// A post without a picture is stored with an empty Picture, and the refresh lists it above
		// the album post sent before it.
		click(plain, R.id.bt_edit);
		waitFor(() -> plain.isFinishing());
		pull(list);
		waitFor(() -> "招聘司机".equals(rowText(list, 1, R.id.tv_title)));
		assertEquals("", ((PostModel) list.getAdapter().getItem(1)).Picture);
		assertEquals("仓库选址", rowText(list, 2, R.id.tv_title));
		assertTrue(((PostModel) list.getAdapter().getItem(2)).Picture.endsWith(".jpg"));
	}

	@Test
	public void sharePostFetchesItsPictureAndSendsItToSina() {
		PostDetailActiity detail = openPost(1);
		click(detail, R.id.bt_share);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// WeChat: the picture is fetched, and nothing opens
		dialog.findViewById(R.id.bt_share_weixin).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertNull(shadowOf(detail).getNextStartedActivity());

		click(detail, R.id.bt_share);
		dialog.findViewById(R.id.bt_share_sina).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		ShareActivity share = next(detail, ShareActivity.class);
		// The picture for Sina is saved in the app's save folder, with the same length as the
		// backend's media file, so it was downloaded whole.
		File picture = new File(share.getIntent().getStringExtra("SHARE_FILE_PATH"));
		assertEquals(FrameConstant.SAVE_FILE_DIR_PATH, picture.getParent() + "/");
		assertEquals(new File("stubs/backend/media/post1.jpg").length(), picture.length());
		// The upload address is pointed at the backend through a system property, cleared in
		// finally so that later tests do not inherit it.
		System.setProperty("mjkd.weibo.upload", FrameConstant.BASE_URL + "2/statuses/upload.json");
		try {
			type(share, R.id.et_content, "推荐一篇好帖");
			click(share, R.id.bt_edit);
			waitFor(() -> share.isFinishing());
			assertEquals("已分享到新浪微博", toast());
		} finally {
			System.clearProperty("mjkd.weibo.upload");
		}
	}

	@Test
	public void failedShareStepsAreToldAndTheSendCanBeRetried() throws Exception {
		PostDetailActiity detail = openPost(2);
		// With the backend down, loading the share content fails, a toast asks for a retry, and
		// the share screen does not start.
		backend.stop();
		click(detail, R.id.bt_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_share_sina).performClick();
		waitFor(() -> "分享内容加载失败，请重试".equals(toast()));

		restart(null);
		click(detail, R.id.bt_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_share_sina).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		ShareActivity share = next(detail, ShareActivity.class);
		System.setProperty("mjkd.weibo.upload", FrameConstant.BASE_URL + "2/statuses/upload.json");
		try {
			// A failed send keeps the share screen open with the error toast; after a restart the
			// same button sends again and finishes the screen.
			backend.stop();
			click(share, R.id.bt_edit);
			waitFor(() -> "分享失败: 网络连接失败，请检查网络".equals(toast()));
			assertFalse(share.isFinishing());
			restart(null);
			click(share, R.id.bt_edit);
			waitFor(() -> share.isFinishing());
			assertEquals("已分享到新浪微博", toast());
		} finally {
			System.clearProperty("mjkd.weibo.upload");
		}
	}

	@Test
	public void memberCenterOpensForumSectionsAndTheirPosts() {
		login("13800000002");
		MemberCenterActivity center = open(MemberCenterActivity.class);
		assertEquals("论坛", ((TextView) ((ViewGroup) center.findViewById(R.id.ll_forum)).getChildAt(0))
				.getText());
		click(center, R.id.ll_forum);
		ForumActivity forum = next(center, ForumActivity.class);
		ListView list = (ListView) forum.findViewById(R.id.lv_forum);
		waitFor(() -> rows(list) == 4);
		// A group heading shows only on a group's first section, so the second row of the first
		// group carries only its name.
		assertEquals("经营管理 战略规划", forumRow(list, 1));
		assertEquals("团队建设", forumRow(list, 2));
		assertEquals("行业交流 制造业", forumRow(list, 3));
		// Position 0 is not a section row, so clicking it starts nothing.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(forum).getNextStartedActivity());
		// Opening a section passes its id in the intent and stores it as FID, its group id as FGID
		// and FTYPE 1 in CacheData, where opening a club stores FTYPE 2.
		list.performItemClick(null, 3, 0);
		PostsActivity posts = next(forum, PostsActivity.class);
		assertEquals("21", posts.getIntent().getStringExtra("ID"));
		CacheData cache = CacheData.getInstance(posts);
		assertEquals("21", cache.getString("FID"));
		assertEquals("2", cache.getString("FGID"));
		assertEquals(1, cache.getInt("FTYPE"));
		ListView postList = (ListView) posts.findViewById(R.id.lv_posts);
		waitFor(() -> rows(postList) == 10);
	}

	/** Opens the post at the given place (1 = first) of the posts list. */
	private static PostDetailActiity openPost(int position) {
		PostsActivity posts = open(PostsActivity.class);
		ListView list = (ListView) posts.findViewById(R.id.lv_posts);
		waitFor(() -> rows(list) == 10);
		// Posts past the first ten need the second page before they can be clicked.
		if (position > 10) {
			loadMore(list);
			waitFor(() -> rows(list) > 10);
		}
		// Post rows start at position 1, so the given place is also the list position.
		list.performItemClick(null, position, 0);
		return next(posts, PostDetailActiity.class);
	}

	/** Starts the stand-in again on its port, from its data less the named list (null: all of it). */
	private void restart(String without) throws Exception {
		int port = URI.create(FrameConstant.BASE_URL).getPort();
		backend.stop();
		// Without a list name the backend simply restarts on its seeded data.
		if (without == null) {
			backend = Backend.start(port);
			return;
		}
		File data = File.createTempFile("data", ".json");
		data.deleteOnExit();
		byte[] seeded = Files.readAllBytes(Paths.get("stubs/backend/data.json"));
		JSONObject json = new JSONObject(new String(seeded, StandardCharsets.UTF_8));
		// put replaces the named list with an empty array; "posts", for example, leaves nothing to
		// list.
		json.put(without, new JSONArray());
		Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		// Both properties are set only for the duration of Backend.start and cleared right after,
		// so later starts use the defaults again.
		System.setProperty("backend.data", data.getPath());
		System.setProperty("backend.media", "stubs/backend/media");
		try {
			backend = Backend.start(port);
		} finally {
			System.clearProperty("backend.data");
			System.clearProperty("backend.media");
		}
	}

	/** A forum row: its group heading when shown, then its name. */
	private static String forumRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView group = (TextView) row.findViewById(R.id.tv_forum_group);
		String name = ((TextView) row.findViewById(R.id.tv_forum_name)).getText().toString();
		// Prefixes the group heading only when it is visible, as on the first section of a group.
		return group.getVisibility() == View.VISIBLE ? group.getText() + " " + name : name;
	}

	/** The size of the picture an image view shows, as "WxH", or null. */
	private static String shown(ImageView view) {
		Drawable d = view.getDrawable();
		// Any other drawable, or none, gives null, so a waitFor on a size keeps polling until a
		// bitmap is set.
		if (!(d instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	/** Writes a 64x48 photo, as a camera would. */
	private static void writeJpeg(File file) throws IOException {
		// The folders are made first, since the camera's output folder may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// Compressing at quality 90 writes a real JPEG, which the app can decode to 64x48 for
			// its preview.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The device's media store: it scans files, and holds one picture. */
	public static class MediaProvider extends ContentProvider {

		/**
		 * Static, so a test can set it before Robolectric creates the provider; it stays null
		 * until set, and query then returns a null path.
		 */
		static String picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets one row with the DATA column, whatever its address, projection or
			// selection.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picture });
			return c;
		}

		/** Scans a file (the camera's output): here it keeps its file address. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// arg is the scanned file's path; returning its own file address under EXTRA_STREAM is
			// how the camera output gets an address the app can use.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			// Every address reports a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not kept: insert gives no address, and delete and update change no rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
