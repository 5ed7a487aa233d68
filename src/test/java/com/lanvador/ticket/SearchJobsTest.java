/*
 * Robolectric tests that drive the home screen (ShouyeActivity) through picking places, reading
 * the location, swapping the route, choosing dates, searching, replaying recent searches,
 * filtering, sorting, the map and the ad carousel, all against the in-process server that
 * TestSupport starts. Most steps follow one pattern: click a view, check the request code of the
 * screen that was started for a result, launch that screen, act on it, then hand its result back
 * with TestSupport.deliverResult. Asynchronous work is awaited by idling the main looper in
 * TestSupport.waitUntil. The tests share several pieces of static or app-wide state:
 * HttpClientUtil.SERVER, CityGeocoder.locality and the run list search.mApplication.bancis, which
 * setUp and tearDown reset or drain.
 */
package com.lanvador.ticket;

import static com.lanvador.ticket.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.lanvador.ticket.activity.MainActivity;
import com.lanvador.ticket.activity.MapActivity;
import com.lanvador.ticket.activity.PlaceShowActivity;
import com.lanvador.ticket.activity.SearchActivity;
import com.lanvador.ticket.activity.SearchFilterActivity;
import com.lanvador.ticket.activity.SearchTimeActivity;
import com.lanvador.ticket.activity.ShouyeActivity;
import com.lanvador.ticket.activity.WebViewActivity;
import com.lanvador.ticket.entity.Banci;
import com.lanvador.ticket.util.DateUtils;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.view.bannerview.CycleViewPager;
import com.lanvador.ticket.view.calendarView.DateSelectedActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Home and search jobs: places, location, exchange, dates, search, recent searches, filters, sort, map, ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchJobsTest.CityGeocoder.class)
public class SearchJobsTest {

	/** Android's Geocoder names the city of any point: {@link #locality}. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * The city that every geocoded point resolves to. setUp clears it, so a test that never
		 * calls locateIn gets one address with a null locality.
		 */
		static String locality;

