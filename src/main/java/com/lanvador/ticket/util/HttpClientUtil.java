/*
 * Wraps the ticket server's HTTP API in static methods that each build one GET or POST request,
 * fill in its query string or form body, and return the response body as a String. Every request
 * is built through getGet or getPost, which attach the shared SESSIONID cookie, and is sent on the
 * one shared client. After a 200 reply, getResponseResult and getResponseResult2 read the client's
 * cookie store and copy any new SESSIONID back into that field, so later requests carry it. Most
 * paths are appended to SERVER; sendJson uses Contants.BASE_URL instead. Profile upload goes
 * through a multipart entity or UploadUtil, and download streams a URL to a local file.
 */
package com.lanvador.ticket.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

	/**
	 * One client instance serves every request made here except the UploadUtil call and the
	 * URLConnection download. Its cookie store is what the response helpers search for SESSIONID.
	 */
	public static DefaultHttpClient client = new DefaultHttpClient();
	/**
	 * Stays null until a 200 response leaves a cookie named SESSIONID in the client's store. While
	 * it is null, getGet and getPost add no Cookie header.
	 */
	public static String SESSIONID=null;
	// the ticket server's base address; the start and the tests point it at the replacement
	public static String SERVER = System.getProperty("ticket.server", "http://203.0.113.10/ticket/api/");
	
	/**
	 * The Cookie header is fixed when the request is built, so a request created before SESSIONID
	 * changes still carries the old value.
	 */
	public static HttpGet getGet(String uri) {
		HttpGet request = new HttpGet(uri);
		if (SESSIONID != null)
			request.setHeader("Cookie", "SESSIONID=" + SESSIONID);
		return request;
	}

	/**
	 * Gives the POST the same session header rule as getGet. Callers then set a form or multipart
	 * entity on the returned request.
	 */
	public static HttpPost getPost(String uri) {
		HttpPost request = new HttpPost(uri);
		if (SESSIONID != null)
			request.setHeader("Cookie", "SESSIONID=" + SESSIONID);
		return request;
	}

	
	/**
	 * Returns the raw response without touching SESSIONID. The caller must read or consume the
	 * entity itself.
	 */
	public static HttpResponse getResponse(HttpRequestBase request) throws ClientProtocolException, IOException {
		HttpResponse res = client.execute(request);
		return res;
	}

	/**
	 * Gives null both when the status is not 200 and when anything throws, because the catch below
	 * absorbs every exception. Callers can't tell a network failure from a server refusal. The
	 * methods below that declare IOException get it only from building the entity, never from
	 * sending.
	 */
	public static String getResponseResult(HttpRequestBase request) {
		String result = null;
		try {
			HttpResponse res = client.execute(request);
			// Only status 200 yields a body. For example, a 302 or 500 leaves result null and
			// keeps the previous SESSIONID.
			if (res.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(res.getEntity());
				// The cookie store is read only after the body has been consumed. At that point it
				// holds every cookie the client has kept so far, not only the ones this response
				// set.
				CookieStore mCookieStore = client.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
				for (int i = 0; i < cookies.size(); i++) {
					// The first cookie named SESSIONID wins and the loop stops. If there is none,
					// the field keeps its earlier value.
					if ("SESSIONID".equals(cookies.get(i).getName())) {
						SESSIONID = cookies.get(i).getValue();
						break;
					}
				}
			}
		} catch (Exception e) {
			// Prints the stack trace and falls through to return null, so the exception never
			// reaches the caller.
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Applies the same 200 and cookie handling as getResponseResult, but without the try/catch.
	 * Network and protocol errors reach the caller instead of becoming null, while a non-200
	 * status still returns null.
	 */
	public static String getResponseResult2(HttpRequestBase request) throws ClientProtocolException, IOException {
		String result = null;
			HttpResponse res = client.execute(request);
			if (res.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(res.getEntity());
				CookieStore mCookieStore = client.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
				for (int i = 0; i < cookies.size(); i++) {
					if ("SESSIONID".equals(cookies.get(i).getName())) {
						SESSIONID = cookies.get(i).getValue();
						break;
					}
				}
			}
		return result;
	}
	
	/**
	 * Posts the login form to Contants.BASE_URL rather than SERVER, so changing SERVER does not
	 * redirect this call.
	 */
	public static String sendJson(String account,String password,String clientId,String iMEI,String ip,String loginTime,double longitude, double latitude) throws ClientProtocolException, IOException {

		// 第一步，定义请求谁？
		String uri = Contants.BASE_URL;
		HttpPost request = getPost(uri+"loginAction!login.action");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account",account));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("clientId",clientId));
		params.add(new BasicNameValuePair("iMEI",iMEI));
		params.add(new BasicNameValuePair("ip",ip));
		params.add(new BasicNameValuePair("loginTime",loginTime));
		// The doubles become text through string concatenation. For example, 116.4 gives "116.4",
		// but 0.0001 gives "1.0E-4", which is what the server then receives.
		params.add(new BasicNameValuePair("longitude",longitude+""));
		params.add(new BasicNameValuePair("latitude",latitude+""));

		// Form values are percent-encoded as UTF-8, so non-ASCII text survives. Naming the charset
		// is also why these methods can throw UnsupportedEncodingException.
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	//用户是否存在
	public static String checkAccount(String account) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// Sends only the account field and returns the server's raw reply, or null under
		// getResponseResult's rules.
		HttpPost request = getPost(uri+"loginAction!checkPhone.action");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account",account));

		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	
	public static String register(String phone, String password) throws ClientProtocolException, IOException {
		String uri = SERVER;
		// The client=android marker sits in the query string, while phone and password travel in
		// the form body.
		HttpPost request = getPost(uri + "user/register?client=android");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("password",password));
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);
		String result = getResponseResult(request);
		return result;
	}

	public static String verifyCodeRegister(String phone, String code) throws ClientProtocolException, IOException {
		String uri = SERVER;
		// The verification code goes in as "verifycode" together with a fixed user_type of "0",
		// the same value getVerifyCode sends.
		HttpPost request = getPost(uri + "message/verifyCode?client=android");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("verifycode",code));
		params.add(new BasicNameValuePair("user_type","0"));
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);
		String result = getResponseResult(request);
		return result;
	}

	public static String getVerifyCode(String phone) throws ClientProtocolException, IOException {
		String uri = SERVER;
		// Asks the server to send an SMS to the phone. The reply text is returned as is.
		HttpPost request = getPost(uri + "message/sendSMS?client=android");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("user_type","0"));
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);
		String result = getResponseResult(request);
		return result;
	}

	public static String thirdLogin(String userid, String token, String expires_in, String nickname,
									String avatar, String type, String phone, String password,
									String client) throws ClientProtocolException, IOException {
		String uri = SERVER;
		// The userid argument is sent under the name "openid". The other arguments keep their own
		// names, in the order shown.
		HttpPost request = getPost(uri + "user/thirdLogin?client=android");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("openid",userid));
		params.add(new BasicNameValuePair("token",token));
		params.add(new BasicNameValuePair("expires_in",expires_in));
		params.add(new BasicNameValuePair("nickname",nickname));
		params.add(new BasicNameValuePair("avatar",avatar));
		params.add(new BasicNameValuePair("type",type));
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);
		String result = getResponseResult(request);
		return result;
	}

	//用户登录
	public static String login(String phone,String password,String client) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// Besides phone and password, the form always carries style=USER.
		HttpPost request = getPost(uri+"user/login?client=android");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("style","USER"));
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);
		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	//校验验证码
	public static String verifyCode(String phone,String code) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		
		// Sends the same request as the three-argument verifyCode below: the code goes in as
		// "code" to user/verifyCode, which differs from verifyCodeRegister's path and field name.
		HttpPost request = getPost(uri+"user/verifyCode?client=android");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("code",code));
		
	
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		
		request.setEntity(httpentity);
		
		// 第三步，发送并接收服务器传送过来的值
		
		String result = getResponseResult(request);
	
		return result;
	}
		
		//重设 密码   
		public static String resetPassword(String accesstoken,String phone,String password,String client) throws ClientProtocolException, IOException {
			// 第一步，定义请求谁？
			String uri = SERVER;
			
			// The token goes in the form body as "resettoken", not in the query string as the
			// order and user methods do. The new password is sent as "resetpassword".
			HttpPost request = getPost(uri+"user/resetPassword?client=android");
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("phone",phone));
			params.add(new BasicNameValuePair("resetpassword",password));
			params.add(new BasicNameValuePair("resettoken",accesstoken));
			
		
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
			
			request.setEntity(httpentity);
			
			// 第三步，发送并接收服务器传送过来的值
			
			String result = getResponseResult(request);
		
			return result;
		}
		
		
		
		//校验验证码
		public static String verifyCode(String phone,String code,String client) throws ClientProtocolException, IOException {
			// 第一步，定义请求谁？
			String uri = SERVER;
			
			// Builds a request identical to the two-argument overload, so both produce the same
			// server call.
			HttpPost request = getPost(uri+"user/verifyCode?client=android");
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("phone",phone));
			params.add(new BasicNameValuePair("code",code));
			
		
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
			
			request.setEntity(httpentity);
			
			// 第三步，发送并接收服务器传送过来的值
			
			String result = getResponseResult(request);
		
			return result;
		}
	
	
	
	//获取车次城市
	public static String queryCity() throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// A POST with no entity at all. Only the path and any session cookie identify the request.
		HttpPost request = getPost(uri+"trainstop/queryCity");

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	//获取班次
	public static String getBanCi(String start,String end,String time) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// The stop names and time are sent as given. No format is checked here.
		HttpPost request = getPost(uri+"trainstop/query");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("startStop",start));
		params.add(new BasicNameValuePair("endStop",end));
		params.add(new BasicNameValuePair("time",time));


		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}

	public static String queryShop(String start,String end) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// Takes the same startStop and endStop fields as getBanCi, minus the time, on a different
		// path.
		HttpPost request = getPost(uri+"trainstop/queryShop");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("startStop",start));
		params.add(new BasicNameValuePair("endStop",end));


		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}

    //添加联系人
    public static String addContact(String phone, String name, String id,String accesstoken) throws ClientProtocolException, IOException {
        // 第一步，定义请求谁？
        String uri = SERVER;

        // The access token is concatenated into the URL without encoding, so it must already be
        // URL-safe. A '&' in it would start a new parameter. The id argument is sent as "idcard".
        HttpPost request = getPost(uri+"user/addContacts?client=android"+"&accesstoken="+accesstoken);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("phone",phone));
        params.add(new BasicNameValuePair("name",name));
		params.add(new BasicNameValuePair("idcard",id));


        HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");

        request.setEntity(httpentity);

        // 第三步，发送并接收服务器传送过来的值

        String result = getResponseResult(request);

        return result;
    }
	
	
	//查询当前车次儿童票的张票
	public static String getChildNum(String trainId) throws ClientProtocolException, IOException {
		String uri = SERVER;
		// The train id is posted as "trainid", the same field name orderGen uses.
		HttpPost request = getPost(uri+"order/remainChildTicket");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("trainid",trainId));

		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}

    //查询联系人列表
    public static String getContacts(String accesstoken) throws ClientProtocolException, IOException {
        // 第一步，定义请求谁？
        String uri = SERVER;

        // Builds the same request as getContactsList further down.
        HttpGet request = getGet(uri+"user/getContactsList?client=android"+"&accesstoken="+accesstoken);

        // 第三步，发送并接收服务器传送过来的值
        String result = getResponseResult(request);
        return result;

    }
	
	
	//获取广告
	public static String getAd() throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		
		// A plain GET with no token. Only the session cookie, if set, identifies the user.
		HttpGet request = getGet(uri+"ad/getAd?client=android");

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	
	public static String orderGen(String contacts,String trainId,String accesstoken,
								  String startStop,String endStop,String startTime,String seatType, String childNum) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		
		// The token rides in the query string, and all order details go in the form body.
		HttpPost request = getPost(uri+"order/gen?client=android"+"&accesstoken="+accesstoken);
	
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("contacts",contacts));
        params.add(new BasicNameValuePair("trainid",trainId));
        params.add(new BasicNameValuePair("startStop",startStop));//起始站
        params.add(new BasicNameValuePair("endStop",endStop));
        params.add(new BasicNameValuePair("startTime",startTime));//出发时间
        params.add(new BasicNameValuePair("seatType",seatType));//座位类型
		// The child count goes as the caller's String, unchanged, under the name "childCount".
		params.add(new BasicNameValuePair("childCount",childNum));
         
      
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		
		String result = getResponseResult(request);
		return result;

		
	}
	
	public static String orderDetail(String orderid,String accesstoken) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// Adding "" makes a null orderid log as "null" instead of passing a null message.
		Log.i("orderid", orderid+"");
		// Both values go in the query string unencoded, in the order accesstoken, then orderid.
		HttpGet request = getGet(uri+"order/orderDetail?accesstoken="+accesstoken+"&orderid="+orderid);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	
	public static String orderList(String accesstoken, String status,int pn) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;

		// For example, token "T", pn 2 and status "1" give
		// ".../order/orderList?accesstoken=T&pn=2&status=1". When status is empty, the URL ends at
		// "&pn=2".
		uri=uri+"order/orderList?accesstoken="+accesstoken+"&pn="+pn;
		
		// The status filter is added only when StringUtil.isEmpty reports it as non-empty.
		// Otherwise the server applies no status filter.
		if(!StringUtil.isEmpty(status)){
				uri=uri+"&status="+status;
		}
			
		HttpGet request = getGet(uri);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	
	public static String getRefundList(String accesstoken) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		
		// The rid parameter is always the literal "61", whatever the caller passes.
		HttpGet request = getGet(uri+"refund/getRefundList?accesstoken="+accesstoken+"&rid="+"61");

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	
	public static String groupOrderList(String accesstoken) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// Posts to the same path as groupOrderListItem but with no body, so no order_no narrows
		// the result.
		HttpPost request = getPost(uri + "order/groupOrderList?accesstoken=" + accesstoken);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}

	public static String groupOrderListItem(String orderNo, String accesstoken) throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		// Uses the same path as groupOrderList. The order_no form field is the only difference.
		HttpPost request = getPost(uri + "order/groupOrderList?accesstoken="+accesstoken);

		List<NameValuePair> params = new ArrayList<>();

		params.add(new BasicNameValuePair("order_no", orderNo));

		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);
		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
	
	
	//获取用户信息
	public static String getUserInfo(String accesstoken) throws ClientProtocolException, IOException {
		
		String uri = SERVER;
		
		// Sends client=android and the token in the query, with no body.
		HttpGet request = getGet(uri+"user/getUserInfo?client=android&accesstoken="+accesstoken);
		String result = getResponseResult(request);
		return result;
		
	}
	
	
	//单一车票类型订单支付
	public static String payOrder(String accesstoken,String orderNo,String channel) throws UnsupportedEncodingException{
		String uri = SERVER;
		// Only UnsupportedEncodingException can escape, from the form entity. Send failures come
		// back as null through getResponseResult.
		HttpPost request = getPost(uri+"order/payOrder?accesstoken="+accesstoken);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("order_no",orderNo));

		params.add(new BasicNameValuePair("channel",channel));
		
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}




	/**
	 * Each of the eleven String arguments becomes one form field of the same name, in the order
	 * listed.
	 */
	public static String groupOrder(String accesstoken, String whole_bus,String start_city,
									String term_city, String date,String uname,String phone,
									String idcard, String num,String type,String pre_price,String remark) throws UnsupportedEncodingException{

		String uri = SERVER;
		HttpPost request = getPost(uri+"order/groupOrder?accesstoken="+accesstoken);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("whole_bus",whole_bus));
        params.add(new BasicNameValuePair("start_city",start_city));
        params.add(new BasicNameValuePair("term_city",term_city));
        params.add(new BasicNameValuePair("date",date));
        params.add(new BasicNameValuePair("uname",uname));
        params.add(new BasicNameValuePair("phone",phone));
        params.add(new BasicNameValuePair("idcard",idcard));
        params.add(new BasicNameValuePair("num",num));
        params.add(new BasicNameValuePair("type",type));
        params.add(new BasicNameValuePair("pre_price",pre_price));
        params.add(new BasicNameValuePair("remark",remark));
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}

	
		public static String payGroupOrder(String accesstoken,String orderNo,String channel) throws UnsupportedEncodingException{

		String uri = SERVER;
		// Takes the same fields and sends them the same way as payOrder, but to the group-order
		// pay path.
		HttpPost request = getPost(uri+"order/payGroupOrder?accesstoken="+accesstoken);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("order_no",orderNo));
		params.add(new BasicNameValuePair("channel",channel));
		
        
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		

		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}
		
		
		/**
		 * Sends a multipart form straight through client.execute instead of getResponseResult.
		 * Exceptions propagate, a non-200 status returns "", not null, and SESSIONID is not
		 * refreshed. The avatar part is omitted when the path is empty.
		 */
		public static String editUserInfo(String accesstoken,String avatar,String avatar_type,String idtype,String idnum,String nickname,String sex,String age,String city,String phone) throws IOException{
			
			String uri = SERVER;
			HttpPost request = getPost(uri+"user/editUserInfo?client=android&accesstoken="+accesstoken);
			// avatar is a local file path, and avatar_type is passed as the part's MIME type.
			FileBody fileBody = StringUtil.isEmpty(avatar) ? null : new FileBody(new File(avatar), avatar_type);
			StringBody idtype_body = new StringBody(idtype);
			StringBody idnum_body = new StringBody(idnum);
			// Only nickname and city are given UTF-8 explicitly. The other text parts use
			// StringBody's default charset, so they should hold plain ASCII such as digits.
			StringBody nickname_body = new StringBody(nickname, Charset.forName("UTF-8"));
			StringBody sex_body = new StringBody(sex);
			StringBody age_body = new StringBody(age);
			StringBody city_body = new StringBody(city, Charset.forName("UTF-8"));
			StringBody phone_body = new StringBody(phone);
			MultipartEntity reqEntity = new MultipartEntity();
			if (fileBody != null) reqEntity.addPart("avatar", fileBody);// 没有头像时只传资料
			reqEntity.addPart("idtype", idtype_body);
			reqEntity.addPart("idnum", idnum_body);
			reqEntity.addPart("nickname", nickname_body);
			reqEntity.addPart("sex",sex_body);
			reqEntity.addPart("age",age_body);
			reqEntity.addPart("city", city_body);
			reqEntity.addPart("phone",phone_body);
			request.setEntity(reqEntity);
			// A fresh context per call means nothing from this execution is kept in it, while the
			// shared client still applies its own cookie store.
			HttpContext httpContext = new BasicHttpContext();
			HttpResponse response = client.execute(request,httpContext);
			int statusCode = response.getStatusLine().getStatusCode();
			// Starts as "" so a non-200 status returns an empty string to the caller.
			String result = "";
			if (statusCode == 200) {
				Log.i("","服务器正常响应.....");
				result = EntityUtils.toString(response.getEntity());
				Log.i("resEntity",result+"");
			}
			return result;
			}
		
		
		/**
		 * Hands the upload to UploadUtil, so neither the shared client nor SESSIONID is involved.
		 */
		public static String doPostUploadFile(String accesstoken,String avatar,String idtype,String idnum,String nickname,String sex,String age,String city,String phone) throws IOException{
			String uri = SERVER;
			uri=uri+"user/editUserInfo?client=android&accesstoken="+accesstoken;
            List<File> files=new ArrayList<File>();
            // avatar must be non-null: new File(null) throws NullPointerException before any
            // request is made. The file list always holds exactly one entry.
            files.add(new File(avatar));

			// A HashMap keeps no order, so the fields may reach UploadUtil in any order.
			Map<String,Object> paramMap=new HashMap<String,Object>();
			
			paramMap.put("idtype",idtype);
			paramMap.put("idnum",idnum);
			paramMap.put("nickname",nickname);
			paramMap.put("sex",sex);
			paramMap.put("age",age);
			paramMap.put("city",city);
			paramMap.put("phone", phone);
			
			
			
			// Whatever UploadUtil returns, or throws, passes through unchanged.
			String result=UploadUtil.doPostUploadFile(uri, files, paramMap);
			return result;
			
		}
	
	
	
		public static String getContactsList(String accesstoken) throws ClientProtocolException, IOException{
			// 第一步，定义请求谁？
			String uri = SERVER;
			// Builds the same request as getContacts.
			HttpGet request = getGet(uri+"user/getContactsList?client=android"+"&accesstoken="+accesstoken);
			
			String result = getResponseResult(request);
			return result;
		}
		
		
	public static String genxin() throws ClientProtocolException, IOException {
		// 第一步，定义请求谁？
		String uri = SERVER;
		
		// A GET whose only parameter is t=u. Its reply goes through getResponseResult like the
		// others.
		HttpGet request = getGet(uri+"version/get?t=u");
		
		String result = getResponseResult(request);
		return result;
	}

		
	public static String applyRefund(String accesstoken,String itemid,String remark) throws UnsupportedEncodingException{
		String uri = SERVER;
		// The item id and remark go in the form body, and the token in the query string.
		HttpPost request = getPost(uri+"refund/applyRefund?accesstoken="+accesstoken);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("itemid",itemid));

		params.add(new BasicNameValuePair("remark",remark));
		
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}


	public static String adviceApply(String accesstoken,String info,String contact ,String contact_type) throws UnsupportedEncodingException{
		String uri = SERVER;
		// Three form fields, info, contact and contact_type, are posted with the token in the
		// query.
		HttpPost request = getPost(uri+"advice/apply?accesstoken="+accesstoken);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("info",info));

		params.add(new BasicNameValuePair("contact",contact));

		params.add(new BasicNameValuePair("contact_type",contact_type));
		
		HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
		request.setEntity(httpentity);

		// 第三步，发送并接收服务器传送过来的值
		String result = getResponseResult(request);
		return result;
	}



	/**
	 * Opens a plain URLConnection, without the shared client or session cookie, and copies the
	 * body into path+filename. Any failure propagates as an Exception. If it throws midway, the
	 * streams opened so far are not closed.
	 */
	public static void download(String urlString, String path,String filename) throws Exception {
		
		URL url = new URL(urlString);
		// 打开连接
		URLConnection con = url.openConnection();
		// 输入流
		InputStream is = con.getInputStream();
		
		// The header is read only to choose a branch and to be logged. A null value, meaning no
		// header, takes the else branch.
		String code = con.getHeaderField("Content-Encoding");
		  
		Log.i("download code:", code+"");
		
		// The directory is prepared before the file. Because the name is joined by plain
		// concatenation, path must end with a separator: "/dir/" plus "a.apk" gives "/dir/a.apk",
		// but "/dir" gives "/dira.apk".
		FileUtils.createDirFile(path);
		File file = FileUtils.createNewFile(path+filename);
		// Both branches write the bytes exactly as received. The gzip branch only adds a
		// BufferedInputStream around the same input.
		if(code!=null&&code.equals("gzip")){
			BufferedInputStream bufferedStream = new BufferedInputStream(is);  
			// 2K的数据缓冲
		    byte[] bs = new byte[2048];  
		    // 保存到的文件路径  
		    OutputStream os = new FileOutputStream(file); 
			// 开始读取
			int len;
			// Each read returns up to 2048 bytes, and only the count read is written. For example,
			// a 5000-byte body often arrives as 2048, 2048 and 904, but read may return less at
			// any step.
			while ((len = bufferedStream.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
			// Closing the buffered wrapper closes the underlying stream it wraps. The later
			// is.close() repeats that.
			bufferedStream.close();
			// 完毕，关闭所有链接
			os.close();
			is.close();
		}else{ 
			// 2K的数据缓冲
			byte[] bs = new byte[2048];
			// 保存到的文件路径  
			OutputStream os = new FileOutputStream(file); 
			int len;
			// Copies straight from the connection stream with the same 2048-byte buffer until read
			// returns -1.
			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len); 
			}
			// 完毕，关闭所有链接
			os.close();
			is.close();
		}
		
		
	}




	
}
