/*
 * Loads the address passed as the intent's url extra into a WebView and shows a progress bar until
 * loading reaches 100.
 */
package com.welrarix.ui.embed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welrarix.R;

/**
 * 网页界面：显示传入的"url"地址，例如车辆检测报告
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.embed_webview);
		WebView webView = (WebView) findViewById(R.id.report_webview);
		final ProgressBar progress = (ProgressBar) findViewById(R.id.report_webview_progress);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// The bar is hidden only at 100, so it appears again when a later page starts
				// loading.
				progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
