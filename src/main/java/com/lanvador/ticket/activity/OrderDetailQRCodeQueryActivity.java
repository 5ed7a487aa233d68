/*
 * Shows a ticket order's QR codes one at a time from the list passed in the intent. initViews()
 * takes the "codes" list, sets number to its size as the navigation bound, fills the trip views
 * from an optional Order extra and draws the first code. The before and next buttons move
 * currentIndex within that bound and redraw the code. init() queues a background order detail
 * request that shows a loading dialog and toasts on failure. On success it only reads the
 * response's fields and leaves codes and the views unchanged.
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

public class OrderDetailQRCodeQueryActivity extends BaseActivity implements View.OnClickListener{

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
	ArrayList<String> codes = new ArrayList<>(); 
	
	/**
	 * Index of the code on screen; initViews() draws codes.get(0) to match its starting value of
	 * 0.
	 */
	private int currentIndex =0;
	Order order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detailqrcode_query);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_qrcode_query_back);
		tv_orderno = (TextView) findViewById(R.id.tv_qrcode_query_orderno);
		tv_starttime = (TextView) findViewById(R.id.tv_qrcode_query_time);
		tv_totalfee = (TextView) findViewById(R.id.tv_qrcode_query_fee);
		tv_startcity = (TextView) findViewById(R.id.tv_qrcode_query_startcity);
		tv_endcity = (TextView) findViewById(R.id.tv_qrcode_query_endcity);
		tv_startstop = (TextView) findViewById(R.id.tv_qrcode_query_startstop);
		tv_endstop = (TextView) findViewById(R.id.tv_qrcode_query_endstop);
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode_query_code);
		btn_before = (Button) findViewById(R.id.btn_qrcode_query_before);
		btn_next = (Button) findViewById(R.id.btn_qrcode_query_next);
		
		// The "codes" extra is required: size() is called on it before the null check below.
		// Without an "order" extra (a detail screen opened by order id) the trip keeps its layout
		// text.
		order = (Order) getIntent().getSerializableExtra("order");
		
		codes = (ArrayList<String>) getIntent().getSerializableExtra("codes");
		// For example, 3 codes give "3", which onClick parses back as the upper bound for the
		// index.
		number = codes.size()+"";
		
		// Order id as text, so an id of 123 becomes "123"; it is null when no order was passed,
		// and init() would send that value.
		orderId = order == null ? null : order.getOrderid()+"";
		//获取订单号
		orderNo = getIntent().getStringExtra("orderNo");
		
		// When no "orderNo" extra is present, string concatenation shows "null" after the label.
		tv_orderno.setText("订单编号："+orderNo);
		if (order != null) {
			tv_endcity.setText(order.getEndCity());
			tv_endstop.setText(order.getEndStop());
			tv_startcity.setText(order.getStartCity());
			tv_startstop.setText(order.getStartStop());
			tv_starttime.setText(order.getStartTime());
			tv_totalfee.setText("￥" + order.getPrice());
		}
		
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		if(codes!=null&&codes.size()!=0){
			int width = iv_qrcode.getWidth();
			int height = iv_qrcode.getHeight();
			// The code is drawn at a fixed 200 by 200, the same size onClick uses.
			iv_qrcode.setImageBitmap(QRUtil.createQRImage(codes.get(0), 200, 200));
		}else{
			// An empty list leaves the image as the layout sets it and makes number "0", so
			// neither button can move the index.
			showLongToast("获取二维码信息失败");
		}
		
	}
	
	
	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		btn_before.setOnClickListener(this);
		btn_next.setOnClickListener(this);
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
					// Waits two seconds first. An interrupt falls through to false with resultStr
					// empty, which gives the network error toast.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.orderDetail(orderId, accesstoken);
					Log.i("-----result------", ""+resultStr);
					if(StringUtil.isEmpty(resultStr))
						return false ;
					
					// Success is a substring match on the raw text, so "code":0 must appear
					// exactly, with no space after the colon.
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
						// Each entry's keys are read with getString, so a missing key ends parsing
						// in the error toast; the values read are not stored anywhere.
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = (JSONObject) array.get(i);
							//车次
							String train_no = jsonObject.getString("train_no");
							String shopName = jsonObject.getString("s_name");
							String seatType = jsonObject.getString("seat_type");
							String orderid = jsonObject.getString("orderid");
						}
						
					} catch (JSONException e) {
						showLongToast("网络返回数据格式不对，数据解析错误");
					}
				
				}else{
					// Empty text means no response or a caught exception; otherwise the message
					// from JsonUtil.resolveMsg is shown.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_qrcode_query_before:	//上一张
			// The index moves only onto a ticket, so at either end it stays where it is.
			// The bound is codes.size(), set in initViews(). The single & evaluates both
			// comparisons.
			if (currentIndex-1>=0&currentIndex-1<Integer.parseInt(number)) {
				currentIndex--;
				iv_qrcode.setImageBitmap(QRUtil.createQRImage(codes.get(currentIndex), 200, 200));
			}
			break;
		case R.id.btn_qrcode_query_next:		//下一张
			// With number "3", next from index 2 fails because 3<3 is false, so the last code
			// stays; from index 0 it moves to 1.
			if (currentIndex+1>=0&currentIndex+1<Integer.parseInt(number)) {
				currentIndex++;
				iv_qrcode.setImageBitmap(QRUtil.createQRImage(codes.get(currentIndex), 200, 200));
			}
			break;
		case R.id.iv_qrcode_query_back:
			finish();
			break;
		}
	}
}
