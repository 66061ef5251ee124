/*
 * Drives the club and contact screens through AppTestBase against a backend started fresh for each
 * test: a logged-in user opens clubs, contacts, contact groups and cards, and the tests check the
 * rows shown, the screens started and what was stored. Private helpers read list rows with their
 * letter headings, touch the contacts' letter index bar, and read the contact table in mjkd.db and
 * the "CRT" cache time directly. Those reads let assertions see what the app persisted, not only
 * what it displays.
 */
package com.welderen.mjkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welderen.mjkd.activity.CardActivity;
import com.welderen.mjkd.activity.ClubActivity;
import com.welderen.mjkd.activity.ContactActivity;
import com.welderen.mjkd.activity.ContactGroupActivity;
import com.welderen.mjkd.activity.GroupedContactActivity;
import com.welderen.mjkd.activity.MemberCenterActivity;
import com.welderen.mjkd.activity.MyCardActivity;
import com.welderen.mjkd.activity.PostsActivity;
import com.welderen.mjkd.data.CacheData;
import com.welderen.mjkd.model.ContactModel;
import com.welderen.yhh.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Clubs and their contacts. */
public class ClubTest extends AppTestBase {

	@Test
	public void memberCenterOpensClubsWhosePostsOnlyMembersSee() {
		login("13800000002");
		MemberCenterActivity center = open(MemberCenterActivity.class);
		assertEquals("企业家俱乐部", ((TextView) ((ViewGroup) center.findViewById(R.id.ll_club)).getChildAt(0))
				.getText());
		click(center, R.id.ll_club);
		ClubActivity clubs = next(center, ClubActivity.class);
		ListView list = (ListView) clubs.findViewById(R.id.lv_club);
		// The two club rows sit at positions 2 and 3, behind the rows that come before them;
		// rows() leaves out header and footer rows, so 2 counts only clubs.
		waitFor(() -> rows(list) == 2);
		assertEquals("上海企业家俱乐部", rowText(list, 2, R.id.tv_club_name));
		assertEquals("物流行业俱乐部", rowText(list, 3, R.id.tv_club_name));
		// Position 1 is not a club row and position 3 is a club this user does not belong to;
		// neither click may start a screen, and the second brings the member-only toast.
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 3, 0);
		waitFor(() -> "您不是该俱乐部成员，不能进入论坛".equals(toast()));
		assertNull(shadowOf(clubs).getNextStartedActivity());
		list.performItemClick(null, 2, 0);
		// The posts screen starts only after a reply arrives, so the wait peeks without taking the
		// intent, and next then takes it and checks its target.
		waitFor(() -> shadowOf(clubs).peekNextStartedActivity() != null);
		PostsActivity posts = next(clubs, PostsActivity.class);
		// Opening a club's posts passes the club id in the intent and also keeps it in CacheData
		// as FID with FTYPE 2; a forum section opened from the member center stores FTYPE 1
		// instead.
		assertEquals("1", posts.getIntent().getStringExtra("ID"));
		assertEquals("1", CacheData.getInstance(posts).getString("FID"));
		assertEquals(2, CacheData.getInstance(posts).getInt("FTYPE"));
		assertEquals("李娜", text(clubs, R.id.bt_user));
		// Both the user's name button and the avatar lead to the user's own card screen.
		click(clubs, R.id.bt_user);
		next(clubs, MyCardActivity.class);
		click(clubs, R.id.iv_user_icon);
		next(clubs, MyCardActivity.class);
	}

	@Test
	public void contactsListMembersUnderTheirLettersAndStoreThem() {
		login("13800000002");
		ClubActivity clubs = open(ClubActivity.class);
		click(clubs, R.id.bt_contacts);
		ContactActivity contacts = next(clubs, ContactActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.lv_contact);
		waitFor(() -> rows(list) == 4);
		// Rows that share a letter share one heading: the fourth contact is also under Z, so only
		// the third row shows the letter.
		assertEquals("L 李娜, W 王芳, Z 张伟, 赵敏", contactRows(list));
		// The contact table holds the same four names, in the order the list shows them.
		assertEquals("李娜, 王芳, 张伟, 赵敏", storedContacts());
		// CRT is set when the contacts are fetched; the pull must fetch again and store a later
		// time, so waiting for a larger value proves the refresh was persisted.
		long stored = refreshTime();
		assertTrue(stored > 0);
		pull(list);
		waitFor(() -> refreshTime() > stored);
		// Contact rows start at position 1, so position 3 opens the card of the third contact
		// listed.
		list.performItemClick(null, 3, 0);
		CardActivity card = next(contacts, CardActivity.class);
		assertEquals("张伟", text(card, R.id.tv_name));
		assertEquals("13800000001", text(card, R.id.tv_phone));
	}

	/** A short screen, so that the four contacts do not all fit and the index bar shows. */
	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void indexBarLetterBringsItsFirstContactToTheTop() {
		login("13800000002");
		ContactActivity contacts = open(ContactActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.lv_contact);
		waitFor(() -> rows(list) == 4);
		touchIndexBar(list, "Z");
		// After the jump the first visible position names the row at the top of the list; it must
		// be the first contact under Z.
		ContactModel top = (ContactModel) list.getItemAtPosition(list.getFirstVisiblePosition());
		assertEquals("张伟", top.name);
	}

	@Test
	public void contactGroupsListTheirMembers() {
		login("13800000004");
		ContactActivity contacts = open(ContactActivity.class);
		click(contacts, R.id.bt_group);
		ContactGroupActivity groups = next(contacts, ContactGroupActivity.class);
		ListView list = (ListView) groups.findViewById(R.id.lv_group);
		waitFor(() -> rows(list) == 1);
		assertEquals("物流行业俱乐部", rowText(list, 1, R.id.tv_group));
		list.performItemClick(null, 1, 0);
		GroupedContactActivity grouped = next(groups, GroupedContactActivity.class);
		ListView members = (ListView) grouped.findViewById(R.id.lv_contact);
		waitFor(() -> rows(members) == 2);
		assertEquals("Z 张伟, 赵敏", contactRows(members));
		members.performItemClick(null, 2, 0);
		CardActivity card = next(grouped, CardActivity.class);
		assertEquals("赵敏", text(card, R.id.tv_name));
	}

	@Test
	public void contactGroupsAreFetchedAgainOnlyAfterAnHour() {
		login("13800000001");
		ContactGroupActivity first = open(ContactGroupActivity.class);
		// The first open fetches the two groups and caches them under the "GroupData" key.
		waitFor(() -> rows((ListView) first.findViewById(R.id.lv_group)) == 2);
		// With the backend stopped, any fetch from now on fails with a toast, so a missing toast
		// shows that no fetch was made.
		backend.stop();
		int toasts = ShadowToast.shownToastCount();
		ContactGroupActivity cached = open(ContactGroupActivity.class);
		assertEquals(2, rows((ListView) cached.findViewById(R.id.lv_group)));
		// no fetch: the refresh bar has closed already, and no failure is told
		assertEquals("下拉刷新", text(cached, R.id.tv_refresh_msg));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets any late reply or toast post first; the count is unchanged, so the cached
		// groups were shown without a request.
		assertEquals(toasts, ShadowToast.shownToastCount());

		// an hour and a minute later
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("mjkd.db").getPath(), null, 0);
		// Moving the stored time back by 61 minutes (3,660,000 ms) makes the cached groups older
		// than an hour, so the next open fetches and, with the backend still stopped, shows the
		// network failure toast.
		db.execSQL("UPDATE cache SET time = time - ? WHERE key = ?",
				new Object[] { 61 * 60 * 1000L, "GroupData" });
		db.close();
		open(ContactGroupActivity.class);
		waitFor(() -> "网络连接失败，请检查网络".equals(toast()));
	}

	/** The contact rows, each with its letter heading when shown. */
	private static String contactRows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Positions run from 1 to rows(list), past the header at 0 and short of the footer, so
		// only contact rows are read.
		for (int i = 1; i <= rows(list); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView key = (TextView) row.findViewById(R.id.tv_pinyin_key);
			sb.append(sb.length() > 0 ? ", " : "");
			// A heading is printed only when visible, so the first Z row reads "Z" and a name
			// while the next row under Z reads just its name.
			sb.append(key.getVisibility() == View.VISIBLE ? key.getText() + " " : "");
			sb.append(((TextView) row.findViewById(R.id.tv_name)).getText());
		}
		return sb.toString();
	}

	/** Touches the index bar at the right edge of a contact list on the given letter. */
	private static void touchIndexBar(ListView list, String letter) {
		float dp = list.getResources().getDisplayMetrics().density;
		String letters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The bar is taken to span the list's height less 10dp at the top and bottom, split evenly
		// among the 27 entries "#" then A to Z; at density 1 on a 200-pixel list each step is 180
		// / 27 ≈ 6.67.
		float step = (list.getHeight() - 20 * dp) / letters.length();
		// The touch lands in the middle of the letter's slot: Z has index 26, so y = 10 + 6.67 ×
		// 26.5 ≈ 186.7 in that example.
		float y = 10 * dp + step * (letters.indexOf(letter) + 0.5f);
		// 20dp inside the right edge, where the index bar is touched.
		float x = list.getWidth() - 20 * dp;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// the finger rests a moment: the list lays out where the letter sent it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Idling after the release lets the scroll finish and the list settle before the caller
		// reads its top row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Names stored in the contact database, in the order stored. */
	private static String storedContacts() {
		// The table is opened read-only straight from the app's database file, so the check sees
		// what was persisted rather than what the adapter holds.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("mjkd.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT name FROM contact ORDER BY _id", null)) {
			while (c.moveToNext()) {
				sb.append(sb.length() > 0 ? ", " : "").append(c.getString(0));
			}
		}
		db.close();
		return sb.toString();
	}

	/** When the contacts were last fetched (CacheData "CRT"). */
	private static long refreshTime() {
		// Reads the same "cache_data" preferences that CacheData uses, in private mode 0; it gives
		// 0 until the contacts were first fetched, which is why the test first asserts a positive
		// time.
		return RuntimeEnvironment.getApplication().getSharedPreferences("cache_data", 0).getLong("CRT", 0);
	}
}
