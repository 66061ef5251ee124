/*
 * Drives the home, teacher, course, product and about screens through Robolectric, using helpers
 * inherited from AppTestBase to open activities, follow the next started activity, click views and
 * poll with waitFor until asynchronous loads have landed. Most tests read what the backend served
 * through visible texts, list rows, footer labels and toasts, and several stop the backend and
 * start it again to check failure messages and retries. The private helpers at the end handle what
 * a plain click cannot: a touch tap, finding the highlighted banner dot and checking which picture
 * an ImageView holds.
 */
package com.welderen.mjkd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.mjkd.activity.AboutUsActivity;
import com.welderen.mjkd.activity.AddJobActivity;
import com.welderen.mjkd.activity.BookActivity;
import com.welderen.mjkd.activity.LesstenIntroActivity;
import com.welderen.mjkd.activity.LesstenPlanActivity;
import com.welderen.mjkd.activity.LesstensActivity;
import com.welderen.mjkd.activity.LoginActivity;
import com.welderen.mjkd.activity.MainActivity;
import com.welderen.mjkd.activity.NoticeActivity;
import com.welderen.mjkd.activity.ProductActivity;
import com.welderen.mjkd.activity.ProductViewPagerActivity;
import com.welderen.mjkd.activity.TeacherIndexActivity;
import com.welderen.mjkd.activity.TeacherIntroActivity;
import com.welderen.mjkd.activity.TeacherPostDetailActivity;
import com.welderen.mjkd.activity.TeacherPostsActivity;
import com.welderen.mjkd.activity.TeacherVideoActivity;
import com.welderen.mjkd.activity.WeiXinActivity;
import com.welderen.mjkd.weidget.JazzyViewPager;
import com.welderen.mjkd.weidget.NoticeGallery;
import com.welderen.mjkd.weidget.PointsGroup;
import com.welderen.yhh.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, teacher, courses, products and about. */
public class HomeTest extends AppTestBase {

	/** A reply that is not a success: a page it answers brings no rows. */
	private static final String BUSY = "{\"ret\":0,\"msg\":\"系统繁忙\"}";

	@Test
	public void bannerAdvancesByItselfAndRetriesOnceTheStandInIsBack() {
		MainActivity main = open(MainActivity.class);
		PointsGroup dots = (PointsGroup) main.findViewById(R.id.pg_selected);
		// The notice load is asynchronous, so the test waits for the first title before counting
		// dots; three dots stand for the three notices served.
		waitFor(() -> text(main, R.id.tv_notice_title).equals("春季课程开始报名"));
		assertEquals(3, dots.getChildCount());
		// checkedDot gives the index of the dot drawn with the checked drawable, so 0 means the
		// first notice is highlighted.
		assertEquals(0, checkedDot(dots));
		// the 4 s timer moves on to the next notice
		waitFor(() -> text(main, R.id.tv_notice_title).equals("会员年会通知"));
		assertEquals(1, checkedDot(dots));

		// The backend is stopped before a second home screen opens so that only this screen's
		// notice request fails; starting it again before the click lets the retry succeed.
		backend.stop();
		MainActivity offline = open(MainActivity.class);
		waitFor(() -> text(offline, R.id.tv_notice_loading).equals("公告加载失败，点击重试"));
		startBackend();
		click(offline, R.id.tv_notice_loading);
		// The loading label is hidden once the retried request finishes, and the dots are rebuilt
		// for the three notices.
		waitFor(() -> offline.findViewById(R.id.tv_notice_loading).getVisibility() == View.GONE);
		PointsGroup loaded = (PointsGroup) offline.findViewById(R.id.pg_selected);
		waitFor(() -> loaded.getChildCount() == 3);
	}

