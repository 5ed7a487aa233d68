/*
 * Shows the passengers of one order with a check box each and sends a refund request for the
 * ticked tickets. initViews reads the order's lists and details from the launching Intent and
 * fills up to three passenger rows, and onClick handles back, the select-all toggle and the refund
 * button. Confirming the dialog runs tuipiao, which rebuilds select_itemids from the boxes in
 * getSelectItemids and then posts it with the stored access token in a background task. A response
 * containing "code":0 opens OrderCancelFinishActivity for the same orderId and closes this screen;
 * any other outcome stays here with a toast.
 */
package com.lanvador.ticket.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Description: 退票页面
 */
public class OrderCancelActivity extends BaseActivity implements View.OnClickListener {
    //变量
    private int selectAllState = 0;//全选标记
    private String orderId;
    private String banci;
    private String starttime;
    /**
     * cnames, idcards, phones and itemids are read as parallel lists: index i of each belongs to
     * the passenger shown in row i+1, and checkbox i+1 refunds itemids.get(i).
     */
    ArrayList<String> cnames = new ArrayList<>();
    ArrayList<String> idcards = new ArrayList<>();
    ArrayList<String> phones = new ArrayList<>();
    private String shopname;
    ArrayList<String> itemids = new ArrayList<>();
    private String accesstoken;
    private String number;
    /**
     * Starts as "" so the loop in initViews can append to it; it ends up holding every item id of
     * the order and is written to the log with each refund call.
     */
    private String itemid = "";
    private String remark;
    /**
     * Rebuilt from the current check boxes by getSelectItemids right before every request, so it
     * holds only the ticks at that moment.
     */
    private String select_itemids = "";

    private String seatType;
    private String cids;
    private String sName;

    //控件
    private ImageView iv_back;
    private TextView tv_banci;
    private TextView tv_time;
    private TextView tv_shopname;
    private TextView tv_num;

    private TextView tv_name1;
    private TextView tv_name2;
    private TextView tv_id1;
    private TextView tv_id2;
    private TextView tv_id3;
    private TextView tv_name3;
    private CheckBox cb_1;
    private CheckBox cb_2;
    private CheckBox cb_3;
    private Button btn_all;
    private Button btn_tuipiao;

