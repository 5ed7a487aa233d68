/*
 * Shows the user's saved contacts in a pull-to-refresh XListView and opens screens to add or edit
 * one. init (at create) and onRefresh (the XListView listener callback) both fetch the list with
 * the access token read once in initViews, wait 2 s, then on the UI thread clear and refill
 * mApplication.contacts_usually, the list the adapter shows and onItemClick indexes into. init
 * builds the adapter; onRefresh notifies it and stops the refresh spinner. When an add or edit
 * screen returns RESULT_OK, xListView.setOnReFresh is called. Failures show the server's message
 * or a generic toast.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.PassengerUsuallyAdapter;
import com.lanvador.ticket.entity.Contacts;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.XListView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：常用联系人列表
 */
public class PassengerUsuallyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
    private ImageView iv_back, iv_add;
    private XListView xListView;
    private PassengerUsuallyAdapter mAdapter;
    private String accesstoken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_usually);
        initViews();
        initEvents();
        init();
    }

    @Override
    protected void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_pu_back);
        iv_add = (ImageView) findViewById(R.id.iv_passenger_usually_add);

        // Read once here, and both loads use this value, so a token changed while the screen is
        // open is not picked up.
        accesstoken = FileUtils.getAccessToken(this, "login_user");
        mApplication = (BaseApplication) getApplication();
        xListView = (XListView) findViewById(R.id.xListView_pu);
        // Only pull-to-refresh is on; onLoadMore is left empty to match.
        xListView.setPullLoadEnable(false);
        xListView.setPullRefreshEnable(true);
        // Makes this activity receive onRefresh and onLoadMore from the list.
        xListView.setXListViewListener(this);
        xListView.setOnItemClickListener(this);
    }

    @Override
    protected void initEvents() {
        iv_back.setOnClickListener(this);
        iv_add.setOnClickListener(this);
    }

    /**
     * First load: builds the adapter. onRefresh repeats the same parse and notifies that adapter,
     * or builds it if this load failed.
     */
    private void init() {
        putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            // Null when the request throws; the else branch then shows the generic toast.
            private String resultString = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // 2 s pause before the request; an interrupt returns false with resultString
                    // still null.
                    Thread.sleep(2000);
                    resultString = HttpClientUtil.getContactsList(accesstoken);
                    Log.i("---getContactsList--", resultString + "");
                    // Success needs a non-empty reply containing "code":0 as text, e.g.
                    // {"code":0,"data":[...]}.
                    return StringUtil.isEmpty(resultString) ? false : resultString.contains("\"code\":0") ? true : false;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    //解析常用联系人的JSON数据
                    try {
                        JSONObject json = new JSONObject(resultString);
                        String data = json.getString("data");
                        // "data" is expected to be an array; getString gives its JSON text, which
                        // is parsed again here.
                        JSONArray array = new JSONArray(data);
                        // Cleared before filling so repeated loads don't duplicate contacts; a
                        // JSONException partway through leaves only the entries parsed so far, and
                        // no adapter is set.
                        mApplication.contacts_usually.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = (JSONObject) array.get(i);
                            // Each entry must carry all seven fields, with id, owner and time as
                            // ints, or the whole parse stops at that entry.
                            int id = o.getInt("id");
                            String name = o.getString("name");
                            String phone = o.getString("phone");
                            String idcard = o.getString("idcard");
                            int owner = o.getInt("owner");
                            int time = o.getInt("time");
                            String status = o.getString("status");
                            Contacts con = new Contacts(id, name, phone, idcard, owner, time, status);
                            mApplication.contacts_usually.add(con);
                        }
                        // The adapter holds the application's list object itself, which onRefresh
                        // later refills in place.
                        mAdapter = new PassengerUsuallyAdapter(mApplication, PassengerUsuallyActivity.this, mApplication.contacts_usually);
                        xListView.setAdapter(mAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (StringUtil.isEmpty(resultString)) {
                        showLongToast("服务器错误，请重试");
                    } else {
                        // A non-empty failure reply, e.g. one with a non-zero code, shows whatever
                        // message JsonUtil.resolveMsg takes from it.
                        String msg = JsonUtil.resolveMsg(resultString);
                        showLongToast(msg);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pu_back:
                finish();
                break;
            case R.id.iv_passenger_usually_add:
                //跳转到添加联系人界面
                Intent intent = new Intent(PassengerUsuallyActivity.this, PassengerAddActivity.class);
                // The add-user request code links this start to its branch in onActivityResult.
                startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_ADD_USER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Contants.INTENT_REQUEST_CODE_ADD_USER:
                // Only RESULT_OK reloads; a cancelled screen leaves the list as it is, and the
                // reloaded list comes from the server rather than from the returned extras.
                if (resultCode == RESULT_OK) {
                    data.getStringExtra("name");
                    data.getStringExtra("phone");
                    data.getStringExtra("id");
                    data.getStringExtra("cid");//新增常用联系人返回的id
                    xListView.setOnReFresh();
                }
                break;
        }
    }

    /**
     * 修改联系人
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is used as the index into the shared list, so the adapter's item ids must
        // equal positions in contacts_usually.
        int p = (int) id;
        Contacts contacts = mApplication.contacts_usually.get(p);
        Intent intent = new Intent(PassengerUsuallyActivity.this, PassengerModifyActivity.class);
        // Contacts goes as a Serializable extra, which PassengerModifyActivity reads back with
        // getSerializableExtra.
        intent.putExtra("contacts", contacts);
        // The same request code as for the add screen: its result refreshes the list the same way.
        startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_ADD_USER);
    }


    @Override
    public void onRefresh() {
        putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            private String resultString = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Same 2 s pause, request and "code":0 success test as in init.
                    Thread.sleep(2000);
                    resultString = HttpClientUtil.getContactsList(accesstoken);
                    Log.i("---getContactsList--", resultString + "");
                    return StringUtil.isEmpty(resultString) ? false : resultString.contains("\"code\":0") ? true : false;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    //解析常用联系人的JSON数据
                    try {
                        JSONObject json = new JSONObject(resultString);
                        String data = json.getString("data");
                        JSONArray array = new JSONArray(data);
                        // Same clear-then-refill as in init; a parse failure partway through
                        // leaves a partial list, and notifyDataSetChanged is then skipped.
                        mApplication.contacts_usually.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = (JSONObject) array.get(i);
                            int id = o.getInt("id");
                            String name = o.getString("name");
                            String phone = o.getString("phone");
                            String idcard = o.getString("idcard");
                            int owner = o.getInt("owner");
                            int time = o.getInt("time");
                            String status = o.getString("status");
                            Contacts con = new Contacts(id, name, phone, idcard, owner, time, status);
                            mApplication.contacts_usually.add(con);
                        }
                        // Reuses the adapter built in init, which holds the same list object just
                        // refilled; if that first load failed, the adapter is built here.
                        if (mAdapter == null) {
                            mAdapter = new PassengerUsuallyAdapter(mApplication, PassengerUsuallyActivity.this, mApplication.contacts_usually);
                            xListView.setAdapter(mAdapter);
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (StringUtil.isEmpty(resultString)) {
                        showLongToast("服务器错误，请重试");
                    } else {
                        String msg = JsonUtil.resolveMsg(resultString);
                        showLongToast(msg);
                    }
                }
                // The refresh spinner stops whether the reload succeeded or not.
                xListView.stopRefresh();
            }
        });
    }

    @Override
    public void onLoadMore() {

    }

}