		/**
		 * Reports the geocoder as available, so code that checks Geocoder.isPresent goes on to
		 * look up the city.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores the coordinates and max and returns exactly one address, so the located city
		 * depends only on locality.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address address = new Address(Locale.CHINA);
			address.setLocality(locality);
			return Collections.singletonList(address);
		}
	}

	@Before
	public void setUp() {
		// Clears the city so one set by an earlier test's locateIn does not carry over into this
		// test.
		CityGeocoder.locality = null;
		// Starts the server on first use and points HttpClientUtil.SERVER back at it, undoing any
		// test that left it on another address.
		TestSupport.server();
	}

	@After
	public void tearDown() {
		// Lets queued AsyncTasks finish and unregisters the SMS handlers so nothing from this test
		// runs into the next one.
		TestSupport.endTest();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void picksStartAndEndFromHotCitiesThenExchangesThem() {
		ShouyeActivity home = home();
		// Request code 10 opens the start-place picker, and the picked city is also saved under
		// place_city_choose.
		PlaceShowActivity place = pickPlace(home, R.id.tv_shouye_start_place, 10, "深圳");
		assertEquals("深圳", FileUtils.getFromFile(place, "place_city_choose"));
		// The hot-city grid holds five buttons.
		assertEquals(5, ((ViewGroup) place.findViewById(R.id.ll_place_show_button)).getChildCount());
		// Request code 11 opens the end-place picker.
		pickPlace(home, R.id.tv_shouye_end_place, 11, "广州");
		assertEquals("深圳", text(home, R.id.tv_shouye_start_place));
		assertEquals("广州", text(home, R.id.tv_shouye_end_place));

		home.findViewById(R.id.iv_shouye_exchange).performClick();
		assertEquals("广州", text(home, R.id.tv_shouye_start_place));
		assertEquals("深圳", text(home, R.id.tv_shouye_end_place));

		// Back on Home from the date picker, no place field changes: 搜索 searches the swapped route.
		pickDate(home, R.id.btn_shouye_date, 2);
		// Runs onResume again, as on coming back from the date picker, to show that resuming does
		// not reset the swapped places.
		new Instrumentation().callActivityOnResume(home);
		assertEquals("广州", text(home, R.id.tv_shouye_start_place));
		assertEquals("深圳", text(home, R.id.tv_shouye_end_place));
		SearchActivity search = openSearch(home, R.id.btn_shouye_search);
		assertEquals("广州-深圳", text(search, R.id.tv_search_title));
		// runsOn also checks that each run starts on today + 2, the date picked above.
		assertEquals(2, runsOn(search, 2).size());
	}

	@Test
	public void locatedCityFillsStartOnHomeAndCurrentCityOnPlacePicker() {
		// Set before home() so a location and city are already there when the home screen asks for
		// them.
		locateIn("广州市");
		final ShouyeActivity home = home();
		// Locating and geocoding are asynchronous; the locality 广州市 is expected to appear as 广州.
		TestSupport.waitUntil("the located start", () -> text(home, R.id.tv_shouye_start_place).equals("广州"));

		home.findViewById(R.id.tv_shouye_end_place).performClick();
		final PlaceShowActivity place = (PlaceShowActivity) launchForResult(home, 11);
		// The current-city button fills in only after its own location lookup finishes.
		TestSupport.waitUntil("the current city", () -> text(place, R.id.btn_place_dangqian).equals("广州"));
		place.findViewById(R.id.btn_place_dangqian).performClick();
		TestSupport.deliverResult(home, place);
		assertEquals("广州", text(home, R.id.tv_shouye_end_place));
		// Picking the current city also saves it under place_city_dangqian.
		assertEquals("广州", FileUtils.getFromFile(home, "place_city_dangqian"));
	}

	@Test
	public void picksTravelDateOnHomeAndOnSearch() {
		ShouyeActivity home = home();
		// Before any pick, the home screen shows tomorrow, today + 1.
		assertEquals(show(1), text(home, R.id.btn_shouye_date));
		home.findViewById(R.id.btn_shouye_date).performClick();
		DateSelectedActivity today = (DateSelectedActivity) launchForResult(home, 12);
		// Confirming without moving the picker gives back today's label, as the wait below checks.
		today.findViewById(R.id.tv_date_selected_ok).performClick();
		TestSupport.deliverResult(home, today);
		TestSupport.waitUntil("today", () -> text(home, R.id.btn_shouye_date).equals(show(0)));
		pickDate(home, R.id.btn_shouye_date, 2);
		assertEquals(show(2), text(home, R.id.btn_shouye_date));

		SearchActivity search = search(home, "深圳", "广州");
		// The search screen takes over the date chosen on home.
		assertEquals(show(2), text(search, R.id.btn_filter_date));
		assertEquals(5, runsOn(search, 2).size());

		// Changing the date on the search screen reloads the runs for the new day.
		pickDate(search, R.id.btn_filter_date, 3);
		waitForRunsOn(search, 3);
		assertEquals(show(3), text(search, R.id.btn_filter_date));
	}

	@Test
	public void searchesRunsAndMovesDayWithinTodayAndThreeDaysAhead() {
		SearchActivity search = search(home(), "深圳", "广州");
		assertEquals("深圳-广州", text(search, R.id.tv_search_title));
		List<Banci> runs = runsOn(search, 1);
		// Five runs for 深圳-广州 tomorrow; the first boards at 福田站 and its row shows 07:30.
		assertEquals(5, runs.size());
		assertEquals("福田站", runs.get(0).getStartStop());
		TextView first = (TextView) rows(search).get(0).findViewById(R.id.tv_listitem_banci_start_time);
		assertEquals("07:30", first.getText().toString());

		// From tomorrow, 前一天 moves to today and loads that day's runs.
		dayButton(search, R.id.tv_search_qianyitian, 0);
		// A second tap would go below today, so it is refused with a toast and the date stays at
		// today.
		search.findViewById(R.id.tv_search_qianyitian).performClick();
		TestSupport.waitForToast("日期不能低于今天");
		assertEquals(show(0), text(search, R.id.btn_filter_date));
		// A login lets tapping a run open the order screen, so its date_show extra can be read.
		TestSupport.loginAs("13800000401", "secret1");
		assertEquals(show(0), dateOfOrderScreen(search));

		// Three taps of 后一天 move from today to days 1, 2 and 3, each reloading the runs.
		for (int day = 1; day <= 3; day++) {
			dayButton(search, R.id.tv_search_houyitian, day);
		}
		// A fourth tap would pass three days ahead and is refused, leaving day 3.
		search.findViewById(R.id.tv_search_houyitian).performClick();
		TestSupport.waitForToast("日期不能大于3天");
		assertEquals(show(3), text(search, R.id.btn_filter_date));
		assertEquals(show(3), dateOfOrderScreen(search));
		assertEquals(5, runsOn(search, 3).size());
	}

	@Test
	public void retryLinkReloadsAfterAFailedQuery() {
		// The runs of this first search remain in the app-wide list that the next screen starts
		// from.
		search(home(), "深圳", "广州"); // leaves its runs in the app's shared list
		// Port 1 on localhost refuses connections, so this search's first query fails.
		SearchActivity search = searchAt("http://127.0.0.1:1/ticket/api/");
		TestSupport.waitForToast("网络太慢了，请重试");
		TextView empty = (TextView) search.findViewById(R.id.tv_search_null);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("没有查到班次，请重试", empty.getText().toString());
		filterNoMatch(search); // on the earlier screen's runs, with no list of its own
		assertEquals(View.VISIBLE, empty.getVisibility());

		// The retry link is the end of the empty view's text, so tapping its last character sets
		// it off; searchAt has already pointed the app back at the working server.
		tapLastCharacter(empty);
		waitLoaded(search);
		assertEquals(5, runsOn(search, 1).size());
		assertEquals(View.INVISIBLE, empty.getVisibility());

		HttpClientUtil.SERVER = "http://127.0.0.1:1/ticket/api/"; // 后一天 fails: no run of the day before stays listed
		ShadowToast.reset();
		search.findViewById(R.id.tv_search_houyitian).performClick();
		TestSupport.waitForToast("网络太慢了，请重试");
		// The failed load empties the shared list instead of keeping the previous day's runs.
		assertEquals(List.of(), search.mApplication.bancis);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// Restores the server before retrying, so the retry loads day 2.
		TestSupport.server();
		tapLastCharacter(empty);
		waitForRunsOn(search, 2);
		assertEquals(View.INVISIBLE, empty.getVisibility());
	}

	@Test
	public void replaysARecentSearch() {
		search(home(), "深圳", "广州");
		search(home(), "广州", "深圳");
		// Three searches are made; the newest is expected in the first recent-search slot and the
		// one before it in the second.
		search(home(), "广州", "珠海");
		ShouyeActivity home = home();
		assertEquals("广州-珠海", text(home, R.id.tv_shouye_search1));
		assertEquals("广州-深圳", text(home, R.id.tv_shouye_search2));

		SearchActivity search = openSearch(home, R.id.tv_shouye_search1);
		assertEquals("广州-珠海", text(search, R.id.tv_search_title));
		// 广州-珠海 has one run tomorrow and 广州-深圳 has two.
		assertEquals(1, runsOn(search, 1).size());

		search = openSearch(home, R.id.tv_shouye_search2);
		assertEquals("广州-深圳", text(search, R.id.tv_search_title));
		// A replayed search opens on tomorrow.
		assertEquals(show(1), text(search, R.id.btn_filter_date));
		assertEquals(2, runsOn(search, 1).size());
		// Day buttons work on a replayed search as on a fresh one.
		dayButton(search, R.id.tv_search_houyitian, 2);
	}

	@Test
	public void filtersRunsByBoardingAndAlightingStop() {
		SearchActivity search = search(home(), "深圳", "广州");
		search.findViewById(R.id.ll_search_filter).performClick();
		// Request code 40 opens the stop filter, which lists the boarding stops first.
		SearchFilterActivity filter = (SearchFilterActivity) launchForResult(search, 40);
		assertEquals(List.of("福田站", "罗湖站", "宝安站"), rowTexts(filter, R.id.tv_listitem_station_name));
		// Row 0 is 福田站; the end tab then lists the alighting stops, where row 1 is 体育中心.
		rows(filter).get(0).performClick();
		filter.findViewById(R.id.tv_search_filter_end).performClick();
		assertEquals(List.of("天河站", "体育中心", "广州东站"), rowTexts(filter, R.id.tv_listitem_station_name));
		rows(filter).get(1).performClick();
		filter.findViewById(R.id.tv_search_filter_confirm).performClick();
		TestSupport.deliverResult(search, filter);

		// Only the 07:30 and 13:30 runs board at 福田站 and stop at 体育中心.
		assertEquals(List.of("07:30", "13:30"), rowTexts(search, R.id.tv_listitem_banci_start_time));
		assertEquals(List.of("福田站", "福田站"), rowTexts(search, R.id.tv_listitem_banci_start_stop));

		// 深圳-珠海 has no runs, so the filter opened for it has no stops to list.
		search(home(), "深圳", "珠海"); // no runs, so its stop lists are empty
		// Launched directly with the city extras, because a search with no runs refuses to open
		// the filter.
		filter = (SearchFilterActivity) TestSupport.launch(new Intent(search, SearchFilterActivity.class)
				.putExtra("start_city", "深圳").putExtra("end_city", "珠海"));
		TestSupport.waitForToast("该班次无上下车点");
		assertEquals(List.of(), rowTexts(filter, R.id.tv_listitem_station_name));
	}

	@Test
	public void filtersRunsByDepartureTimeBand() {
		SearchActivity search = search(home(), "深圳", "广州");
		List<String> all = filterTime(search, R.id.cb_search_time1);
		// The cb_search_time1 band keeps all five departures.
		assertEquals(List.of("07:30", "09:00", "13:30", "18:00", "22:30"), all);
		// The cb_search_time3 band keeps only the two morning departures.
		assertEquals(List.of("07:30", "09:00"), filterTime(search, R.id.cb_search_time3));
	}

	@Test
	public void sortsRunsByDepartureTime() {
		SearchActivity search = search(home(), "深圳", "广州");
		// The first tap sorts latest first, and the label then names the order the next tap will
		// give.
		search.findViewById(R.id.ll_search_from).performClick();
		assertEquals(List.of("22:30", "18:00", "13:30", "09:00", "07:30"),
				rowTexts(search, R.id.tv_listitem_banci_start_time));
		assertEquals("从早到晚", text(search, R.id.tv_search_from));
		// The second tap goes back to earliest first, and the label switches to the other order.
		search.findViewById(R.id.ll_search_from).performClick();
		assertEquals("07:30", rowTexts(search, R.id.tv_listitem_banci_start_time).get(0));
		assertEquals("从晚到早", text(search, R.id.tv_search_from));
	}

	@Test
	public void showsTheRouteOnTheMap() {
		SearchActivity search = search(home(), "深圳", "广州");
		search.findViewById(R.id.tv_search_filter_map).performClick();
		MapActivity map = (MapActivity) TestSupport.next(search);
		MapView view = (MapView) map.findViewById(R.id.mv_map);
		// The map view's content description carries the route title and both ends.
		assertEquals("深圳 → 广州\n起点：深圳\n终点：广州", view.getContentDescription().toString());
	}

	@Test
	public void adCarouselOpensTheTappedAdInWebView() {
		ShouyeActivity home = home();
		CycleViewPager ads = (CycleViewPager) home.getFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content);
		// The first child of the carousel fragment's root view holds the ad pages.
		final ViewGroup pages = (ViewGroup) ((ViewGroup) ads.getView()).getChildAt(0);
		TestSupport.waitUntil("the ads", () -> pages.getChildCount() > 0);
		// Five page views for three ads; the test treats index 1 as ad 1.
		assertEquals(3 + 2, pages.getChildCount());
		final ImageView shown = (ImageView) pages.getChildAt(1);
		// The ad images load asynchronously; the pixel check tells ad 1's image apart from a
		// placeholder.
		TestSupport.waitUntil("ad 1's image (colour e8553b)", () -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10) == 0xFFE8553B);

		pages.getChildAt(1).performClick();
		WebViewActivity web = (WebViewActivity) TestSupport.next(home);
		// The ad link is the server's base URL with /api/ replaced by /ad/1.html.
		String link = TestSupport.server().baseUrl().replace("/api/", "/ad/1.html");
		assertEquals(link, web.getIntent().getStringExtra("url"));
		assertEquals(link, shadowOf((WebView) web.findViewById(R.id.wv_web_view)).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void placePickerDownloadsCitiesWhenNoneSavedAndLocatesAgainBackFromTheSettings() {
		// Built without home(), which would wait for a saved city list; here the picker opens
		// before any city is saved.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShouyeActivity home = (ShouyeActivity) TestSupport.openTab(main, 0);
		home.findViewById(R.id.tv_shouye_start_place).performClick();
		// The controller is kept so the picker's lifecycle can be driven when coming back from the
		// settings.
		ActivityController<PlaceShowActivity> controller = Robolectric.buildActivity(PlaceShowActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup();
		final PlaceShowActivity place = controller.get();
		final ViewGroup grid = (ViewGroup) place.findViewById(R.id.ll_place_show_button);
		// The grid starts empty and fills only once the city download finishes.
		assertEquals(0, grid.getChildCount());
		TestSupport.waitUntil("the downloaded cities", () -> grid.getChildCount() == 5);

		// No location permission or fix has been set up yet, so locating fails with this toast and
		// the location settings screen is opened.
		TestSupport.waitUntil("no location", () -> ShadowToast.showedToast("获取当前定位失败，请允许app使用定位权限"));
		TestSupport.waitUntil("the settings screen", () -> shadowOf(place).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(place).getNextStartedActivity().getAction());
		// With no current city known, the button returns nothing and the picker stays open.
		place.findViewById(R.id.btn_place_dangqian).performClick(); // no city yet: nothing to return
		assertFalse(place.isFinishing());

		locateIn("广州市"); // turned on in the settings, then back
		// Pausing through resuming plays back a return from the settings screen, which makes the
		// picker try to locate again.
		controller.pause().stop().restart().resume();
		TestSupport.waitUntil("the current city", () -> text(place, R.id.btn_place_dangqian).equals("广州"));
		place.findViewById(R.id.btn_place_dangqian).performClick();
		TestSupport.deliverResult(home, place);
		assertEquals("广州", text(home, R.id.tv_shouye_start_place));
		assertEquals("广州", FileUtils.getFromFile(home, "place_city_dangqian"));
	}

	@Test
	public void filtersAndSortRefuseAnEmptyListAndRetryRestoresTheRunsAfterNoMatch() {
		SearchActivity search = search(home(), "深圳", "广州");
		// The cb_search_time2 band matches none of the five runs.
		filterTime(search, R.id.cb_search_time2);
		TestSupport.waitForToast("该时间段无班次");
		// Once the list is empty, the stop filter, the time filter and the sort each refuse with
		// the same toast.
		for (int id : new int[] { R.id.ll_search_filter, R.id.ll_search_start, R.id.ll_search_from }) {
			ShadowToast.reset();
			search.findViewById(id).performClick();
			TestSupport.waitForToast("当前无班次筛选");
		}

		search = search(home(), "深圳", "广州");
		// A stop pair that no run serves also empties the shared list.
		filterNoMatch(search);
		assertEquals(0, search.mApplication.bancis.size());
		TextView empty = (TextView) search.findViewById(R.id.tv_search_null);
		assertEquals(View.VISIBLE, empty.getVisibility());

		// Retrying reloads every run, not only the filtered ones.
		tapLastCharacter(empty); // 请重试 brings all the runs back
		waitLoaded(search);
		assertEquals(View.VISIBLE, search.findViewById(R.id.xListView_search).getVisibility());
		assertEquals(5, rows(search).size());
	}

	@Test
	public void aFirstLoadWithEmptyDataShowsTheEmptyView() throws Exception {
		// Port 0 lets the system pick a free port; every path answers code 0 with an empty data
		// string.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			byte[] body = "{\"code\":0,\"msg\":\"\",\"data\":\"\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		empty.start();
		try {
			SearchActivity search = searchAt("http://127.0.0.1:" + empty.getAddress().getPort() + "/ticket/api/");
			assertEquals(View.VISIBLE, search.findViewById(R.id.tv_search_null).getVisibility());
			assertEquals(View.INVISIBLE, search.findViewById(R.id.xListView_search).getVisibility());
		} finally {
			// Stops at once, with no delay for open exchanges.
			empty.stop(0);
		}
	}

	@Test
	public void aPullAfterAFailedFirstLoadListsTheRuns() {
		// The first load fails, leaving the empty view shown.
		final SearchActivity search = searchAt("http://127.0.0.1:1/ticket/api/");
		// Touch events at x 100 run from y 10 down to y 610, a 600-pixel pull that triggers the
		// list's refresh; by then searchAt has restored the working server.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 610 },
				{ MotionEvent.ACTION_UP, 610 } }) {
			search.findViewById(R.id.xListView_search).onTouchEvent(MotionEvent.obtain(0, 0, move[0], 100, move[1], 0));
		}
		TestSupport.waitUntil("the runs", () -> rows(search).size() == 5);
		assertEquals(View.INVISIBLE, search.findViewById(R.id.tv_search_null).getVisibility());
	}

	@Test
	public void compareTimeCountsWholeMinutesHoursDaysAndYears() {
		// 40 seconds rounds down to 0 minutes.
		assertEquals("0分钟前", ago("2015-03-01 10:30:40", "2015-03-01 10:30:00"));
		// Across midnight, 22:00 to 02:00 counts as 4 hours.
		assertEquals("4小时前", ago("2015-02-01 02:00:00", "2015-01-31 22:00:00"));
		// 2 days and 4 hours shows as 2 days, and 1 year and 3 months below as 1 year.
		assertEquals("2天前", ago("2016-01-01 12:00:00", "2015-12-30 08:00:00"));
		assertEquals("1年前", ago("2016-06-01 08:00:00", "2015-03-01 08:00:00"));
	}

	@Test
	public void serverRefusesADateBeyondThreeDays() {
		// The picker itself allows day 10; it is the server that refuses it, and the label still
		// shows the picked day.
		SearchActivity search = search(home(), "深圳", "广州");
		pickDate(search, R.id.btn_filter_date, 10);
		TestSupport.waitForToast("只能购买今天起3天内的车票");
		assertEquals(show(10), text(search, R.id.btn_filter_date));
	}

	// ------------------------------------------------------------------ helpers

	private static ShouyeActivity home() {
		// Opens tab 0, the home screen, with MainActivity as its parent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ShouyeActivity home = (ShouyeActivity) TestSupport.openTab(main, 0);
		// Waits until the city list is saved, so the place pickers have their hot-city buttons.
		TestSupport.waitUntil("the cities", () -> FileUtils.getFromFile(home, "Json_city_array").length() > 0);
		return home;
	}

	/** Searches 深圳-广州 while the app talks to the given server, then points it back. */
	private static SearchActivity searchAt(String server) {
		ShouyeActivity home = home();
		// Set after home(), so the city download above still used the working server.
		HttpClientUtil.SERVER = server;
		try {
			return search(home, "深圳", "广州");
		} finally {
			// Runs even when the search fails, so a later retry or test reaches the working
			// server.
			TestSupport.server();
		}
	}

