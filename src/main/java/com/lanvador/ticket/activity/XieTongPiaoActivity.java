/*
 * Lets the user choose a number of child tickets for the train whose trainId arrives in the
 * launching intent, capped by a remaining count fetched from the server. onCreate binds views,
 * wires the click handlers and then builds a background request; its onPostExecute stores the
 * count in remianNum and shows it. The plus and minus buttons keep childCount between 0 and that
 * count, and the finish button returns the displayed number to the caller as the "num" extra with
 * RESULT_OK.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class XieTongPiaoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Count chosen so far, mirrored into tv_num; the plus and minus handlers keep it between 0 and
	 * remianNum.
	 */
	int childCount=0;
	private ImageView iv_back;
	private TextView tv_finish,tv_jia,tv_jian,tv_num;
	private String accesstoken;
	private TextView tv_remian;
	/**
	 * Starts at "0", so until the request succeeds the plus button only shows the limit toast.
	 */
	private String remianNum="0";
	private String num;
	private String trainId;//车次id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xietongpiao);
		// initViews must run before init, because the task reads trainId and writes tv_remian, and
		// both are set in initViews.
		initViews();
		initEvents();
		init();
	}
	/**
	 * 获取剩余儿童票
	 * */
	private void init(){
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
			// Carries the raw response from doInBackground to onPostExecute; it stays null when
			// the request throws.
			private String resultStr=null;
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				showLoadingDialog("正在获取数据，请稍后...");
				// The loading dialog cannot be closed by tapping outside it while the request
				// runs.
				mLoadingDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try {
					Thread.sleep(2000);
					resultStr = HttpClientUtil.getChildNum(trainId);
					Log.i("-----getChildNum---", ""+resultStr);
					// Success means a non-empty body containing the literal text "code":0. For
					// example, {"code":0,"data":3} gives true and {"code":1,...} gives false.
					return StringUtil.isEmpty(resultStr) ? false : 
						(resultStr.contains("\"code\":0") ? true : false);		
				} catch (InterruptedException e) {
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				dismissLoadingDialog();
				if(result){
					try {
						JSONObject json=new JSONObject(resultStr);
						// A decimal count is cut to its whole part; a null or empty one throws here
						// and leaves remianNum "0".
						remianNum=json.getInt("data")+"";
						tv_remian.setText(remianNum);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// No body at all gets the network error toast; a body without code 0 shows the
					// message JsonUtil.resolveMsg takes from it.
					if(StringUtil.isEmpty(resultStr)){
						showLongToast("网络连接错误，请重试");
					}else{
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(msg);	
					}
				}
			}
		};
		// The task is not started here; it is passed to putAsyncTask.
		putAsyncTask(task);
	}

	@Override
	protected void initViews() {
		iv_back=(ImageView) findViewById(R.id.iv_xietong_back);
		tv_finish=(TextView) findViewById(R.id.tv_xietong_finish);
		tv_jia=(TextView) findViewById(R.id.tv_xietong_jia);
		tv_jian=(TextView) findViewById(R.id.tv_xietong_minu);
		tv_num=(TextView) findViewById(R.id.tv_xietong_num);
		tv_remian=(TextView) findViewById(R.id.tv_remian_num);
		accesstoken=FileUtils.getAccessToken(this, "login_user");
		// getStringExtra gives null when the intent has no "trainId" extra.
		trainId=getIntent().getStringExtra("trainId");
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
		tv_jia.setOnClickListener(this);
		tv_jian.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_xietong_back:
			finish();
			break;
		case R.id.tv_xietong_finish:
			// The result is the text shown in tv_num, not childCount itself.
			num=tv_num.getText().toString().trim();
		    Intent data = new Intent();  
	        data.putExtra("num",num);  
	        setResult(RESULT_OK, data);
		    finish();
			break;
		case R.id.tv_xietong_jia:
			tv_jia.setBackgroundDrawable(getResources().getDrawable(R.mipmap.xietong_jia_press));
			tv_jian.setBackgroundDrawable(getResources().getDrawable(R.mipmap.xietong_mini_normal));
			// With remianNum "2", clicks take childCount from 0 to 1 to 2, and a third click shows
			// the toast with 2.
			int n=Integer.parseInt(remianNum);
			if(childCount<n){
				childCount++;
				tv_num.setText(""+childCount);
			}else{
				showLongToast("最多只能添加"+n+"张儿童票");
			}
			break;
		case R.id.tv_xietong_minu:
			tv_jia.setBackgroundDrawable(getResources().getDrawable(R.mipmap.xietong_jia_normal));
			tv_jian.setBackgroundDrawable(getResources().getDrawable(R.mipmap.xietong_mini_press));
			
			// Minus stops at 0 without a toast.
			if(childCount>0){
				childCount--;
				tv_num.setText(""+childCount);
			}	
			break;
		}
	}

}
