/*
 * Drives the ticket app's screens under Robolectric against TicketServer, from a 深圳→广州 search
 * through passengers, child tickets, ordering, payment, e-ticket QR codes and refunds. Most tests
 * start with search, which logs in a fresh phone number, adds numbered passengers over HTTP and
 * opens the run list. Each screen is then reached by clicking views and taking the intent its
 * predecessor started, through TestSupport.next or launch. Results go back through deliverResult,
 * so the helpers depend on the order in which screens start one another. Server state is checked
 * directly through HttpClientUtil, using the token kept from the last login.
 */
package com.lanvador.ticket;

import static com.lanvador.ticket.TestSupport.text;
import static com.lanvador.ticket.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvador.ticket.activity.MainActivity;
import com.lanvador.ticket.activity.OrderCancelActivity;
import com.lanvador.ticket.activity.OrderCancelFinishActivity;
import com.lanvador.ticket.activity.OrderConfirmActivity;
import com.lanvador.ticket.activity.OrderDetailActivity;
import com.lanvador.ticket.activity.OrderDetailQRCodeActivity;
import com.lanvador.ticket.activity.OrderSearchItemActivity;
import com.lanvador.ticket.activity.PassengerAddActivity;
import com.lanvador.ticket.activity.PassengerUsuallyActivity;
import com.lanvador.ticket.activity.SearchActivity;
import com.lanvador.ticket.activity.TuipiaoShuomingActivity;
import com.lanvador.ticket.activity.XieTongPiaoActivity;
import com.lanvador.ticket.entity.Banci;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.view.XListView;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ticketserver.TicketServer;

