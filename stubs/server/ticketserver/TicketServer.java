// Stands in for the app's ticket server (http://203.0.113.10/ticket/api/), which cannot be had here:
// a small working replacement on the JDK's HTTP server, state in memory, timetable from timetable.txt.
package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Answers every call of util/HttpClientUtil under /ticket/api/, always with HTTP 200 and compact UTF-8 JSON
 * ({"code":0,"msg":...,"data":...}; payOrder/payGroupOrder answer a Ping++ charge). Also serves the ad
 * images and pages and the uploaded avatars.
 */
public class TicketServer {

	static final String API = "/ticket/api/";
	static final String JSON_TYPE = "application/json;charset=UTF-8";
	/** SMS codes stay valid this long. */
	static final long CODE_LIFE_MS = 10 * 60 * 1000L;
	/** An unpaid order is closed after this long. */
	static final long PAY_WINDOW_MS = 10 * 60 * 1000L;
	/** Tickets are sold from today to today + SALE_DAYS. */
	static final int SALE_DAYS = 3;
	static final int PAGE_SIZE = 50;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	/** The calls that carry the user's accesstoken. */
	static final List<String> AUTHED = Arrays.asList("user/getUserInfo", "user/editUserInfo", "user/addContacts",
			"user/getContactsList", "order/gen", "order/orderDetail", "order/orderList", "order/payOrder",
			"refund/applyRefund", "refund/getRefundList", "order/groupOrder", "order/groupOrderList",
			"order/payGroupOrder", "advice/apply");

	private static volatile TicketServer current;

	static final class User {
		int id, age;
		String account, password, phone, nickname = "未设置", sex = "man", idtype = "未设置", idnum = "未设置",
				city = "未设置", avatar = "";
	}

	static final class Sms {
		String code;
		long time;
	}

	static final class Contact {
		int id, owner;
		String name, phone, idcard;
		long time;
	}

	static final class Charge {
		String id, channel, orderNo, subject, body;
		int amount;
		long created;
		boolean paid;
	}

	static final class Order {
		int id, uid, trainId, children;
		String no, status = "NOTPAID";
		Timetable.Run run;
		LocalDateTime departs, arrives;
		long created;
		List<Ticket> tickets = new ArrayList<Ticket>();
		Charge charge;
	}

	static final class Ticket {
		int id, cid;
		Order order;
		String name, phone, idcard, code = "";
		Refund refund;
	}

	static final class Refund {
		int id, amount, fee;
		Order order;
		List<Ticket> items = new ArrayList<Ticket>();
		String status = "AUDITING", remark;
	}

	static final class GroupOrder {
		int id, uid, num, prePrice;
		String no, wholeBus, startCity, termCity, uname, phone, idcard, type, remark, status = "NOTPAID";
		LocalDate date;
		Charge charge;
	}

	static final class Upload {
		String type;
		byte[] bytes;
	}

	/** One API call: its query and form fields (absent = ""), and uploaded files. */
	static final class Req {
		final Map<String, String> query = new HashMap<String, String>();
		final Map<String, String> form = new HashMap<String, String>();
		final Map<String, Upload> files = new HashMap<String, Upload>();

		String q(String k) {
			String v = query.get(k);
			return v == null ? "" : v.trim();
		}

		String f(String k) {
			String v = form.get(k);
			return v == null ? "" : v.trim();
		}
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Timetable timetable;
	private final String host;
	private final SecureRandom random = new SecureRandom();

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, String> resetTokens = new HashMap<String, String>(); // resettoken -> phone
	private final Map<String, Integer> bindings = new HashMap<String, Integer>(); // "type|openid" -> user id
	private final Map<String, Sms> outbox = new HashMap<String, Sms>();
	private final Map<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
	private final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	private final Map<Integer, Ticket> tickets = new HashMap<Integer, Ticket>();
	private final Map<Integer, GroupOrder> groups = new LinkedHashMap<Integer, GroupOrder>();
	private final List<Refund> refunds = new ArrayList<Refund>();
	private final Map<Integer, int[]> sold = new HashMap<Integer, int[]>(); // train id -> {seats, child tickets}
	private final Map<String, Upload> avatars = new HashMap<String, Upload>();
	private final Map<Integer, byte[]> adImages = new HashMap<Integer, byte[]>();
	private final List<String> advice = new ArrayList<String>();
	private int nextUserId = 1, nextContactId = 1, nextId = 100, nextRefundId = 1, nextUpload = 1;