	/** Filters by 宝安站 and 体育中心: 宝安站's one run does not stop at 体育中心. */
	private static void filterNoMatch(SearchActivity search) {
		search.findViewById(R.id.ll_search_filter).performClick();
		SearchFilterActivity filter = (SearchFilterActivity) launchForResult(search, 40);
		// Row 2 of the boarding stops is 宝安站 and row 1 of the alighting stops is 体育中心, the orders
		// checked in the stop-filter test.
		rows(filter).get(2).performClick();
		filter.findViewById(R.id.tv_search_filter_end).performClick();
		rows(filter).get(1).performClick();
		filter.findViewById(R.id.tv_search_filter_confirm).performClick();
		TestSupport.deliverResult(search, filter);
	}

	private static String ago(String later, String earlier) {
		return DateUtils.compareTime(DateUtils.getDate(later), DateUtils.getDate(earlier));
	}

	private static void locateIn(String city) {
		CityGeocoder.locality = city;
		Context app = RuntimeEnvironment.getApplication();
		// Granting both location permissions on the application makes them visible to every
		// screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// These coordinates are never geocoded for real, because CityGeocoder ignores them.
		location.setLatitude(23.13);
		location.setLongitude(113.26);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The app can read the fix through the last known GPS location, with the provider switched
		// on.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Starts the screen the activity started for a result, checking the request code. */
	private static Activity launchForResult(Activity from, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Fails the test if the screen was started for some other purpose.
		assertEquals(requestCode, started.requestCode);
		return TestSupport.launch(started.intent);
	}

	private static PlaceShowActivity pickPlace(ShouyeActivity home, int field, int requestCode, String city) {
		home.findViewById(field).performClick();
		PlaceShowActivity place = (PlaceShowActivity) launchForResult(home, requestCode);
		ViewGroup grid = (ViewGroup) place.findViewById(R.id.ll_place_show_button);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only the button whose text equals city is clicked; if no button matches, nothing is
			// clicked and the picker returns no city.
			if (((Button) grid.getChildAt(i)).getText().toString().equals(city)) {
				grid.getChildAt(i).performClick();
			}
		}
		TestSupport.deliverResult(home, place);
		return place;
	}

