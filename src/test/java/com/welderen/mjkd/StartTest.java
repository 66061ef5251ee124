/*
 * Opens the app at its splash screen and waits until the splash finishes itself. It then checks
 * that the upload folder exists as a directory, and that the home screen it hands over to fills
 * its notice gallery with the served notices, first title included.
 */
package com.welderen.mjkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;

import com.welderen.frame.constant.FrameConstant;
import com.welderen.mjkd.activity.MainActivity;
import com.welderen.mjkd.activity.StartActivity;
import com.welderen.mjkd.model.NoticeModel;
import com.welderen.mjkd.weidget.NoticeGallery;
import com.welderen.yhh.R;

import java.io.File;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensHomeWithTheServedNotices() {
		StartActivity start = open(StartActivity.class);
		waitFor(() -> start.isFinishing());
		assertTrue(new File(FrameConstant.UPLOAD_FILE_DIR_PATH).isDirectory());
		MainActivity main = next(start, MainActivity.class);
		NoticeGallery gallery = (NoticeGallery) main.findViewById(R.id.gl_notice);
		// Notices arrive asynchronously, so the adapter is read only once it holds at least one.
		waitFor(() -> gallery.getAdapter().getCount() > 0);
		Adapter notices = gallery.getAdapter();
		assertEquals("春季课程开始报名", ((NoticeModel) notices.getItem(0)).notice_title);
	}
}
