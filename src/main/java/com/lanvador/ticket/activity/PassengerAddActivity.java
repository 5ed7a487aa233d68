/*
 * Collects a new passenger's name, phone and id entries, sends them with the stored access token
 * as a new contact, and on success returns them to the caller with the server's contact id. The
 * save click starts the request; onPostExecute sets RESULT_OK with the extras and finishes only
 * when the reply contains "code":0 and its data holds a cid. Otherwise a toast appears or the
 * error is printed, and the screen stays open for another try.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

public class PassengerAddActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_save;
	private EditText et_name, et_phone, et_id;
	private String name, phone, id;
	/**
	 * Set from the reply's data.cid and sent back as a string, which the caller parses with
	 * Integer.parseInt.
	 */
	private int cid;

	int counter=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passenger_add);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_add_passenger_back);
		tv_save = (TextView) findViewById(R.id.tv_passenger_add_save);
		et_name=(EditText) findViewById(R.id.et_passenger_add_name);
		et_phone=(EditText) findViewById(R.id.et_passenger_add_phone);
		et_id=(EditText) findViewById(R.id.et_passenger_add_id);
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_passenger_back:
			// Leaving by back sets no result, so the caller sees RESULT_CANCELED and adds nothing.
			finish();
			break;
		case R.id.tv_passenger_add_save:
			// Values are trimmed before sending, and the same trimmed text is returned to the
			// caller.
			name=et_name.getText().toString().trim();
			phone=et_phone.getText().toString().trim();
			id=et_id.getText().toString().trim();
			
			//上传数据,如果OK则返回-1
			String accesstoken = FileUtils.getAccessToken(this, "login_user");
			addContactAndResult(phone,name,id,accesstoken);
			
			
			break;
		}
	}
	

	private void addContactAndResult(final String phone, final String name,
			final String id, final String accesstoken) {
		
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在添加,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Waits 1.5 seconds first; an interrupt skips the request and returns false
					// with resultStr null, which shows the network-error toast.
					Thread.sleep(1500);
					resultStr=HttpClientUtil.addContact(phone,name,id,accesstoken);
					Log.i("addContact:result-",""+resultStr);
					return StringUtil.isEmpty(resultStr)?false:resultStr.contains("\"code\":0")?true:false;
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
				if (result) { // 添加成功

					try {
						// "data" comes back as a string that is parsed again as an object; if it
						// or its cid is missing, the JSONException is only printed, so no result
						// is set and the screen stays open.
						JSONObject json = new JSONObject(resultStr);
						String data = json.getString("data");
						JSONObject dataObject = new JSONObject(data);
					  cid=dataObject.getInt("cid");
						Intent intent=new Intent();
						intent.putExtra("name", name);
						intent.putExtra("phone", phone);
						intent.putExtra("id", id);
						intent.putExtra("cid", cid+"");
						// The caller checks RESULT_OK before reading the extras.
						PassengerAddActivity.this.setResult(RESULT_OK,intent);
						
					    finish();
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(msg);
					}
				}
				
			}
		});

	}

}
