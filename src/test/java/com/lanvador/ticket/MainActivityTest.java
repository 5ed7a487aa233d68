/*
 * Checks that the main screen's tab host maps its three tab indexes to the home, order-query and
 * mine screens, then waits for the home screen to load its city list and carousel images and
 * prints what it shows. Two recursive view-tree walkers do the inspection: one counts ImageViews
 * and one gathers visible text.
 */
package com.lanvador.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvador.ticket.activity.MainActivity;
import com.lanvador.ticket.activity.MineActivity;
import com.lanvador.ticket.activity.OrderQueryActivity;
import com.lanvador.ticket.activity.ShouyeActivity;
import com.lanvador.ticket.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The start: the launcher against the replacement server; prints what the home tab shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		// Runs after every test, whatever its outcome, so cleanup in TestSupport happens even when
		// an assertion fails.
		TestSupport.endTest();
	}

	@Test
	public void opensWithThreeTabsAndShowsHome() {
		// Started before the activity is built, because the home tab begins loading its cities and
		// ads as soon as it is set up.
		TestSupport.server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		String[] screens = { ShouyeActivity.class.getName(), OrderQueryActivity.class.getName(),
				MineActivity.class.getName() };
		// Each index is selected in turn, and its tab spec's intent must name the matching class:
		// 0 is home, 1 is order query, 2 is mine. The other tests open tabs by these indexes.
		for (int i = 0; i < screens.length; i++) {
			tabs.setCurrentTab(i);
			assertEquals(screens[i], shadowOf(shadowOf(tabs).getCurrentTabSpec())
					.getContentAsIntent().getComponent().getClassName());
		}

		final ShouyeActivity home = (ShouyeActivity) TestSupport.openTab(main, 0);
		// Both parts must hold: the city JSON cached under "Json_city_array" is non-empty, and the
		// carousel fragment holds at least one image.
		TestSupport.waitUntil("the cities and ads", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return FileUtils.getFromFile(home, "Json_city_array").length() > 0
						&& countImages(carousel(home)) > 0;
			}
		});
		StringBuilder shown = new StringBuilder();
		collectText(home.getWindow().getDecorView(), shown);
		System.out.println("Home tab shows:" + shown);
		System.out.println("Cities served: " + FileUtils.getFromFile(home, "Json_city_array"));
		System.out.println("Ad carousel: " + countImages(carousel(home))
				+ " pages (the ads served, with the last and the first repeated for the loop)");
		// Only this one label is asserted; the printed output is there for a reader.
		assertTrue(shown.toString().contains("搜索"));
	}

	/**
	 * Finds the carousel fragment by its container id and returns its root view, which countImages
	 * then searches.
	 */
	private static View carousel(ShouyeActivity home) {
		return home.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content)
				.getView();
	}

	/**
	 * Counts the view itself if it is an ImageView, plus every descendant. For example, a group
	 * holding two images and one text gives 2.
	 */
	private static int countImages(View view) {
		int count = view instanceof ImageView ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += countImages(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}

	private static void collectText(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped with its whole subtree, so text in hidden parts is
		// never collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped so the output has no blank lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