	private TicketServer(int port) throws IOException {
		timetable = Timetable.load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ticketserver");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		host = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	// ---------------------------------------------------------------- public API (start, tests)

	/** Starts a server on 127.0.0.1; port 0 takes any free port. It becomes the one the static hooks use. */
	public static TicketServer start(int port) throws IOException {
		TicketServer s = new TicketServer(port);
		s.http.start();
		current = s;
		return s;
	}

	/** The server started last, or null. */
	public static TicketServer current() {
		return current;
	}

	/** e.g. http://127.0.0.1:8088/ticket/api/ : the value for HttpClientUtil.SERVER. */
	public String baseUrl() {
		return host + API;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		if (current == this) current = null;
	}

	/** The last code "sent" to this phone (registration, reset or SMSSDK), or null. */
	public static String lastSmsCode(String phone) {
		TicketServer s = current;
		if (s == null) return null;
		synchronized (s) {
			Sms sms = s.outbox.get(phone);
			return sms == null ? null : sms.code;
		}
	}

	/**
	 * Ping++ confirms the charge of an order (by order number or order id), which turns it PAID.
	 * False when there is no such order, no charge for it, or it is not waiting for payment.
	 */
	public static boolean confirmCharge(String orderNo) {
		TicketServer s = current;
		if (s == null) return false;
		synchronized (s) {
			return s.confirm(orderNo);
		}
	}

	/** The refund office moves the open refunds of an order (by order id) to REFUNDING, SUCCESS or REFUSED. */
	public static boolean setRefundStatus(int orderId, String status) {
		TicketServer s = current;
		if (s == null) return false;
		synchronized (s) {
			return s.decideRefund(orderId, status);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		TicketServer s = start(port);
		System.out.println("ticket server at " + s.baseUrl());
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(API)) {
				Req r = read(ex);
				String body;
				try {
					synchronized (this) {
						body = api(path.substring(API.length()), r);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					body = env(500, "服务器错误，请稍后重试", Json.obj());
				}
				send(ex, 200, JSON_TYPE, body.getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/ticket/upload/ad/\\d+\\.png")) {
				int n = Integer.parseInt(path.replaceAll("\\D", ""));
				byte[] png = adImage(n);
				if (png == null) notFound(ex);
				else send(ex, 200, "image/png", png);
			} else if (path.matches("/ticket/ad/\\d+\\.html")) {
				int n = Integer.parseInt(path.replaceAll("\\D", ""));
				if (n < 1 || n > timetable.ads.size()) {
					notFound(ex);
				} else {
					String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + timetable.ads.get(n - 1)[1]
							+ "</title></head><body><h1>" + timetable.ads.get(n - 1)[1] + "</h1></body></html>";
					send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/ticket/upload/avatar/")) {
				Upload u;
				synchronized (this) {
					u = avatars.get(path.substring("/ticket/upload/avatar/".length()));
				}
				if (u == null) notFound(ex);
				else send(ex, 200, u.type, u.bytes);
			} else {
				notFound(ex);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		parsePairs(ex.getRequestURI().getRawQuery(), r.query);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(type), r);
		} else if (body.length > 0) {
			parsePairs(new String(body, StandardCharsets.ISO_8859_1), r.form);
		}
		return r;
	}

	/** a=1&b=2, percent-encoded UTF-8; a bare name ("b") or "b=" is an empty value. */
	private static void parsePairs(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String boundary(String type) {
		for (String p : type.split(";")) {
			p = p.trim();
			if (p.startsWith("boundary=")) {
				String b = p.substring("boundary=".length());
				return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
			}
		}
		return "";
	}

	/** multipart/form-data: text parts into form (in their declared charset), file parts into files. */
	private static void parseMultipart(byte[] body, String boundary, Req r) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		int pos = s.indexOf(delim);
		while (pos >= 0) {
			int start = pos + delim.length();
			if (s.startsWith("--", start)) break;
			start = s.indexOf("\r\n", start) + 2;
			int end = s.indexOf("\r\n" + delim, start);
			int split = s.indexOf("\r\n\r\n", start);
			if (end < 0 || split < 0 || split > end) break;
			String name = null, filename = null, ctype = null;
			for (String h : s.substring(start, split).split("\r\n")) {
				String lower = h.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = headerParam(h, "name");
					filename = headerParam(h, "filename");
				} else if (lower.startsWith("content-type:")) {
					ctype = h.substring(h.indexOf(':') + 1).trim();
				}
			}
			byte[] content = s.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
			if (name != null) {
				if (filename != null) {
					Upload u = new Upload();
					u.type = ctype != null ? ctype : typeFor(filename);
					u.bytes = content;
					r.files.put(name, u);
				} else {
					Charset cs = StandardCharsets.UTF_8;
					String c = ctype == null ? "" : headerParam(ctype, "charset");
					try {
						if (c != null && !c.isEmpty()) cs = Charset.forName(c);
					} catch (Exception ignore) {
					}
					r.form.put(name, new String(content, cs));
				}
			}
			pos = end + 2;
		}
	}

	/** name="x" in a header line (quoted or not). */
	private static String headerParam(String header, String key) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith(key + "=")) {
				String v = p.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static String typeFor(String filename) {
		String f = filename.toLowerCase();
		if (f.endsWith(".png")) return "image/png";
		if (f.endsWith(".gif")) return "image/gif";
		return "image/jpeg";
	}

	// ---------------------------------------------------------------- envelope

	private static String env(int code, String msg, Object data) {
		return "{\"code\":" + code + ",\"msg\":" + Json.write(msg) + ",\"data\":" + Json.write(data) + "}";
	}

	private static String ok(String msg, Object data) {
		return env(0, msg, data);
	}

	/** A refusal the screens show; data is non-empty so that it is not taken for a lost login. */
	private static String fail(String msg) {
		return env(1, msg, Json.obj());
	}

	private static String fail(String msg, Object data) {
		return env(1, msg, data);
	}

	/** A missing or unknown accesstoken: empty data, which the screens read as 请重新登录. */
	private static String relogin() {
		return env(2, "登录已过期，请重新登录", "");
	}

	// ---------------------------------------------------------------- API

	private String api(String ep, Req r) {
		if (ep.equals("message/sendSMS") || ep.equals("mobsms/send")) return sendSms(r.f("phone"));
		if (ep.equals("message/verifyCode")) return verifySms(r.f("phone"), r.f("verifycode"));
		if (ep.equals("mobsms/verify")) return verifySms(r.f("phone"), r.f("code"));
		if (ep.equals("user/register")) return register(r);
		if (ep.equals("user/login")) return login(r);
		if (ep.equals("user/thirdLogin")) return thirdLogin(r);
		if (ep.equals("user/verifyCode")) return resetCode(r);
		if (ep.equals("user/resetPassword")) return resetPassword(r);
		if (ep.equals("trainstop/queryCity")) return queryCity();
		if (ep.equals("trainstop/query")) return query(r);
		if (ep.equals("trainstop/queryShop")) return queryShop(r);
		if (ep.equals("order/remainChildTicket")) return remainChildTicket(r);
		if (ep.equals("ad/getAd")) return getAd();
		if (ep.equals("version/get")) return version();
		if (!AUTHED.contains(ep)) return fail("接口不存在");
		Integer uid = tokens.get(r.q("accesstoken"));
		if (uid == null) return relogin();
		User u = users.get(uid);
		if (ep.equals("user/getUserInfo")) return ok("获取成功", userInfo(u));
		if (ep.equals("user/editUserInfo")) return editUserInfo(u, r);
		if (ep.equals("user/addContacts")) return addContact(u, r);
		if (ep.equals("user/getContactsList")) return contactList(u);
		if (ep.equals("order/gen")) return genOrder(u, r);
		if (ep.equals("order/orderDetail")) return orderDetail(u, r);
		if (ep.equals("order/orderList")) return orderList(u, r);
		if (ep.equals("order/payOrder")) return payOrder(u, r);
		if (ep.equals("refund/applyRefund")) return applyRefund(u, r);
		if (ep.equals("refund/getRefundList")) return refundList(u);
		if (ep.equals("order/groupOrder")) return groupOrder(u, r);
		if (ep.equals("order/groupOrderList")) return groupOrderList(u, r);
		if (ep.equals("order/payGroupOrder")) return payGroupOrder(u, r);
		return adviceApply(u, r);
	}

	// ---- accounts

	private static boolean isPhone(String s) {
		return s.matches("1\\d{10}");
	}

	private static boolean isIdCard(String s) {
		return s.matches("\\d{17}[0-9Xx]");
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private String newToken(User u) {
		String t = hex(16);
		tokens.put(t, u.id);
		return t;
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.account.equals(phone)) return u;
		}
		return null;
	}

	private User newUser(String phone, String password) {
		User u = new User();
		u.id = nextUserId++;
		u.account = phone;
		u.phone = phone;
		u.password = password;
		users.put(u.id, u);
		return u;
	}

	/** What the login screen stores as login_user. */
	private Map<String, Object> loginData(User u, String token) {
		return Json.obj("id", u.id, "accesstoken", token, "phone", u.phone, "account", u.account, "nickname",
				u.nickname, "avatar", u.avatar);
	}

	private Map<String, Object> userInfo(User u) {
		return Json.obj("id", u.id, "avatar", u.avatar, "idtype", u.idtype, "idnum", u.idnum, "account", u.account,
				"nickname", u.nickname, "sex", u.sex, "age", u.age, "city", u.city, "phone", u.phone);
	}

	/** Keeps a new code in the outbox and "sends" it: to the log only. */
	private String sendSms(String phone) {
		if (!isPhone(phone)) return fail("请输入正确的手机号码");
		Sms s = new Sms();
		s.code = String.format("%06d", random.nextInt(1000000));
		s.time = System.currentTimeMillis();
		outbox.put(phone, s);
		System.out.println("[sms] " + phone + " code " + s.code);
		return ok("验证码已发送", "");
	}

	/** null when the code is the one last sent to the phone and still fresh, else why not. */
	private String codeError(String phone, String code) {
		Sms s = outbox.get(phone);
		if (s == null) return "请先获取验证码";
		if (!s.code.equals(code)) return "验证码错误";
		if (System.currentTimeMillis() - s.time > CODE_LIFE_MS) return "验证码已失效，请重新获取";
		return null;
	}

	private String verifySms(String phone, String code) {
		String err = codeError(phone, code);
		return err == null ? ok("验证成功", "") : fail(err);
	}

	private String register(Req r) {
		String phone = r.f("phone"), password = r.f("password");
		if (!isPhone(phone)) return fail("请输入正确的手机号码");
		if (password.isEmpty()) return fail("密码不能为空");
		if (byPhone(phone) != null) return fail("该手机号码已注册");
		newUser(phone, password);
		return ok("注册成功", "");
	}

	private String login(Req r) {
		User u = byPhone(r.f("phone"));
		if (u == null || !u.password.equals(r.f("password"))) return fail("手机号或密码错误");
		return ok("登录成功", loginData(u, newToken(u)));
	}

	/** Binds a platform user (type + openid) to a phone account, creating it if new, and logs in. */
	private String thirdLogin(Req r) {
		String openid = r.f("openid"), type = r.f("type"), phone = r.f("phone"), password = r.f("password");
		if (openid.isEmpty() || type.isEmpty()) return fail("第三方账号信息不完整");
		String key = type + "|" + openid;
		Integer bound = bindings.get(key);
		User u;
		if (phone.isEmpty()) {
			if (bound == null) return fail("该账号尚未绑定手机号，请先绑定");
			u = users.get(bound);
		} else {
			if (!isPhone(phone)) return fail("请输入正确的手机号码");
			u = byPhone(phone);
			if (bound != null && (u == null || u.id != bound)) return fail("该第三方账号已绑定其他手机号");
			if (u == null) {
				if (password.isEmpty()) return fail("密码不能为空");
				u = newUser(phone, password);
				if (!r.f("nickname").isEmpty()) u.nickname = r.f("nickname");
			} else if (bound == null && !u.password.equals(password)) {
				return fail("密码错误，无法绑定该手机号");
			}
			bindings.put(key, u.id);
		}
		return ok("登录成功", loginData(u, newToken(u)));
	}

	/** Forgotten password, step 1: the code from the outbox gives a resettoken. */
	private String resetCode(Req r) {
		String phone = r.f("phone");
		if (byPhone(phone) == null) return fail("该手机号尚未注册");
		String err = codeError(phone, r.f("code"));
		if (err != null && !err.startsWith("验证码已失效")) return fail(err);
		if (err != null) return ok(err, Json.obj("status", "410", "resettoken", ""));
		String t = hex(16);
		resetTokens.put(t, phone);
		return ok("验证成功", Json.obj("status", "200", "resettoken", t));
	}

	/** Step 2: sets the password; the resettoken becomes an accesstoken of the user. */
	private String resetPassword(Req r) {
		String phone = r.f("phone"), password = r.f("resetpassword"), t = r.f("resettoken");
		if (password.isEmpty()) return fail("密码不能为空");
		if (!phone.equals(resetTokens.get(t))) return fail("重置凭证已失效，请重新验证手机号");
		User u = byPhone(phone);
		u.password = password;
		resetTokens.remove(t);
		tokens.put(t, u.id);
		return ok("重置密码成功", "");
	}

	/** Multipart: the avatar file and the profile fields. Answers a new accesstoken (the old one stays valid). */
	private String editUserInfo(User u, Req r) {
		String age = r.f("age");
		if (!age.isEmpty() && !age.matches("\\d{1,3}")) return fail("年龄必须是数字");
		Upload a = r.files.get("avatar");
		if (a != null && a.bytes.length > 0) {
			String ext = a.type.contains("png") ? ".png" : a.type.contains("gif") ? ".gif" : ".jpg";
			String name = u.id + "_" + (nextUpload++) + ext;
			avatars.put(name, a);
			u.avatar = host + "/ticket/upload/avatar/" + name;
		}
		if (r.form.containsKey("idtype")) u.idtype = r.f("idtype");
		if (r.form.containsKey("idnum")) u.idnum = r.f("idnum");
		if (r.form.containsKey("nickname")) u.nickname = r.f("nickname");
		if (r.form.containsKey("sex")) u.sex = r.f("sex");
		if (r.form.containsKey("age")) u.age = age.isEmpty() ? 0 : Integer.parseInt(age);
		if (r.form.containsKey("city")) u.city = r.f("city");
		if (r.form.containsKey("phone")) u.phone = r.f("phone");
		return ok("修改成功", Json.obj("accesstoken", newToken(u)));
	}

	// ---- timetable

	private int trainId(Timetable.Run run, LocalDate d) {
		return (int) d.toEpochDay() * 100 + run.no;
	}

	private Timetable.Run runOf(int trainId) {
		int no = trainId % 100;
		return no >= 1 && no <= timetable.runs.size() ? timetable.runs.get(no - 1) : null;
	}

	private int[] sold(int trainId) {
		int[] s = sold.get(trainId);
		if (s == null) {
			s = new int[2];
			sold.put(trainId, s);
		}
		return s;
	}

	private static String join(List<String> l) {
		return String.join(",", l);
	}

	private List<Timetable.Run> runsBetween(String from, String to) {
		List<Timetable.Run> l = new ArrayList<Timetable.Run>();
		for (Timetable.Run run : timetable.runs) {
			if (run.fromCity.equals(from) && run.toCity.equals(to)) l.add(run);
		}
		Collections.sort(l, new Comparator<Timetable.Run>() {
			public int compare(Timetable.Run a, Timetable.Run b) {
				return a.departs.compareTo(b.departs);
			}
		});
		return l;
	}

	private String queryCity() {
		List<Object> l = new ArrayList<Object>();
		for (String c : timetable.cities) l.add(Json.obj("city_name", c));
		return ok("获取成功", l);
	}

	/** The day's runs between two cities, earliest first, with the seats left. */
	private String query(Req r) {
		LocalDate d;
		try {
			d = LocalDate.parse(r.f("time"));
		} catch (Exception e) {
			return fail("日期格式不正确，请重新选择日期", new ArrayList<Object>());
		}
		LocalDate today = LocalDate.now();
		if (d.isBefore(today) || d.isAfter(today.plusDays(SALE_DAYS)))
			return fail("只能购买今天起" + SALE_DAYS + "天内的车票", new ArrayList<Object>());
		List<Object> l = new ArrayList<Object>();
		for (Timetable.Run run : runsBetween(r.f("startStop"), r.f("endStop"))) {
			int id = trainId(run, d);
			List<String> longEnds = new ArrayList<String>();
			for (String s : run.endStops) longEnds.add(timetable.longName(run.toCity, s));
			l.add(Json.obj("trainId", id, "startStop", run.startStop, "endStop", String.join(",", run.endStops),
					"startTime", d + " " + run.departs + ":00", "shopName", run.shop, "startlongNameStop",
					timetable.longName(run.fromCity, run.startStop), "endlongNameStop", join(longEnds), "price", run.price,
					"memberPrice", run.memberPrice, "seatType", run.seatType, "remain", Math.max(0, run.seats - sold(id)[0])));
		}
		return ok("查询成功", l);
	}

	/** The boarding and drop-off stops of the runs between two cities (empty lists when there are none). */
	private String queryShop(Req r) {
		List<Object> starts = new ArrayList<Object>(), ends = new ArrayList<Object>();
		List<String> seenStart = new ArrayList<String>(), seenEnd = new ArrayList<String>();
		for (Timetable.Run run : runsBetween(r.f("startStop"), r.f("endStop"))) {
			if (!seenStart.contains(run.startStop)) {
				seenStart.add(run.startStop);
				starts.add(Json.obj("stopName", run.startStop, "longName", timetable.longName(run.fromCity, run.startStop)));
			}
			for (String s : run.endStops) {
				if (!seenEnd.contains(s)) {
					seenEnd.add(s);
					ends.add(Json.obj("stopName", s, "longName", timetable.longName(run.toCity, s)));
				}
			}
		}
		return ok("获取成功", Json.obj("startStops", starts, "endStops", ends));
	}

	private String remainChildTicket(Req r) {
		Timetable.Run run;
		int id;
		try {
			id = Integer.parseInt(r.f("trainid"));
			run = runOf(id);
		} catch (NumberFormatException e) {
			run = null;
			id = 0;
		}
		if (run == null) return fail("班次不存在", 0);
		return ok("查询成功", Math.max(0, run.children - sold(id)[1]));
	}

	// ---- passengers

	/** Adds a passenger; the same ID number of the same user updates that passenger instead. */
	private String addContact(User u, Req r) {
		String name = r.f("name"), phone = r.f("phone"), idcard = r.f("idcard").toUpperCase();
		if (name.isEmpty()) return fail("请输入乘客姓名");
		if (!isPhone(phone)) return fail("请输入正确的手机号码");
		if (!isIdCard(idcard)) return fail("请输入正确的18位身份证号码");
		Contact c = null;
		for (Contact x : contacts.values()) {
			if (x.owner == u.id && x.idcard.equals(idcard)) c = x;
		}
		if (c == null) {
			c = new Contact();
			c.id = nextContactId++;
			c.owner = u.id;
			c.idcard = idcard;
			c.time = System.currentTimeMillis() / 1000;
			contacts.put(c.id, c);
		}
		c.name = name;
		c.phone = phone;
		return ok("保存成功", Json.obj("cid", c.id));
	}

	private String contactList(User u) {
		List<Object> l = new ArrayList<Object>();
		for (Contact c : contacts.values()) {
			if (c.owner == u.id) {
				l.add(Json.obj("id", c.id, "name", c.name, "phone", c.phone, "idcard", c.idcard, "owner", c.owner, "time",
						(int) c.time, "status", "Y"));
			}
		}
		return ok("获取成功", l);
	}

	// ---- orders

	/** Closes unpaid orders after the payment window (their seats go back) and finishes departed ones. */
	private void refresh(Order o) {
		if (o.status.equals("NOTPAID") && System.currentTimeMillis() - o.created > PAY_WINDOW_MS) {
			o.status = "CLOSED";
			int[] s = sold(o.trainId);
			s[0] -= o.tickets.size();
			s[1] -= o.children;
		} else if (o.status.equals("PAID") && !LocalDateTime.now().isBefore(o.departs)) {
			o.status = "FINISHED";
		}
	}

	/** One NOTPAID order, one ticket per passenger; takes the seats and child tickets. */
	private String genOrder(User u, Req r) {
		List<Contact> cs = new ArrayList<Contact>();
		for (String s : r.f("contacts").split(",")) {
			if (s.trim().isEmpty()) continue;
			Contact c;
			try {
				c = contacts.get(Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
				c = null;
			}
			if (c == null || c.owner != u.id) return fail("乘客信息有误，请重新选择乘客");
			if (cs.contains(c)) return fail("同一乘客不能重复购票");
			cs.add(c);
		}
		if (cs.isEmpty()) return fail("请至少选择一名乘客");
		if (cs.size() > 3) return fail("一个订单最多只能订购3张票");
		int id;
		try {
			id = Integer.parseInt(r.f("trainid"));
		} catch (NumberFormatException e) {
			return fail("班次不存在");
		}
		Timetable.Run run = runOf(id);
		if (run == null) return fail("班次不存在");
		LocalDate d = LocalDate.ofEpochDay(id / 100);
		LocalDate today = LocalDate.now();
		if (d.isBefore(today) || d.isAfter(today.plusDays(SALE_DAYS))) return fail("该班次不在售票时间内");
		LocalDateTime departs = d.atTime(LocalTime.parse(run.departs));
		if (!departs.isAfter(LocalDateTime.now())) return fail("该班次已发车，请选择其他班次");
		int child = 0;
		if (r.f("childCount").matches("\\d+")) child = Integer.parseInt(r.f("childCount"));
		int[] s = sold(id);
		int left = run.seats - s[0];
		if (left <= 0) return fail("该班次已售完");
		if (left < cs.size()) return fail("余票不足，仅剩" + left + "张");
		if (child > cs.size()) return fail("每位成人最多携带一名儿童");
		if (child > run.children - s[1]) return fail("最多只能添加" + Math.max(0, run.children - s[1]) + "张儿童票");
		s[0] += cs.size();
		s[1] += child;
		Order o = new Order();
		o.id = nextId++;
		o.no = "T" + today.format(DAY) + String.format("%06d", o.id);
		o.uid = u.id;
		o.trainId = id;
		o.run = run;
		o.children = child;
		o.departs = departs;
		LocalDateTime arrives = d.atTime(LocalTime.parse(run.arrives));
		o.arrives = arrives.isBefore(departs) ? arrives.plusDays(1) : arrives;
		o.created = System.currentTimeMillis();
		List<Object> list = new ArrayList<Object>();
		for (Contact c : cs) {
			Ticket t = new Ticket();
			t.id = nextId++;
			t.order = o;
			t.cid = c.id;
			t.name = c.name;
			t.phone = c.phone;
			t.idcard = c.idcard;
			o.tickets.add(t);
			tickets.put(t.id, t);
			list.add(Json.obj("orderid", "" + o.id, "itemid", "" + t.id, "train_no", run.code, "s_name", run.shop,
					"seat_type", run.seatType));
		}
		orders.put(o.id, o);
		return ok("下单成功，请在10分钟内完成支付", Json.obj("orderNo", o.no, "orderid", "" + o.id, "totalPrice",
				"" + run.memberPrice * cs.size(), "list", list));
	}

	private Map<String, Object> detail(Order o) {
		List<Object> list = new ArrayList<Object>();
		for (Ticket t : o.tickets) {
			list.add(Json.obj("orderid", "" + o.id, "itemid", "" + t.id, "train_no", o.run.code, "s_name", o.run.shop,
					"seat_type", o.run.seatType, "code", t.code, "uid", "" + t.cid, "c_name", t.name, "idcard", t.idcard,
					"phone", t.phone, "start_city", o.run.fromCity, "start_time", o.departs.format(TIME)));
		}
		int n = o.tickets.size();
		return Json.obj("orderNo", o.no, "status", o.status, "count", "" + n, "totalPrice", "" + o.run.memberPrice * n,
				"singlePrice", "" + o.run.memberPrice, "list", list);
	}

	/** A group order in the orderDetail shape: one row, its contact; the e-ticket text is its charge id once paid. */
	private Map<String, Object> detail(GroupOrder g) {
		String code = g.status.equals("PAID") && g.charge != null ? g.charge.id : "";
		List<Object> list = new ArrayList<Object>();
		list.add(Json.obj("orderid", "" + g.id, "itemid", "" + g.id, "train_no", "", "s_name", "团购包车", "seat_type",
				seatLabel(g.type), "code", code, "uid", "" + g.uid, "c_name", g.uname, "idcard", g.idcard, "phone", g.phone,
				"start_city", g.startCity, "start_time", g.date + " 00:00:00"));
		return Json.obj("orderNo", g.no, "status", g.status, "count", "1", "totalPrice", "" + g.prePrice, "singlePrice",
				"" + g.prePrice, "list", list);
	}

	private static int parseId(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private String orderDetail(User u, Req r) {
		int id = parseId(r.q("orderid"));
		Order o = orders.get(id);
		if (o != null && o.uid == u.id) {
			refresh(o);
			return ok("获取成功", detail(o));
		}
		GroupOrder g = groups.get(id);
		if (g != null && g.uid == u.id) return ok("获取成功", detail(g));
		return fail("订单不存在");
	}

	/** The user's orders, newest first, of one status (NOTPAID, PAID, FINISHED, CLOSED) or all; page pn. */
	private String orderList(User u, Req r) {
		String status = r.q("status");
		int pn = Math.max(1, parseId(r.q("pn")));
		List<Order> mine = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (o.uid != u.id) continue;
			refresh(o);
			if (status.isEmpty() || o.status.equals(status)) mine.add(0, o);
		}
		List<Object> l = new ArrayList<Object>();
		for (int i = (pn - 1) * PAGE_SIZE; i < Math.min(mine.size(), pn * PAGE_SIZE); i++) {
			Order o = mine.get(i);
			l.add(Json.obj("orderid", o.id, "price", o.run.memberPrice, "start_time", o.departs.format(TIME), "end_time",
					o.arrives.format(TIME), "start_stop", o.run.startStop, "start_city", o.run.fromCity, "term_stop",
					String.join(",", o.run.endStops), "term_city", o.run.toCity, "s_name", o.run.shop, "status", o.status,
					"total_price", "" + o.run.memberPrice * o.tickets.size(), "order_no", o.no));
		}
		return ok("获取成功", l);
	}

	/** An order by its id (what the app posts as order_no) or its order number. */
	private Order findOrder(String key) {
		Order o = orders.get(parseId(key));
		if (o != null) return o;
		for (Order x : orders.values()) {
			if (x.no.equals(key)) return x;
		}
		return null;
	}

	private GroupOrder findGroup(String key) {
		GroupOrder g = groups.get(parseId(key));
		if (g != null) return g;
		for (GroupOrder x : groups.values()) {
			if (x.no.equals(key)) return x;
		}
		return null;
	}

	private Charge newCharge(String channel, String orderNo, int yuan, String subject, String body) {
		Charge c = new Charge();
		c.id = "ch_" + hex(12);
		c.channel = channel;
		c.orderNo = orderNo;
		c.amount = yuan * 100;
		c.subject = subject;
		c.body = body;
		c.created = System.currentTimeMillis() / 1000;
		return c;
	}

	/** The charge object that the app hands to Ping++ as it is (amount in fen). */
	private String chargeJson(Charge c) {
		Map<String, Object> credential;
		if (c.channel.equals("wx")) {
			credential = Json.obj("object", "credential", "wx", Json.obj("appId", "wx_ticketserver", "partnerId",
					"1900000109", "prepayId", "wx" + hex(14), "nonceStr", hex(16), "timeStamp", c.created, "packageValue",
					"Sign=WXPay", "sign", hex(16)));
		} else {
			credential = Json.obj("object", "credential", "alipay", Json.obj("orderInfo", "service=\"mobile.securitypay.pay\""
					+ "&out_trade_no=\"" + c.orderNo + "\"&subject=\"" + c.subject + "\"&total_fee=\"" + (c.amount / 100.0)
					+ "\"&sign=\"" + hex(16) + "\""));
		}
		return Json.write(Json.obj("id", c.id, "object", "charge", "created", c.created, "livemode", false, "paid", c.paid,
				"app", "app_ticketserver", "channel", c.channel, "order_no", c.orderNo, "client_ip", "127.0.0.1", "amount",
				c.amount, "currency", "cny", "subject", c.subject, "body", c.body, "time_expire", c.created + PAY_WINDOW_MS / 1000,
				"credential", credential, "extra", Json.obj(), "metadata", Json.obj(), "description", ""));
	}

	private String payOrder(User u, Req r) {
		Order o = findOrder(r.f("order_no"));
		if (o == null || o.uid != u.id) return fail("订单不存在");
		String channel = r.f("channel");
		if (!channel.equals("alipay") && !channel.equals("wx")) return fail("请选择支付方式");
		refresh(o);
		if (o.status.equals("CLOSED")) return fail("订单已超时关闭，请重新下单");
		if (!o.status.equals("NOTPAID")) return fail("订单已支付");
		o.charge = newCharge(channel, o.no, o.run.memberPrice * o.tickets.size(), "车票",
				o.run.fromCity + "-" + o.run.toCity + " " + o.departs.format(TIME) + " " + o.tickets.size() + "张");
		return chargeJson(o.charge);
	}

	private boolean confirm(String orderNo) {
		Order o = findOrder(orderNo);
		if (o != null) {
			refresh(o);
			if (o.charge == null || !o.status.equals("NOTPAID")) return false;
			o.charge.paid = true;
			o.status = "PAID";
			for (Ticket t : o.tickets) t.code = "TK" + t.id + String.format("%04d", random.nextInt(10000));
			return true;
		}
		GroupOrder g = findGroup(orderNo);
		if (g == null || g.charge == null || !g.status.equals("NOTPAID")) return false;
		g.charge.paid = true;
		g.status = "PAID";
		return true;
	}

	// ---- refunds

	/** Per ticket, all from one paid order, before departure; fee by the 说明 schedule; starts AUDITING. */
	private String applyRefund(User u, Req r) {
		Order o = null;
		List<Ticket> items = new ArrayList<Ticket>();
		for (String s : r.f("itemid").split(",")) {
			if (s.trim().isEmpty()) continue;
			int id = parseId(s);
			GroupOrder g = groups.get(id);
			if (g != null && g.uid == u.id) return fail("团购订单不支持退票");
			Ticket t = tickets.get(id);
			if (t == null || t.order.uid != u.id) return fail("车票不存在");
			if (o != null && t.order != o) return fail("每次只能退同一订单的车票");
			if (t.refund != null && !t.refund.status.equals("REFUSED")) return fail("该车票已申请退票");
			if (!items.contains(t)) items.add(t);
			o = t.order;
		}
		if (o == null) return fail("请选择要退票的乘客");
		refresh(o);
		if (o.status.equals("NOTPAID") || o.status.equals("CLOSED")) return fail("订单未支付，无需退票");
		if (o.status.equals("FINISHED") || !LocalDateTime.now().isBefore(o.departs)) return fail("车辆已发车，不能退票");
		long minutes = ChronoUnit.MINUTES.between(LocalDateTime.now(), o.departs);
		Refund rf = new Refund();
		rf.id = nextRefundId++;
		rf.order = o;
		rf.items = items;
		rf.fee = minutes > 300 ? 0 : minutes > 180 ? 12 : minutes > 30 ? 40 : 60;
		rf.amount = items.size() * o.run.memberPrice * (100 - rf.fee) / 100;
		rf.remark = r.f("remark");
		for (Ticket t : items) t.refund = rf;
		refunds.add(rf);
		orderFollowsRefund(o, rf);
		return ok(rf.fee == 0 ? "退票申请已提交" : "退票申请已提交，手续费" + rf.fee + "%", "");
	}

	/** When every ticket of the order is being refunded, the order shows the refund's status. */
	private void orderFollowsRefund(Order o, Refund rf) {
		for (Ticket t : o.tickets) {
			if (t.refund == null) return;
		}
		o.status = rf.status;
	}

	/** Moves every open refund (AUDITING or REFUNDING) of the order to status; SUCCESS gives the seats back. */
	private boolean decideRefund(int orderId, String status) {
		if (!status.equals("AUDITING") && !status.equals("REFUNDING") && !status.equals("SUCCESS")
				&& !status.equals("REFUSED")) return false;
		boolean done = false;
		for (Refund rf : refunds) {
			if (rf.order.id != orderId || rf.status.equals("SUCCESS") || rf.status.equals("REFUSED")) continue;
			rf.status = status;
			if (status.equals("SUCCESS")) {
				sold(rf.order.trainId)[0] -= rf.items.size();
				for (Ticket t : rf.items) t.code = "";
			}
			orderFollowsRefund(rf.order, rf);
			done = true;
		}
		return done;
	}

	private String refundList(User u) {
		List<Object> l = new ArrayList<Object>();
		for (int i = refunds.size() - 1; i >= 0; i--) {
			Refund rf = refunds.get(i);
			Order o = rf.order;
			if (o.uid != u.id) continue;
			l.add(Json.obj("id", o.id, "price", rf.amount, "startTime", o.departs.format(TIME), "startStop", o.run.startStop,
					"start_city", o.run.fromCity, "endStop", String.join(",", o.run.endStops), "term_city", o.run.toCity,
					"shop_name", o.run.shop, "status", rf.status));
		}
		return ok("获取成功", l);
	}

	// ---- group buy

	private static String seatLabel(String type) {
		return type.equals("2") ? "卧铺" : "高级座席";
	}

	/** 40 to 60 seats, at least 3 days ahead; the deposit pre_price is paid through payGroupOrder. */
	private String groupOrder(User u, Req r) {
		String startCity = r.f("start_city"), termCity = r.f("term_city");
		if (startCity.isEmpty()) return fail("请选择出发城市");
		if (termCity.isEmpty()) return fail("请选择到达城市");
		if (startCity.equals(termCity)) return fail("出发城市和到达城市不能相同");
		LocalDate d;
		try {
			d = LocalDate.parse(r.f("date"));
		} catch (Exception e) {
			return fail("日期格式不正确");
		}
		if (d.isBefore(LocalDate.now().plusDays(3))) return fail("团购需提前3天预订");
		if (r.f("uname").isEmpty()) return fail("联系人不能为空");
		if (!isPhone(r.f("phone"))) return fail("请输入正确的联系电话");
		if (!isIdCard(r.f("idcard"))) return fail("请输入正确的18位身份证号码");
		if (!r.f("num").matches("\\d{1,6}")) return fail("请输入正确的人数");
		int num = Integer.parseInt(r.f("num"));
		if (num < 40) return fail("团购人数不能少于40人");
		if (num > 60) return fail("团购人数超过60人，请分开预订");
		if (!r.f("type").equals("1") && !r.f("type").equals("2")) return fail("请选择座位类型");
		if (!r.f("pre_price").matches("\\d{1,6}") || Integer.parseInt(r.f("pre_price")) <= 0) return fail("定金金额有误");
		GroupOrder g = new GroupOrder();
		g.id = nextId++;
		g.no = "G" + LocalDate.now().format(DAY) + String.format("%06d", g.id);
		g.uid = u.id;
		g.wholeBus = r.f("whole_bus").equals("1") ? "1" : "0";
		g.startCity = startCity;
		g.termCity = termCity;
		g.date = d;
		g.uname = r.f("uname");
		g.phone = r.f("phone");
		g.idcard = r.f("idcard").toUpperCase();
		g.num = num;
		g.type = r.f("type");
		g.prePrice = Integer.parseInt(r.f("pre_price"));
		g.remark = r.f("remark");
		groups.put(g.id, g);
		return ok("团购订单已提交", Json.obj("id", "" + g.id, "order_no", g.no));
	}

	/** Without order_no: the user's group orders. With it: that order's passenger rows. */
	private String groupOrderList(User u, Req r) {
		String no = r.f("order_no");
		List<Object> l = new ArrayList<Object>();
		if (no.isEmpty()) {
			List<GroupOrder> mine = new ArrayList<GroupOrder>(groups.values());
			Collections.reverse(mine);
			for (GroupOrder g : mine) {
				if (g.uid != u.id) continue;
				l.add(Json.obj("id", g.id, "order_no", g.no, "pre_price", g.prePrice, "bus_date", g.date + " 00:00:00",
						"start_city", g.startCity, "term_city", g.termCity, "status", g.status, "num", g.num, "whole_bus",
						g.wholeBus, "type", g.type));
			}
			return ok("获取成功", l);
		}
		GroupOrder g = findGroup(no);
		if (g == null || g.uid != u.id) return fail("订单不存在");
		l.add(Json.obj("order_no", g.no, "uid", "" + g.uid, "uname", g.uname, "idcard", g.idcard, "phone", g.phone,
				"charge_id", g.charge == null ? "" : g.charge.id, "status", g.status));
		return ok("获取成功", l);
	}

	private String payGroupOrder(User u, Req r) {
		GroupOrder g = findGroup(r.f("order_no"));
		if (g == null || g.uid != u.id) return fail("订单不存在");
		String channel = r.f("channel");
		if (!channel.equals("alipay") && !channel.equals("wx")) return fail("请选择支付方式");
		if (!g.status.equals("NOTPAID")) return fail("订单已支付");
		g.charge = newCharge(channel, g.no, g.prePrice, "团购定金",
				g.startCity + "-" + g.termCity + " " + g.date + " " + g.num + "人");
		return chargeJson(g.charge);
	}

	// ---- misc

	private String getAd() {
		List<Object> l = new ArrayList<Object>();
		for (int i = 1; i <= timetable.ads.size(); i++) {
			l.add(Json.obj("img", host + "/ticket/upload/ad/" + i + ".png", "link", host + "/ticket/ad/" + i + ".html"));
		}
		return ok("获取成功", l);
	}

	/** A small solid-colour PNG for ad n, in the colour the data file gives. */
	private synchronized byte[] adImage(int n) throws IOException {
		if (n < 1 || n > timetable.ads.size()) return null;
		byte[] png = adImages.get(n);
		if (png == null) {
			if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
			BufferedImage img = new BufferedImage(720, 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(Integer.parseInt(timetable.ads.get(n - 1)[0], 16)));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			adImages.put(n, png);
		}
		return png;
	}

	/** The client sends no version: code 0 (an update) only when the data file says one is out. */
	private String version() {
		if (timetable.update) return ok("发现新版本" + timetable.version, Json.obj("version", timetable.version));
		return fail("已是最新版本", Json.obj("version", timetable.version));
	}

	private String adviceApply(User u, Req r) {
		String info = r.f("info");
		if (info.isEmpty()) return fail("请输入反馈内容");
		String line = "user " + u.id + " (" + r.f("contact_type") + ":" + r.f("contact") + ") " + info;
		advice.add(line);
		System.out.println("[advice] " + line);
		return ok("提交成功，感谢您的反馈", "");
	}
}
