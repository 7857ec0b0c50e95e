/*
 * Robolectric tests of the launcher's home activity, driven through its static API: the pages it
 * starts with, flipping to the next page, page order kept across a restart, and an activity result
 * routed back to the page that asked for it. Each test starts the activity with Launch and then
 * reads the static state that SsLauncherActivity exposes.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SsLauncherActivityTest {

	@Test
	public void startsFromTheHomeIntentOnTheHomePage() throws Exception {
		SsLauncherActivity a = Launch.home();
		assertSame(a, SsLauncherActivity.activity);
		assertEquals(6, SsLauncherActivity.getPageCount());
		assertTrue(SsLauncherActivity.getPageInfoAt(0).page instanceof CoverPage);
		// Right after start, the index the launcher reports as home must also be the current
		// index, and that page's view must be on screen.
		assertEquals(SsLauncherActivity.getHome(), SsLauncherActivity.getCurrentIndex());
		View home = (View) SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getHome()).page;
		assertTrue(home.isShown());
	}

	@Test
	public void flipsToTheNextPage() throws Exception {
		Launch.home();
		// The expected index comes from getNext before the move, so the test follows the
		// launcher's own rule for the next page instead of assuming current plus one.
		int next = SsLauncherActivity.getNext(SsLauncherActivity.getCurrentIndex());
		SsLauncherActivity.moveToRight();
		Launch.idle();
		assertEquals(next, SsLauncherActivity.getCurrentIndex());
	}

	@Test
	public void pagesSavedByOneStartComeBackInTheNext() throws Exception {
		ActivityController<? extends Activity> first = Launch.home(Launch.homeIntent());
		SsLauncherActivity.movePage(1, 3);
		String moved = SsLauncherActivity.getPageInfoAt(3).label;
		// The first instance runs its full stop sequence before the second start, and the second
		// start must then read the moved order back.
		first.pause().stop().destroy();

		Launch.home();
		assertEquals(6, SsLauncherActivity.getPageCount());
		assertEquals(moved, SsLauncherActivity.getPageInfoAt(3).label);
	}

	@Test
	public void aResultStartedWithAPageIndexReachesThatPage() throws Exception {
		SsLauncherActivity a = Launch.home();
		final int[] got = new int[2];
		int index = SsLauncherActivity.indexOf(a.getString(R.string.labelCredits));
		SsLauncherActivity.PageInfo info = SsLauncherActivity.getPageInfoAt(index);
		// The page at that index is replaced by a subclass that records the request code and item
		// index it receives.
		info.page = new CreditsPage(a, info.label) {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data, int itemIndex, boolean orientationChanged) {
				got[0] = requestCode;
				got[1] = itemIndex;
			}
		};
		// This overload takes the page index and an item index, here 4; the asserts below show
		// that both reach the page's onActivityResult once the result arrives.
		a.startActivityForResult(new Intent(a, LabelChoiceActivity.class), R.string.pickTarget, index, 4);
		Intent started = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
		assertNotNull(started);
		org.robolectric.Shadows.shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
		assertEquals(R.string.pickTarget, got[0]);
		assertEquals(4, got[1]);
	}
}
