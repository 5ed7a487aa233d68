/*
 * Runs each account job through the app's own screens under Robolectric, against the TicketServer
 * that TestSupport.server() provides before every test. A test opens screens with
 * TestSupport.launch, openTab or next, and fills and presses them with the local type and click
 * helpers. It waits for answers from the server with waitForToast or waitUntil, and hands results
 * between screens with deliverResult. SMS codes are read straight from TicketServer.lastSmsCode,
 * always compared against the code held before the request, so a stale code is never typed. Each
 * test uses its own phone numbers, so accounts made by one test cannot clash with another's.
 */
package com.lanvador.ticket;

import static com.lanvador.ticket.TestSupport.text;
import static com.lanvador.ticket.TestSupport.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvador.ticket.activity.AboutUsActivity;
import com.lanvador.ticket.activity.AdviceActivity;
import com.lanvador.ticket.activity.FindPasswordActivity;
import com.lanvador.ticket.activity.LoginActivity;
import com.lanvador.ticket.activity.MainActivity;
import com.lanvador.ticket.activity.PassengerAddActivity;
import com.lanvador.ticket.activity.PassengerModifyActivity;
import com.lanvador.ticket.activity.RegisterActivity;
import com.lanvador.ticket.activity.RegisterSendSMSActivity;
import com.lanvador.ticket.activity.ResetPasswordActivity;
import com.lanvador.ticket.activity.UserInfomodifyActivity;
import com.lanvador.ticket.activity.UserModifyActivity;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import ticketserver.TicketServer;

