/*
 * Shows a ticket order's trip details and steps through its tickets' QR codes one at a time.
 * initViews() fills the text views from intent extras. It then calls init(), which queues a
 * background task that waits two seconds and requests the order detail with the stored access
 * token. On a response containing "code":0, the task appends each ticket's "code" to the codes
 * list and draws the first one. The before and next buttons move currentIndex through codes and
 * redraw it. A loading dialog covers the fetch, and each failure ends in a toast.
 */
package com.lanvador.ticket.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.entity.Order;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.QRUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailQRCodeActivity extends BaseActivity implements View.OnClickListener{

	private ImageView iv_back;
	private TextView tv_orderno;
	private TextView tv_starttime;
	private TextView tv_totalfee;
	private TextView tv_startcity;
	private TextView tv_endcity;
	private TextView tv_startstop;
	private TextView tv_endstop;
	private ImageView iv_qrcode;
	private Button btn_before;
	private Button btn_next;
	
	private String accesstoken;
	private String orderId ;
	private String orderNo ;
	private String starttime ;
	private String totalfee;
	private String startcity ;
	private String startstop;
	private String endcity ;
	private String endstop ;
	private String number ;	//车票张数
	
	/**
	 * Codes shown as QR images, in display order. initViews() replaces this list with the "codes"
	 * extra, and the codes fetched by init() are appended to it.
	 */
	ArrayList<String> codes = new ArrayList<>(); 
	
	/**
	 * Index into codes of the code on screen; its starting value of 0 matches the codes.get(0)
	 * drawn after loading.
	 */
	private int currentIndex =0;
	Order order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detailqrcode);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		
		iv_back = (ImageView) findViewById(R.id.iv_qrcode_back);
		tv_orderno = (TextView) findViewById(R.id.tv_qrcode_orderno);
		tv_starttime = (TextView) findViewById(R.id.tv_qrcode_time);
		tv_totalfee = (TextView) findViewById(R.id.tv_qrcode_fee);
		tv_startcity = (TextView) findViewById(R.id.tv_qrcode_startcity);
		tv_endcity = (TextView) findViewById(R.id.tv_qrcode_endcity);
		tv_startstop = (TextView) findViewById(R.id.tv_qrcode_startstop);
		tv_endstop = (TextView) findViewById(R.id.tv_qrcode_endstop);
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode_code);
		btn_before = (Button) findViewById(R.id.btn_qrcode_before);
		btn_next = (Button) findViewById(R.id.btn_qrcode_next);
		
		// Token saved under "login_user"; the task in init() sends it with the order detail
		// request.
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		//获取订单id
		orderId = getIntent().getStringExtra("orderId");
		//获取订单号
		orderNo = getIntent().getStringExtra("orderNo");
		//获取发程时间
		starttime = getIntent().getStringExtra("starttime");
		//获取总价
		totalfee = getIntent().getStringExtra("unitfee");
		//获取起始地
		startcity = getIntent().getStringExtra("startcity");
		//出发车站
		startstop = getIntent().getStringExtra("startstop");
		//目的地
		endcity = getIntent().getStringExtra("endcity");
		//到达车站
		endstop = getIntent().getStringExtra("endstop");
		//票数
		number = getIntent().getStringExtra("number");
		// Codes passed in here stay first and fetched codes follow them, so the first QR drawn
		// after loading is the first passed-in code.
		codes = (ArrayList<String>) getIntent().getSerializableExtra("codes");
		
		tv_endcity.setText(endcity);
		tv_endstop.setText(endstop);
		// Shows the intent's order number until a successful load replaces it with the server's
		// orderNo.
		tv_orderno.setText("订单编号："+orderNo);
		tv_startcity.setText(startcity);
		tv_startstop.setText(startstop);
		tv_starttime.setText(starttime);
		// The fee view is filled from the "unitfee" extra, prefixed with ￥.
		tv_totalfee.setText("￥" + totalfee);
		
		// Runs after orderId and accesstoken are set, because the background task reads both.
		init();
		
	}
	
	private void init(){
		
		putAsyncTask(new AsyncTask<Void,Void,Boolean>() {
			private String resultStr = "";
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在生成二维码,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				
				try {
					// Keeps the loading dialog up for at least two seconds. On an interrupt the
					// catch falls through to false with resultStr still empty, so the network
					// error toast shows.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.orderDetail(orderId, accesstoken);
					Log.i("-----result------", ""+resultStr);
					if(StringUtil.isEmpty(resultStr))
						return false ;
					
					// Success is a substring test on the raw text: "code":0 anywhere in the body
					// passes, while "code": 0 with a space counts as failure and leads to the
					// message toast.
					if(resultStr.contains("\"code\":0"))
						return true ;
					else 
						return false ;
				} catch (InterruptedException e) {
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				
				if(result){
					try {
						JSONObject json = new JSONObject(resultStr);
						// The "data" value is read back as text with getString and then parsed
						// again as its own object.
						String data = json.getString("data");
						JSONObject object = new JSONObject(data);
						
						//票数
						String count = object.getString("count");
						//订单编号
						String orderNo = object.getString("orderNo");
						//二维码数据
						String list = object.getString("list");
						//总金额
						String totalPrice = object.getString("totalPrice");	//价格
						JSONArray array = new JSONArray(list);
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = (JSONObject) array.get(i);
							//车次
							String train_no = jsonObject.getString("train_no");
							// getString throws when a key is absent, so each entry needs all of
							// these keys. An entry without one ends the loop in the parse-error
							// toast, and codes added from earlier entries stay in the list.
							String shopName = jsonObject.getString("s_name");
							String seatType = jsonObject.getString("seat_type");
							String orderid = jsonObject.getString("orderid");
							codes.add(jsonObject.getString("code"));
						}
						
						tv_orderno.setText("订单编号："+orderNo);
						// Always draws the first code at the view's current size, whatever
						// currentIndex holds at that moment.
						iv_qrcode.setImageBitmap(QRUtil.createQRImage(codes.get(0), iv_qrcode.getWidth(), iv_qrcode.getHeight()));
					} catch (JSONException e) {
						showLongToast("网络返回数据格式不对，数据解析错误");
					}
				
				}else{
					// Empty text means no response or a caught exception; otherwise the message
					// JsonUtil.resolveMsg takes from the response is shown.
					if(StringUtil.isEmpty(resultStr))
						showLongToast("网络连接错误，请重试");
					else{
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(msg);
					}
				}
			}
			
		});
		
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		btn_before.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_qrcode_back:
			finish();
			break;
		case R.id.btn_qrcode_before:
			// The index moves only onto a code the list holds, so at either end, and before the
			// codes load, it stays where it is. Forward it also stays within the "number" extra
			// when one is given, since codes fetched here follow any passed in.
			if (currentIndex-1>=0&currentIndex-1<codes.size()) {
				currentIndex--;
				iv_qrcode.setImageBitmap(QRUtil.createQRImage(codes.get(currentIndex), iv_qrcode.getWidth(), iv_qrcode.getHeight()));
			}
			break;
		case R.id.btn_qrcode_next:
			
			// Example: with 3 codes and number "2", next moves from index 0 to 1, but from 1 the
			// test 2<2 fails and the second code stays. A non-numeric number makes parseInt throw.
			if (currentIndex+1>=0&currentIndex+1<codes.size()&(number==null||currentIndex+1<Integer.parseInt(number))) {
				currentIndex++;
				iv_qrcode.setImageBitmap(QRUtil.createQRImage(codes.get(currentIndex), iv_qrcode.getWidth(), iv_qrcode.getHeight()));
			}
			break;
		default:
			break;
		}
	}
}
