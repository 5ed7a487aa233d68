package com.lanvador.ticket.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;

/**
 * Shows the page of the "url" extra, e.g. an ad's link.
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_back;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initViews();
		initEvents();
		// Loaded after initEvents, so the WebViewClient is already set for the first page and its
		// redirects.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void initViews() {
		tv_back = (TextView) findViewById(R.id.tv_web_view_back);
		webView = (WebView) findViewById(R.id.wv_web_view);
	}

	@Override
	protected void initEvents() {
		tv_back.setOnClickListener(this);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
