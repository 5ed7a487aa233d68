/*
 * Shows the details of an order after a refund has been requested, loading them from the server by
 * the orderId passed in the Intent. onCreate runs initViews, which finds the views and reads the
 * token and orderId, before init, which starts a background task that needs both. The task calls
 * HttpClientUtil.orderDetail, treats a reply containing "code":0 as success, then parses data into
 * the order number, ticket count, trip details and up to three passenger rows. Failures end in a
 * toast instead.
 */
package com.lanvador.ticket.activity;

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
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 退票完成页面
 */
public class OrderCancelFinishActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private TextView tv_orderno;
    TextView tv_banci;
    TextView tv_time;
    TextView tv_sname;
    TextView tv_number;
    TextView tv_name1;
    TextView tv_name2;
    TextView tv_name3;
    TextView tv_id1;
    TextView tv_id2;
    TextView tv_id3;
    private String accesstoken;
    private String orderId;
    private String number;
    private String orderNo;
    String banci;
    String time;
    String sname;
    String seattype;

    String id1;
    String name1;
    /**
     * Parallel lists filled from the list array in response order, so index i of each describes
     * the same ticket; they start empty and are only appended to.
     */
    ArrayList<String> codes = new ArrayList<>();
    ArrayList<String> cnames = new ArrayList<>();
    ArrayList<String> idcards = new ArrayList<>();
    ArrayList<String> phones = new ArrayList<>();
    ArrayList<String> itemids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_cancel_finish);
        initViews();
        initEvents();
        // init must come after initViews because the task uses orderId and accesstoken and its
        // result writes into the views found there.
        init();
    }

    private void init() {
        putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            private String resultStr = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //显示加载框
                showLoadingDialog("正在查询,请稍后...");
                // mLoadingDialog comes from BaseActivity; touching outside it does not close it
                // while the query runs.
                mLoadingDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Delays the query two seconds with the dialog showing; an interrupt returns
                    // false with resultStr empty, which leads to the network-error toast.
                    Thread.sleep(2000);
                    resultStr = HttpClientUtil.orderDetail(orderId, accesstoken);
                    Log.i("OrderDetailQuery", "" + resultStr);
                    // Same success rule as the refund request: a non-empty body containing the
                    // text "code":0.
                    return StringUtil.isEmpty(resultStr) ? false :
                            ((resultStr.contains("\"code\":0")) ? true : false);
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
                    //解析数据
                    try {
                        // data is read as a string and parsed again as its own object, and list is
                        // likewise parsed into a JSONArray below.
                        JSONObject json = new JSONObject(resultStr);
                        String data = json.getString("data");
                        JSONObject dataObject = new JSONObject(data);
                        // getString throws JSONException when a key is missing, so count, list,
                        // totalPrice, singlePrice and orderNo must all be present before any text
                        // is set.
                        number = dataObject.getString("count");
                        String list = dataObject.getString("list");
                        String totalPrice = dataObject.getString("totalPrice");
                        String singlePrice = dataObject.getString("singlePrice");
                        orderNo = dataObject.getString("orderNo");
                        tv_orderno.setText("订单号：" + orderNo);
                        tv_number.setText("票数：" + number + "张");
                        JSONArray array = new JSONArray(list);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.get(i);
                            // These four are overwritten on every pass, so the labels show the
                            // values of the last ticket in the list.
                            banci = obj.getString("start_city");
                            time = obj.getString("start_time");
                            sname = obj.getString("s_name");
                            seattype = obj.getString("seat_type");

                            codes.add(obj.getString("code"));
                            cnames.add(obj.getString("c_name"));
                            idcards.add(obj.getString("idcard"));
                            phones.add(obj.getString("phone"));
                            itemids.add(obj.getString("itemid"));
                        }
                        tv_banci.setText(banci);
                        tv_time.setText(time);
                        tv_sname.setText(sname + "  " + seattype);
                        // count is compared as text, so only "1", "2" or "3" fill rows; any other
                        // value leaves all passenger rows unchanged, and list must have at least
                        // that many entries.
                        if (number.equals("1")) {
                            tv_name1.setText(cnames.get(0) + " " + phones.get(0));
                            tv_id1.setText("身份证：" + idcards.get(0));
                        }
                        if (number.equals("2")) {
                            tv_name1.setText(cnames.get(0) + " " + phones.get(0));
                            tv_id1.setText("身份证：" + idcards.get(0));
                            tv_name2.setText(cnames.get(1) + " " + phones.get(1));
                            tv_id2.setText("身份证：" + idcards.get(1));
                        }
                        if (number.equals("3")) {
                            tv_name1.setText(cnames.get(0) + " " + phones.get(0));
                            tv_id1.setText("身份证：" + idcards.get(0));
                            tv_name2.setText(cnames.get(1) + " " + phones.get(1));
                            tv_id2.setText("身份证：" + idcards.get(1));
                            tv_name3.setText(cnames.get(2) + " " + phones.get(2));
                            tv_id3.setText("身份证：" + idcards.get(2));
                        }

                    } catch (JSONException e) {
                        showLongToast("网络返回数据格式不对，数据解析错误");
                    }
                } else {
                    if (StringUtil.isEmpty(resultStr)) {
                        showLongToast("网络连接错误，请重试");
                    } else {
                        //解析提示
                        String msg = JsonUtil.resolveMsg(resultStr);
                        showShortToast(msg);
                    }
                }
            }
        });
    }

    @Override
    protected void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_order_finish_back);
        tv_orderno = (TextView) findViewById(R.id.tv_finish_orderno);
        tv_number = (TextView) findViewById(R.id.tv_order_finish_num);
        tv_time = (TextView) findViewById(R.id.tv_finish_time);
        tv_sname = (TextView) findViewById(R.id.tv_order_finish_shopname);
        tv_banci = (TextView) findViewById(R.id.tv_order_finish_banci);
        tv_name1 = (TextView) findViewById(R.id.tv_finish_name1);
        tv_name2 = (TextView) findViewById(R.id.tv_finish_name2);
        tv_name3 = (TextView) findViewById(R.id.tv_finish_name3);
        tv_id1 = (TextView) findViewById(R.id.tv_finish_id1);
        tv_id2 = (TextView) findViewById(R.id.tv_finish_id2);
        tv_id3 = (TextView) findViewById(R.id.tv_finish_id3);

        //获取信息
        accesstoken = FileUtils.getAccessToken(this, "login_user");
        // Set by OrderCancelActivity after a successful refund; it is the only input the detail
        // query needs besides the token.
        orderId = getIntent().getStringExtra("orderId");
    }

    @Override
    protected void initEvents() {
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_order_finish_back:
                finish();
                break;
        }
    }
}
