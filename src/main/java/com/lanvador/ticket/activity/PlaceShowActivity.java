/*
 * Lets the user pick a city, either from a grid of buttons built from a city list or the current
 * city found by the location SDK. The list comes from the "Json_city_array" file when present,
 * otherwise from HttpClientUtil.queryCity in a background task. Location starts in initEvents, is
 * stopped in onStop and restarts in onRestart; each fix writes the field city and the current-city
 * button. Picking a city saves it to one of two files, deletes the other, and returns it in the
 * "place" extra with RESULT_OK; leaving by back deletes both.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.SDKInitializer;
import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.baiduservice.LocationService;
import com.lanvador.ticket.baiduservice.WriteLog;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：显示地点详情，返回选择后的结果
 */
public class PlaceShowActivity extends BaseActivity implements View.OnClickListener {
    private GridLayout grid;
    private Button btn_remen, btn_dangqian;
    private ImageView iv_back;
    private String placeStr;
    private String city_name;
    private LinearLayout ll_hot_city;
    private LocationService locationService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_show);
        initViews();
        initEvents();
        getPlace();
    }

    @Override
    protected void initViews() {
        grid = (GridLayout) findViewById(R.id.ll_place_show_button);
        iv_back = (ImageView) findViewById(R.id.iv_place_show_back);
        btn_dangqian = (Button) findViewById(R.id.btn_place_dangqian);
    }

    @Override
    protected void initEvents() {
        iv_back.setOnClickListener(this);
        btn_dangqian.setOnClickListener(this);
        //获取定位
        /***
         * 定位SDK使用
         */
        locationService = new LocationService(getApplicationContext());
        WriteLog.getInstance().init();
        SDKInitializer.initialize(getApplicationContext());
        //注册监听函数
        locationService.registerListener(mListener);
        // "from" 0, also the default when the extra is absent, uses the default client option and
        // 1 uses getOption; any other value sets no option before start.
        int type = getIntent().getIntExtra("from", 0);
        if (type == 0) {
            locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        } else if (type == 1) {
            locationService.setLocationOption(locationService.getOption());
        }
        locationService.start();
    }

    /**
     * Written by the location callback, which shows it on the current-city button; stays "" until
     * a fix arrives.
     */
    String city = "";
    /** The location settings open once; a later fix without a city only shows the toast. */
    private boolean settingsOpened;
    private BDLocationListener mListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes that are null or of type TypeServerError are ignored, leaving city and the
            // button unchanged.
            if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                // Assigned before the emptiness test, so a later fix without a city clears a city
                // found earlier, and the current-city button then returns nothing.
                city = location.getCity();
                Log.i("----city----", city + location.getLongitude() + ":" + location.getLatitude());
                if (StringUtil.isEmpty(city)) {
                    if (!settingsOpened) {
                        settingsOpened = true;
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // With no onActivityResult in this class, coming back from the settings
                        // screen runs onRestart, which starts locating again.
                        startActivityForResult(intent, 0); // 设置完成后返回到原来的界面
                    }
                    showLongToast("获取当前定位失败，请允许app使用定位权限");
                } else {
                    //获取当前城市的定位后，再截去最后一个字符：市
                    city = city.substring(0, city.length() - 1);
                    btn_dangqian.setText(city);
                    // Coordinates are stored in the application object only for fixes that named a
                    // city.
                    mApplication.mLatitude = location.getLatitude();
                    mApplication.mLongitude = location.getLongitude();
                }
            }
        }
    };

    /**
     * 调用服务器获取所有热门地点的信息
     */
    public void getPlace() {
        //从本地获取缓存数据
        String cities = FileUtils.getFromFile(this, "Json_city_array");
        if (!StringUtil.isEmpty(cities)) {
            addButton(cities);
        } else {
            //启动异步线程下载城市信息
            putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // 2 s pause before the query; an interrupt returns false without a stack
                        // trace.
                        Thread.sleep(2000);
                        placeStr = HttpClientUtil.queryCity();
                        Log.i("-----queryCity----", placeStr + "");
                        // Success is a non-empty reply containing "code":0 as text.
                        return StringUtil.isEmpty(placeStr) ? false : placeStr.contains("\"code\":0") ? true : false;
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
                        //获取城市名
                        String str = JsonUtil.resolveCity(placeStr);
                        //添加按钮和相关事件
                        addButton(str);
                    } else {
                        // Empty means the request threw or returned nothing; a non-empty reply
                        // without "code":0 gets the other toast.
                        if (StringUtil.isEmpty(placeStr)) {
                            showLongToast("服务器错误，请重试");
                        } else {
                            showShortToast("网络请求错误，请重新打开");
                        }
                    }
                }
            });
        }
    }

    /**
     * 根据城市列表，动态添加城市按钮
     */
    private void addButton(String str) {
        try {
            JSONArray array = new JSONArray(str);
            Log.i("=====city======", array.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // This local city shadows the field set by the location listener, and each click
                // handler keeps its own row's name.
                final String city = obj.getString("city_name");
                Button btn = new Button(this);
                btn.setText(city);
                //为新建Button添加点击响应事件
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("--city click---", city);
                        //保存到本地文件
                        FileUtils.saveInFile(PlaceShowActivity.this, city, "place_city_choose");
                        FileUtils.deleteFromFile(PlaceShowActivity.this, "place_city_dangqian");
                        Intent data = new Intent();
                        data.putExtra("place", city);
                        //返回值
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
                btn.setTextColor(getResources().getColor(R.color.text_color_green));
                btn.setBackground(getResources().getDrawable(R.drawable.btn_white));
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                GridLayout.LayoutParams gl = new GridLayout.LayoutParams(ll);
                // GridLayout margins are in pixels: 45 left and 30 top, the same for every button.
                gl.leftMargin = 45;
                gl.topMargin = 30;
                btn.setLayoutParams(gl);
                grid.addView(btn);
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop; buttons already added stay on screen.
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_place_show_back:
                //删除缓存数据
                FileUtils.deleteFromFile(this, "place_city_choose");
                FileUtils.deleteFromFile(this, "place_city_dangqian");
                finish();
                break;
            case R.id.btn_place_dangqian:
                // Before a fix with a city the button names none: nothing to return yet.
                if (StringUtil.isEmpty(city)) {
                    break;
                }
                //返回当前城市地点
                String dangqian_city = btn_dangqian.getText().toString().trim();
                //保存当前城市数据到本地文件中，并删除热门城市内容
                FileUtils.saveInFile(this, dangqian_city, "place_city_dangqian");
                FileUtils.deleteFromFile(this, "place_city_choose");
                Intent data = new Intent();
                data.putExtra("place", dangqian_city);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the files are then deleted, the same as on
        // the back icon's path in onClick.
        super.onBackPressed();
        //删除缓存数据
        FileUtils.deleteFromFile(this, "place_city_choose");
        FileUtils.deleteFromFile(this, "place_city_dangqian");
    }

    @Override
    protected void onStop() {
        // The listener is removed and locating stopped on every stop; onRestart starts them again.
        locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on this screen, e.g. from the location settings: locate again.
        locationService.registerListener(mListener);
        locationService.start();
    }
}
