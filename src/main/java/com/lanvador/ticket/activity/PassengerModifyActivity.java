/*
 * Lets the user edit a passenger's name, phone and ID number and send them to the server, filling
 * the fields first from a Contacts passed in the "contacts" extra. Tapping save reads the trimmed
 * fields and the stored access token, then runs one background request through putAsyncTask. On a
 * success reply it returns the entered values plus the server's cid with RESULT_OK and closes; a
 * failure keeps the screen open and shows a toast.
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
import com.lanvador.ticket.entity.Contacts;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerModifyActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;
    private TextView tv_save;
    private EditText et_name, et_phone, et_id;
    int i = 1;
    private Contacts contacts;
    private String name;
    private String phone;
    private String id;
    private int cid;//新增乘客后系统分配的维护id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_modify);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_modify_passenger_back);
        tv_save = (TextView) findViewById(R.id.tv_passenger_modify_save);
        et_name = (EditText) findViewById(R.id.et_passenger_modify_name);
        et_phone = (EditText) findViewById(R.id.et_passenger_modify_phone);
        et_id = (EditText) findViewById(R.id.et_passenger_modify_id1);
        //接收从PassengerUsuallyActivity传过的乘客信息
        contacts = (Contacts) getIntent().getSerializableExtra("contacts");
        if (contacts != null) {
            et_name.setText(contacts.getName());
            et_id.setText(contacts.getIdcard() + "");
            et_phone.setText(contacts.getPhone());
        }
    }

    @Override
    protected void initEvents() {
        iv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_modify_passenger_back:
                finish();
                break;
            case R.id.tv_passenger_modify_save:
                //获取乘客信息
                name = et_name.getText().toString().trim();
                phone = et_phone.getText().toString().trim();
                id = et_id.getText().toString().trim();
                //获取本地存储访问令牌
                String accesstoken = FileUtils.getAccessToken(this, "login_user");
                //添加乘客确认
                addContactAndResult(phone, name, id, accesstoken);
                break;
        }
    }

    /**
     * 调用服务器接口，添加联系人
     */
    private void addContactAndResult(final String phone, final String name, final String id, final String accesstoken) {
        putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            // Stays null if the request throws; onPostExecute then shows the network-error toast.
            private String resultStr = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog("正在添加,请稍后...");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The request starts only after a 1.5 s pause; an interrupt during it ends the
                    // task with false.
                    Thread.sleep(1500);
                    resultStr = HttpClientUtil.addContact(phone, name, id, accesstoken);
                    Log.i("addContact:result-", "" + resultStr);
                    // Success means a non-empty reply that contains the text "code":0 anywhere,
                    // e.g. {"code":0,"data":{...}}; it is a substring test, not a parse.
                    return StringUtil.isEmpty(resultStr) ? false : resultStr.contains("\"code\":0") ? true : false;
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
                if (result) {
                    try {
                        // If "data" holds an object, getString returns its JSON text, which is
                        // parsed again; for {"code":0,"data":{"cid":12}} cid becomes 12 and goes
                        // back as the string "12".
                        String data = new JSONObject(resultStr).getString("data");
                        JSONObject dataObject = new JSONObject(data);
                        cid = dataObject.getInt("cid");
                        Intent intent = new Intent();
                        intent.putExtra("name", name);
                        intent.putExtra("phone", phone);
                        intent.putExtra("id", id);
                        intent.putExtra("cid", cid + "");
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (JSONException e) {
                        // A reply without data or cid lands here: the dialog is already gone and
                        // the screen stays open with no message.
                        e.printStackTrace();
                    }

                } else {
                    // An empty or null reply counts as a network error; a non-empty reply without
                    // "code":0 counts as a server error.
                    if (StringUtil.isEmpty(resultStr)) {
                        showLongToast("网络连接错误，请重试");
                    } else {
                        showShortToast("服务器错误，请稍后重试");
                    }
                }
            }

        });

    }
}