	/** Picks today + days in the date picker that the button opens. */
	private static void pickDate(Activity from, int button, int days) {
		from.findViewById(button).performClick();
		DateSelectedActivity dates = (DateSelectedActivity) launchForResult(from, 12);
		// The DatePicker counts months from 0, so May goes in as 4.
		LocalDate d = LocalDate.now().plusDays(days);
		((DatePicker) dates.findViewById(R.id.dp_date_selected)).updateDate(d.getYear(), d.getMonthValue() - 1,
				d.getDayOfMonth());
		// Changing the date finishes the picker at once, with no confirm tap.
		assertTrue(dates.isFinishing());
		TestSupport.deliverResult(from, dates);
		// The condition holds at once, so this just idles the main looper one time, running what
		// the delivered result posted.
		TestSupport.waitUntil("the date shown", () -> true);
	}

	private static SearchActivity search(ShouyeActivity home, String start, String end) {
		pickPlace(home, R.id.tv_shouye_start_place, 10, start);
		pickPlace(home, R.id.tv_shouye_end_place, 11, end);
		return openSearch(home, R.id.btn_shouye_search);
	}

	/** Taps 搜索 or a recent search on Home and waits for the runs it opens. */
	private static SearchActivity openSearch(ShouyeActivity home, int button) {
		home.findViewById(button).performClick();
		SearchActivity search = (SearchActivity) TestSupport.next(home);
		waitLoaded(search);
		return search;
	}

