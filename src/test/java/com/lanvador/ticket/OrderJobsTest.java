/*
 * Drives the order screens end to end against TicketServer. Each test logs in with its own phone
 * number through TestSupport.loginAs, creates plain or group orders directly through
 * HttpClientUtil, and optionally marks them paid with TicketServer.confirmCharge. It then opens
 * the screens and checks lists, details, QR pages, refunds and the Ping++ round trip. Helpers at
 * the bottom wrap clicks (each followed by idling the main looper), read rows through the adapter
 * under any header wrapper, and poll with TestSupport.waitUntil. Started activities are read from
 * Robolectric shadows, and getNextStartedActivity removes the intent it returns from the queue.
 */
package com.lanvador.ticket;

import static com.lanvador.ticket.TestSupport.text;
import static com.lanvador.ticket.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvador.ticket.activity.GroupBuyingActivity;
import com.lanvador.ticket.activity.GroupBuyingConfirmActivity;
import com.lanvador.ticket.activity.LoginActivity;
import com.lanvador.ticket.activity.MainActivity;
import com.lanvador.ticket.activity.OrderCancelActivity;
import com.lanvador.ticket.activity.OrderCancelFinishActivity;
import com.lanvador.ticket.activity.OrderDetailQRCodeActivity;
import com.lanvador.ticket.activity.OrderDetailQRCodeQueryActivity;
import com.lanvador.ticket.activity.OrderDetailQueryActivity;
import com.lanvador.ticket.activity.OrderDetailQueryTuanGouActivity;
import com.lanvador.ticket.activity.OrderDetailTuanGouActivity;
import com.lanvador.ticket.activity.OrderQueryActivity;
import com.lanvador.ticket.activity.OrderQueryPayActivity;
import com.lanvador.ticket.activity.OrderQueryPayTuanGouActivity;
import com.lanvador.ticket.activity.OrderQueryTuikuanActivity;
import com.lanvador.ticket.activity.PlaceShowActivity;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.view.calendarView.DateSelectedActivity;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;

import ticketserver.TicketServer;

