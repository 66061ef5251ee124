/*
 * Robolectric tests of the account flows: splash login, login, registration, member center, card
 * edits, password change, logout, member-level gating, check-in and homework. They drive the real
 * activities through the AppTestBase helpers, such as open, next, click, type and login. They read
 * the saved profile through user(). Replies arrive in the background, so assertions on them come
 * after waitFor. Course plans are reached through the course list by their status, using plan and
 * position.
 */
package com.welderen.mjkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welderen.mjkd.activity.AddJobActivity;
import com.welderen.mjkd.activity.FinishJobActivity;
import com.welderen.mjkd.activity.LesstenPlanActivity;
import com.welderen.mjkd.activity.LesstensActivity;
import com.welderen.mjkd.activity.LoginActivity;
import com.welderen.mjkd.activity.MainActivity;
import com.welderen.mjkd.activity.MemberCenterActivity;
import com.welderen.mjkd.activity.MemberIntroActivity;
import com.welderen.mjkd.activity.ModifyPwdActivity;
import com.welderen.mjkd.activity.MyCardActivity;
import com.welderen.mjkd.activity.RegisterActivity;
import com.welderen.mjkd.activity.StartActivity;
import com.welderen.mjkd.model.LesstenPlanModel;
import com.welderen.mjkd.weidget.ShareDialog;
import com.welderen.yhh.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

	@Test
	public void splashRefreshesTheStoredLogin() {
		// The splash screen logs in with the stored LoginId and LoginPwd, and isEmpty turns false
		// only once an ID is saved.
		user().save("LoginId", "13800000001");
		user().save("LoginPwd", "123456");
		StartActivity start = open(StartActivity.class);
		waitFor(() -> !user().isEmpty());
		assertEquals("1", user().getString("ID"));
		assertEquals("张伟", user().getString("NAME"));
		assertEquals("总经理", user().getString("JOB"));
		// The splash finishes only after that login, and next then expects MainActivity as the
		// screen it started.
		waitFor(() -> start.isFinishing());
		next(start, MainActivity.class);
	}

	@Test
	public void loginSavesTheProfile() {
		MainActivity main = open(MainActivity.class);
		// Without a login, the personal tab leads to LoginActivity.
		click(main, R.id.tv_individual);
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.et_login_id, "13800000001");
		type(login, R.id.et_login_pwd, "123456");
		click(login, R.id.bt_login);
		// Finishing marks the server's answer, so the saved fields are compared only after it.
		waitFor(() -> login.isFinishing());
		assertEquals(string(R.string.login_success), toast());
		assertEquals("1", user().getString("ID"));
		assertEquals("张伟", user().getString("NAME"));
		// The icon is stored as a full URL, so only the end of its path is compared.
		assertTrue(user().getString("ICON").endsWith("/media/av1.png"));
		assertEquals("华信科技有限公司", user().getString("COMPANY"));
		assertEquals("总经理", user().getString("JOB"));
		assertEquals("13800000001", user().getString("PHONE"));
		assertEquals("zhangwei@example.com", user().getString("EMAIL"));
		assertEquals("2", user().getString("LEVEL"));
		assertEquals("1", user().getString("IS_FOUNDING"));
	}

	@Test
	public void loginRefusesWrongPasswordAndEmptyFields() {
		LoginActivity login = open(LoginActivity.class);
		// With both fields empty, the id is checked first; the password message appears only once
		// the id is filled.
		click(login, R.id.bt_login);
		assertEquals(string(R.string.input_id), toast());
		type(login, R.id.et_login_id, "13800000001");
		click(login, R.id.bt_login);
		assertEquals(string(R.string.input_pwd), toast());
		// Field checks fail before any login, so no LoginId is saved.
		assertNull(user().getString("LoginId"));

		type(login, R.id.et_login_pwd, "654321");
		click(login, R.id.bt_login);
		// The server refuses a wrong password, so that message arrives later and waitFor polls for
		// it.
		waitFor(() -> string(R.string.login_fail).equals(toast()));
		assertTrue(user().isEmpty());
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerCreatesAMemberWhoCanLogIn() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.bt_register);
		RegisterActivity register = next(login, RegisterActivity.class);
		fillRegister(register, "13912345678", "new@example.com", "123456", "123456");
		click(register, R.id.bt_register);
		waitFor(() -> register.isFinishing());
		assertEquals(string(R.string.register_success), toast());
		// Registering does not log the new member in; the later login shows the account exists,
		// with level 0.
		assertTrue(user().isEmpty());
		login("13912345678");
		assertEquals("0", user().getString("LEVEL"));
	}

	@Test
	public void registerRefusesBadFormsAndATakenPhone() {
		RegisterActivity register = open(RegisterActivity.class);
		// Each form breaks one rule, and the error lands on that field, in form order: phone (ten
		// digits here), email, password under 6 characters, then a confirmation that differs.
		fillRegister(register, "1391234567", "new@example.com", "abcdef", "abcdef");
		click(register, R.id.bt_register);
		assertEquals("手机号码格式不正确", error(register, R.id.et_phone));
		fillRegister(register, "13912345678", "new.example.com", "abcdef", "abcdef");
		click(register, R.id.bt_register);
		assertEquals("邮箱格式不正确", error(register, R.id.et_email));
		fillRegister(register, "13912345678", "new@example.com", "abcde", "abcde");
		click(register, R.id.bt_register);
		assertEquals("请输入至少6位的密码", error(register, R.id.et_password));
		fillRegister(register, "13912345678", "new@example.com", "abcdef", "abcdeg");
		click(register, R.id.bt_register);
		assertEquals("两次密码输入不一致", error(register, R.id.et_confirm_password));
		// None of the field checks above produced a toast.
		assertNull(toast());

		// A valid form with a phone already registered is refused by the server with a toast, and
		// the screen stays open.
		fillRegister(register, "13800000002", "new@example.com", "abcdef", "abcdef");
		click(register, R.id.bt_register);
		waitFor(() -> toast() != null);
		assertEquals("该手机号已注册", toast());
		assertFalse(register.isFinishing());
	}

	@Test
	public void memberCenterShowsProfileBadgesAndHomework() {
		login("13800000001");
		MemberCenterActivity center = open(MemberCenterActivity.class);
		ListView jobs = (ListView) center.findViewById(R.id.lv_job);
		// The progress bar is gone once the homework list has loaded.
		waitFor(() -> center.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals("张伟", text(center, R.id.tv_name));
		// The first account's level and founding flag pick these badges; the second account gets
		// ico_baijin and no founding badge.
		assertEquals(R.drawable.ico_zuanshi, resId(center, R.id.iv_level));
		assertEquals(View.VISIBLE, center.findViewById(R.id.iv_founding).getVisibility());
		assertEquals(1, jobs.getCount());
		assertEquals("按季度目标完成率分三档发放奖金，并设团队协作奖。", rowText(jobs, 0, R.id.tv_content));
		assertEquals(View.GONE, center.findViewById(R.id.tv_not_job).getVisibility());
		// The head picture loads later and replaces the ic_head placeholder.
		waitFor(() -> resId(center, R.id.iv_head) != R.drawable.ic_head);

		// cleanData logs the first user out, so the second login starts from an empty profile.
		user().cleanData();
		login("13800000002");
		MemberCenterActivity empty = open(MemberCenterActivity.class);
		waitFor(() -> empty.findViewById(R.id.tv_not_job).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) empty.findViewById(R.id.lv_job)).getCount());
		assertEquals(R.drawable.ico_baijin, resId(empty, R.id.iv_level));
		assertEquals(View.GONE, empty.findViewById(R.id.iv_founding).getVisibility());
	}

	@Test
	public void myCardEditsTheCompany() {
		login("13800000003");
		MemberCenterActivity center = open(MemberCenterActivity.class);
		click(center, R.id.rl_head);
		MyCardActivity card = next(center, MyCardActivity.class);
		assertEquals("姓名：王芳", text(card, R.id.bt_edit_name));
		assertEquals("公司：新星文化传媒", text(card, R.id.bt_edit_company));
		assertEquals("职务：设计师", text(card, R.id.bt_edit_job));
		assertEquals(R.drawable.default_user_icon, resId(card, R.id.iv_user_icon));

		click(card, R.id.bt_edit_company);
		// The dialog's text is sent to the server; the card and the stored COMPANY change only
		// after the success toast.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.et_content)).setText("晨星文化传媒");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "信息修改成功".equals(toast()));
		assertEquals("公司：晨星文化传媒", text(card, R.id.bt_edit_company));
		assertEquals("晨星文化传媒", user().getString("COMPANY"));
		// Logging in again reloads the profile, showing the new company was kept past a local
		// wipe.
		user().cleanData();
		login("13800000003");
		assertEquals("晨星文化传媒", user().getString("COMPANY"));
	}

	@Test
	public void myCardUploadsACroppedPicture() {
		login("13800000002");
		MyCardActivity card = open(MyCardActivity.class);
		String oldIcon = user().getString("ICON");
		// Waits until the user's picture has replaced the default icon.
		waitFor(() -> resId(card, R.id.iv_user_icon) != R.drawable.default_user_icon);
		click(card, R.id.bt_edit_icon);
		// Item 1 of the picture dialog picks from the gallery; item 0, used below, opens the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(card).getNextStartedActivity();
		// The picked picture is sent to the crop action, whose bitmap comes back in the data
		// extra.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		shadowOf(card).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(() -> "头像修改成功".equals(toast()));
		String icon = user().getString("ICON");
		// The upload gets a new URL under avatar-2-, 2 being this account's ID, as the password
		// test confirms.
		assertTrue(icon, icon.matches("http://.*/media/avatar-2-.*"));
		assertFalse(icon.equals(oldIcon));
		ImageView shown = (ImageView) card.findViewById(R.id.iv_user_icon);
		// The cropped bitmap itself is shown, not a copy reloaded from the URL.
		assertSame(cropped, ((BitmapDrawable) shown.getDrawable()).getBitmap());
		user().cleanData();
		login("13800000002");
		assertEquals(icon, user().getString("ICON"));

		// the camera's photo is still cropped when the screen was recreated while the camera was open
		Robolectric.setupContentProvider(ForumTest.MediaProvider.class, "media");
		// The screen is recreated between starting the camera and getting its result, and the
		// result carries no data. The crop started afterwards must still use the EXTRA_OUTPUT URI
		// given to the camera, so that URI has to outlive the first activity instance.
		ActivityController<MyCardActivity> recreated = Robolectric.buildActivity(MyCardActivity.class).setup();
		click(recreated.get(), R.id.bt_edit_icon);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(recreated.get()).getNextStartedActivity();
		recreated.recreate();
		shadowOf(recreated.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				shadowOf(recreated.get()).getNextStartedActivity().getData());
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() {
		login("13800000002");
		MyCardActivity card = open(MyCardActivity.class);
		click(card, R.id.bt_modify_pwd);
		ModifyPwdActivity modify = next(card, ModifyPwdActivity.class);
		type(modify, R.id.et_old_pwd, "123456");
		type(modify, R.id.et_new_pwd, "abcdef");
		type(modify, R.id.et_new_pwd_sure, "abcdef");
		click(modify, R.id.bt_modify);
		waitFor(() -> modify.isFinishing());
		assertEquals("密码修改成功，请牢记您的新密码", toast());
		// The new password replaces the stored LoginPwd, the value the splash login uses.
		assertEquals("abcdef", user().getString("LoginPwd"));

		user().cleanData();
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_login_id, "13800000002");
		type(login, R.id.et_login_pwd, "123456");
		click(login, R.id.bt_login);
		// After the change, the old password fails on the server, and the new one then logs in as
		// ID 2.
		waitFor(() -> string(R.string.login_fail).equals(toast()));
		type(login, R.id.et_login_pwd, "abcdef");
		click(login, R.id.bt_login);
		waitFor(() -> login.isFinishing());
		assertEquals("2", user().getString("ID"));
	}

	@Test
	public void modifyPasswordRefusesWrongOldShortAndMismatch() {
		login("13800000002");
		ModifyPwdActivity modify = open(ModifyPwdActivity.class);
		// These first two toasts are checked without waitFor, so length and match are tested on
		// the screen before any request.
		type(modify, R.id.et_old_pwd, "123456");
		type(modify, R.id.et_new_pwd, "abcde");
		type(modify, R.id.et_new_pwd_sure, "abcde");
		click(modify, R.id.bt_modify);
		assertEquals("请输入至少6位的新密码", toast());
		type(modify, R.id.et_new_pwd, "abcdef");
		type(modify, R.id.et_new_pwd_sure, "abcdeg");
		click(modify, R.id.bt_modify);
		assertEquals("两次密码输入不一致", toast());

		// A wrong old password is refused by the server, and the screen then clears all three
		// fields.
		type(modify, R.id.et_old_pwd, "000000");
		type(modify, R.id.et_new_pwd_sure, "abcdef");
		click(modify, R.id.bt_modify);
		waitFor(() -> "原密码错误，请重新输入".equals(toast()));
		assertEquals("", text(modify, R.id.et_old_pwd));
		assertEquals("", text(modify, R.id.et_new_pwd));
		assertEquals("", text(modify, R.id.et_new_pwd_sure));
		assertFalse(modify.isFinishing());
	}

	@Test
	public void logoutClearsTheUserAndRestarts() {
		login("13800000002");
		MainActivity main = open(MainActivity.class);
		// Three screens are open, so the test sees logout finish all of them, not only the card.
		MemberCenterActivity center = open(MemberCenterActivity.class);
		MyCardActivity card = open(MyCardActivity.class);
		click(card, R.id.bt_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> card.isFinishing());
		assertTrue(user().isEmpty());
		// cleanData also drops the saved login, so the restarted splash has nothing to log in
		// with.
		assertNull(user().getString("LoginId"));
		next(card, StartActivity.class);
		assertTrue(main.isFinishing());
		assertTrue(center.isFinishing());
		assertTrue(card.isFinishing());
		// After the restart, the personal tab again leads to login.
		MainActivity again = open(MainActivity.class);
		click(again, R.id.tv_individual);
		next(again, LoginActivity.class);
	}

	@Test
	public void ordinaryMemberIsSentToMemberIntro() {
		// The third account is an ordinary member; each member-only entry in main, the member
		// center and an open plan leads to MemberIntroActivity instead.
		login("13800000003");
		MainActivity main = open(MainActivity.class);
		click(main, R.id.bt_check_in);
		next(main, MemberIntroActivity.class);
		assertEquals("普通会员不能进行此操作，请提升会员等级", toast());
		click(main, R.id.iv_forum);
		next(main, MemberIntroActivity.class);
		MemberCenterActivity center = open(MemberCenterActivity.class);
		click(center, R.id.ll_check_in);
		next(center, MemberIntroActivity.class);
		click(center, R.id.ll_job);
		next(center, MemberIntroActivity.class);
		click(center, R.id.ll_forum);
		next(center, MemberIntroActivity.class);
		LesstenPlanActivity plan = openPlan(4);
		click(plan, R.id.ll_check_in);
		next(plan, MemberIntroActivity.class);
		click(plan, R.id.ll_job);
		next(plan, MemberIntroActivity.class);
	}

	@Test
	public void checkInOncePerDay() {
		// Without a login, check-in leads to LoginActivity first; the same main screen is used
		// again after logging in.
		MainActivity main = open(MainActivity.class);
		click(main, R.id.bt_check_in);
		next(main, LoginActivity.class);

		login("13800000002");
		click(main, R.id.bt_check_in);
		waitFor(() -> string(R.string.check_in_success).equals(toast()));
		MemberCenterActivity center = open(MemberCenterActivity.class);
		click(center, R.id.ll_check_in);
		// A second check-in on the same day, from another screen, is refused by the server.
		waitFor(() -> "今天已经签过到了".equals(toast()));

		user().cleanData();
		login("13800000004");
		// Check-in from a plan works on a plan of status 4 and is refused without any wait on
		// status 1.
		LesstenPlanActivity plan = openPlan(4);
		click(plan, R.id.ll_check_in);
		waitFor(() -> string(R.string.check_in_success).equals(toast()));
		LesstenPlanActivity closed = openPlan(1);
		click(closed, R.id.ll_check_in);
		assertEquals("此课程当前不能签到", toast());
	}

	@Test
	public void homeworkIsSubmittedAndListed() {
		login("13800000002");
		// Built with a controller, so the center can be paused while AddJobActivity is on top and
		// resumed after the submit; the new homework must appear after the resume.
		ActivityController<MemberCenterActivity> controller = Robolectric.buildActivity(MemberCenterActivity.class).setup();
		MemberCenterActivity center = controller.get();
		waitFor(() -> center.findViewById(R.id.tv_not_job).getVisibility() == View.VISIBLE);
		click(center, R.id.ll_job);
		// The homework entry opens AddJobActivity asynchronously, so the test waits for the
		// started intent.
		waitFor(() -> shadowOf(center).peekNextStartedActivity() != null);
		AddJobActivity add = next(center, AddJobActivity.class);
		assertEquals("制定本年度经营目标", text(add, R.id.tv_title));
		assertEquals("提交", text(add, R.id.bt_submit));
		type(add, R.id.et_content, "开拓两个新市场");
		controller.pause();
		click(add, R.id.bt_submit);
		waitFor(() -> add.isFinishing());
		assertEquals("作业已提交", toast());
		controller.resume();

		ListView jobs = (ListView) center.findViewById(R.id.lv_job);
		waitFor(() -> jobs.getCount() == 1);
		waitFor(() -> center.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals(View.GONE, center.findViewById(R.id.tv_not_job).getVisibility());
		assertEquals("开拓两个新市场", rowText(jobs, 0, R.id.tv_content));
		// A tap on the row opens FinishJobActivity with that homework's text.
		jobs.performItemClick(null, 0, 0);
		FinishJobActivity finished = next(center, FinishJobActivity.class);
		assertEquals("开拓两个新市场", text(finished, R.id.tv_content));
		click(finished, R.id.bt_share);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog);
		assertTrue(share.isShowing());
	}

	@Test
	public void homeworkFromAnOpenCoursePlan() {
		login("13800000004");
		// A plan with status 4 accepts homework; paused and resumed like the center above.
		ActivityController<LesstenPlanActivity> controller = plan(4);
		LesstenPlanActivity plan = controller.get();
		waitFor(() -> plan.findViewById(R.id.tv_not_job).getVisibility() == View.VISIBLE);
		click(plan, R.id.ll_job);
		waitFor(() -> shadowOf(plan).peekNextStartedActivity() != null);
		AddJobActivity add = next(plan, AddJobActivity.class);
		type(add, R.id.et_content, "降本增效");
		controller.pause();
		click(add, R.id.bt_submit);
		waitFor(() -> add.isFinishing());
		controller.resume();
		ListView jobs = (ListView) plan.findViewById(R.id.lv_job);
		waitFor(() -> jobs.getCount() == 1);
		waitFor(() -> plan.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals(View.GONE, plan.findViewById(R.id.tv_not_job).getVisibility());
		assertEquals("降本增效", rowText(jobs, 0, R.id.tv_content));

		// the member center does not show this plan's cached homework
		backend.stop();
		// With the backend stopped, the center has only its own cache, which must hold nothing of
		// this plan's homework.
		assertEquals(0, ((ListView) open(MemberCenterActivity.class).findViewById(R.id.lv_job)).getCount());
	}

	/** Opens the course plan with the given state from the course list, as a user would. */
	private static ActivityController<LesstenPlanActivity> plan(int state) {
		// The plan list sits behind the course list's bt_plan button; the wait lasts until a plan
		// with the wanted status is loaded.
		LesstensActivity list = open(LesstensActivity.class);
		click(list, R.id.bt_plan);
		ListView plans = (ListView) list.findViewById(R.id.lv_plan);
		waitFor(() -> position(plans, state) >= 0);
		plans.performItemClick(null, position(plans, state), 0);
		// The started intent is replayed into an activity built with a controller, so callers can
		// pause and resume it.
		return Robolectric.buildActivity(LesstenPlanActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static LesstenPlanActivity openPlan(int state) {
		return plan(state).get();
	}

	/**
	 * Gives the adapter position of the first plan with the status, or -1 while none is loaded;
	 * rows that are not LesstenPlanModel are skipped.
	 */
	private static int position(ListView list, int state) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof LesstenPlanModel && ((LesstenPlanModel) item).status == state) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Name, company and job are fixed, so each call varies only the fields under test.
	 */
	private static void fillRegister(RegisterActivity a, String phone, String email, String pwd, String confirm) {
		type(a, R.id.et_name, "孙强");
		type(a, R.id.et_company, "晨光科技");
		type(a, R.id.et_job, "工程师");
		type(a, R.id.et_phone, phone);
		type(a, R.id.et_email, email);
		type(a, R.id.et_password, pwd);
		type(a, R.id.et_confirm_password, confirm);
	}

	private static String error(Activity a, int id) {
		// String.valueOf turns a missing error into "null", so a field without an error fails the
		// comparison instead of throwing.
		return String.valueOf(((TextView) a.findViewById(id)).getError());
	}

	private static int resId(Activity a, int id) {
		// Gives the resource ID the shown drawable was made from, as Robolectric records it; the
		// tests use it to tell a placeholder from a loaded picture.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

}