	private static void waitLoaded(final SearchActivity search) {
		// The dialog closes once a load finishes, whether it succeeded or failed.
		TestSupport.waitUntil("the runs", () -> !search.mLoadingDialog.isShowing());
	}

	/** The runs shown, checking that they run on today + days. */
	private static List<Banci> runsOn(SearchActivity search, int days) {
		List<Banci> runs = search.mApplication.bancis;
		for (Banci run : runs) {
			// LocalDate.toString gives yyyy-MM-dd, so each run's start time must begin with that
			// day; an empty list passes unchecked.
			assertTrue(run.getStartTime(), run.getStartTime().startsWith(LocalDate.now().plusDays(days).toString()));
		}
		return runs;
	}

	private static void waitForRunsOn(final SearchActivity search, final int days) {
		final String date = LocalDate.now().plusDays(days).toString();
		// Waiting on the first run's date tells a finished reload from the previous day's runs
		// still in the list.
		TestSupport.waitUntil("the runs of " + date, () -> search.mApplication.bancis.size() > 0
				&& search.mApplication.bancis.get(0).getStartTime().startsWith(date));
	}

	/** Taps 前一天 or 后一天 and checks the date becomes today + days and its runs are loaded. */
	private static void dayButton(SearchActivity search, int button, int days) {
		search.findViewById(button).performClick();
		assertEquals(show(days), text(search, R.id.btn_filter_date));
		waitForRunsOn(search, days);
	}

