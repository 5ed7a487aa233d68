/*
 * Home search screen: the user picks a start place, end place and travel date, starts a ticket
 * search, reopens one of the two most recent searches, and sees an ad banner. onCreate finds the
 * views, attaches click handlers, sets tomorrow as the default date, starts location and the ad
 * request, and then starts a background fetch of the city list. The location callback and the date
 * picker's result reach the views through the main-thread handler. Each search is stored in the
 * files "recent_search1" and "recent_search2", which onResume and the recent-search clicks read
 * back. Location is stopped in onPause and onStop and started again in onResume while no city has
 * been found.
 */
package com.lanvador.ticket.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.SDKInitializer;
import com.lanvador.ticket.R;
import com.lanvador.ticket.baiduservice.LocationService;
import com.lanvador.ticket.baiduservice.WriteLog;
import com.lanvador.ticket.dialog.DateDialog;
import com.lanvador.ticket.entity.ADInfo;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.DateUtils;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.util.ViewFactory;
import com.lanvador.ticket.view.bannerview.CycleViewPager;
import com.lanvador.ticket.view.calendarView.DateSelectedActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShouyeActivity extends TabItemActivity implements View.OnClickListener {

    private CycleViewPager cycleViewPager;
    private Button btn_search;
    private Button btn_date;
    private Button btn_tuangou;
    private ImageView iv_exchange;
    private TextView tv_search1;
    private TextView tv_search2;
    private TextView tv_start_place;
    private TextView tv_end_place;
    /**
     * City from the last usable location fix, with its last character removed; it stays null until
     * a fix with a city arrives, and onResume uses that to decide whether to locate again.
     */
    String city;
    /**
     * Date in yyyy-MM-dd form that is sent to SearchActivity and stored in the search history;
     * init replaces this initial value with tomorrow's date before any search can run.
     */
    private String date_fromat = "2016-05-07";
    /**
     * Display text returned by DateSelectedActivity; it is empty until then, and the handler
     * leaves the button unchanged while it is empty.
     */
    private String date_show = "";
    /**
     * Banner image views: the last ad, then every ad in order, then the first ad, so the pager can
     * wrap around.
     */
    private List<ImageView> views = new ArrayList<>();
    private List<ADInfo> infos = new ArrayList<>();
    private String[] imageUrls = {
            "http://img.taodiantong.cn/v55183/infoimg/2013-07/130720115322ky.jpg",
            "http://pic30.nipic.com/20130626/8174275_085522448172_2.jpg",
            "http://pic18.nipic.com/20111215/577405_080531548148_2.jpg",
            "http://pic15.nipic.com/20110722/2912365_092519919000_2.jpg",
            "http://pic.58pic.com/58pic/12/64/27/55U58PICrdX.jpg"
    };


    /**
     * Ad image URLs from the ad response, matched by index with links.
     */
    private List<String> imgs = new ArrayList<>();

    private List<String> links = new ArrayList<>();
    /**
     * Set to "start" or "end" according to which place field was tapped last.
     */
    String onclick_tv = "";

    /**
     * Created with no arguments while the activity is constructed on the main thread, so it binds
     * to the main looper and its views are changed on that thread. Message 0 puts date_show on the
     * date button and message 1 puts city in the start field; an empty value leaves the current
     * text.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (!StringUtil.isEmpty(date_show)) {
                    btn_date.setText(date_show);
                }
            }
            if (msg.what == 1) {
                if (!StringUtil.isEmpty(city)) {
                    tv_start_place.setText(city);
                }
            }
        }
    };

    private LocationService locationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shouye);

        // initViews must run first: initEvents attaches listeners to the views it finds, and init
        // writes the default date into btn_date.
        initViews();
        initEvents();
        init();
        initCities();

    }

    /**
     * Fetches the city list in the background; on success the text of the response's "data" field
     * is saved to the file "Json_city_array", and on failure a toast is shown.
     */
    private void initCities() {
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            private String placeStr = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Waits 2 s before the request. An interrupt skips the request and returns
                    // false with placeStr still empty, so onPostExecute reports a server error.
                    Thread.sleep(2000);
                    placeStr = HttpClientUtil.queryCity();
                    Log.i("MainActivity-queryCity", placeStr + "");
                    if (StringUtil.isEmpty(placeStr)) {
                        return false;
                    } else if (placeStr.contains("\"code\":0")) {
                        return true;
                    } else {
                        return false;
                    }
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
                // The base class's loading dialog is dismissed for both outcomes.
                dismissLoadingDialog();
                if (result) {
                    try {
                        JSONObject obj = new JSONObject(placeStr);
                        String data = obj.getString("data");
                        // The array is parsed only to check and log it; the saved string is the
                        // raw data text, and when data is not an array the JSONException stops the
                        // save.
                        JSONArray array = new JSONArray(data);
                        Log.i("=====city======", array.toString());
                        FileUtils.saveInFile(ShouyeActivity.this, data, "Json_city_array");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // An empty response gives the long "server error" toast; a non-empty response
                    // without code 0 gives the short "network request" toast.
                    if (StringUtil.isEmpty(placeStr)) {
                        showLongToast("服务器错误，获取城市列表失败");
                    } else {
                        showShortToast("网络请求错误，获取城市列表失败");
                    }
                }
            }
        };
        // The task is handed to the base class's putAsyncTask rather than executed here.
        putAsyncTask(asyncTask);
    }

    @Override
    protected void initViews() {
        btn_search = (Button) findViewById(R.id.btn_shouye_search);
        tv_start_place = (TextView) findViewById(R.id.tv_shouye_start_place);
        tv_end_place = (TextView) findViewById(R.id.tv_shouye_end_place);
        tv_search1 = (TextView) findViewById(R.id.tv_shouye_search1);
        tv_search2 = (TextView) findViewById(R.id.tv_shouye_search2);
        iv_exchange = (ImageView) findViewById(R.id.iv_shouye_exchange);
        btn_date = (Button) findViewById(R.id.btn_shouye_date);
        btn_tuangou = (Button) findViewById(R.id.btn_shouye_tuangou);
        // The banner is a fragment declared in the layout and is looked up by id through the
        // framework FragmentManager.
        cycleViewPager = (CycleViewPager) getFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content);
    }

    @Override
    protected void initEvents() {
        btn_search.setOnClickListener(this);
        iv_exchange.setOnClickListener(this);
        btn_date.setOnClickListener(this);
        btn_tuangou.setOnClickListener(this);
        tv_start_place.setOnClickListener(this);
        tv_end_place.setOnClickListener(this);
        tv_search1.setOnClickListener(this);
        tv_search2.setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Calendar.MONTH is zero-based, hence the +1: if tomorrow is the 5th of the third month,
        // MONTH returns 2 and the button shows "3月5日 " followed by the weekday.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // 默认日期为明天
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int my_year = calendar.get(Calendar.YEAR);
        int my_month = calendar.get(Calendar.MONTH) + 1;
        int my_day = calendar.get(Calendar.DAY_OF_MONTH);
        String week = caculateWeekDay(my_year, my_month, my_day);
        date_fromat = my_year + "-" + DateUtils.dateConvert(my_month) + "-" + DateUtils.dateConvert(my_day);
        btn_date.setText(my_month + "月" + my_day + "日 " + week);

        // The logger and the map SDK are initialized before the listener is registered and
        // location starts.
        locationService = new LocationService(getApplicationContext());
        WriteLog.getInstance().init();
        SDKInitializer.initialize(getApplicationContext());
        locationService.registerListener(mListener);
        // The "from" extra chooses the location options: 0 or a missing extra selects the default
        // client option, 1 selects getOption, and any other value sets no option before start.
        int type = getIntent().getIntExtra("from", 0);
        if (type == 0) {
            locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        } else if (type == 1) {
            locationService.setLocationOption(locationService.getOption());
        }
        locationService.start();


        // Starts the ad request; the banner is built later, when that request finishes.
        initad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A history entry is start-end-shown date-yyyy-MM-dd joined by "-", and only the first two
        // fields are shown, so an entry that begins "A-B-" is shown as "A-B". The entry must
        // contain at least one "-", and a place name containing "-" shifts the fields.
        String search1 = FileUtils.getFromFile(this, "recent_search1");
        if (!StringUtil.isEmpty(search1)) {
            String[] str = search1.split("-");
            tv_search1.setText(str[0] + "-" + str[1]);
        }
        String search2 = FileUtils.getFromFile(this, "recent_search2");
        if (!StringUtil.isEmpty(search2)) {
            String[] str = search2.split("-");
            tv_search2.setText(str[0] + "-" + str[1]);
        } else {
            tv_search2.setText("");
        }
        // onPause stops locating: while no city is located and the start is still empty, locate again.
        if (StringUtil.isEmpty(city) && StringUtil.isEmpty(tv_start_place.getText().toString())) {
            // The listener is registered again to match the unregister done in onPause, and then
            // location restarts.
            locationService.unregisterListener(mListener);
            locationService.registerListener(mListener);
            locationService.start();
        }
    }

    private void initad() {
        initImageMap();
    }

    private void initImageMap() {
        // Requests the ads and parses a "data" array of objects holding "img" and "link". It then
        // configures the image loader and builds the banner, and also does both after a failed
        // request using whatever the lists hold.
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            private String resultStr = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Uses the same 2 s delay and the same "code":0 substring test as initCities.
                    Thread.sleep(2000);
                    resultStr = HttpClientUtil.getAd();
                    Log.i("-----getAd------", resultStr + "");
                    if (StringUtil.isEmpty(resultStr)) {
                        return false;
                    } else if (resultStr.contains("\"code\":0")) {
                        return true;
                    } else {
                        return false;
                    }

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
                if (result) {
                    try {
                        JSONObject obj = new JSONObject(resultStr);
                        String data = obj.getString("data");
                        JSONArray array = new JSONArray(data);
                        for (int i = 0; i < array.length(); i++) {
                            // Each element must be an object with both "img" and "link". Both are
                            // read before either list grows, so imgs and links keep equal length;
                            // a missing key throws JSONException, which ends the loop and skips
                            // configImageLoader and initialize.
                            JSONObject o = (JSONObject) array.get(i);
                            String img = o.getString("img");
                            String link = o.getString("link");
                            imgs.add(img);
                            links.add(link);
                        }
                        // The shared loader is configured before initialize creates the banner's
                        // image views.
                        configImageLoader();
                        initialize();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (StringUtil.isEmpty(resultStr)) {
                        showLongToast("网络连接错误，请重试");
                        // On failure initialize still runs, but with imgs empty it returns at the
                        // infos.isEmpty check, so the banner gets no data.
                        configImageLoader();
                        initialize();
                    } else {
                        // The toast text is taken from the response through JsonUtil.resolveMsg.
                        String msg = JsonUtil.resolveMsg(resultStr);
                        showShortToast(msg);
                        configImageLoader();
                        initialize();
                    }
                }
            }
        };
        putAsyncTask(asyncTask);
    }

    /**
     * Turns imgs and links into ADInfo entries, with the image as url and the link as content,
     * then builds the padded view list and configures the pager.
     */
    private void initialize() {

        for (int i = 0; i < imgs.size(); i++) {
            ADInfo info = new ADInfo();
            info.setUrl(imgs.get(i));
            // Depends on links being the same length as imgs, which the parsing loop keeps.
            info.setContent(links.get(i));
            infos.add(info);
        }
        // With no ads the method returns before infos.get(0), which would throw on an empty list.
        if (infos.isEmpty()) {
            return;
        }

        // 将最后一个ImageView添加进来
        views.add(ViewFactory.getImageView(this, infos.get(infos.size() - 1).getUrl()));
        // With ads A, B and C the views become C, A, B, C, A: five views for three ads. The extra
        // copies at each end let the pager show a copy while it wraps to the real page.
        for (int i = 0; i < infos.size(); i++) {
            views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
        }
        // 将第一个ImageView添加进来
        views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));

        // 设置循环，在调用setData方法前调用
        cycleViewPager.setCycle(true);
        cycleViewPager.setData(views, infos, mAdCycleViewListener);
        //设置轮播
        cycleViewPager.setWheel(true);

        // 设置轮播时间
        cycleViewPager.setTime(2000);
        //设置圆点指示图标组居中显示
        cycleViewPager.setIndicatorCenter();
    }

    /**
     * Sets up the shared ImageLoader singleton with stub, empty-URI and error images and with
     * memory and disc caching. Thread priority NORM_PRIORITY - 2 is 3; LIFO order loads the most
     * recently queued image first; disc cache files are named by MD5 and only one size of each
     * image is kept in memory.
     */
    private void configImageLoader() {
        // 初始化ImageLoader
        @SuppressWarnings("deprecation")
        DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.mipmap.icon_stub) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.icon_empty) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.icon_error) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                .build(); // 创建配置过得DisplayImageOption对象

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * 轮播控件的监听事件
     */
    private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

        @Override
        public void onImageClick(ADInfo info, int position, View imageView) {
            // A click opens the ad's link only in cycle mode; the ADInfo content holds the link
            // set in initialize.
            if (cycleViewPager.isCycle()) {
                position = position - 1;
                Intent intent = new Intent(ShouyeActivity.this, WebViewActivity.class);
                intent.putExtra("url", info.getContent());
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shouye_search:
                // The trimmed texts are used as they are; empty places are not rejected before the
                // search starts.
                String start_place = tv_start_place.getText().toString().trim();
                String end_place = tv_end_place.getText().toString().trim();
                String date = btn_date.getText().toString().trim();
                // The new search goes into slot 1; a search already there moves to slot 2, so
                // the two newest are kept, the newest first.
                if (StringUtil.isEmpty(FileUtils.getFromFile(this, "recent_search1"))) {
                    // The entry's fields are start, end, shown date and yyyy-MM-dd date. onResume
                    // reads the first two of them, and the recent-search clicks read all four.
                    FileUtils.saveInFile(this, start_place + "-" + end_place + "-" + date + "-" + date_fromat, "recent_search1");
                } else {
                    String str = FileUtils.getFromFile(this, "recent_search1");
                    FileUtils.saveInFile(this, start_place + "-" + end_place + "-" + date + "-" + date_fromat, "recent_search1");
                    FileUtils.saveInFile(this, str, "recent_search2");
                }
                // History is saved before SearchActivity starts, so onResume on return shows this
                // search in slot 1.
                Intent searchIntent = new Intent(this, SearchActivity.class);
                searchIntent.putExtra("start_place", start_place);
                searchIntent.putExtra("end_place", end_place);
                searchIntent.putExtra("date_show", date);
                searchIntent.putExtra("date_format", date_fromat);
                startActivity(searchIntent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                break;
            case R.id.tv_shouye_start_place:
                onclick_tv = "start";
                Intent startPlaceIntent = new Intent(this, PlaceShowActivity.class);
                // These request codes must match the cases in onActivityResult.
                startActivityForResult(startPlaceIntent, Contants.INTENT_REQUEST_CODE_START_PLACE);
                break;
            case R.id.iv_shouye_exchange:
                exchange();
                break;
            case R.id.tv_shouye_end_place:
                onclick_tv = "end";
                Intent endPlaceIntent = new Intent(this, PlaceShowActivity.class);
                startActivityForResult(endPlaceIntent, Contants.INTENT_REQUEST_CODE_END_PLACE);
                break;
            case R.id.btn_shouye_date:
                // The date picked in DateSelectedActivity comes back to onActivityResult with
                // result code 1.
                Intent dateIntent = new Intent(this, DateSelectedActivity.class);
                startActivityForResult(dateIntent, Contants.INTENT_REQUEST_CODE_GETDATE);
                break;
            case R.id.tv_shouye_search1:
                String search1 = FileUtils.getFromFile(this, "recent_search1");
                if (!StringUtil.isEmpty(search1)) {
                    // Split into four fields at most, so str[3] keeps the whole yyyy-MM-dd.
                    String str[] = search1.split("-", 4);
                    Intent recentSearch1Intent = new Intent(this, SearchActivity.class);
                    recentSearch1Intent.putExtra("start_place", str[0]);
                    recentSearch1Intent.putExtra("end_place", str[1]);
                    recentSearch1Intent.putExtra("date_show", str[2]);
                    recentSearch1Intent.putExtra("date_format", str[3]);
                    startActivity(recentSearch1Intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                }
                break;
            case R.id.tv_shouye_search2:
                String search2 = FileUtils.getFromFile(this, "recent_search2");
                if (!StringUtil.isEmpty(search2)) {
                    // Same four-field split as slot 1, so the yyyy-MM-dd date stays whole.
                    String str[] = search2.split("-", 4);
                    Intent recentSearch2Intent = new Intent(this, SearchActivity.class);
                    recentSearch2Intent.putExtra("start_place", str[0]);
                    recentSearch2Intent.putExtra("end_place", str[1]);
                    recentSearch2Intent.putExtra("date_show", str[2]);
                    recentSearch2Intent.putExtra("date_format", str[3]);
                    startActivity(recentSearch2Intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                }
                break;
            case R.id.btn_shouye_tuangou:
                Intent groupBuyingIntent = new Intent(this, GroupBuyingActivity.class);
                startActivity(groupBuyingIntent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                break;
        }
    }

    /**
     * Another way to pick a date, through DateDialog. OK adds 1 to the picker's zero-based month,
     * works out the weekday, and writes date_fromat and the button text directly without the
     * handler; Cancel only dismisses the dialog.
     */
    @SuppressWarnings("deprecation")
    private void showDateDialog() {
        final DateDialog.Builder builder = new DateDialog.Builder(this);
        builder.setTitle("请选择日期");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int y = builder.getDatePicker().getYear();
                int m = builder.getDatePicker().getMonth() + 1;
                int d = builder.getDatePicker().getDayOfMonth();
                String week = caculateWeekDay(y, m, d);
                Log.i("-------年月日星期-------", y + "，" + m + "," + d + "," + week);
                date_fromat = y + "-" + DateUtils.dateConvert(m) + "-" + DateUtils.dateConvert(d);
                btn_date.setText(m + "月" + d + "日 " + week);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Swaps the trimmed texts of the two place fields; when only one field is filled, the text
     * moves to the other field and the first becomes empty.
     */
    private void exchange() {
        String start = tv_start_place.getText().toString().trim();
        String end = tv_end_place.getText().toString().trim();
        tv_start_place.setText(end);
        tv_end_place.setText(start);
    }

    /**
     * 根据年 月 日计算星期
     */
    private String caculateWeekDay(int y, int m, int d) {
        String weekDays = null;
        int dayForWeek = 0;
        // The parser accepts single-digit month and day, so unpadded numbers parse. If parsing
        // fails, c keeps the current time and the result is today's weekday.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(y + "-" + m + "-" + d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and this remaps it to Monday = 1
        // through Sunday = 7. Sunday gives 1, which becomes 7 and "日"; Wednesday gives 4, which
        // becomes 3 and "三".
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            dayForWeek = 7;
        } else {
            dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
        }

        switch (dayForWeek) {
            case 1:
                weekDays = "一";
                break;
            case 2:
                weekDays = "二";
                break;
            case 3:
                weekDays = "三";
                break;
            case 4:
                weekDays = "四";
                break;
            case 5:
                weekDays = "五";
                break;
            case 6:
                weekDays = "六";
                break;
            case 7:
                weekDays = "日";
                break;
            // Never reached, because dayForWeek is always between 1 and 7.
            default:
        }

        return "星期" + weekDays;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The place requests need RESULT_OK and read the "place" extra. The date request needs
        // result code 1 and reads the "date_fromat" and "date_show" extras.
        switch (requestCode) {
            case Contants.INTENT_REQUEST_CODE_START_PLACE:
                if (resultCode == Activity.RESULT_OK) {
                    String place = data.getStringExtra("place");
                    Log.i("onActivityResult-city", place);
                    tv_start_place.setText(place);
                }
                break;
            case Contants.INTENT_REQUEST_CODE_END_PLACE:
                if (resultCode == Activity.RESULT_OK) {
                    String place = data.getStringExtra("place");
                    Log.i("onActivityResult-city", place);
                    tv_end_place.setText(place);
                }
                break;
            case Contants.INTENT_REQUEST_CODE_GETDATE:
                if (resultCode == 1) {
                    date_fromat = data.getStringExtra("date_fromat");
                    date_show = data.getStringExtra("date_show");
                    Log.i("onActivityRedate_show", date_show);
                    // date_fromat changes at once, and the button text changes when the handler
                    // processes message 0.
                    handler.sendEmptyMessage(0);
                }
                break;
        }
    }

    /**
     * 定位SDK监听函数
     */
    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Null fixes and server errors are ignored; every other fix type reaches the
            // empty-city check.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {

                city = location.getCity();
                Log.i("----city----", city + location.getLongitude() + ":" + location.getLatitude());
                if (StringUtil.isEmpty(city)) {
                    showLongToast("获取当前定位失败，请允许app使用定位权限");
                } else {
                    // Drops the last character of the city name before it is shown, so a
                    // four-character name becomes three characters; the check above guarantees the
                    // name is not empty.
                    city = city.substring(0, (city.length() - 1));
                    handler.sendEmptyMessage(1);

                    // The coordinates are stored on the shared application object only when a city
                    // was found.
                    mApplication.mLatitude = location.getLatitude();
                    mApplication.mLongitude = location.getLongitude();
                }
            }
        }

    };

    @Override
    protected void onStop() {
        // 取消注册百度定位监听
        locationService.unregisterListener(mListener);
        // Location is also stopped in onPause, so these calls repeat after a pause; onResume
        // starts it again while no city is located.
        locationService.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Applies the slide animation to whatever transition is pausing this screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        // 取消注册百度定位监听
        locationService.unregisterListener(mListener);
        locationService.stop();
        super.onPause();
    }

}
