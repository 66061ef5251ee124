/*
 * Boots the app from its start screen against the backend that AppTestBase starts for each run,
 * and prints the home screen to standard output instead of asserting on it. It waits for the start
 * screen to finish and hand over to MainActivity, then waits for the notice fetch to end. It then
 * prints the title bar, each notice, the banner text, the picture behind every tile and the link
 * texts.
 */
package com.welderen.mjkd;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.welderen.mjkd.activity.MainActivity;
import com.welderen.mjkd.activity.StartActivity;
import com.welderen.mjkd.adapter.NoticeAdapter;
import com.welderen.mjkd.model.NoticeModel;
import com.welderen.mjkd.weidget.NoticeGallery;
import com.welderen.yhh.R;

import org.junit.Test;

/**
 * Starts the app as its launcher would, against the stand-in backend, and prints the home screen.
 * Not a test: run it with `mvn -q test -Dtest=AppLauncher`.
 */
public class AppLauncher extends AppTestBase {

	@Test
	public void start() {
		StartActivity start = open(StartActivity.class);
		// The start screen's next intent is read by next only after the start screen has begun
		// finishing, so the intent has been sent by then; next also checks that it targets
		// MainActivity.
		waitFor(() -> start.isFinishing());
		MainActivity main = next(start, MainActivity.class);
		NoticeGallery gallery = (NoticeGallery) main.findViewById(R.id.gl_notice);
		NoticeAdapter notices = (NoticeAdapter) gallery.getAdapter();
		// Notices arrive through the main looper from a worker thread; once isRequest turns false
		// the fetch has ended, so getRealCount and getItem no longer change while being printed.
		waitFor(() -> !notices.isRequest());
		System.out.println("Home screen (" + main.getClass().getSimpleName() + ")");
		System.out.println("  title bar: " + text(main, R.id.bt_check_in));
		System.out.println("  notices (" + notices.getRealCount() + "):");
		for (int i = 0; i < notices.getRealCount(); i++) {
			NoticeModel n = notices.getItem(i);
			System.out.println("    " + (i + 1) + ". " + n.notice_title + ": " + n.notice_content + " [" + n.notice_pic + "]");
		}
		// Whichever of the loading text or the notice title is visible gets printed, so an empty
		// or failed fetch still prints a banner line.
		boolean loading = main.findViewById(R.id.tv_notice_loading).getVisibility() == View.VISIBLE;
		System.out.println("  banner shows: " + text(main, loading ? R.id.tv_notice_loading : R.id.tv_notice_title));
		System.out.print("  tiles:");
		for (int id : new int[] { R.id.iv_wangyu, R.id.iv_course, R.id.iv_video, R.id.iv_forum, R.id.iv_product }) {
			// The drawable's shadow gives the resource id it was created from, so the tile's
			// picture is named by its resource entry rather than by comparing bitmaps.
			int picture = shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
			System.out.print(" " + main.getResources().getResourceEntryName(id) + "=" + main.getResources().getResourceEntryName(picture));
		}
		System.out.println();
		System.out.println("  links: " + text(main, R.id.tv_about) + " | " + text(main, R.id.tv_weixin) + " | " + text(main, R.id.tv_individual));
	}
}