	/** Taps the first run and returns the date the order screen is given to show. */
	private static String dateOfOrderScreen(SearchActivity search) {
		View row = rows(search).get(0);
		ListView list = (ListView) search.findViewById(R.id.xListView_search);
		// The first data row's position comes after the header views.
		int position = list.getHeaderViewsCount();
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// The date the order screen would be opened with, read from the intent the tap started.
		return shadowOf(search).getNextStartedActivity().getStringExtra("date_show");
	}

	/** Picks a band in the time filter and returns the departure times then shown. */
	private static List<String> filterTime(SearchActivity search, int band) {
		search.findViewById(R.id.ll_search_start).performClick();
		// Request code 41 opens the time filter.
		SearchTimeActivity time = (SearchTimeActivity) launchForResult(search, 41);
		time.findViewById(band).performClick();
		time.findViewById(R.id.tv_search_time_confirm).performClick();
		TestSupport.deliverResult(search, time);
		return rowTexts(search, R.id.tv_listitem_banci_start_time);
	}

	/** The label the app gives today + days, e.g. "5月8日 星期日". */
	private static String show(int days) {
		LocalDate d = LocalDate.now().plusDays(days);
		// For a day with month 5 and day 8 that is a Sunday, getValue is 7, index 6 gives 日, and
		// the label is "5月8日 星期日".
		return d.getMonthValue() + "月" + d.getDayOfMonth() + "日 星期" + "一二三四五六日".charAt(d.getDayOfWeek().getValue() - 1);
	}

