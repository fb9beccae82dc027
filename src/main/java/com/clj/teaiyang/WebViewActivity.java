/*
 * Shows a titled page. onCreate puts the "title" extra in the header and loads the "url" extra in
 * the WebView, and onViewClicked closes the screen.
 */
package com.clj.teaiyang;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * 显示网页，参数 url 和 title
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.web_view);
        // With a WebViewClient set, links clicked in the page load inside this WebView instead of
        // leaving for a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    public void onViewClicked() {
        finish();
    }
}