    private RelativeLayout rl_chakan;
    private RelativeLayout rl_2;
    private RelativeLayout rl_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_cancel);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_order_cancel_back);
        tv_banci = (TextView) findViewById(R.id.tv_order_finish_banci);
        tv_time = (TextView) findViewById(R.id.tv_order_finish_time);
        tv_shopname = (TextView) findViewById(R.id.tv_order_cancel_shopname);
        tv_num = (TextView) findViewById(R.id.tv_order_cancel_num);
        tv_name1 = (TextView) findViewById(R.id.tv_order_finish_name1);
        tv_name2 = (TextView) findViewById(R.id.tv_order_cancel_name2);
        tv_id1 = (TextView) findViewById(R.id.tv_order_cancel_id1);
        tv_id2 = (TextView) findViewById(R.id.tv_order_cancel_id2);
        tv_id3 = (TextView) findViewById(R.id.tv_order_cancel_id3);
        tv_name3 = (TextView) findViewById(R.id.tv_order_cancel_name3);
        cb_1 = (CheckBox) findViewById(R.id.cb_order_cancel_1);
        cb_2 = (CheckBox) findViewById(R.id.cb_order_cancel_2);
        cb_3 = (CheckBox) findViewById(R.id.cb_order_cancel_3);
        btn_all = (Button) findViewById(R.id.btn_order_cancel_all);
        btn_tuipiao = (Button) findViewById(R.id.btn_order_cancel_tuipiao);
        //退票说明
        rl_chakan = (RelativeLayout) findViewById(R.id.rl_order_cancel_chakantuipiaoshuom);
        rl_2 = (RelativeLayout) findViewById(R.id.rl_order_cancel_2);
        rl_3 = (RelativeLayout) findViewById(R.id.rl_order_cancel_3);

        // Read through FileUtils under the "login_user" key; it is the credential later passed to
        // applyRefund.
        accesstoken = FileUtils.getAccessToken(this, "login_user");

        //获取值
        cnames = (ArrayList<String>) getIntent().getSerializableExtra("cnames");
        idcards = (ArrayList<String>) getIntent().getSerializableExtra("idcards");
        phones = (ArrayList<String>) getIntent().getSerializableExtra("phones");
        itemids = (ArrayList<String>) getIntent().getSerializableExtra("itemids");
        orderId = getIntent().getStringExtra("orderId");
        for (int i = 0; i < itemids.size(); i++) {
            itemid += itemids.get(i) + ",";
        }
        // Example: itemids ["11","12"] gives "11,12," after the loop, and cutting the last
        // character leaves "11,12"; with an empty list itemid stays "" and this branch is skipped.
        if (itemid.endsWith(",")) {
            //去掉那个逗号，截取到某个角标
            itemid = itemid.substring(0, itemid.length() - 1);
        }
        banci = getIntent().getStringExtra("banci");
        starttime = getIntent().getStringExtra("starttime");

        shopname = getIntent().getStringExtra("shopname");
        number = getIntent().getStringExtra("number");

        //赋值
        tv_banci.setText(banci);
        tv_time.setText(starttime);
        tv_shopname.setText(shopname);
        tv_num.setText("正票价" + number + "张");
        // number must parse as an int or parseInt throws. Only 1, 2 and 3 have a case, and rows 2
        // and 3 are made visible only here, so any other count leaves the rows as the layout
        // defines them; each list must hold at least number entries.
        switch (Integer.parseInt(number)) {
            case 1:
                tv_name1.setText(cnames.get(0) + " " + phones.get(0));
                tv_id1.setText(idcards.get(0));
                break;
            case 2:
                rl_2.setVisibility(View.VISIBLE);
                tv_name1.setText(cnames.get(0) + " " + phones.get(0));
                tv_id1.setText(idcards.get(0));
                tv_name2.setText(cnames.get(1) + " " + phones.get(1));
                tv_id2.setText(idcards.get(1));
                break;
            case 3:
                rl_2.setVisibility(View.VISIBLE);
                rl_3.setVisibility(View.VISIBLE);
                tv_name1.setText(cnames.get(0) + " " + phones.get(0));
                tv_id1.setText(idcards.get(0));
                tv_name2.setText(cnames.get(1) + " " + phones.get(1));
                tv_id2.setText(idcards.get(1));
                tv_name3.setText(cnames.get(2) + " " + phones.get(2));
                tv_id3.setText(idcards.get(2));
                break;
        }
    }

    @Override
    protected void initEvents() {
        iv_back.setOnClickListener(this);
        btn_all.setOnClickListener(this);
        btn_tuipiao.setOnClickListener(this);

        // onClick has no case for the boxes, so a tap only changes their checked state, which
        // getSelectItemids reads when the refund is sent.
        cb_1.setOnClickListener(this);
        cb_2.setOnClickListener(this);
        cb_3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_order_cancel_back:
                finish();
                break;
            case R.id.btn_order_cancel_tuipiao:
                //退票
                showNoticeDialog("友情提示", "确定退票吗？", "确定", new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        tuipiao();
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.btn_order_cancel_all:
                // The field selectAllState tracks the select-all toggle. 0 means the next press checks all
                // three boxes, and 1 means it clears them. The button label always shows the
                // action the next press will take.
                switch (selectAllState) {
                    case 0:
                        // Only the boxes of the tickets shown are set, since getSelectItemids()
                        // reads itemids by box position.
                        cb_1.setChecked(true);
                        cb_2.setChecked(itemids.size() > 1);
                        cb_3.setChecked(itemids.size() > 2);
                        selectAllState = 1;
                        btn_all.setText("全不选");
                        break;
                    case 1:
                        cb_1.setChecked(false);
                        cb_2.setChecked(false);
                        cb_3.setChecked(false);
                        selectAllState = 0;
                        btn_all.setText("全选");
                        break;
                }
                break;
        }
    }

    //退票
    private void tuipiao() {
        //计算选好的ItemId
        getSelectItemids();

        // The ids are computed before the task is built, so the background thread reads a fixed
        // string rather than the boxes.
        putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            // Stays "" when the request throws or is interrupted, which lets onPostExecute tell a
            // connection failure from a reply the server rejected.
            private String resultStr = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //显示加载框
                showLoadingDialog("正在提交,请稍后...");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Holds the loading dialog for two seconds before the request; an interrupt
                    // here returns false with resultStr still empty.
                    Thread.sleep(2000);
                    // remark is set to the same fixed text on every request.
                    remark = "2323";
                    resultStr = HttpClientUtil.applyRefund(accesstoken, select_itemids, remark);
                    Log.i("-itemid-applyRefund-", "" + itemid);
                    Log.i("-result-applyRefund-", "" + resultStr);
                    // Success means a non-empty body containing the exact text "code":0 with no
                    // space after the colon; the body is not parsed as JSON here.
                    return StringUtil.isEmpty(resultStr) ? false :
                            ((resultStr.contains("\"code\":0")) ? true : false);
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
                // On success orderId is handed to the finish screen, which loads the order itself,
                // and finish() removes this screen so back does not return to it.
                if (result) {
                    //退票成功
                    Intent intent = new Intent(OrderCancelActivity.this, OrderCancelFinishActivity.class);
                    intent.putExtra("orderId", orderId);
                    startActivity(intent);
                    finish();
                } else {
                    if (StringUtil.isEmpty(resultStr)) {
                        showLongToast("网络连接错误，请重试");
                    } else {
                        //解析提示
                        String msg = JsonUtil.resolveMsg(resultStr);
                        // A non-empty reply that lacked "code":0 is passed to JsonUtil.resolveMsg
                        // to get the message shown to the user.
                        showShortToast(msg);
                    }
                }
            }
        });
    }

    //计算要提交的itemids
    private void getSelectItemids() {
        // The branches go from the most checked boxes to the fewest, so a combined selection is
        // matched before a single one. Ids are taken by box position 0, 1 and 2. If no box is
        // checked, select_itemids is "", so each 退票 sends only what is ticked now.
        select_itemids = "";
        // The non-short-circuit & gives the same result as && on booleans. Example with boxes 1
        // and 3 ticked: the first three tests fail, the fourth matches and the result is
        // itemids.get(0) + "," + itemids.get(2). A ticked box whose index has no item id throws
        // IndexOutOfBoundsException, which select-all avoids by only ticking boxes that have ids.
        if ((cb_1.isChecked()) & (cb_2.isChecked()) & (cb_3.isChecked())) {
            //123都选
            select_itemids = itemids.get(0) + "," + itemids.get(1) + "," + itemids.get(2);
        } else if ((cb_1.isChecked()) & (cb_2.isChecked())) {
            //选12
            select_itemids = itemids.get(0) + "," + itemids.get(1);
        } else if ((cb_2.isChecked()) & (cb_3.isChecked())) {
            //选23
            select_itemids = itemids.get(1) + "," + itemids.get(2);
        } else if ((cb_1.isChecked()) & (cb_3.isChecked())) {
            //选13
            select_itemids = itemids.get(0) + "," + itemids.get(2);
        } else if ((cb_1.isChecked())) {
            //选1
            select_itemids = itemids.get(0);
        } else if ((cb_2.isChecked())) {
            //选2
            select_itemids = itemids.get(1);
        } else if ((cb_3.isChecked())) {
            //选3
            select_itemids = itemids.get(2);
        }
    }
}
