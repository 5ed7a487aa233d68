/*
 * Shows the activity_qualify layout with no views wired: initPopupWindow, initViews and initEvents
 * are empty, and because onBackPressed skips super, the back key leaves the screen open.
 */
package com.lanvador.ticket.activity;

import android.os.Bundle;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;

public class QualifyActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qualify);
        initPopupWindow();
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {
    }

    private void initPopupWindow() {
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {

    }
}
