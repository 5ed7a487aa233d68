/*
 * Collects a feedback text and one contact detail, then posts them in the background with the
 * stored access token and shows the server's answer as a toast. onClick checks the text and picks
 * the contact. submit runs the request on an AsyncTask whose onPostExecute chooses the toast.
 */
package com.lanvador.ticket.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;

public class AdviceActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView iv_back;
    private EditText et_email;
    private EditText et_phone;
    private EditText et_qq;
    private EditText et_wechat;
    private Button btn_submit;
    private EditText et_text;
    
    /**
     * Read once in initViews from the "login_user" store and reused by every submission.
     */
    private String accesstoken;
    private String text;
    /**
     * Both contact fields stay set between clicks, so a submit with all four boxes empty sends the
     * previous click's choice, or null on the first click.
     */
    private String contact_type; //联系方式类型
    private String contact;//联系方式号或用户名
    private String phone;
    private String email;
    private String qq;
    private String wechat;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_advice);
	    initViews();
	    initEvents();
    }


    @Override
    protected void initViews() {
    	iv_back = (ImageView) findViewById(R.id.iv_advice_back);
    	
    	et_email = (EditText) findViewById(R.id.et_advice_email);
    	et_phone = (EditText) findViewById(R.id.et_advice_phone);
    	et_qq = (EditText) findViewById(R.id.et_advice_qq);
    	et_wechat = (EditText) findViewById(R.id.et_advice_wechat);
    	et_text = (EditText) findViewById(R.id.et_advice_text);
    	btn_submit = (Button) findViewById(R.id.btn_advice_submit);
    	
    	accesstoken = FileUtils.getAccessToken(this, "login_user");
    }
    

    @Override
    protected void initEvents() {
    	iv_back.setOnClickListener(this);
    	btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_advice_back:
                finish();
                break;
            case R.id.btn_advice_submit: //提交意见
            	// An empty or whitespace-only text stops here with a toast, and nothing is sent.
            	text = et_text.getText().toString().trim();
            	if(StringUtil.isEmpty(text)){
            		showLongToast("");
            		break;
            	}//否则，判断四个联系方式中的哪个是填了的
            	// The four checks run in order, and each non-empty box overwrites the previous
            	// choice, so the last filled box wins: with phone and qq both filled, contact is
            	// the qq value and contact_type is "qq".
            	phone = et_phone.getText().toString().trim();
            	if(!StringUtil.isEmpty(phone)){
            		contact_type = "phone";
            		contact = phone;
            	}
            	email = et_email.getText().toString().trim();
            	if(!StringUtil.isEmpty(email)){
            		contact_type = "email";
            		contact = email;
            	}
            	qq = et_qq.getText().toString().trim();
            	if(!StringUtil.isEmpty(qq)){
            		contact_type = "qq";
            		contact = qq;
            	}
            	wechat = et_wechat.getText().toString().trim();
            	if(!StringUtil.isEmpty(wechat)){
            		contact_type = "";
            		contact = wechat;
            	}
            	submit();
            	break;
        }
    }
    
    
    private void submit() {
    	AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
    		private String resultStr = null;
    		@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("\u6b63\u5728\u63d0\u4ea4,\u8bf7\u7a0d\u540e...");
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Waits two seconds before the request; an interrupt during the wait skips the
					// request and falls through to return false.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.adviceApply(accesstoken,text,contact,contact_type);
					Log.i("-----result------", ""+resultStr);
					if(StringUtil.isEmpty(resultStr)){
						return false; 
					}
					else if(resultStr.contains("\"code\":0")){
						return true;
					}else{
						return false;
					}
				} catch (InterruptedException e) {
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
					showLongToast("");
				}else if(StringUtil.isEmpty(resultStr)){
					showLongToast(""); 
				}else{
					String msg = JsonUtil.resolveMsg(resultStr);
					showShortToast(msg);
				}
			}
    		
    	};
    	// The task is handed to BaseActivity's putAsyncTask rather than started here.
    	putAsyncTask(task);
    }
    

}