	/** A finger tap on the last character of the text, as on a device. */
	private static void tapLastCharacter(TextView view) {
		// A width of at most 480 and no height limit lay out the whole text, so getLayout is not
		// null.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Layout layout = view.getLayout();
		// The last character spans offsets length - 1 to length; its midpoint along x and the
		// middle of its line along y form the tap point.
		int offset = view.getText().length() - 1;
		int line = layout.getLineForOffset(offset);
		float x = view.getTotalPaddingLeft()
				+ (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
		float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		// A DOWN then an UP at the same point makes a tap that the text's clickable span receives.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
	}

	/** The data rows of the screen's list, laid out as Android would draw them. */
	private static List<View> rows(Activity activity) {
		ListView list = (ListView) firstOf(activity.getWindow().getDecorView(), ListView.class);
		// A 480 by 4000 layout lets the list create rows for every item, not only those a small
		// screen would show.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getFirstVisiblePosition() + i;
			// Adapter positions below the header count or at or past count minus footers belong to
			// header and footer views, so those are skipped.
			if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount()) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static List<String> rowTexts(Activity activity, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(activity)) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static View firstOf(View view, Class<?> type) {
		// A ListView that is not VISIBLE is passed over, though its children are still searched;
		// on the search screen this skips a hidden list.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Depth-first in child order, so the first match in that order wins.
				View found = firstOf(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
