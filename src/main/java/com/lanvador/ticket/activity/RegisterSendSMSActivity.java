/*
 * Runs phone-number sign-up and third-party account binding from one form of phone, SMS code and
 * password. Tapping the code label starts a 60-second countdown on the Handler and asks the server
 * to send a code. Tapping register has the server check the code. When the launching intent
 * carried no third-party userid, a successful check is followed by a second task,
 * submitToRegister, that creates the account. Otherwise the same background task binds the
 * third-party login and passes the server's data back through setResult. Each step is an AsyncTask
 * handed to putAsyncTask, and a reply counts as success only if its raw text contains "code":0.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 注册界面
 */
public class RegisterSendSMSActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;
    private EditText et_phone, et_verifycode, et_password;
    private TextView tv_verifycode, tv_agree;
    private Button btn_register;
    /**
     * Set from the phone field by getVerifyCode and then read by that method's background task.
     */
    private String phoneNumber;
    private RadioButton rb;
    private boolean ready;
    /**
     * 0 or 1, flipped by each tap on rb; it only chooses which drawables the register button and
     * the radio button show.
     */
    private int agreeState = 0;
    /**
     * The first six hold the third-party login extras from the intent. phone, code and password
     * are copied from the form just before a task starts, and the background threads read them
     * from here.
     */
    String userid, token, expires_in, nickname, avatar, type, phone, code, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // initViews must run first, because initEvents attaches listeners to the views that it
        // looks up.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_register_back);
        et_phone = (EditText) findViewById(R.id.et_reget_phone);
        et_verifycode = (EditText) findViewById(R.id.et_reget_verifycode);
        et_password = (EditText) findViewById(R.id.et_reget_password);
        btn_register = (Button) findViewById(R.id.btn_register);
        tv_verifycode = (TextView) findViewById(R.id.tv_register_verifycode);
        tv_agree = (TextView) findViewById(R.id.tv_register_agree);
        rb = (RadioButton) findViewById(R.id.rb_register);
    }

    @Override
    protected void initEvents() {
        iv_back.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        tv_verifycode.setOnClickListener(this);
        tv_agree.setOnClickListener(this);
        rb.setOnClickListener(this);

        // For a plain sign-up these extras are absent, so userid stays null, and onClick uses that
        // to choose register over thirdLogin.
        userid = getIntent().getStringExtra("userid");
        token = getIntent().getStringExtra("token");
        expires_in = getIntent().getStringExtra("expires_in");
        nickname = getIntent().getStringExtra("nickname");
        avatar = getIntent().getStringExtra("avatar");
        type = getIntent().getStringExtra("type");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_register_back:
                finish();
                break;
            case R.id.tv_register_verifycode: // 获取验证码
                getVerifyCode();
                break;
            case R.id.rb_register:
                switch (agreeState) {
                    case 0:
                        btn_register.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange));
                        rb.setButtonDrawable(getResources().getDrawable(R.mipmap.radio_button_onclick));
                        agreeState = 1;
                        break;
                    case 1:
                        btn_register.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.btn_register));
                        rb.setButtonDrawable(getResources().getDrawable(R.mipmap.radio_button_gray));
                        agreeState = 0;
                        break;

                    default:
                        break;
                }
                break;
            case R.id.tv_register_agree: // 注册用户协议
                Intent intent = new Intent(this, TuipiaoShuomingActivity.class);
                intent.putExtra("title", "用户注册协议");
                startActivity(intent);
                break;
            case R.id.btn_register:
                // A null or empty userid means plain sign-up, and any other value means binding a
                // third-party login.
                if (StringUtil.isEmpty(userid)) {
                    register();
                } else {
                    thirdLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 第三方登录时,用手机号码和密码绑定注册账号
     */
    private void thirdLogin() {
        // The fields are checked in the order phone, code, password. Only the first empty one is
        // reported, and no request is sent until all three are filled.
        phone = et_phone.getText().toString().trim();
        code = et_verifycode.getText().toString().trim();
        password = et_password.getText().toString().trim();
        if (null == phone || phone.length() == 0) {
            showShortToast("手机号码不能为空");
        } else if (null == code || code.length() == 0) {
            showShortToast("验证码不能为空");
        } else if (null == password || password.length() == 0) {
            showShortToast("密码不能为空");
        } else {
            // 1> 验证验证码
            // 2> 手机号码与密码注册账号
            putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
                private String resultStr = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Thread.sleep(1500);
                        String verifyStr = HttpClientUtil.verifyCodeRegister(phone, code);
                        Log.i("-verifyCodeRegister-", "" + verifyStr);
                        // An empty verification reply returns false while resultStr is still null,
                        // so onPostExecute adds no message.
                        if (StringUtil.isEmpty(verifyStr)) {
                            showLongToast("网络错误");
                            return false;
                        }
                        // A verification reply without "code":0 is kept in resultStr, so
                        // onPostExecute can show the server's message. In that case the bind
                        // request is never sent.
                        if (!verifyStr.contains("\"code\":0")) {
                            resultStr = verifyStr;
                            return false;
                        }
                        // The type and phone values come from the intent and the form. The literal
                        // "android" is sent as the last argument.
                        resultStr = HttpClientUtil.thirdLogin(userid, token, expires_in, nickname, avatar, type, phone, password, "android");
                        Log.i("-----thirdLogin------", "" + resultStr);
                        if (StringUtil.isEmpty(resultStr)) {
                            showLongToast("网络错误");
                            return false;
                        } else {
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
                    // Any caught exception ends here, and resultStr is still null because its
                    // assignment never completed, so the failure branch stays silent.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    dismissLoadingDialog();
                    if (result) {
                        showShortToast("绑定注册成功,直接跳转登录");
                        // JsonUtil.resolveData extracts the payload from the bind reply. It goes
                        // back to the calling activity as the "data" extra with RESULT_OK.
                        String datastr = JsonUtil.resolveData(resultStr);
                        Intent data = new Intent();
                        data.putExtra("data", datastr);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        if (!StringUtil.isEmpty(resultStr)) {
                            String msg = JsonUtil.resolveMsg(resultStr);
                            showLongToast(msg);
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The loading dialog cannot be dismissed by touching outside it while the
                    // request runs.
                    mLoadingDialog.setCanceledOnTouchOutside(false);
                    showLoadingDialog("正在注册,请稍后...");
                }
            });
        }
    }

    /**
     * 注册
     */
    private void register() {
        phone = et_phone.getText().toString().trim();
        code = et_verifycode.getText().toString().trim();
        password = et_password.getText().toString().trim();

        if (null == phone || phone.length() == 0) {
            showShortToast("手机号码不能为空");
        } else if (null == code || code.length() == 0) {
            showShortToast("验证码不能为空");
        } else if (null == password || password.length() == 0) {
            showShortToast("密码不能为空");
        } else {
            // 1> 验证验证码
            // 2> 手机号码与密码注册账号
            putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
                private String resultStr = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Thread.sleep(2000);

                        // resultStr holds the verification reply, so its message can be shown on
                        // failure.
                        resultStr = HttpClientUtil.verifyCodeRegister(phone, code);
                        Log.i("-verifyCodeRegister-", "" + resultStr);
                        if (StringUtil.isEmpty(resultStr)) {
                            showLongToast("网络错误");
                            return false;
                        } else {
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
                        // The next task reads the phone and password fields that were set when
                        // register began.
                        submitToRegister();
                    } else {
                        // A null or empty resultStr covers both a caught exception and an empty
                        // reply. An empty reply was already toasted in the background, so it gets
                        // this second message as well.
                        if (StringUtil.isEmpty(resultStr)) {
                            showLongToast("网络错误，请重试");
                        } else {
                            String msg = JsonUtil.resolveMsg(resultStr);
                            showShortToast(msg);
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mLoadingDialog.setCanceledOnTouchOutside(false);
                    showLoadingDialog("正在提交,请稍后...");
                }

            });
        }
    }

    /**
     * 验证验证码是否正确
     *
     * @param phone 手机号码
     * @param code  验证码
     */
    private void verifyVerifycode(String phone, String code) {
        SMSSDK.submitVerificationCode("86", phone, code);
    }

    /**
     * 通过服务端接口进行注册
     */
    private void submitToRegister() {
        putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            private String resultStr = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Thread.sleep(2000);
                    // The account is created from the phone and password fields. The code was
                    // already accepted by the task before this one.
                    resultStr = HttpClientUtil.register(phone, password);
                    Log.i("-register-", "" + resultStr);
                    if (StringUtil.isEmpty(resultStr)) {
                        showLongToast("网络错误");
                        return false;
                    } else {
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
                // On success the activity closes with no result set. On failure it stays open, and
                // a non-empty reply's message is shown.
                if (result) {
                    showShortToast("注册成功");
                    finish();
                } else {
                    if (!StringUtil.isEmpty(resultStr)) {
                        String msg = JsonUtil.resolveMsg(resultStr);
                        showShortToast(msg);
                    }
                }
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        // validatePhoneNumber decides whether anything happens. If it accepts the number, the
        // countdown starts before the request is sent, so it keeps running even when the request
        // fails.
        phoneNumber = et_phone.getText().toString().trim();
        if (validatePhoneNumber(phoneNumber)) {
            // A message with what 0 starts the resend countdown in the Handler below.
            handler.sendEmptyMessage(0);
            putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
                private String resultStr = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Thread.sleep(2000);
                        resultStr = HttpClientUtil.getVerifyCode(phoneNumber);
                        Log.i("-----getVerifyCode---", "" + resultStr);
                        if (StringUtil.isEmpty(resultStr)) {
                            showLongToast("网络错误");
                            return false;
                        } else {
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
                    // On success nothing is shown, because the countdown is already visible. A
                    // failure shows either a network notice or the server's message.
                    if (!result) {
                        if (StringUtil.isEmpty(resultStr)) {
                            showLongToast("网络错误,请重试");
                        } else {
                            String msg = JsonUtil.resolveMsg(resultStr);
                            showShortToast(msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * 重新发送验证码
     *
     */
    private int mReSendTime = 60;   // 可重新发送验证码前剩余的秒数

    /**
     * A message with what 0 is one countdown tick. It starts at 60: the first tick shows 59 and
     * disables the label, and each tick posts the next one 1000 ms later. After 1 is shown, the
     * next tick resets the count to 60, enables the label again and shows the resend text. That is
     * about 59 seconds in all. A message with what 1 shows a wrong-code toast.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (mReSendTime > 1) {
                    mReSendTime--;
                    tv_verifycode.setEnabled(false);
                    tv_verifycode.setText(mReSendTime + "");
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    mReSendTime = 60;
                    tv_verifycode.setEnabled(true);
                    tv_verifycode.setText("重   发");
                }
            } else if (msg.what == 1) {
                showShortToast("验证码错误");
            } else if (msg.what == 2) {

            }
        }

        ;
    };

    @Override
    protected void onDestroy() {
        // Clearing pending ticks stops delayed countdown messages from reaching the label after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null); // 停止重发倒计时
        if (ready) {
            // 销毁回调监听接口
            SMSSDK.unregisterAllEventHandler();
        }
        super.onDestroy();
    }
}