/** My orders and group buy: the orders tab, group orders, refunds, paying from the list, details, charter requests. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	@After
	public void tearDown() {
		// Cleanup runs after every test, including failed ones.
		TestSupport.endTest();
	}

	/**
	 * Every account uses the same password; the tests keep their accounts apart by using different
	 * phone numbers.
	 */
	private static final String PW = "secret77";

	// ------------------------------------------------------------------ jobs

	/** Mine's counter switches to the orders tab, which lists all orders, then by status. */
	@Test
	public void ordersTabListsByStatus() throws Exception {
		// One order is left unpaid with one passenger (￥50), and one is paid with two passengers
		// (￥100), so the lists below have one row in each of two statuses.
		String token = TestSupport.loginAs("13770000001", PW);
		order(token, 1);
		JSONObject paid = order(token, 2);
		pay(token, paid);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity mine = TestSupport.openTab(main, 2);
		// The counter on the mine screen does not start a new activity; it switches the host to
		// tab 1.
		click(mine, R.id.tv_mine_daifukuan);
		assertEquals(1, main.getTabHost().getCurrentTab());

		Activity orders = TestSupport.openTab(main, 1);
		ListView list = orders.findViewById(R.id.xListView_order_query);
		// Both orders must appear before the status tabs are tried, so each filter starts from a
		// loaded list.
		waitRows(list, 2);
		assertTrue(rows(list), rows(list).contains("￥100") && rows(list).contains("待坐车")
				&& rows(list).contains("￥50") && rows(list).contains("待付款"));
		click(orders, R.id.tv_order_query_daifukuan);
		waitRows(list, 1);
		assertTrue(rows(list).contains("待付款"));
		click(orders, R.id.tv_order_query_daizuoche);
		waitUntilRows(list, "待坐车");
		click(orders, R.id.tv_order_query_yizuoche);
		// The toast shows that the reply for the finished-ride tab has arrived, so the zero row
		// count is checked after the list was reloaded.
		TestSupport.waitForToast("当前无订单");
		assertEquals(0, count(list));
	}

	/** The 团购 tab lists group orders; its rows open the group screens, and other tabs' rows do not. */
	@Test
	public void groupTabOpensGroupScreensOnlyForGroupRows() throws Exception {
		String token = TestSupport.loginAs("13770000002", PW);
		order(token, 1);
		group(token, "13770000002");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity orders = TestSupport.openTab(main, 1);
		ListView list = orders.findViewById(R.id.xListView_order_query);
		// Only one row appears although a group order also exists, which shows that the all tab
		// lists plain orders only.
		waitRows(list, 1);
		click(orders, R.id.tv_order_query_tuangou);
		// A row count of one alone is not enough, because the plain order's row can still be
		// showing until the group reply replaces it. Its station name must also be gone.
		TestSupport.waitUntil("the group row", () -> count(list) == 1 && !rows(list).contains("福田站"));
		assertTrue(rows(list), rows(list).contains("广州") && rows(list).contains("￥500"));
		clickRow(list, 0);
		// Group rows must open the group pay screen. Below, a plain row from the all tab must open
		// the plain pay screen.
		assertEquals(OrderQueryPayTuanGouActivity.class.getName(), nextClass());

		click(orders, R.id.tv_order_query_all);
		waitUntilRows(list, "福田站");
		clickRow(list, 0);
		assertEquals(OrderQueryPayActivity.class.getName(), nextClass());
	}

	/** Mine's 我的订单 row lists refunds, pull to refresh shows the new status (or ends on no answer); the 已取消 tab lists them too. */
	@Test
	public void refundListsFollowTheRefund() throws Exception {
		String token = TestSupport.loginAs("13770000003", PW);
		JSONObject o = order(token, 1);
		pay(token, o);
		// Refunds every ticket of the paid order, so it reaches the refund list in its first,
		// under-review state.
		HttpClientUtil.applyRefund(token, itemids(o), "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity mine = TestSupport.openTab(main, 2);
		click(mine, R.id.rl_mine_wodedingdan);
		Activity refunds = TestSupport.next(mine);
		assertTrue(refunds instanceof OrderQueryTuikuanActivity);
		ListView list = refunds.findViewById(R.id.xListView_order_query_tuikuan);
		waitUntilRows(list, "退款审核中");
		assertTrue(rows(list), rows(list).contains("￥50"));
		// A pull the server does not answer ends with the header back as it was.
		String server = HttpClientUtil.SERVER;
		// Restored in finally, so later requests and later tests use the real server even if the
		// toast wait fails.
		HttpClientUtil.SERVER = "http://127.0.0.1:1/ticket/api/";
		try {
			pull(list);
			TestSupport.waitForToast("服务器错误，请重试");
		} finally {
			HttpClientUtil.SERVER = server;
		}
		StringBuilder header = new StringBuilder();
		// Position 0 of the outer adapter is the refresh header, not a row. Its text must be back
		// to its idle label after the failed pull.
		collect(list.getAdapter().getView(0, null, list), header);
		assertTrue(header.toString(), header.toString().contains("下拉刷新"));

		// Changes the refund state on the server only; the second pull is what brings it to the
		// screen.
		TicketServer.setRefundStatus(o.getInt("orderid"), "SUCCESS");
		pull(list);
		waitUntilRows(list, "退款成功");
		clickRow(list, 0);
		Activity detail = TestSupport.next(refunds);
		assertTrue(detail instanceof OrderDetailQueryActivity);
		// Once the refund has succeeded, the detail no longer offers a refund.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_order_detail_tuipiao).getVisibility());
		// The approved refund emptied the ticket's code: its e-ticket screen still opens.
		waitText(detail, R.id.tv_order_detail_number, "正价票1张");
		click(detail, R.id.rl_order_detail_chakan);
		Activity qr = TestSupport.next(detail);
		assertTrue(qr instanceof OrderDetailQRCodeQueryActivity);
		assertEquals("订单编号：" + o.getString("orderNo"), text(qr, R.id.tv_qrcode_query_orderno));

		// The same refunded order also appears under the cancelled tab of the orders list.
		Activity orders = TestSupport.openTab(main, 1);
		ListView all = orders.findViewById(R.id.xListView_order_query);
		waitRows(all, 1);
		click(orders, R.id.tv_order_query_cancel);
		waitUntilRows(all, "退款成功");
	}

	/** An unpaid order from the list is paid through Ping++ and its detail opens. */
	@Test
	public void payUnpaidOrderFromList() throws Exception {
		String token = TestSupport.loginAs("13770000004", PW);
		JSONObject o = order(token, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity orders = TestSupport.openTab(main, 1);
		Activity pay = openFirstRow(orders);
		assertTrue(pay instanceof OrderQueryPayActivity);
		waitText(pay, R.id.tv_order_confirm_orderid, o.getString("orderNo"));
		assertEquals("￥50", text(pay, R.id.tv_order_confirm_totalfee));
		// The result is set before the click, so it is ready when payThrough launches the payment
		// activity.
		PaymentActivity.setNextResult("success");
		click(pay, R.id.btn_order_confirm_pay);
		Activity detail = payThrough(pay, o.getString("orderid"));
		assertTrue(detail instanceof OrderDetailQueryActivity);
		waitText(detail, R.id.tv_order_detail_orderNo, "订单编号：" + o.getString("orderNo"));
		// A successful payment finishes the pay screen as the detail opens.
		assertTrue(pay.isFinishing());
	}

	/** An unpaid group order from the list is paid and that group order's detail opens. */
	@Test
	public void payUnpaidGroupOrderFromList() throws Exception {
		String token = TestSupport.loginAs("13770000005", PW);
		JSONObject g = group(token, "13770000005");
		// Started on its own with the type extra so it opens on the group tab; no MainActivity is
		// needed.
		Activity orders = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), OrderQueryActivity.class)
				.putExtra("type", "团购"));
		Activity pay = openFirstRow(orders);
		assertTrue(pay instanceof OrderQueryPayTuanGouActivity);
		waitText(pay, R.id.tv_order_confirm_totalfee, "￥500");
		click(pay, R.id.cb_group_buying_wechat);
		PaymentActivity.setNextResult("success");
		click(pay, R.id.btn_order_confirm_pay);
		// The group charge is confirmed by the group's order_no, and that confirmation leads to
		// the group detail.
		Activity detail = payThrough(pay, g.getString("order_no"));
		assertTrue(detail.getClass().getName(), detail instanceof OrderDetailQueryTuanGouActivity);
		waitText(detail, R.id.tv_order_detail_totalfee, "总金额：￥500");
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_order_detail_tuipiao).getVisibility());
	}

	/** A paid order's detail, its QR codes page by page, and a refund of one ticket. */
	@Test
	public void orderDetailShowsCodesAndRefunds() throws Exception {
		String token = TestSupport.loginAs("13770000006", PW);
		JSONObject o = order(token, 2);
		pay(token, o);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity orders = TestSupport.openTab(main, 1);
		Activity detail = openFirstRow(orders);
		assertTrue(detail instanceof OrderDetailQueryActivity);
		// Two passengers give two tickets and a total of 2 × ￥50 = ￥100.
		waitText(detail, R.id.tv_order_detail_number, "正价票2张");
		assertEquals("总金额：￥100", text(detail, R.id.tv_order_detail_totalfee));

		click(detail, R.id.rl_order_detail_chakan);
		Activity qr = TestSupport.next(detail);
		assertTrue(qr instanceof OrderDetailQRCodeQueryActivity);
		ImageView code = qr.findViewById(R.id.iv_qrcode_query_code);
		// The codes are fetched from the server separately, so the QR image can be compared with
		// the expected code for each page.
		JSONArray tickets = new JSONObject(HttpClientUtil.orderDetail(o.getString("orderid"), token))
				.getJSONObject("data").getJSONArray("list");
		assertEquals(tickets.getJSONObject(0).getString("code"), TestSupport.qrShown(code));
		// Paging steps through the two codes as follows. Next goes 0→1. Next again on the last
		// code stays at 1. Before then gives code 0, which shows that paging did not run past the
		// end.
		click(qr, R.id.btn_qrcode_query_next);
		assertEquals(tickets.getJSONObject(1).getString("code"), TestSupport.qrShown(code));
		click(qr, R.id.btn_qrcode_query_next);
		click(qr, R.id.btn_qrcode_query_before);
		assertEquals(tickets.getJSONObject(0).getString("code"), TestSupport.qrShown(code));

		click(detail, R.id.btn_order_detail_tuipiao);
		Activity cancel = TestSupport.next(detail);
		assertTrue(cancel instanceof OrderCancelActivity);
		// Ticks the first ticket, so exactly one ticket is refunded.
		click(cancel, R.id.cb_order_cancel_1);
		click(cancel, R.id.btn_order_cancel_tuipiao);
		assertTrue(dialogText().contains("确定退票吗？"));
		clickInDialog("确定");
		// The cancel screen finishes once the refund reply arrives, and then the finish screen
		// follows.
		TestSupport.waitUntil("the refund", () -> cancel.isFinishing());
		Activity done = TestSupport.next(cancel);
		assertTrue(done instanceof OrderCancelFinishActivity);
		waitText(done, R.id.tv_finish_orderno, "订单号：" + o.getString("orderNo"));
	}

	/** A group order's detail from the 团购 tab, and OrderDetailTuanGouActivity started on its own. */
	@Test
	public void groupOrderDetails() throws Exception {
		String token = TestSupport.loginAs("13770000007", PW);
		JSONObject g = group(token, "13770000007");
		// The group order is paid and confirmed server-side before any screen opens, so it lists
		// as paid.
		HttpClientUtil.payGroupOrder(token, g.getString("order_no"), "alipay");
		assertTrue(TicketServer.confirmCharge(g.getString("order_no")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity orders = TestSupport.openTab(main, 1);
		// This toast from the all tab, which holds no plain orders, is awaited before switching,
		// so the group tab's reply is the one that fills the list.
		TestSupport.waitForToast("无订单");
		click(orders, R.id.tv_order_query_tuangou);
		Activity detail = openFirstRow(orders);
		assertTrue(detail instanceof OrderDetailQueryTuanGouActivity);
		waitText(detail, R.id.tv_order_detail_number, "正价票1张");
		assertEquals("订单编号：" + g.getString("order_no"), text(detail, R.id.tv_order_detail_orderNo));
		click(detail, R.id.rl_order_detail_chakan);
		Activity qr = TestSupport.next(detail);
		assertNotNull(((ImageView) qr.findViewById(R.id.iv_qrcode_query_code)).getDrawable());

		// Every value the screen shows is passed as an extra, with no list screen in front of it.
		Intent own = new Intent(RuntimeEnvironment.getApplication(), OrderDetailTuanGouActivity.class)
				.putExtra("orderId", g.getString("id")).putExtra("orderNo", g.getString("order_no"))
				.putExtra("totalfee", "500").putExtra("xingcheng", "深圳-广州").putExtra("number", "1")
				.putExtra("sName", "团购包车").putExtra("startTime", "2030-01-02 08:00:00");
		// Clears earlier toasts, so the null check below sees only toasts from this launch.
		ShadowToast.reset();
		Activity alone = TestSupport.launch(own);
		assertEquals("深圳-广州", text(alone, R.id.tv_order_finish_banci));
		assertEquals("订单号：" + g.getString("order_no"), text(alone, R.id.tv_order_detail_orderNo));
		assertEquals("总金额：500元", text(alone, R.id.tv_order_detail_totalfee));
		assertEquals("2030-01-02 08:00:00", text(alone, R.id.tv_order_finish_time));
		// Waits for the loading dialog to close; the absence of a toast then means the detail
		// loaded without an error message.
		TestSupport.waitUntil("the detail", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals("单程车票：500元/张", text(alone, R.id.tv_order_detail_unitfee));
		assertEquals(View.INVISIBLE, alone.findViewById(R.id.btn_order_detail_tuipiao).getVisibility());
		click(alone, R.id.rl_order_detail_chakan);
		Activity code = TestSupport.next(alone);
		assertTrue(code instanceof OrderDetailQRCodeActivity);
		TestSupport.waitUntil("the code", () -> ((ImageView) code.findViewById(R.id.iv_qrcode_code)).getDrawable() != null);
	}

	/** Home → group buy form → confirm → deposit paid → the 团购 list, whose row opens the group detail. */
	@Test
	public void askForGroupBuyAndPayDeposit() throws Exception {
		TestSupport.loginAs("13770000008", PW);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity home = TestSupport.openTab(main, 0);
		click(home, R.id.btn_shouye_tuangou);
		Activity form = TestSupport.next(home);
		assertTrue(form instanceof GroupBuyingActivity);
		pickPlace(form, R.id.tv_tuangou_start_place, "深圳");
		pickPlace(form, R.id.tv_tuangou_end_place, "广州");
		click(form, R.id.btn_tuangou_time);
		Activity dates = TestSupport.next(form);
		assertTrue(dates instanceof DateSelectedActivity);
		// DatePicker months count from zero, hence getMonthValue() - 1. For example, March (3)
		// becomes 2.
		LocalDate day = LocalDate.now().plusDays(6);
		((DatePicker) dates.findViewById(R.id.dp_date_selected)).updateDate(day.getYear(), day.getMonthValue() - 1,
				day.getDayOfMonth());
		// Hands the date screen's result back to the form, as the date picker would on closing.
		TestSupport.deliverResult(form, dates);
		fillGroupForm(form, "李四", "13770000008", "440301199001011234", "45");
		click(form, R.id.btn_tuangou_xiadan);
		// The form finishes once the server accepts the group order, and then the confirm screen
		// starts.
		TestSupport.waitUntil("the group order", () -> form.isFinishing());
		Activity confirm = TestSupport.next(form);
		assertTrue(confirm instanceof GroupBuyingConfirmActivity);
		assertEquals(day.toString(), text(confirm, R.id.tv_group_buying_starttime));
		assertEquals("深圳-广州", text(confirm, R.id.tv_group_buying_fromXXtoXX));
		assertTrue(rows(confirm.findViewById(R.id.xListView_group_buying_passenger))
				.contains("李四  13770000008"));
		// The order number is read from the screen, because the test has no other handle on the
		// order the form created.
		String orderNo = text(confirm, R.id.tv_group_buying_orderid);

		PaymentActivity.setNextResult("success");
		click(confirm, R.id.btn_tuangou_pay);
		// After the deposit is confirmed, the next screen is the orders list, not a detail.
		Activity orders = payThrough(confirm, orderNo);
		assertTrue(orders instanceof OrderQueryActivity);
		ListView list = orders.findViewById(R.id.xListView_order_query);
		waitUntilRows(list, "待坐车");
		clickRow(list, 0);
		assertEquals(OrderDetailQueryTuanGouActivity.class.getName(), nextClass());
	}

	// ------------------------------------------------------------------ rules and refusals

	/** The group buy form: login first, the three contact fields it checks, and the server's refusal. */
	@Test
	public void groupBuyFormChecksAndRefusal() throws Exception {
		TestSupport.server();
		// No login has been made yet, so submitting must ask for one before checking any field.
		Activity form = Robolectric.buildActivity(GroupBuyingActivity.class).setup().get();
		click(form, R.id.btn_tuangou_xiadan);
		assertTrue(dialogText().contains("请先登录"));
		clickInDialog("确定");
		assertEquals(LoginActivity.class.getName(), nextClass());

		TestSupport.loginAs("13770000009", PW);
		Activity f = Robolectric.buildActivity(GroupBuyingActivity.class).setup().get();
		// Each case fills one more field than the previous one. The toast must name the first
		// empty field, in the order contact, phone, ID number.
		String[][] cases = { { "", "", "", "联系人不能为空" }, { "王五", "", "", "联系电话不能为空" },
				{ "王五", "13770000009", "", "身份证号不能为空" } };
		for (String[] c : cases) {
			fillGroupForm(f, c[0], c[1], c[2], "45");
			click(f, R.id.btn_tuangou_xiadan);
			// Read right after the click with no wait, which shows these checks happen on the
			// click without a server call.
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		fillGroupForm(f, "王五", "13770000009", "440301199001011234", "45");
		click(f, R.id.btn_tuangou_xiadan);
		// All fields are valid but no start city is picked, so the form asks for one and stays
		// open.
		TestSupport.waitForToast("请选择出发城市");
		assertTrue(!f.isFinishing());
	}

	/** A login the server no longer knows: every list shows the server's message; no login at all goes to login. */
	@Test
	public void listsShowTheServerMessageForALostLogin() throws Exception {
		TestSupport.server();
		Activity noLogin = Robolectric.buildActivity(OrderQueryActivity.class).setup().get();
		assertEquals("你还没登录，请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextClass());
		assertTrue(noLogin.isFinishing());

		// Saves a login record whose token the server does not know, so every list request returns
		// the server's expired-login message.
		FileUtils.saveInFile(RuntimeEnvironment.getApplication(),
				"{\"id\":1,\"accesstoken\":\"gone\",\"phone\":\"13770000010\"}", "login_user");
		String lost = "登录已过期，请重新登录";
		Activity orders = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), OrderQueryActivity.class)
				.putExtra("type", "团购"));
		TestSupport.waitForToast(lost);
		int[] tabs = { R.id.tv_order_query_all, R.id.tv_order_query_cancel, R.id.tv_order_query_tuangou };
		for (int tab : tabs) {
			// Reset before each tab, so the message counts only if that tab shows it again.
			ShadowToast.reset();
			click(orders, tab);
			TestSupport.waitForToast(lost);
		}
		Activity refunds = Robolectric.buildActivity(OrderQueryTuikuanActivity.class).setup().get();
		TestSupport.waitForToast(lost);
		ShadowToast.reset();
		pull(refunds.findViewById(R.id.xListView_order_query_tuikuan));
		TestSupport.waitForToast(lost);

		// After the lost-login replies, a plain launch of the orders screen shows the re-login
		// message, hands over to the login screen and finishes.
		Activity tab = Robolectric.buildActivity(OrderQueryActivity.class).setup().get();
		TestSupport.waitForToast("请重新登录");
		assertEquals(LoginActivity.class.getName(), nextClass());
		assertTrue(tab.isFinishing());
	}

	/**
	 * Payment not completed: the order stays on the pay screen with Ping++'s answer in a dialog; with no
	 * payment option ticked it asks for one, and the server's refusal is shown, not handed to Ping++.
	 */
	@Test
	public void unfinishedPaymentsStayUnpaid() throws Exception {
		String token = TestSupport.loginAs("13770000011", PW);
		JSONObject o = order(token, 1);
		group(token, "13770000011");
		// The plain order comes first because the default tab lists plain orders only.
		Activity orders = Robolectric.buildActivity(OrderQueryActivity.class).setup().get();
		Activity pay = openFirstRow(orders);
		waitText(pay, R.id.tv_order_confirm_orderid, o.getString("orderNo"));
		click(pay, R.id.btn_order_confirm_pay);
		// No result was set and nothing is confirmed, so the dialog must show a cancelled payment,
		// and the pay screen stays open.
		payThrough(pay, null);
		assertTrue(dialogText(), dialogText().contains("cancel\n您取消了订单\n订单未支付（支付SDK替身）"));
		assertTrue(!pay.isFinishing());
		// Unticking the ticked option leaves no method chosen; the check runs on the click, before
		// any request.
		click(pay, R.id.cb_group_buying_alipay);
		click(pay, R.id.btn_order_confirm_pay);
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		click(pay, R.id.cb_group_buying_alipay);
		// The order is paid server-side behind the screen. Paying again must show the server's
		// refusal and start nothing.
		pay(token, o);
		click(pay, R.id.btn_order_confirm_pay);
		TestSupport.waitForToast("订单已支付");
		assertNull(shadowOf(pay).getNextStartedActivity());

		click(orders, R.id.tv_order_query_tuangou);
		ListView list = orders.findViewById(R.id.xListView_order_query);
		waitUntilRows(list, "￥500");
		clickRow(list, 0);
		Activity groupPay = TestSupport.next(orders);
		waitText(groupPay, R.id.tv_order_confirm_totalfee, "￥500");
		click(groupPay, R.id.cb_group_buying_wechat);
		// A failed payment must leave the group order as NOTPAID on the server.
		PaymentActivity.setNextResult("fail");
		click(groupPay, R.id.btn_order_confirm_pay);
		payThrough(groupPay, null);
		assertTrue(dialogText(), dialogText().contains("fail\n支付失败，请重试fail\n支付未完成（支付SDK替身）"));
		assertTrue(HttpClientUtil.groupOrderList(token).contains("\"status\":\"NOTPAID\""));
	}

	/** The detail screens started without an order: the plain one loads by its order id, the group one says why not. */
	@Test
	public void detailScreensWithoutAnOrder() throws Exception {
		String token = TestSupport.loginAs("13770000012", PW);
		JSONObject o = order(token, 1);
		Activity detail = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), OrderDetailQueryActivity.class)
				.putExtra("orderId", o.getString("orderid")));
		// Tapped before the tickets load: the screen shows a toast and starts nothing.
		click(detail, R.id.btn_order_detail_tuipiao); // before its tickets load
		TestSupport.waitForToast("未获取到车票信息");
		assertNull(shadowOf(detail).getNextStartedActivity());
		waitText(detail, R.id.tv_order_detail_orderNo, "订单编号：" + o.getString("orderNo"));
		click(detail, R.id.rl_order_detail_chakan);
		assertTrue(TestSupport.next(detail) instanceof OrderDetailQRCodeQueryActivity);
		click(detail, R.id.btn_order_detail_tuipiao);
		// Once loaded from the order id alone, the cancel screen receives the single ticket.
		assertEquals("正票价1张", text(TestSupport.next(detail), R.id.tv_order_cancel_num));
		// Started with no extras at all: the group detail shows why, and its code link still
		// opens.
		Activity group = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), OrderDetailQueryTuanGouActivity.class));
		TestSupport.waitForToast("订单不存在");
		click(group, R.id.rl_order_detail_chakan);
		assertTrue(TestSupport.next(group) instanceof OrderDetailQRCodeQueryActivity);
	}

	/** The e-ticket pages only over the codes it has: before they load, past a count larger than the order, without a count. */
	@Test
	public void eTicketPagesOverTheCodesItHas() throws Exception {
		String token = TestSupport.loginAs("13770000013", PW);
		JSONObject o = order(token, 2);
		pay(token, o);
		String second = new JSONObject(HttpClientUtil.orderDetail(o.getString("orderid"), token)).getJSONObject("data")
				.getJSONArray("list").getJSONObject(1).getString("code");
		// An empty code list together with the order id makes the screen fetch the codes itself.
		Intent qr = new Intent(RuntimeEnvironment.getApplication(), OrderDetailQRCodeActivity.class)
				.putExtra("orderId", o.getString("orderid")).putExtra("codes", new ArrayList<String>());
		// "3" is a count larger than the order's two tickets, and null means no count is given.
		// Both runs must still stop at the second code.
		for (String number : new String[] { "3", null }) {
			// Copying qr gives each run the same base extras, with only the count changed.
			Activity screen = TestSupport.launch(new Intent(qr).putExtra("number", number));
			// Tapped before the codes load, next must do nothing. After loading at code 0, two
			// taps of next reach code 1 and stay there.
			click(screen, R.id.btn_qrcode_next);
			ImageView code = screen.findViewById(R.id.iv_qrcode_code);
			TestSupport.waitUntil("the codes", () -> code.getDrawable() != null);
			click(screen, R.id.btn_qrcode_next);
			click(screen, R.id.btn_qrcode_next);
			assertEquals(second, TestSupport.qrShown(code));
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Books tomorrow's first Shenzhen-Guangzhou run for n new passengers; the order's gen reply data. */
	private static JSONObject order(String token, int n) throws Exception {
		// The contact ids are joined with commas, for example "12,13". Each phone and ID number
		// ends in the digit i, so n above 10 would give numbers of a different length.
		StringBuilder cids = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String added = HttpClientUtil.addContact("1385555000" + i, "乘客" + i, "44030119850101000" + i, token);
			cids.append(i == 0 ? "" : ",").append(new JSONObject(added).getJSONObject("data").getInt("cid"));
		}
		String day = LocalDate.now().plusDays(1).toString();
		// Takes the first run the server lists for tomorrow; the test fails if there is none.
		JSONObject run = new JSONObject(HttpClientUtil.getBanCi("深圳", "广州", day)).getJSONArray("data").getJSONObject(0);
		String gen = HttpClientUtil.orderGen(cids.toString(), "" + run.getInt("trainId"), token, run.getString("startStop"),
				run.getString("endStop"), run.getString("startTime"), run.getString("seatType"), "0");
		return new JSONObject(gen).getJSONObject("data");
	}

	/**
	 * Pays by alipay, then confirms the charge by orderNo on the server; the assertion fails if
	 * the server did not create that charge.
	 */
	private static void pay(String token, JSONObject order) throws Exception {
		HttpClientUtil.payOrder(token, order.getString("orderid"), "alipay");
		assertTrue(TicketServer.confirmCharge(order.getString("orderNo")));
	}

	private static String itemids(JSONObject order) throws Exception {
		// Joins the item ids of the order's tickets with commas, for example "7,8", so that every
		// ticket is refunded.
		JSONArray l = order.getJSONArray("list");
		String s = "";
		for (int i = 0; i < l.length(); i++) {
			s += (i == 0 ? "" : ",") + l.getJSONObject(i).getString("itemid");
		}
		return s;
	}

	/** A charter request in six days for 45 people, deposit 500; its reply data (id, order_no). */
	private static JSONObject group(String token, String phone) throws Exception {
		String r = HttpClientUtil.groupOrder(token, "1", "深圳", "广州", LocalDate.now().plusDays(6).toString(), "张三", phone,
				"440301199001011234", "45", "1", "500", "");
		return new JSONObject(r).getJSONObject("data");
	}

	/** Waits for the pay task to start Ping++, runs the stand-in, confirms the charge (if given) and hands back its answer. */
	private static Activity payThrough(Activity payScreen, String confirm) {
		// peek leaves the intent queued until it names the payment activity;
		// getNextStartedActivity then takes it off the queue.
		TestSupport.waitUntil("the charge", () -> String.valueOf(shadowOf(payScreen).peekNextStartedActivity())
				.contains(PaymentActivity.class.getName()));
		Intent charge = shadowOf(payScreen).getNextStartedActivity();
		String c = charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE");
		// The charge passed to Ping++ must be a JSON charge object from the server.
		assertTrue(c, c.contains("\"object\":\"charge\""));
		Activity ping = TestSupport.launch(charge);
		// A null confirm means the server is not told of a charge, and no next screen is returned.
		if (confirm != null) {
			assertTrue(TicketServer.confirmCharge(confirm));
		}
		// Returns the payment activity's result to the pay screen, as closing it would.
		TestSupport.deliverResult(payScreen, ping);
		return confirm == null ? null : TestSupport.next(payScreen);
	}

	private static void pickPlace(Activity form, int field, String city) {
		// Opens the place list, waits for its city buttons, taps each child whose text equals the
		// city, returns the result and checks the field shows that city.
		click(form, field);
		Activity places = TestSupport.next(form);
		assertTrue(places instanceof PlaceShowActivity);
		ViewGroup grid = places.findViewById(R.id.ll_place_show_button);
		TestSupport.waitUntil("the cities", () -> grid.getChildCount() > 0);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (city.equals(((TextView) grid.getChildAt(i)).getText().toString())) {
				grid.getChildAt(i).performClick();
			}
		}
		TestSupport.deliverResult(form, places);
		assertEquals(city, text(form, field));
	}

	/**
	 * All four fields are always set, and empty strings clear earlier values, so one case does not
	 * carry into the next.
	 */
	private static void fillGroupForm(Activity f, String name, String phone, String idcard, String num) {
		((EditText) f.findViewById(R.id.et_tuangou_name)).setText(name);
		((EditText) f.findViewById(R.id.et_tuangou_phone)).setText(phone);
		((EditText) f.findViewById(R.id.et_tuangou_id)).setText(idcard);
		((EditText) f.findViewById(R.id.et_tuangou_num)).setText(num);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs work the click posted before the caller checks anything.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void waitText(Activity a, int id, String expected) {
		TestSupport.waitUntil(expected, () -> expected.equals(text(a, id)));
	}

	private static String nextClass() {
		// Takes the next activity started anywhere in the application, or returns null when none
		// is queued.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static ListAdapter rowsOf(ListView list) {
		// Unwraps the header wrapper, so counts and positions cover data rows only and not the
		// refresh header or footer.
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static int count(ListView list) {
		// A list with no adapter yet counts as 0 rows.
		return rowsOf(list) == null ? 0 : rowsOf(list).getCount();
	}

	/** Each row as the list's own adapter draws it, rows separated by " | ". */
	private static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			// Each row's TextViews are joined with spaces, for example " 福田站 ￥50 | ".
			collect(rowsOf(list).getView(i, null, list), out);
			out.append(" | ");
		}
		return out.toString();
	}

	private static void waitRows(ListView list, int n) {
		TestSupport.waitUntil(n + " rows", () -> count(list) == n);
	}

	private static void waitUntilRows(ListView list, String shown) {
		TestSupport.waitUntil("rows showing " + shown, () -> rows(list).contains(shown));
	}

	/** Waits for the order list's first row, taps it and returns the screen it opens. */
	private static Activity openFirstRow(Activity orders) {
		ListView list = orders.findViewById(R.id.xListView_order_query);
		waitRows(list, 1);
		clickRow(list, 0);
		return TestSupport.next(orders);
	}

	private static void clickRow(ListView list, int i) {
		// Adapter positions include the headers. Row 0 with one header is position 1, and its id
		// is read from the outer adapter at that position.
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(rowsOf(list).getView(i, null, list), position, list.getAdapter().getItemId(position));
	}

	/** A finger pulling the list down from its top, as far as the refresh header needs. */
	private static void pull(ListView list) {
		// Every event shares time t. The finger goes down at y=10, moves from 60 to 610 in steps
		// of 50 (12 moves), then lifts, a 600-pixel drag.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 610; y += 50) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	private static void collect(View view, StringBuilder out) {
		// Unlike the main screen test's walker, this one includes hidden and empty TextViews.
		if (view instanceof TextView) {
			out.append(' ').append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static String dialogText() {
		// Reads whichever dialog was shown last.
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		collect(d.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void clickInDialog(String label) {
		// withText finds the view with that label inside the dialog; the looper is then idled so
		// the button's handler runs.
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
