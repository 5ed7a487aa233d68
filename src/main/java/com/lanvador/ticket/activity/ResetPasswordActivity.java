/*
 * Sets a new password after a reset. The phone number and reset token come from the launching
 * intent, and the stored login's access token is read from the "login_user" file. confirm sends
 * the reset token, phone number and new password to the server in an AsyncTask, and a reply
 * containing "code":0 counts as success. On success the password field is cleared, and if someone
 * is logged in, the stored login text is rewritten so the old access token is replaced by the
 * reset token. The activity stays open afterwards.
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

import org.apache.http.client.ClientProtocolException;

/**
 * 用户重置密码
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * resettoken comes from the intent. accesstoken comes from the stored login and is empty or
     * null when nobody is logged in, which decides whether the stored login is rewritten.
     */
    private String resettoken, accesstoken;
    private ImageView iv_back;
    private EditText et_password;
    private Button btn_resetpassword;
    private String phone, password, code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_resetpassword_back);
        et_password = (EditText) findViewById(R.id.et_resetpassword_password);
        btn_resetpassword = (Button) findViewById(R.id.btn_resetpassword);

        // This is read once when the view is built, so it reflects the stored login at the time
        // the screen opened.
        accesstoken = FileUtils.getAccessToken(this, "login_user");
        phone = getIntent().getStringExtra("phone");
        resettoken = getIntent().getStringExtra("resettoken");
        code = getIntent().getStringExtra("verifycode");
    }

    @Override
    protected void initEvents() {
        iv_back.setOnClickListener(this);
        et_password.setOnClickListener(this);
        btn_resetpassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_resetpassword_back:
                finish();
                break;
            case R.id.btn_resetpassword:
                confirm();
                break;
        }

    }

    /**
     * 调用重置密码接口
     */
    private void confirm() {
        password = et_password.getText().toString().trim();
        // The text is trimmed first, so a password of only spaces counts as empty and no request
        // is sent.
        if (StringUtil.isEmpty(password)) {
            showLongToast("密码不允许为空");
        } else {
            putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
                // Starts as ""; after an exception it stays so, and the failure branch then shows
                // nothing more.
                private String resultStr = "";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // The loading dialog cannot be closed by touching outside it while the request
                    // is pending.
                    mLoadingDialog.setCanceledOnTouchOutside(false);
                    showLoadingDialog("正在提交,请稍后...");
                    mLoadingDialog.setCanceledOnTouchOutside(false);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Thread.sleep(2000);
                        resultStr = HttpClientUtil.resetPassword(resettoken, phone, password, "android");
                        Log.i("--resetPassword--", "" + resultStr);
                        if (StringUtil.isEmpty(resultStr)) {
                            showLongToast("网络错误");
                            return false;
                        } else {
                            // Success is a plain substring test on the raw reply, without parsing
                            // the JSON.
                            if (resultStr.contains("\"code\":0")) {
                                return true;
                            } else {
                                return false;
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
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
                        showLongToast("重置密码成功");
                        // The activity stays open after success, and only the field is cleared.
                        et_password.setText("");
                        // 设置accesstoken (only when someone is logged in)
                        if (!StringUtil.isEmpty(accesstoken)) {
                            String data = FileUtils.getFromFile(ResetPasswordActivity.this, "login_user");
                            // String.replace swaps every occurrence of the old access token in the
                            // stored text. For example, if the old token appears twice, both
                            // copies become the reset token, and the file is then saved back under
                            // the same name.
                            data = data.replace(accesstoken, resettoken);
                            FileUtils.saveInFile(ResetPasswordActivity.this, data, "login_user");
                        }
                    } else if (!StringUtil.isEmpty(resultStr)) {
                        // An empty reply (network error, already toasted, or an exception) shows
                        // no second, empty message.
                        String msg = JsonUtil.resolveMsg(resultStr);
                        showLongToast(msg);
                    }
                }

            });
        }
    }


}