	@Test
	public void tappingANoticeShowsItsTitleContentAndPicture() {
		MainActivity main = open(MainActivity.class);
		NoticeGallery gallery = (NoticeGallery) main.findViewById(R.id.gl_notice);
		waitFor(() -> text(main, R.id.tv_notice_title).equals("春季课程开始报名"));
		// performItemClick on the selected view reproduces a tap on the notice currently shown,
		// without sending touch events through the gallery.
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
		NoticeActivity notice = next(main, NoticeActivity.class);
		assertEquals("春季课程开始报名", text(notice, R.id.tv_title));
		assertEquals("春季经营管理课程现已开放报名，名额有限，请尽早报名。", text(notice, R.id.tv_content));
		waitForPicture(notice.findViewById(R.id.iv_image), "notice1.jpg");
	}

	@Test
	public void backOnHomeAsksAndExitClosesEveryScreen() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tv_about);
		AboutUsActivity about = next(main, AboutUsActivity.class);
		// Back on home shows a confirmation dialog instead of leaving, and the about screen opened
		// first must close too once it is confirmed.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出云海汇？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the finishes posted by the positive button before the two
		// activities are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertTrue(about.isFinishing());
	}

	@Test
	public void aboutUsChecksForUpdateAndDialsTheServiceAndSupportLines() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tv_about);
		AboutUsActivity about = next(main, AboutUsActivity.class);
		// The toast count is read before the click, so the check proves the update check shows
		// exactly one toast.
		int shown = ShadowToast.shownToastCount();
		click(about, R.id.bt_check_update);
		assertEquals("已是最新版本", toast());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		click(about, R.id.bt_technical_service_call);
		// getNextStartedActivity takes the intent off the queue, so the next call sees only the
		// support line's dial intent.
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		click(about, R.id.bt_technical_support);
		assertEquals("tel:13000000000", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void weChatAndBookPagesShowTheirPictures() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tv_weixin);
		assertTrue(showsPicture(next(main, WeiXinActivity.class), R.drawable.weixin));
		click(main, R.id.iv_wangyu);
		TeacherIndexActivity teacher = next(main, TeacherIndexActivity.class);
		click(teacher, R.id.bt_book);
		assertTrue(showsPicture(next(teacher, BookActivity.class), R.drawable.temp_book));
	}

	@Test
	public void teacherHomeLoadsPagesRefreshesAndOpensPostsAndVideoTypes() throws Exception {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.iv_wangyu);
		TeacherIndexActivity teacher = next(main, TeacherIndexActivity.class);
		ListView list = (ListView) teacher.findViewById(R.id.lv_posts);
		// The footer switches to the load-more text only when the first page has arrived, which
		// makes it the condition to wait on.
		waitFor(() -> "点击加载更多".equals(footerText(list)));
		assertEquals(10, rows(list));
		// two header rows come first: a text post, then a video
		assertEquals("课程内容非常实用，回去马上就能用上。", rowText(list, 2, R.id.tv_content));
		assertEquals("张伟  语录", rowText(list, 2, R.id.tv_time));
		assertEquals("战略规划第一讲", rowText(list, 3, R.id.tv_title));
		// After a page answered with BUSY, loadMore still fetches the second page: 10 rows plus 2
		// gives 12 and the footer shows that every record is listed.
		loadMoreFails(list, BUSY);
		loadMore(list);
		waitFor(() -> rows(list) == 12);
		assertEquals("已显示所有记录", footerText(list));
		// Pulling to refresh reloads from the first page, so the list goes back to 10 rows and the
		// footer returns to the load-more text.
		pull(list);
		waitFor(() -> rows(list) == 10 && "点击加载更多".equals(footerText(list)));

		// Row 2 opens the post's detail and row 3 opens the video type screen, so the click
		// follows each row's kind.
		shadowOf(list).performItemClick(2);
		TeacherPostDetailActivity post = next(teacher, TeacherPostDetailActivity.class);
		assertEquals("课程内容非常实用，回去马上就能用上。", text(post, R.id.tv_content));
		assertEquals("张伟", text(post, R.id.tv_time));
		shadowOf(list).performItemClick(3);
		TeacherVideoActivity videos = next(teacher, TeacherVideoActivity.class);
		assertEquals("课程精选", text(videos, R.id.tv_title));
	}

	@Test
	public void teacherIntroFailsWhileTheStandInIsDownAndRefreshReloadsIt() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.iv_wangyu);
		TeacherIndexActivity teacher = next(main, TeacherIndexActivity.class);
		// The backend is stopped only after the teacher home has loaded, so the intro's own
		// request is the one that fails and its text stays empty.
		backend.stop();
		click(teacher, R.id.bt_brief);
		TeacherIntroActivity intro = next(teacher, TeacherIntroActivity.class);
		waitFor(() -> "简介更新失败，请点击刷新重试".equals(toast()));
		assertEquals("", text(intro, R.id.tv_intro));
		startBackend();
		// The refresh button sends the intro request again, now that the backend is back.
		click(intro, R.id.bt_refresh);
		waitFor(() -> text(intro, R.id.tv_intro).startsWith("陈老师，资深企业管理顾问"));
		waitForPicture(intro.findViewById(R.id.iv_image), "teacher.jpg");
	}

	@Test
	public void teacherPostsLoadPagesRefreshAndOpenTheirDetail() throws Exception {
		// teacherPosts returns only once the first page has loaded.
		TeacherPostsActivity posts = teacherPosts();
		ListView list = (ListView) posts.findViewById(R.id.lv_posts);
		assertEquals(10, rows(list));
		assertEquals("课程内容非常实用，回去马上就能用上。", rowText(list, 1, R.id.tv_content));
		assertEquals("张伟", rowText(list, 1, R.id.tv_time));
		loadMoreFails(list, BUSY);
		loadMore(list);
		waitFor(() -> rows(list) == 12);
		assertEquals("已显示所有语录", footerText(list));
		// Row 12 is the last row of the second page.
		assertEquals("推荐给了身边的朋友。", rowText(list, 12, R.id.tv_content));
		pull(list);
		waitFor(() -> rows(list) == 10 && "点击加载更多".equals(footerText(list)));
		// Row 2 opens a different post than row 1, so each click opens the detail of its own row.
		shadowOf(list).performItemClick(2);
		TeacherPostDetailActivity post = next(posts, TeacherPostDetailActivity.class);
		assertEquals("老师讲得深入浅出，收获很大。", text(post, R.id.tv_content));
		assertEquals("李娜", text(post, R.id.tv_time));
	}

	@Test
	public void sharingATeacherPostHandsTextAndDownloadedPictureToTheChooser() throws Exception {
		TeacherPostsActivity posts = teacherPosts();
		shadowOf((ListView) posts.findViewById(R.id.lv_posts)).performItemClick(1);
		TeacherPostDetailActivity post = next(posts, TeacherPostDetailActivity.class);
		click(post, R.id.bt_share);
		// Sharing downloads the picture before the chooser starts, so the test waits for the
		// started activity.
		waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("#语录#课程内容非常实用，回去马上就能用上。", send.getStringExtra(Intent.EXTRA_TEXT));
		File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file must lie in the app's save directory and match the served picture byte
		// for byte.
		assertTrue(picture.getPath().startsWith(FrameConstant.SAVE_FILE_DIR_PATH));
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/media/feel1.jpg").toPath()),
				Files.readAllBytes(picture.toPath()));

		// With the backend down, a second share cannot load its picture and ends in the failure
		// toast.
		backend.stop();
		click(post, R.id.bt_share);
		waitFor(() -> "分享内容加载失败，请重试".equals(toast()));
	}

	@Test
	public void coursesShowIntrosWithOutlineAndPlansPagedToTheirDetail() throws Exception {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.iv_course);
		LesstensActivity courses = next(main, LesstensActivity.class);
		ListView intros = (ListView) courses.findViewById(R.id.lv_intro);
		waitFor(() -> rows(intros) == 3);
		assertEquals("经营管理实战", rowText(intros, 1, R.id.tv_lessten_name));
		shadowOf(intros).performItemClick(1);
		LesstenIntroActivity intro = next(courses, LesstenIntroActivity.class);
		// The intro text joins the content and the outline, each after its heading and separated
		// by blank lines; the third course, which has no outline, gets only the first heading and
		// its content.
		assertEquals("课程介绍：\n\n从战略到执行，系统讲解企业经营的关键环节。\n\n课程大纲：\n\n一、战略规划；二、组织建设；三、绩效管理",
				text(intro, R.id.tv_lessten_intro));
		click(intro, R.id.bt_lessten_call);
		Intent dial = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-555-0100", dial.getDataString());
		// a course without an outline shows its content alone
		shadowOf(intros).performItemClick(3);
		assertEquals("课程介绍：\n\n读懂三张报表，用数字做决策。",
				text(next(courses, LesstenIntroActivity.class), R.id.tv_lessten_intro));

		click(courses, R.id.bt_plan);
		ListView plans = (ListView) courses.findViewById(R.id.lv_plan);
		waitFor(() -> "点击加载更多".equals(footerText(plans)));
		assertEquals(10, rows(plans));
		loadMoreFails(plans, BUSY);
		loadMore(plans);
		waitFor(() -> rows(plans) == 12);
		assertEquals("已显示所有课程安排", footerText(plans));
		assertEquals("财务基础入门（第一期）", rowText(plans, 12, R.id.tv_lessten_name));
		// Opened while logged out, the plan shows the not-logged-in panel, whose button leads to
		// the login screen.
		shadowOf(plans).performItemClick(4);
		LesstenPlanActivity plan = next(courses, LesstenPlanActivity.class);
		assertEquals("经营管理实战（第十一期）", text(plan, R.id.tv_name));
		assertEquals(View.VISIBLE, plan.findViewById(R.id.not_login).getVisibility());
		click(plan, R.id.bt_login);
		next(plan, LoginActivity.class);
	}

	@Test
	public void planDetailShowsItsHomeworkAndAllowsCheckInOnlyWhileOpen() {
		// Logging in first makes the plan detail hide the not-logged-in panel and load its
		// homework.
		login("13800000001");
		LesstensActivity courses = open(LesstensActivity.class);
		click(courses, R.id.bt_plan);
		ListView plans = (ListView) courses.findViewById(R.id.lv_plan);
		waitFor(() -> rows(plans) == 10);

		// plan 5 is finished: its homework is listed, check-in is refused
		shadowOf(plans).performItemClick(5);
		LesstenPlanActivity finished = next(courses, LesstenPlanActivity.class);
		assertEquals(View.GONE, finished.findViewById(R.id.not_login).getVisibility());
		ListView jobs = (ListView) finished.findViewById(R.id.lv_job);
		// The progress bar disappears once the homework request finishes, so the list is read only
		// then.
		waitFor(() -> finished.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals(1, jobs.getAdapter().getCount());
		assertEquals("作业：设计销售激励方案", rowText(jobs, 0, R.id.tv_title));
		click(finished, R.id.ll_check_in);
		assertEquals("此课程当前不能签到", toast());

		// plan 4 is open for check-in and homework
		shadowOf(plans).performItemClick(4);
		LesstenPlanActivity open = next(courses, LesstenPlanActivity.class);
		click(open, R.id.ll_check_in);
		waitFor(() -> "签到成功".equals(toast()));
		click(open, R.id.ll_job);
		// The homework screen starts only after a reply arrives, hence the wait before taking the
		// started activity.
		waitFor(() -> shadowOf(open).peekNextStartedActivity() != null);
		next(open, AddJobActivity.class);
	}

	@Test
	public void productsLoadPagesRefreshAndOpenTheCubePagerWhoseTapTogglesTheTopBar() throws Exception {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.iv_product);
		ProductActivity products = next(main, ProductActivity.class);
		ListView list = (ListView) products.findViewById(R.id.lv_product);
		waitFor(() -> rows(list) == 10);
		assertEquals("点击加载更多", footerText(list));
		assertEquals("经营管理实战教材", rowText(list, 1, R.id.tv_title));
		loadMoreFails(list, BUSY);
		loadMore(list);
		waitFor(() -> rows(list) == 12);
		assertEquals("定制保温杯", rowText(list, 12, R.id.tv_title));
		pull(list);
		waitFor(() -> rows(list) == 10 && "点击加载更多".equals(footerText(list)));

		shadowOf(list).performItemClick(1);
		ProductViewPagerActivity pager = next(products, ProductViewPagerActivity.class);
		JazzyViewPager viewPager = (JazzyViewPager) pager.findViewById(R.id.view_pager);
		// The pager holds one page per picture of the product, three here.
		assertEquals(3, viewPager.getAdapter().getCount());
		// a swipe turns both pages about their shared edge and lands on the next picture
		viewPager.beginFakeDrag();
		// Dragging 200 pixels to the left moves toward the next page, so the two visible pages
		// turn in opposite directions.
		viewPager.fakeDragBy(-200);
		View first = viewPager.findViewFromObject(0);
		View second = viewPager.findViewFromObject(1);
		assertTrue(first.getRotationY() < 0 && second.getRotationY() > 0);
		viewPager.endFakeDrag();
		// Ending the drag settles the pager on the second page.
		assertEquals(1, viewPager.getCurrentItem());
		waitFor(() -> ((ImageView) second).getDrawable() != null);
		// A width of 120 shows that the served picture was decoded into the page.
		assertEquals(120, ((ImageView) second).getDrawable().getIntrinsicWidth());

		View top = pager.findViewById(R.id.rl_top);
		// Each tap toggles the top bar; tap waits between taps so the second one is not taken as a
		// double tap.
		tap(second);
		assertEquals(View.GONE, top.getVisibility());
		tap(second);
		assertEquals(View.VISIBLE, top.getVisibility());
	}

	private TeacherPostsActivity teacherPosts() {
		TeacherIndexActivity teacher = open(TeacherIndexActivity.class);
		click(teacher, R.id.bt_posts);
		TeacherPostsActivity posts = next(teacher, TeacherPostsActivity.class);
		waitFor(() -> "点击加载更多".equals(footerText((ListView) posts.findViewById(R.id.lv_posts))));
		return posts;
	}

	/** Taps the middle of the view and lets the double-tap time pass. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		float y = v.getHeight() / 2f;
		// The coordinates are relative to the view, because the events go straight to it rather
		// than through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event follows 50 ms after the down, keeping the gesture a short single tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static int checkedDot(PointsGroup dots) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			ImageView dot = (ImageView) dots.getChildAt(i);
			// The Robolectric shadow records which resource the drawable was made from, which is
			// how the checked dot is recognised.
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.ic_point_checked) {
				return i;
			}
		}
		// -1 means no dot is drawn as checked.
		return -1;
	}

	/** Waits until the view shows the stand-in's picture (all of them are 120 x 80). */
	private static void waitForPicture(View view, String file) {
		ImageView iv = (ImageView) view;
		// The tag must end with the picture's media path and the bitmap must be 120 wide, so a
		// view that still holds another drawable, or already has the right tag before the bitmap
		// is decoded, does not pass.
		waitFor(() -> String.valueOf(iv.getTag()).endsWith("/media/" + file)
				&& iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 120);
	}

	/** Whether the screen holds a picture made from the drawable resource. */
	private static boolean showsPicture(Activity a, int drawable) {
		// The search starts at the decor view so that any ImageView in the window is found.
		return showsPicture(a.getWindow().getDecorView(), drawable);
	}

	private static boolean showsPicture(View v, int drawable) {
		// A view matches when it is an ImageView whose drawable was made from the given resource.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
			return true;
		}
		// Groups are searched depth first, and the search stops at the first match.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (showsPicture(((ViewGroup) v).getChildAt(i), drawable)) {
					return true;
				}
			}
		}
		// A view that is neither a match nor a group holding one gives false.
		return false;
	}
}
