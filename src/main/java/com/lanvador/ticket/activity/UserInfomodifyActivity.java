/*
 * Lets the user edit one named profile value and sends the edited value back to the page that
 * launched it. initEvents reads the "name" and "value" extras, shows the name as a label and
 * pre-fills the edit box with the value. Saving returns both with RESULT_OK. The name goes back
 * unchanged so the caller can tell which field was edited. Back finishes without setting a result,
 * so the caller gets RESULT_CANCELED.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;

public class UserInfomodifyActivity extends BaseActivity implements View.OnClickListener{
	private ImageView iv_back;
	private TextView tv_save, tv_name;
	private EditText et_value;
	private String name;
	private String value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_modify);
		initViews();
		// initEvents also fills the views from the Intent extras, so it must follow initViews.
		initEvents();
	}
	/**
	 * 初始化控件
	 * 
	 */
	@Override
	protected void initViews() {
		iv_back = (ImageView)this.findViewById(R.id.iv_user_info_back);
		tv_save = (TextView)this.findViewById(R.id.tv_user_info_save);
		tv_name = (TextView)this.findViewById(R.id.tv_user_info_name);
		et_value = (EditText)this.findViewById(R.id.et_user_info_value);
	}

	/**
	 * 绑定监听器
	 * 
	 */
	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		
		// 获取name和value的值
		name = getIntent().getStringExtra("name");
		value = getIntent().getStringExtra("value");
		
		//设置标题和内容
		tv_name.setText(name);
		et_value.setText(value);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_user_info_back:
			finish();
			break;
		case R.id.tv_user_info_save:
			// The value is trimmed, so "  Li " returns "Li", and a cleared box returns an empty
			// string rather than the original value.
			value = et_value.getText().toString().trim();
			// 把name和value值传回到上个页面
			Intent intent = new Intent();
			intent.putExtra("name", name);
			intent.putExtra("value", value);
			// setResult has to come before finish so that the result reaches the caller.
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