/** Buying a ticket: run, passengers, child tickets, rules, order, Ping++ payment, e-tickets, refund. */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketJobsTest {

	/**
	 * JUnit runs this after every test, including failing ones, so TestSupport.endTest always gets
	 * its turn.
	 */
	@After
	public void tearDown() {
		TestSupport.endTest();
	}

	/**
	 * Static, so it keeps counting across the fresh instance JUnit makes for each test: every
	 * login uses a new phone, 13606060100, then 13606060101, and so on.
	 */
	private static int seq = 100;
	/**
	 * Set by the last login in this instance and used by detail; it stays null for a test that
	 * never logs in.
	 */
	private String token;

	// ------------------------------------------------------------------ jobs

	@Test
	public void choosingARunOpensTheOrderScreenWithThePassengers() {
		SearchActivity search = search(2);
		pick(search, "13:30"); // K103 has no seats
		// A sold-out run answers the tap with a toast and no order screen starts.
		assertEquals("该班次已售完", lastToast());
		assertFalse(started(search, OrderSearchItemActivity.class));

		// openRun also asserts that the screen lists exactly the two passengers added at login.
		OrderSearchItemActivity item = openRun(search, "07:30", 2);
		assertTrue(text(item, R.id.tv_order_item_time).endsWith(" 07:30"));
		assertEquals("深圳", text(item, R.id.tv_order_item_start_city));
		assertEquals("深圳福田汽车站", text(item, R.id.tv_order_finish_time));
		assertEquals("￥50", text(item, R.id.tv_order_item_fee));
		// On Robolectric's small default screen (320x470dp) two rows and the whole 提交订单 bar show.
		ListView list = (ListView) item.findViewById(R.id.xListView_order_search_item);
		// The index after the headers plus one is the second passenger row; its bottom must lie
		// within the list.
		assertTrue(list.getChildAt(list.getHeaderViewsCount() + 1).getBottom() <= list.getHeight());
		View bar = (View) item.findViewById(R.id.btn_order_submit).getParent();
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// at[1] is the bar's top in the window, so top plus height is its bottom edge, which must
		// not pass the decor view.
		assertTrue(at[1] + bar.getHeight() <= item.getWindow().getDecorView().getHeight());
		assertEquals("乘客0  13700000000", text(row(item, 0), R.id.tv_contacts_name_and_phone));
		tick(item, 0);
		tick(item, 1);
		// Two ticked passengers at ￥50 each give ￥100.
		assertEquals("￥100", text(item, R.id.tv_total_fee));
	}

	@Test
	public void addingAPassengerFromTheOrderScreenListsItToTick() {
		tick(openRun(search(2), "07:30", 2), 0); // another account's screen, left with a passenger ticked
		// The second login has no passengers, so this screen must start empty whatever was ticked
		// on the earlier one.
		OrderSearchItemActivity item = openRun(search(0), "07:30", 0);
		assertEquals(View.VISIBLE, item.findViewById(R.id.tv_add_notice).getVisibility());
		item.findViewById(R.id.btn_order_submit).performClick();
		assertEquals("请至少选择一名乘客选择", lastToast());
		item.findViewById(R.id.btn_add_passenger_order_search_item).performClick();
		ShadowActivity.IntentForResult started = shadowOf(item).getNextStartedActivityForResult();
		// The add-passenger screen is started for a result with request code 20.
		assertEquals(20, started.requestCode);
		PassengerAddActivity add = (PassengerAddActivity) TestSupport.launch(started.intent);
		save(add, "新乘客", "13911112222", "440301199001011234");
		waitFinished(add);

		// Passing the add screen's result back makes the order screen list the new passenger.
		TestSupport.deliverResult(item, add);
		assertEquals(1, rows(item));
		assertEquals("新乘客  13911112222", text(row(item, 0), R.id.tv_contacts_name_and_phone));
		tick(item, 0);
		assertEquals("￥50", text(item, R.id.tv_total_fee));
	}

	@Test
	public void childTicketsChosenOnTheirScreenReachTheOrder() throws Exception {
		OrderSearchItemActivity item = openRun(search(1), "07:30", 1);
		String trainId = trainId(item);
		// The server's remaining child count for this run, read before anything is booked.
		int before = childrenLeft(trainId);
		item.findViewById(R.id.cb_search_item_needchird).performClick();
		ShadowActivity.IntentForResult started = shadowOf(item).getNextStartedActivityForResult();
		// The child-ticket screen uses request code 21 and receives the run's trainId.
		assertEquals(21, started.requestCode);
		assertEquals(trainId, started.intent.getStringExtra("trainId"));
		XieTongPiaoActivity child = (XieTongPiaoActivity) TestSupport.launch(started.intent);
		settle(child);
		// The child screen shows the same remaining count the server reports.
		assertEquals("" + before, text(child, R.id.tv_remian_num));
		child.findViewById(R.id.tv_xietong_jia).performClick();
		child.findViewById(R.id.tv_xietong_finish).performClick();
		assertTrue(child.isFinishing());
		TestSupport.deliverResult(item, child);

		tick(item, 0);
		submit(item);
		// Booking one adult with the one child chosen lowers the server's count by exactly one.
		assertEquals(before - 1, childrenLeft(trainId));
	}

	@Test
	public void rulesAndRefundTermsOpenFromTheOrderScreen() {
		OrderSearchItemActivity item = openRun(search(0), "07:30", 0);
		item.findViewById(R.id.tv_order_item_tuigaiqianshuoming).performClick();
		Activity rules = TestSupport.next(item);
		assertTrue(rules instanceof TuipiaoShuomingActivity);
		assertEquals("售票、取票，退改签说明", text(rules, R.id.tv_tuipiao_head));
		// Only one clause of the rules text is checked, not the whole text.
		assertTrue(text(rules, R.id.tv_shuoming).contains("发车前5小时以内办理退票，须按票面额12%计收退票费"));
	}

	@Test
	public void placingAnOrderOpensItsConfirmationForTheTickedPassengers() throws Exception {
		// Three passengers are added and the first and third are ticked, so the order must hold
		// exactly those two.
		OrderSearchItemActivity item = openRun(search(3), "07:30", 3);
		tick(item, 0);
		tick(item, 2);
		OrderConfirmActivity confirm = submit(item);
		JSONObject order = detail(confirm.getIntent().getStringExtra("orderId"));
		assertEquals(order.getString("orderNo"), text(confirm, R.id.tv_order_confirm_orderid));
		assertEquals("NOTPAID", order.getString("status"));
		assertEquals("￥100", text(confirm, R.id.tv_order_confirm_totalfee));
		assertEquals("2", text(confirm, R.id.tv_order_confirm_piaoshu));
		JSONArray tickets = order.getJSONArray("list");
		assertEquals("乘客0", tickets.getJSONObject(0).getString("c_name"));
		// The order's tickets come back in list order: 乘客0, then 乘客2.
		assertEquals("乘客2", tickets.getJSONObject(1).getString("c_name"));
		ListView passengers = (ListView) confirm.findViewById(R.id.xListView_order_confirm_passenger);
		// Header and footer rows are subtracted, leaving only the passenger rows.
		assertEquals(2, passengers.getAdapter().getCount() - passengers.getHeaderViewsCount()
				- passengers.getFooterViewsCount());
	}

	@Test
	public void payingThroughPingppOpensTheOrderDetail() throws Exception {
		OrderConfirmActivity confirm = order(search(1), 1);
		OrderDetailActivity detail = pay(confirm, "alipay", "success");
		// After a successful payment the confirmation screen finishes and the detail screen is the
		// one started.
		assertTrue(confirm.isFinishing());
		assertEquals("PAID", detail(confirm.getIntent().getStringExtra("orderId")).getString("status"));
		assertEquals("订单号：" + confirm.getIntent().getStringExtra("orderNo"),
				text(detail, R.id.tv_order_detail_orderNo));
	}

	@Test
	public void orderDetailShowsTheETicketQRCodesPageByPage() throws Exception {
		OrderConfirmActivity confirm = order(search(2), 2);
		OrderDetailActivity detail = pay(confirm, "wx", "success");
		settle(detail);
		detail.findViewById(R.id.rl_order_detail_chakan).performClick();
		OrderDetailQRCodeActivity qr = (OrderDetailQRCodeActivity) TestSupport.next(detail);
		settle(qr);
		JSONArray tickets = detail(confirm.getIntent().getStringExtra("orderId")).getJSONArray("list");
		assertEquals("订单编号：" + confirm.getIntent().getStringExtra("orderNo"), text(qr, R.id.tv_qrcode_orderno));
		assertEquals("￥50", text(qr, R.id.tv_qrcode_fee));
		// Two tickets are paged: next moves 0→1, next again stays on 1, before moves 1→0, before
		// again stays on 0, and next returns to 1.
		assertEquals(tickets.getJSONObject(0).getString("code"), qrShown(qr));
		qr.findViewById(R.id.btn_qrcode_next).performClick();
		assertEquals(tickets.getJSONObject(1).getString("code"), qrShown(qr));
		qr.findViewById(R.id.btn_qrcode_next).performClick();
		assertEquals(tickets.getJSONObject(1).getString("code"), qrShown(qr));
		qr.findViewById(R.id.btn_qrcode_before).performClick();
		assertEquals(tickets.getJSONObject(0).getString("code"), qrShown(qr));
		qr.findViewById(R.id.btn_qrcode_before).performClick();
		qr.findViewById(R.id.btn_qrcode_next).performClick();
		assertEquals(tickets.getJSONObject(1).getString("code"), qrShown(qr));
	}

	@Test
	public void refundingAllTicketsShowsTheRefundedOrder() throws Exception {
		OrderConfirmActivity confirm = order(search(2), 2);
		OrderCancelActivity cancel = cancelScreen(pay(confirm, "alipay", "success"));
		// A two-ticket order shows the second refund row and hides the third.
		assertEquals(View.VISIBLE, cancel.findViewById(R.id.rl_order_cancel_2).getVisibility());
		assertEquals(View.GONE, cancel.findViewById(R.id.rl_order_cancel_3).getVisibility());
		cancel.findViewById(R.id.btn_order_cancel_all).performClick();
		refund(cancel);
		OrderCancelFinishActivity finish = (OrderCancelFinishActivity) TestSupport.next(cancel);
		settle(finish);
		String orderNo = confirm.getIntent().getStringExtra("orderNo");
		assertEquals("订单号：" + orderNo, text(finish, R.id.tv_finish_orderno));
		// All tickets were picked through btn_order_cancel_all, so both count toward the refund.
		assertEquals("票数：2张", text(finish, R.id.tv_order_finish_num));
		assertEquals("乘客0 13700000000", text(finish, R.id.tv_finish_name1));
		// Once a refund is requested the server shows the order as AUDITING rather than PAID.
		assertEquals("AUDITING", detail(confirm.getIntent().getStringExtra("orderId")).getString("status"));
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void aRunOpensOnlyAfterLogin() {
		// A negative count skips the login, so the run list is browsed by nobody.
		SearchActivity search = search(-1);
		pick(search, "07:30");
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(texts(notice.getWindow().getDecorView()).contains("请先登录"));
		// The tap gives a dialog that asks for a login, and no order screen starts.
		assertFalse(started(search, OrderSearchItemActivity.class));
	}

	@Test
	public void passengerRefusedByTheServerIsNotAdded() {
		// This test logs in directly rather than through search, since only the add screen is
		// needed.
		token = TestSupport.loginAs(phone(), "abc123");
		PassengerAddActivity add = Robolectric.buildActivity(PassengerAddActivity.class).setup().get();
		// The five-digit phone is refused with a toast, and the add screen must stay open.
		save(add, "新乘客", "12345", "440301199001011234");
		TestSupport.waitForToast("请输入正确的手机号码");
		assertFalse(add.isFinishing());
	}

	@Test
	public void orderScreenRefusesNoPassengerOrMoreThanThree() {
		OrderSearchItemActivity item = openRun(search(4), "07:30", 4);
		item.findViewById(R.id.btn_order_submit).performClick();
		assertEquals("请至少选择一名乘客选择", lastToast());
		for (int i = 0; i < 4; i++) {
			tick(item, i);
		}
		// Ticking a fourth passenger is refused straight away with a toast.
		assertEquals("一张订单最多购买三张票", lastToast());
		item.findViewById(R.id.btn_order_submit).performClick();
		// Submitting then gives a separate refusal, and no confirmation screen starts.
		assertEquals("一个订单最多只能订购3张票", lastToast());
		assertFalse(started(item, OrderConfirmActivity.class));
	}

	@Test
	public void childCountIsCappedAndItsCounterReachesTheOrder() throws Exception {
		OrderSearchItemActivity item = openRun(search(1), "09:00", 1);
		String trainId = trainId(item);
		int left = childrenLeft(trainId);
		// The loop runs left + 1 times, one tap more than the cap. With left = 3, four taps leave
		// the counter at 3 and the toast names 3.
		for (int i = 0; i <= left; i++) {
			item.findViewById(R.id.iv_search_item_childjia).performClick();
		}
		assertEquals("最多只能添加" + left + "张儿童票", lastToast());
		assertEquals("" + left, text(item, R.id.tv_search_item_childnum));
		tick(item, 0);
		item.findViewById(R.id.btn_order_submit).performClick();
		// One ticked adult with more than one child is refused when the order is submitted.
		TestSupport.waitForToast("每位成人最多携带一名儿童");
		// left − 1 taps bring the counter down from left to 1; with left = 3 that is two taps. The
		// test therefore needs at least one child seat on the 09:00 run.
		for (int i = 1; i < left; i++) {
			item.findViewById(R.id.iv_search_item_childjian).performClick();
		}
		assertEquals("1", text(item, R.id.tv_search_item_childnum));
		submit(item);
		assertEquals(left - 1, childrenLeft(trainId));
	}

	@Test
	public void screensLoadedOfflineStillWork() throws Exception {
		SearchActivity search = search(1);
		pick(search, "07:30");
		// The run screen's intent is taken from the search screen and relaunched while the server
		// can't be reached.
		Activity item = openOffline(shadowOf(search).getNextStartedActivity(), "网络连接错误，请重试");
		item.findViewById(R.id.iv_search_item_childjia).performClick();
		// With the child count never loaded, the cap shown is 0.
		assertEquals("最多只能添加0张儿童票", lastToast());

		// the frequent-passenger list: a pull after the failed first load lists them
		Activity passengers = openOffline(new Intent(RuntimeEnvironment.getApplication(),
				PassengerUsuallyActivity.class), "服务器错误，请重试");
		XListView list = (XListView) passengers.findViewById(R.id.xListView_pu);
		// openOffline has already restored SERVER, so this pull reaches the server and lists the
		// one passenger from search(1).
		list.setOnReFresh();
		TestSupport.waitUntil("the passengers", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void tickedPassengerStaysTickedAfterScrolling() {
		// Twelve passengers make the list tall enough to scroll row 0 out of view, so its row view
		// can be reused for another passenger.
		OrderSearchItemActivity item = openRun(search(12), "07:30", 12);
		tick(item, 0);
		ListView list = (ListView) item.findViewById(R.id.xListView_order_search_item);
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(100);
		}
		// This proves row 0 really left the screen before the list scrolls back.
		assertTrue(list.getFirstVisiblePosition() > 1);
		for (int i = 0; i < 20; i++) {
			list.scrollListBy(-100);
		}
		// After scrolling back, row 0 must still show its tick, whatever view now holds it.
		assertTrue(((CheckBox) row(item, 0).findViewById(R.id.iv_contacts)).isChecked());
		tick(item, 0);
		// Unticking the only ticked passenger brings the total back to ￥0.
		assertEquals("￥0", text(item, R.id.tv_total_fee));
	}

	@Test
	public void unfinishedPaymentsLeaveTheOrderUnpaidWithANotice() throws Exception {
		OrderConfirmActivity confirm = order(search(1), 1);
		// With a null result the payment screen returns its default; no detail screen opens, so
		// pay returns null.
		assertNull(pay(confirm, "alipay", null));
		// dialogText reads the second text in the newest dialog, which holds the result and its
		// messages.
		assertEquals("cancel\n您取消了订单\n订单未支付（支付SDK替身）", dialogText());
		assertNull(pay(confirm, "wx", "fail"));
		assertEquals("fail\n支付失败，请重试fail\n支付未完成（支付SDK替身）", dialogText());
		assertFalse(confirm.isFinishing());
		// Neither attempt paid, so the confirmation stays open and the server keeps the order
		// NOTPAID.
		assertEquals("NOTPAID", detail(confirm.getIntent().getStringExtra("orderId")).getString("status"));
	}

	@Test
	public void refundWithNoTicketTickedIsRefused() throws Exception {
		OrderDetailActivity detail = pay(order(search(1), 1), "alipay", "success");
		OrderCancelActivity cancel = cancelScreen(detail);
		refund(cancel);
		// Refunding with nothing ticked is refused with a toast, and no finish screen starts.
		assertEquals("请选择要退票的乘客", lastToast());
		assertFalse(started(cancel, OrderCancelFinishActivity.class));

		// Refunded on another screen: this screen's request for the same ticket is refused, and
		// unticked, its next 退票 sends nothing.
		OrderCancelActivity other = cancelScreen(detail);
		// A second refund screen for the same order ticks the first ticket and refunds it, after
		// which that screen finishes.
		other.findViewById(R.id.cb_order_cancel_1).performClick();
		refund(other);
		assertTrue(other.isFinishing());
		// The first screen was opened before that refund, so its first ticket can still be ticked
		// and sent.
		cancel.findViewById(R.id.cb_order_cancel_1).performClick();
		refund(cancel);
		assertEquals("该车票已申请退票", lastToast());
		cancel.findViewById(R.id.cb_order_cancel_1).performClick();
		refund(cancel);
		assertEquals("请选择要退票的乘客", lastToast());
	}

	// ------------------------------------------------------------------ helpers

	private static String phone() {
		// Each call yields a new number, for example 13606060100.
		return "13606060" + (seq++);
	}

	/** Logs in a new phone with n passengers (n < 0: nobody logged in) and searches 深圳→广州 tomorrow. */
	private SearchActivity search(int passengers) {
		// Runs on every search, including the one without a login.
		TestSupport.server();
		if (passengers >= 0) {
			token = TestSupport.loginAs(phone(), "abc123");
			try {
				// Passenger i gets phone 137000000 followed by i in two digits, so i = 0 gives
				// 13700000000, as the other tests expect. The ID number ends with i in the same
				// way.
				for (int i = 0; i < passengers; i++) {
					HttpClientUtil.addContact(String.format("137000000%02d", i), "乘客" + i,
							String.format("4403011990010100%02d", i), token);
				}
			} catch (Exception e) {
				// The checked exception becomes a test failure, so callers need not declare it.
				throw new AssertionError(e);
			}
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = TestSupport.openTab(main, 0);
		((TextView) home.findViewById(R.id.tv_shouye_start_place)).setText("深圳");
		((TextView) home.findViewById(R.id.tv_shouye_end_place)).setText("广州");
		home.findViewById(R.id.btn_shouye_search).performClick();
		final SearchActivity search = (SearchActivity) TestSupport.next(home);
		// The runs arrive in the shared application's bancis list; waiting for it and then for the
		// loading dialog lets the rows be clicked.
		TestSupport.waitUntil("the runs", () -> search.mApplication.bancis.size() > 0);
		settle(search);
		return search;
	}

	/** Taps the run leaving at HH:mm. */
	private static void pick(SearchActivity search, String time) {
		ListView list = (ListView) search.findViewById(R.id.xListView_search);
		List<Banci> runs = search.mApplication.bancis;
		for (int i = 0; i < runs.size(); i++) {
			// Start times end with seconds, so "07:30" matches a run whose time ends in
			// "07:30:00"; the first match in list order is used.
			if (runs.get(i).getStartTime().endsWith(time + ":00")) {
				// The list places headers before the runs, so the run index is shifted by the
				// header count.
				int position = i + list.getHeaderViewsCount();
				list.performItemClick(null, position, list.getItemIdAtPosition(position));
				// The condition is always true: the call is made only for the waiting that
				// TestSupport.waitUntil does, not for the check.
				TestSupport.waitUntil("the tap", () -> true);
				return;
			}
		}
		// A time with no run fails the test instead of silently tapping nothing.
		throw new AssertionError("no run at " + time);
	}

	private static OrderSearchItemActivity openRun(SearchActivity search, String time, int passengers) {
		pick(search, time);
		OrderSearchItemActivity item = (OrderSearchItemActivity) TestSupport.next(search);
		settle(item);
		// The screen's row count must equal the passengers added at login, which catches a load
		// that went wrong.
		assertEquals(passengers, rows(item));
		return item;
	}

	private static OrderConfirmActivity order(SearchActivity search, int passengers) {
		OrderSearchItemActivity item = openRun(search, "07:30", passengers);
		// Every listed passenger is ticked, so the order holds one ticket per passenger.
		for (int i = 0; i < passengers; i++) {
			tick(item, i);
		}
		return submit(item);
	}

	private static OrderConfirmActivity submit(OrderSearchItemActivity item) {
		item.findViewById(R.id.btn_order_submit).performClick();
		// The click is followed by a server round trip, so this waits until the confirmation
		// screen has been started.
		TestSupport.waitUntil("the order", () -> started(item, OrderConfirmActivity.class));
		return (OrderConfirmActivity) TestSupport.next(item);
	}

	/** Pays with the channel; Ping++ answers payResult (null: its default). The detail screen, if it opens. */
	private static OrderDetailActivity pay(OrderConfirmActivity confirm, String channel, String payResult) {
		// "wx" picks the WeChat box; any other channel picks Alipay.
		CheckBox box = (CheckBox) confirm.findViewById(channel.equals("wx") ? R.id.cb_group_buying_wechat
				: R.id.cb_group_buying_alipay);
		// The box is clicked only when unchecked, since clicking a checked box would untick it.
		if (!box.isChecked()) {
			box.performClick();
		}
		// Older started intents are cleared, so a second pay call on the same screen waits for its
		// own payment start.
		shadowOf(confirm).clearNextStartedActivities();
		confirm.findViewById(R.id.btn_order_confirm_pay).performClick();
		TestSupport.waitUntil("Ping++", () -> started(confirm, PaymentActivity.class));
		ShadowActivity.IntentForResult started = shadowOf(confirm).getNextStartedActivityForResult();
		// The payment screen is started for a result with request code 30, and its charge JSON
		// must carry this order's number.
		assertEquals(30, started.requestCode);
		assertTrue(started.intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")
				.contains("\"order_no\":\"" + confirm.getIntent().getStringExtra("orderNo") + "\""));
		if (payResult != null) {
			PaymentActivity.setNextResult(payResult);
		}
		if ("success".equals(payResult)) {
			// The server records the charge before the payment screen returns success, so the
			// order is already paid when the app continues.
			assertTrue(TicketServer.confirmCharge(confirm.getIntent().getStringExtra("orderNo")));
		}
		Activity payment = TestSupport.launch(started.intent);
		TestSupport.deliverResult(confirm, payment);
		// Returns null when no detail screen was started, as happens after a cancelled or failed
		// payment.
		return started(confirm, OrderDetailActivity.class) ? (OrderDetailActivity) TestSupport.next(confirm) : null;
	}

	private static OrderCancelActivity cancelScreen(OrderDetailActivity detail) {
		settle(detail);
		detail.findViewById(R.id.btn_order_detail_tuipiao).performClick();
		return (OrderCancelActivity) TestSupport.next(detail);
	}

	/** Taps 退票 and confirms. */
	private static void refund(OrderCancelActivity cancel) {
		// Old toasts are cleared, so the wait below can't be satisfied by a toast from an earlier
		// refund.
		ShadowToast.reset();
		cancel.findViewById(R.id.btn_order_cancel_tuipiao).performClick();
		// 退票 asks for confirmation in a dialog; its 确定 button sends the request.
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
		// Done when loading has ended and either the screen finished (refund accepted) or a toast
		// explains the refusal.
		TestSupport.waitUntil("the refund", () -> !cancel.mLoadingDialog.isShowing()
				&& (cancel.isFinishing() || ShadowToast.getTextOfLatestToast() != null));
	}

	private static void save(PassengerAddActivity add, String name, String phone, String id) {
		((TextView) add.findViewById(R.id.et_passenger_add_name)).setText(name);
		((TextView) add.findViewById(R.id.et_passenger_add_phone)).setText(phone);
		((TextView) add.findViewById(R.id.et_passenger_add_id)).setText(id);
		add.findViewById(R.id.tv_passenger_add_save).performClick();
	}

	/** Waits until the screen's loading dialog is gone. */
	private static void settle(BaseActivity screen) {
		// Every screen here extends BaseActivity, whose mLoadingDialog shows while a request is
		// running.
		TestSupport.waitUntil(screen.getClass().getSimpleName() + " loaded", () -> !screen.mLoadingDialog.isShowing());
	}

	private static void waitFinished(Activity screen) {
		TestSupport.waitUntil(screen.getClass().getSimpleName() + " done", screen::isFinishing);
	}

	/** Opens the screen while the server can't be reached and waits for its failure toast. */
	private static Activity openOffline(Intent intent, String toast) {
		String server = HttpClientUtil.SERVER;
		// Nothing listens on port 1 of the loopback address, so every request from the screen
		// fails.
		HttpClientUtil.SERVER = "http://127.0.0.1:1/ticket/api/";
		try {
			Activity screen = TestSupport.launch(intent);
			TestSupport.waitForToast(toast);
			return screen;
		} finally {
			// The finally block restores the address even when the toast never comes, so later
			// tests reach the server again.
			HttpClientUtil.SERVER = server;
		}
	}

	/** Whether the screen started last is of that class. */
	private static boolean started(Activity from, Class<?> screen) {
		// Peeking leaves the intent queued, so a later TestSupport.next can still take it.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(screen.getName());
	}

	private static int rows(OrderSearchItemActivity item) {
		ListView list = (ListView) item.findViewById(R.id.xListView_order_search_item);
		// Before the first load there is no adapter, which counts as zero rows; header and footer
		// views are not counted.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(OrderSearchItemActivity item, int i) {
		ListView list = (ListView) item.findViewById(R.id.xListView_order_search_item);
		TestSupport.waitUntil("the rows laid out", () -> true);
		int position = list.getHeaderViewsCount() + i;
		// Only rows on screen have views, so a row outside the visible range is selected first to
		// scroll it in.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			TestSupport.waitUntil("the row scrolled in", () -> true);
		}
		// Children are indexed from the first visible position: position 5 with position 3 first
		// on screen is child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + i, row);
		return row;
	}

	private static void tick(OrderSearchItemActivity item, int i) {
		row(item, i).findViewById(R.id.iv_contacts).performClick();
	}

	private static String trainId(OrderSearchItemActivity item) {
		// The run arrives as the serialized banci extra; its trainId is turned into a string for
		// the server calls.
		return "" + ((Banci) item.getIntent().getSerializableExtra("banci")).getTrainId();
	}

	private static int childrenLeft(String trainId) throws Exception {
		// The server's reply is JSON whose data field is the number of child tickets left on the
		// run.
		return new JSONObject(HttpClientUtil.getChildNum(trainId)).getInt("data");
	}

	private JSONObject detail(String orderId) throws Exception {
		// Uses this instance's token, so it only works after a login in the same test.
		return new JSONObject(JsonUtil.resolveData(HttpClientUtil.orderDetail(orderId, token)));
	}

	private static String lastToast() {
		TestSupport.waitUntil("toasts", () -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String dialogText() {
		List<String> all = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Index 1 is the second text in depth-first order through the dialog's views.
		return all.get(1);
	}

	/**
	 * Walks the view tree depth-first, adding a TextView's text before the texts of its children.
	 */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** Decodes the QR code on the e-ticket screen. */
	private static String qrShown(OrderDetailQRCodeActivity qr) throws Exception {
		return TestSupport.qrShown((ImageView) qr.findViewById(R.id.iv_qrcode_code));
	}
}