/** The account jobs, each run through the app's own screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		// External storage is reported as mounted, so screens that save pictures or files find it
		// available.
		TestSupport.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that call endTest themselves partway through.
		TestSupport.endTest();
	}

	// ------------------------------------------------------------------ 1. log in

	@Test
	public void logsInFromTheMineTab() {
		account("13900005101", "pw5101");
		// Tab 2 is the Mine tab throughout these tests. With nobody logged in, it toasts, finishes
		// and opens LoginActivity.
		Activity mine = TestSupport.openTab(main(), 2);
		assertEquals("你还没登录，请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(mine.isFinishing());
		Activity login = TestSupport.next(mine);
		assertTrue(login instanceof LoginActivity);

		logIn(login, "13900005101", "pw5101");
		TestSupport.waitForToast("登录成功");
		assertEquals("13900005101", FileUtils.getPhone(login, "login_user"));
		// startedFrom consumes the next intent the login screen started, which must be the main
		// screen.
		assertEquals(MainActivity.class.getName(), startedFrom(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() {
		account("13900005102", "pw5102");
		Activity login = launch(LoginActivity.class);
		// The empty-field refusals are checked at once, with no wait, because they come before any
		// server call. The wrong password needs waitForToast because its answer comes back from
		// the server.
		logIn(login, "", "pw5102");
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		logIn(login, "13900005102", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		logIn(login, "13900005102", "wrong");
		TestSupport.waitForToast("手机号或密码错误");
		assertEquals("", FileUtils.getFromFile(login, "login_user"));
		assertFalse(login.isFinishing());
	}

	// ------------------------------------------------------------------ 2. register

	@Test
	public void registersFromTheLoginScreenWithTheServerSmsCode() throws Exception {
		Activity login = launch(LoginActivity.class);
		click(login, R.id.tv_login_register);
		Activity register = TestSupport.next(login);
		assertTrue(register instanceof RegisterSendSMSActivity);

		fillRegister(register, "13900005103", "pw5103");
		click(register, R.id.btn_register);
		TestSupport.waitForToast("注册成功");
		assertTrue(register.isFinishing());
		// The account's existence is checked by logging in directly. "code":0 in the server's JSON
		// marks success.
		assertTrue(HttpClientUtil.login("13900005103", "pw5103", "android").contains("\"code\":0"));
	}

	@Test
	public void registrationRefusesEmptyFieldsAWrongCodeAndAKnownPhone() {
		account("13900005104", "pw5104");
		Activity register = launch(RegisterSendSMSActivity.class);
		click(register, R.id.btn_register);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		// A seven-digit phone is refused at the point of asking for a code, not at register.
		type(register, R.id.et_reget_phone, "1390000");
		click(register, R.id.tv_register_verifycode);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_reget_phone, "13900005105");
		click(register, R.id.btn_register);
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_reget_verifycode, "123456");
		click(register, R.id.btn_register);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		fillRegister(register, "13900005105", "pw5105");
		// Putting "x" in front of the real code keeps it wrong while every other field stays
		// valid.
		type(register, R.id.et_reget_verifycode, "x" + TicketServer.lastSmsCode("13900005105"));
		click(register, R.id.btn_register);
		TestSupport.waitForToast("验证码错误");

		register = launch(RegisterSendSMSActivity.class); // a new code only after the countdown
		fillRegister(register, "13900005104", "pw5104");
		click(register, R.id.btn_register);
		TestSupport.waitForToast("该手机号码已注册");
		assertFalse(register.isFinishing());
	}

	@Test
	public void registerActivityRegistersOnItsOwnWithTheMobCode() throws Exception {
		Activity register = launch(RegisterActivity.class);
		fillRegister(register, "13900005106", "pw5106");
		click(register, R.id.btn_register);
		TestSupport.waitForToast("注册成功");
		assertTrue(register.isFinishing());
		assertTrue(HttpClientUtil.login("13900005106", "pw5106", "android").contains("\"code\":0"));

		// Resetting the toasts means waitForToast can only match the toast raised by this second
		// press.
		ShadowToast.reset();
		click(register, R.id.btn_register);
		TestSupport.waitForToast("该手机号码已注册");
	}

	@Test
	public void registerActivityRegistersAndBindsOnlyOnceMobAcceptsTheCode() throws Exception {
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("userid", "qq5122")
				.putExtra("type", "QQ");
		// Both passes type a wrong code and must end refused, with no account created, whether the
		// screen registers or binds.
		for (Intent intent : new Intent[] { bind.cloneFilter(), bind }) { // registering (no extras), then binding
			String phone = intent == bind ? "13900005122" : "13900005121";
			Activity register = TestSupport.launch(intent);
			fillRegister(register, phone, "pw");
			// The wrong code is built from whatever the code field already holds, so it differs
			// from what the server expects.
			type(register, R.id.et_reget_verifycode, "x" + text(register, R.id.et_reget_verifycode));
			click(register, R.id.btn_register);
			TestSupport.waitForToast("验证码错误");
			TestSupport.endTest(); // the task has run
			assertFalse(register.isFinishing());
			assertFalse(HttpClientUtil.login(phone, "pw", "android").contains("\"code\":0"));
		}
		// Only with the correct code does the binding screen succeed, under the same userid and
		// type as the refused pass.
		Activity register = TestSupport.launch(bind);
		fillRegister(register, "13900005122", "pw");
		click(register, R.id.btn_register);
		TestSupport.waitForToast("绑定注册成功,直接跳转登录");
	}

	// ------------------------------------------------------------------ 3. third-party login

	@Test
	public void bindsAThirdPartyLoginToAPhoneAccount() {
		Activity login = launch(LoginActivity.class);
		// The QQ button opens an authorisation screen. Pressing 授权 there makes the login screen
		// start the binding registration for result with request code 22. The test launches that
		// intent itself.
		click(login, R.id.tv_login_qq);
		Activity auth = TestSupport.next(login);
		click(withText(auth.getWindow().getDecorView(), "授权"));
		IntentForResult bind = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(22, bind.requestCode);
		Activity register = TestSupport.launch(bind.intent);

		fillRegister(register, "13900005107", "pw5107");
		click(register, R.id.btn_register);
		TestSupport.waitForToast("绑定注册成功,直接跳转登录");
		assertTrue(register.isFinishing());
		// Passing the finished registration's result back to the login screen is what makes it
		// save the login and open the main screen.
		TestSupport.deliverResult(login, register);
		assertEquals("13900005107", FileUtils.getPhone(login, "login_user"));
		assertEquals(MainActivity.class.getName(), startedFrom(login).getComponent().getClassName());

		// the same platform user cannot be bound to another phone
		account("13900005108", "pw5108");
		// The same bind intent carries the same QQ userid. The server refuses to tie it to a
		// second, already registered phone.
		register = TestSupport.launch(bind.intent);
		fillRegister(register, "13900005108", "pw5108");
		click(register, R.id.btn_register);
		TestSupport.waitForToast("该第三方账号已绑定其他手机号");
	}

	// ------------------------------------------------------------------ 4. forgotten password

	@Test
	public void resetsAForgottenPasswordAndLogsInWithIt() {
		account("13900005109", "old5109");
		Activity login = launch(LoginActivity.class);
		click(login, R.id.tv_login_forget);
		Activity find = TestSupport.next(login);
		assertTrue(find instanceof FindPasswordActivity);
		assertEquals("", text(find, R.id.et_findpassword_phone));
		// The code held before the request lets newCode wait for the one this click sends.
		String old = TicketServer.lastSmsCode("13900005109");
		type(find, R.id.et_findpassword_phone, "13900005109");
		click(find, R.id.tv_findpassword_verifycode);
		type(find, R.id.et_findpassword_verifycode, newCode("13900005109", old));
		click(find, R.id.btn_findpassword);
		TestSupport.waitForToast("验证成功");
		Activity reset = TestSupport.next(find);
		assertTrue(reset instanceof ResetPasswordActivity);

		type(reset, R.id.et_resetpassword_password, "new5109");
		click(reset, R.id.btn_resetpassword);
		TestSupport.waitForToast("重置密码成功");
		// Resetting the password clears the saved login, so the old session cannot be used.
		assertEquals("", FileUtils.getFromFile(reset, "login_user"));

		// The original login screen is reused, showing that the new password works and the old one
		// was replaced.
		logIn(login, "13900005109", "new5109");
		TestSupport.waitForToast("登录成功");
		assertEquals("13900005109", FileUtils.getPhone(login, "login_user"));
	}

	@Test
	public void passwordResetRefusesEmptyFieldsAndAWrongCode() {
		account("13900005110", "old5110");
		Activity find = launch(FindPasswordActivity.class);
		click(find, R.id.btn_findpassword);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_findpassword_phone, "13900005110");
		click(find, R.id.btn_findpassword);
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_findpassword_verifycode, "x");
		click(find, R.id.btn_findpassword);
		TestSupport.waitForToast("验证码错误");
		// After a wrong code no screen is opened, so the reset screen is reachable only after a
		// code is verified.
		assertNull(shadowOf(find).getNextStartedActivity());

		Activity reset = launch(ResetPasswordActivity.class);
		click(reset, R.id.btn_resetpassword);
		assertEquals("密码不允许为空", ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ 5. profile summary

	@Test
	public void mineTabShowsTheProfileSummaryWithTheAvatar() throws Exception {
		String token = TestSupport.loginAs("13900005111", "pw5111");
		File picture = picture("summary.jpg");
		// Setting every profile field and the picture through the server directly gives Mine a
		// complete profile, shown as 100% with the woman icon.
		HttpClientUtil.editUserInfo(token, picture.getPath(), "image/jpeg", "1", "440301199001011234", "小明", "female",
				"30", "深圳", "13900005111");

		final Activity mine = TestSupport.openTab(main(), 2);
		// The avatar is downloaded asynchronously and its local path is saved under avatar_path,
		// so the checks below wait for that path.
		TestSupport.waitUntil("the avatar", () -> FileUtils.getFromFile(mine, "avatar_path").length() > 0);
		assertEquals("小明", text(mine, R.id.tv_mine_name));
		assertEquals("资料完成度100%>>", text(mine, R.id.tv_mine_finish_persent));
		assertEquals(R.mipmap.xingbie_woman, shownResource(mine, R.id.iv_mine_xingbie));
		String avatar = FileUtils.getFromFile(mine, "avatar_path");
		// picture() writes unique content, so equal bytes prove that the stored avatar is the file
		// just uploaded.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(avatar).toPath()));
		assertEquals(avatar, shownPath(mine, R.id.iv_mine_header));
	}

	@Test
	public void mineTabSendsALoginTheServerForgotBackToLogin() {
		// A saved login whose token the server does not know. Mine must ask for a new login rather
		// than show a profile.
		FileUtils.saveInFile(RuntimeEnvironment.getApplication(), "{\"id\":1,\"accesstoken\":\"stale\"}", "login_user");
		Activity mine = TestSupport.openTab(main(), 2);
		TestSupport.waitForToast("请重新登录");
		assertTrue(mine.isFinishing());
		assertTrue(TestSupport.next(mine) instanceof LoginActivity);
	}

	// ------------------------------------------------------------------ 6. profile edit

	/** Android hands a screen's result over when the screen finishes: a result set later is lost. */
	@Implements(Activity.class)
	public static class ShadowResultAtFinish extends ShadowActivity {
		/**
		 * Null until the first finish. From then on it holds the result code as it was at that
		 * moment.
		 */
		private Integer code;
		private Intent data;

		@Implementation
		@Override
		protected void finish() {
			// Only the first finish takes the snapshot. A setResult after it changes the
			// superclass's values, but not what the getters below report.
			if (code == null) {
				code = super.getResultCode();
				data = super.getResultIntent();
			}
			super.finish();
		}

		@Override
		public int getResultCode() {
			return code == null ? super.getResultCode() : code;
		}

		@Override
		public Intent getResultIntent() {
			return code == null ? super.getResultIntent() : data;
		}
	}

	/**
	 * The system's media store, as far as a camera intent needs it: Android gives the file a
	 * content address (MediaStore.scanFile) before the camera gets it.
	 */
	public static class MediaStand extends ContentProvider {
		/**
		 * Static, so a test can read the scanned path after the screen has called the provider.
		 * Each test that uses it registers the provider again.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is the path the screen asks the media store to scan, which is where the camera
			// would write. A fixed content Uri is returned under EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	@Config(shadows = ShadowResultAtFinish.class)
	public void editsTheProfileWithACameraAvatarAndComesBackToMine() throws Exception {
		// The provider must be registered under the media store's authority before any screen asks
		// it to scan the camera file.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		String token = TestSupport.loginAs("13900005112", "pw5112");
		final Activity mine = TestSupport.openTab(main(), 2);
		TestSupport.waitUntil("the profile", () -> text(mine, R.id.tv_mine_name).length() > 0);
		// A user with no nickname is shown as 未设置.
		assertEquals("未设置", text(mine, R.id.tv_mine_name));
		click(mine, R.id.rl_mine_gerenziliao);
		IntentForResult edit = shadowOf(mine).getNextStartedActivityForResult();
		// The profile edit screen is started for a result with request code 50. The test then
		// launches that same intent itself.
		assertEquals(50, edit.requestCode);
		Activity modify = TestSupport.launch(edit.intent);
		// With no sex given, the screen shows 男 and the man's default avatar.
		assertEquals("男", text(modify, R.id.tv_user_modify_sex));
		assertEquals(R.mipmap.head_pic_default_man, shownResource(modify, R.id.iv_user_modify_avatar));

		click(modify, R.id.rl_user_modify_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 拍摄照片
		IntentForResult camera = shadowOf(modify).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = Uri.fromFile(new File(MediaStand.scanned));
		// The test stands in for the camera: it writes a picture at the scanned path before
		// reporting RESULT_OK.
		Files.write(new File(photo.getPath()).toPath(), Files.readAllBytes(picture("camera.jpg").toPath()));
		// The camera's RESULT_OK carries no data. The screen answers it by starting a crop.
		shadowOf(modify).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(modify).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(modify).receiveResult(crop.intent, Activity.RESULT_OK, null); // the crop is in its output file
		// The avatar is decoded from the photo file itself, so the crop wrote nothing new into the
		// file.
		assertEquals(photo.getPath(), shownPath(modify, R.id.iv_user_modify_avatar));

		type(modify, R.id.tv_user_modify_name, "小明");
		type(modify, R.id.tv_user_modify_city, "深圳");
		type(modify, R.id.tv_user_modify_age, "30");
		click(modify, R.id.rl_sh_modifypassword); // 证件类型: 护照
		click(modify, R.id.tv_user_modify_save);
		TestSupport.waitForToast("修改成功");
		// Going back finishes the screen with its result. ShadowResultAtFinish fixes that result
		// at finish, and deliverResult then hands it to Mine.
		modify.onBackPressed();
		TestSupport.deliverResult(mine, modify);

		TestSupport.waitUntil("the new profile on Mine", () -> "小明".equals(text(mine, R.id.tv_mine_name))
				&& FileUtils.getFromFile(mine, "avatar_path").endsWith("avatar.png"));
		assertArrayEquals(Files.readAllBytes(new File(photo.getPath()).toPath()),
				Files.readAllBytes(new File(FileUtils.getFromFile(mine, "avatar_path")).toPath()));
		JSONObject user = new JSONObject(JsonUtil.resolveData(HttpClientUtil.getUserInfo(token)));
		assertEquals("深圳", user.getString("city"));
		// "2" is what choosing 护照 saved.
		assertEquals("2", user.getString("idtype"));

		// the type saved is the type shown again
		Intent again = new Intent(edit.intent).putExtra("idtype", "2").putExtra("avatar", "");
		// Launching again with idtype "2" and then "1" shows that each stored value maps back to
		// its label.
		assertEquals("护照", text(TestSupport.launch(again), R.id.tv_user_modify_idtype));
		assertEquals("身份证", text(TestSupport.launch(again.putExtra("idtype", "1")), R.id.tv_user_modify_idtype));
	}

	@Test
	public void profileEditTakesAnAvatarFromTheGalleryAndShowsTheServerRefusal() throws Exception {
		TestSupport.loginAs("13900005113", "pw5113");
		// With sex female, the woman's default avatar is shown.
		Activity modify = TestSupport.launch(emptyProfile().putExtra("sex", "female"));
		assertEquals(R.mipmap.head_pic_default_woman, shownResource(modify, R.id.iv_user_modify_avatar));
		click(modify, R.id.rl_user_modify_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 从相册选择
		IntentForResult pick = shadowOf(modify).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The pick intent carries an output Uri. The test writes the picture there and answers
		// with that same file Uri.
		Uri output = pick.intent.getParcelableExtra("output");
		Files.write(new File(output.getPath()).toPath(), Files.readAllBytes(picture("gallery.jpg").toPath()));
		shadowOf(modify).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(output));
		assertEquals(output.getPath(), shownPath(modify, R.id.iv_user_modify_avatar));

		// the usual answer is the picture's content address: the picture is copied into the screen's file
		click(modify, R.id.rl_user_modify_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pick = shadowOf(modify).getNextStartedActivityForResult();
		output = pick.intent.getParcelableExtra("output");
		byte[] picked = Files.readAllBytes(picture("content.jpg").toPath());
		Uri content = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver serves these bytes for the content Uri, so the screen can
		// copy them into its output file.
		shadowOf(modify.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(picked));
		shadowOf(modify).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(content));
		assertEquals(output.getPath(), shownPath(modify, R.id.iv_user_modify_avatar));
		assertArrayEquals(picked, Files.readAllBytes(new File(output.getPath()).toPath()));

		type(modify, R.id.tv_user_modify_age, "thirty");
		click(modify, R.id.tv_user_modify_save);
		// A non-numeric age is refused by the server, so the toast is waited for rather than read
		// at once.
		TestSupport.waitForToast("年龄必须是数字");
	}

	@Test
	public void profileEditSavesTheFieldsAloneTwiceAndForgetsAnEarlierVisitsPhoto() throws Exception {
		// An earlier visit starts the camera flow and is then left, leaving a file at the scanned
		// path.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		String token = TestSupport.loginAs("13900005123", "pw5123");
		Activity earlier = TestSupport.launch(emptyProfile());
		click(earlier, R.id.rl_user_modify_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 拍摄照片, and then the user leaves
		Files.write(new File(MediaStand.scanned).toPath(), "an earlier photo".getBytes("UTF-8"));

		Activity modify = TestSupport.launch(emptyProfile());
		type(modify, R.id.tv_user_modify_name, "小红");
		for (int item = 0; item < 2; item++) { // 从相册选择, 拍摄照片, each backed out of
			click(modify, R.id.rl_user_modify_avatar);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			// Every picker is cancelled, so the only change the save can send is the nickname.
			shadowOf(modify).receiveResult(shadowOf(modify).getNextStartedActivityForResult().intent,
					Activity.RESULT_CANCELED, null);
		}
		String[] tokens = new String[2];
		for (int n = 0; n < 2; n++) {
			// Resetting the toasts makes each waitForToast see the toast from this save, not the
			// one before.
			ShadowToast.reset();
			click(modify, R.id.tv_user_modify_save);
			TestSupport.waitForToast("修改成功");
			// The saved login's token is read after each save.
			tokens[n] = FileUtils.getAccessToken(modify, "login_user");
		}
		assertNotEquals(tokens[0], tokens[1]); // the second save sent the token the first one got
		JSONObject user = new JSONObject(JsonUtil.resolveData(HttpClientUtil.getUserInfo(token)));
		assertEquals("小红", user.getString("nickname"));
		// No avatar was uploaded, so the server keeps it empty.
		assertEquals("", user.getString("avatar"));
		modify.onBackPressed();
		// The result carries no filepath, so the earlier visit's photo is not passed back to Mine.
		assertNull(shadowOf(modify).getResultIntent().getStringExtra("filepath"));
	}

	// ------------------------------------------------------------------ 7. frequent passengers

	@Test
	public void addsAndChangesFrequentPassengers() {
		TestSupport.loginAs("13900005114", "pw5114");
		Activity mine = TestSupport.openTab(main(), 2);
		click(mine, R.id.rl_mine_lvke);
		final Activity list = TestSupport.next(mine);
		final ListView view = (ListView) list.findViewById(R.id.xListView_pu);
		TestSupport.waitUntil("the list", () -> view.getAdapter() != null);
		// A new account starts with no passengers.
		assertEquals("", rows(view));

		click(list, R.id.iv_passenger_usually_add);
		IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		// The add screen is started for a result with request code 20. Finishing it and delivering
		// that result makes the list reload.
		assertEquals(20, add.requestCode);
		Activity adding = TestSupport.launch(add.intent);
		assertTrue(adding instanceof PassengerAddActivity);
		passenger(adding, R.id.et_passenger_add_name, R.id.et_passenger_add_phone, R.id.et_passenger_add_id, "张三",
				"13900005115", "440301199001011234");
		click(adding, R.id.tv_passenger_add_save);
		TestSupport.waitUntil("the passenger added", adding::isFinishing);
		TestSupport.deliverResult(list, adding);
		// Each row gives name, phone and ID, each followed by "|" (see rows).
		TestSupport.waitUntil("the passenger listed",
				() -> rows(view).equals("张三|手机号码：13900005115|身份证号码：440301199001011234|"));

		shadowOf(view).performItemClick(1); // row 0, below the pull header
		Activity changing = TestSupport.next(list);
		assertTrue(changing instanceof PassengerModifyActivity);
		assertEquals("张三", text(changing, R.id.et_passenger_modify_name));
		type(changing, R.id.et_passenger_modify_name, "张三丰");
		click(changing, R.id.tv_passenger_modify_save);
		TestSupport.waitUntil("the passenger changed", changing::isFinishing);
		TestSupport.deliverResult(list, changing);
		TestSupport.waitUntil("the change listed",
				() -> rows(view).equals("张三丰|手机号码：13900005115|身份证号码：440301199001011234|"));
	}

	@Test
	public void passengerScreensShowTheServerRefusal() {
		TestSupport.loginAs("13900005116", "pw5116");
		Activity adding = launch(PassengerAddActivity.class);
		passenger(adding, R.id.et_passenger_add_name, R.id.et_passenger_add_phone, R.id.et_passenger_add_id, "李四",
				"13900005117", "4403");
		click(adding, R.id.tv_passenger_add_save);
		TestSupport.waitForToast("请输入正确的18位身份证号码");
		assertFalse(adding.isFinishing());

		Activity changing = launch(PassengerModifyActivity.class);
		// Opened without any extras and with an empty name, the change screen shows the server's
		// generic error and stays open.
		passenger(changing, R.id.et_passenger_modify_name, R.id.et_passenger_modify_phone,
				R.id.et_passenger_modify_id1, "", "13900005117", "440301199001011234");
		click(changing, R.id.tv_passenger_modify_save);
		TestSupport.waitForToast("服务器错误，请稍后重试");
		assertFalse(changing.isFinishing());
	}

	// ------------------------------------------------------------------ 8. settings

	@Test
	public void settingsCheckForAnUpdateClearTheCacheAndOpenPasswordAndAbout() throws Exception {
		TestSupport.loginAs("13900005118", "pw5118");
		Activity mine = TestSupport.openTab(main(), 2);
		click(mine, R.id.rl_mine_settings);
		Activity settings = TestSupport.next(mine);
		click(settings, R.id.rl_sh_gengxin);
		// The update check answers through the server, so its toast is waited for.
		TestSupport.waitForToast("目前版本已经是最新");
		final ImageLoader loader = ImageLoader.getInstance();
		// Opening the home tab makes the ad banner load its pictures through ImageLoader, which
		// fills the caches that 清除缓存 should empty.
		Activity home = TestSupport.openTab(main(), 0);
		// mViews is private, so the banner's page views are read by reflection.
		final Field views = com.lanvador.ticket.view.bannerview.CycleViewPager.class.getDeclaredField("mViews");
		views.setAccessible(true);
		final Object ads = home.getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
		// every page's picture shown (none still loading, which would fill the caches again after 清除缓存)
		TestSupport.waitUntil("the ad pictures shown", () -> !((List<?>) views.get(ads)).isEmpty()
				&& ((List<?>) views.get(ads)).stream().allMatch(view -> ((ImageView) view).getDrawable() != null
						&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() != R.mipmap.icon_stub));
		assertFalse(loader.getMemoryCache().keys().isEmpty());
		click(settings, R.id.rl_sh_huancun);
		assertEquals("缓存已清空", ShadowToast.getTextOfLatestToast());
		assertTrue(loader.getMemoryCache().keys().isEmpty());
		// The disk cache directory must list no files. A null list is also accepted.
		String[] discFiles = loader.getDiskCache().getDirectory().list();
		assertTrue(discFiles == null || discFiles.length == 0);
		click(settings, R.id.rl_sh_modifypassword);
		Activity find = TestSupport.next(settings);
		assertTrue(find instanceof FindPasswordActivity);
		// Opened from settings, the password screen is already filled with the logged-in phone.
		assertEquals("13900005118", text(find, R.id.et_findpassword_phone));
		click(settings, R.id.rl_sh_guanyuwomen);
		Activity about = TestSupport.next(settings);
		assertTrue(about instanceof AboutUsActivity);
		click(about, R.id.tv_about_us_back);
		assertTrue(about.isFinishing());
	}

	// ------------------------------------------------------------------ 9. log out

	@Test
	public void logsOutFromMineAndTheTabsThenAskForALogin() throws Exception {
		TestSupport.loginAs("13900005119", "pw5119");
		Activity mine = TestSupport.openTab(main(), 2);
		// A saved avatar path lets the test check that logging out clears it too.
		FileUtils.saveInFile(mine, picture("avatar.png").getPath(), "avatar_path");
		click(mine, R.id.rl_mine_exit);
		click(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
		// Running the main looper's queued work lets the logout finish before the saved files are
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("", FileUtils.getFromFile(mine, "login_user"));
		assertEquals("", FileUtils.getFromFile(mine, "avatar_path"));
		assertTrue(mine.isFinishing());
		assertTrue(TestSupport.next(mine) instanceof LoginActivity);

		// Once logged out, both the orders tab (1) and Mine send the user to LoginActivity.
		Activity orders = TestSupport.openTab(main(), 1);
		assertTrue(TestSupport.next(orders) instanceof LoginActivity);
		Activity mineAgain = TestSupport.openTab(main(), 2);
		assertTrue(TestSupport.next(mineAgain) instanceof LoginActivity);
	}

	// ------------------------------------------------------------------ 10. feedback

	@Test
	public void sendsFeedbackFromSettings() throws Exception {
		TestSupport.loginAs("13900005120", "pw5120");
		Activity mine = TestSupport.openTab(main(), 2);
		click(mine, R.id.rl_mine_settings);
		Activity settings = TestSupport.next(mine);
		click(settings, R.id.rl_sh_yijianfankui);
		Activity advice = TestSupport.next(settings);
		assertTrue(advice instanceof AdviceActivity);
		type(advice, R.id.et_advice_phone, "13900005120");
		click(advice, R.id.btn_advice_submit);
		assertEquals("", ShadowToast.getTextOfLatestToast());

		type(advice, R.id.et_advice_text, "座位太挤");
		type(advice, R.id.et_advice_qq, "5120");
		click(advice, R.id.btn_advice_submit);
		// The server keeps each piece of advice as "(qq:<qq>) <text>".
		TestSupport.waitUntil("the advice kept", () -> advice().contains("(qq:5120) 座位太挤"));

		// Deleting the saved login makes a fresh feedback screen's submit come back expired.
		FileUtils.deleteFromFile(advice, "login_user");
		Activity loggedOut = launch(AdviceActivity.class);
		type(loggedOut, R.id.et_advice_text, "再来一次");
		click(loggedOut, R.id.btn_advice_submit);
		TestSupport.waitForToast("登录已过期，请重新登录");
	}

	// ------------------------------------------------------------------ 11. one field

	@Test
	public void editsOneFieldOnItsOwn() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfomodifyActivity.class)
				.putExtra("name", "昵称").putExtra("value", "小明");
		Activity field = TestSupport.launch(intent);
		assertEquals("昵称", text(field, R.id.tv_user_info_name));
		assertEquals("小明", text(field, R.id.et_user_info_value));
		// The saved value is trimmed: " 小红 " comes back as "小红", returned with RESULT_OK and the
		// field's name.
		type(field, R.id.et_user_info_value, " 小红 ");
		click(field, R.id.tv_user_info_save);
		assertTrue(field.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(field).getResultCode());
		assertEquals("昵称", shadowOf(field).getResultIntent().getStringExtra("name"));
		assertEquals("小红", shadowOf(field).getResultIntent().getStringExtra("value"));

		Activity back = TestSupport.launch(intent);
		// Going back returns RESULT_CANCELED, so the caller leaves the field unchanged.
		click(back, R.id.iv_user_info_back);
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	// ------------------------------------------------------------------ helpers

	private static MainActivity main() {
		// Builds the main screen through its full lifecycle, so each call gives a new, resumed
		// MainActivity.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Activity launch(Class<? extends Activity> screen) {
		return TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** A registered phone with nobody logged in. */
	private static void account(String phone, String password) {
		// Logging in creates the account on the server. Deleting the saved login then leaves it
		// logged out.
		TestSupport.loginAs(phone, password);
		FileUtils.deleteFromFile(RuntimeEnvironment.getApplication(), "login_user");
	}

	/** The profile edit screen of a user whose profile is empty. */
	private static Intent emptyProfile() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserModifyActivity.class);
		// All eight extras are present but empty, so a test adds only the one extra it needs, such
		// as sex.
		for (String key : new String[] { "avatar", "idtype", "idnum", "name", "sex", "age", "city", "phone" }) {
			intent.putExtra(key, "");
		}
		return intent;
	}

	private static Intent startedFrom(Activity activity) {
		// Robolectric removes the intent it returns, so each call yields the next started screen.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	private static void click(View view) {
		// performClick returns true only when a listener handled the click, so a view with no
		// listener fails the test.
		assertTrue(view.performClick());
	}

	/**
	 * Sets the text directly. No key events are sent.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void logIn(Activity login, String phone, String password) {
		type(login, R.id.et_login_phone, phone);
		type(login, R.id.et_login_password, password);
		click(login, R.id.btn_login);
	}

	/** Phone, the code the screen asked to be sent, and password on a registration screen. */
	private static void fillRegister(Activity register, String phone, String password) {
		// The code held before the request makes newCode wait for the one this click sends. For
		// example, if the server last sent code A, the wait holds until a code other than A has
		// been sent.
		String old = TicketServer.lastSmsCode(phone);
		type(register, R.id.et_reget_phone, phone);
		click(register, R.id.tv_register_verifycode);
		type(register, R.id.et_reget_verifycode, newCode(phone, old));
		type(register, R.id.et_reget_password, password);
	}

	private static String newCode(final String phone, final String old) {
		// A null code means no code has been sent yet. A code equal to old means the new one has
		// not arrived yet.
		TestSupport.waitUntil("an SMS code for " + phone, () -> TicketServer.lastSmsCode(phone) != null
				&& !TicketServer.lastSmsCode(phone).equals(old));
		return TicketServer.lastSmsCode(phone);
	}

	private static void passenger(Activity activity, int name, int phone, int id, String... values) {
		// values are, in order, name, phone and ID.
		type(activity, name, values[0]);
		type(activity, phone, values[1]);
		type(activity, id, values[2]);
	}

	/** The texts of the list's rows, "|" after each. */
	private static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives "", the same as an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row's view is built from the adapter, with no recycled view. Only the three
			// text views it contains are read, so one passenger gives "name|phone|ID|".
			View row = adapter.getView(i, null, list);
			for (int id : new int[] { R.id.tv_itempu_name, R.id.tv_pu_phone, R.id.tv_listitem_pu_id }) {
				TextView view = (TextView) row.findViewById(id);
				if (view != null) {
					out.append(view.getText()).append('|');
				}
			}
		}
		return out.toString();
	}

	private static File picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// The name and System.nanoTime() make each file's content unique, so byte comparisons
		// identify the file.
		Files.write(file.toPath(), ("picture " + name + " " + System.nanoTime()).getBytes("UTF-8"));
		return file;
	}

	private static Drawable shown(Activity activity, int id) {
		return ((ImageView) activity.findViewById(id)).getDrawable();
	}

	private static int shownResource(Activity activity, int id) {
		// The resource id the shown drawable was created from. A drawable that was not loaded from
		// a resource does not give one of the ids the tests expect.
		return shadowOf(shown(activity, id)).getCreatedFromResId();
	}

	private static String shownPath(Activity activity, int id) {
		// The file path the shown bitmap was decoded from. The cast fails unless the view shows a
		// BitmapDrawable.
		return shadowOf(((BitmapDrawable) shown(activity, id)).getBitmap()).getCreatedFromPath();
	}

	@SuppressWarnings("unchecked")
	private static String advice() throws Exception {
		// advice is a private field of the server, read by reflection.
		Field field = TicketServer.class.getDeclaredField("advice");
		field.setAccessible(true);
		// Locks the current server instance, so the read waits for any code that is synchronized
		// on that instance. String.valueOf renders the list as "[a, b]".
		synchronized (TicketServer.current()) {
			return String.valueOf((List<String>) field.get(TicketServer.current()));
		}
	}
}
