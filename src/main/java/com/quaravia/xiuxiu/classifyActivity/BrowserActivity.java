/*
 * Activity that loads the address passed as netAddressUri into a WebView with JavaScript on, keeps
 * link navigation inside that view and walks its history on Back. The title bar shows a fixed name
 * when upClassName matches one of four known documents. For any other value, or none, it shows the
 * address host and switches to the page's own title once the WebChromeClient reports a non-empty
 * one. A progress bar follows load progress and disappears at 100.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.common;

/**
 * 在应用内显示 netAddressUri 的网页或文本（服务协议、隐私政策、权限说明、侵权说明、文章中的链接）。
 * upClassName 说明是哪一份文件；其他来源用网页自己的标题。
 */
public class BrowserActivity extends ContainerActivity {
    private WebView wvBrowser;
    private TextView tvBrowserTitle;
    /**
     * True only when documentTitle found no match, so a known document's fixed name is never
     * overwritten by the title of the loaded page.
     */
    private boolean titleFromPage;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        common.setStatusBarTextColor(this, true);

        String netAddressUri = getIntent().getStringExtra("netAddressUri");
        String upClassName = getIntent().getStringExtra("upClassName");

        LinearLayout llBrowserTitleBar = findViewById(R.id.llBrowserTitleBar);
        // Top padding equal to the status bar height keeps the title bar clear of the transparent
        // bar that ContainerActivity lets content draw under.
        llBrowserTitleBar.setPadding(0, common.getStatusBarHeight(this), 0, 0);
        TextView tvBrowserBack = findViewById(R.id.tvBrowserBack);
        tvBrowserTitle = findViewById(R.id.tvBrowserTitle);
        final ProgressBar pbBrowser = findViewById(R.id.pbBrowser);
        wvBrowser = findViewById(R.id.wvBrowser);

        String title = documentTitle(upClassName);
        if (title == null) {
            // Until the page names itself, the site stands for it.
            titleFromPage = true;
            title = Uri.parse(netAddressUri).getHost();
        }
        tvBrowserTitle.setText(title);

        tvBrowserBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebSettings settings = wvBrowser.getSettings();
        settings.setJavaScriptEnabled(true);
        // The agreement files are plain UTF-8 text.
        settings.setDefaultTextEncodingName("utf-8");
        // Links inside the page open here, not in another browser.
        wvBrowser.setWebViewClient(new WebViewClient());
        wvBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pbBrowser.setProgress(newProgress);
                // Shown while progress is below 100, so a page reporting 100 hides the bar and a
                // later load reporting less shows it again.
                pbBrowser.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (titleFromPage && pageTitle != null && !pageTitle.isEmpty()) {
                    tvBrowserTitle.setText(pageTitle);
                }
            }
        });
        wvBrowser.loadUrl(netAddressUri);
    }

    /**
     * Returns null for a null or unknown name, which the caller takes as the signal to show the
     * host and then the page title.
     */
    private static String documentTitle(String upClassName) {
        if (upClassName == null) return null;
        switch (upClassName) {
            case "userServiceAgreement":
                return "服务协议";
            case "privacyPolicy":
                return "隐私政策";
            case "authority":
                return "权限说明";
            case "infringement":
                return "侵权投诉须知";
            default:
                return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened here before it closes the screen.
        if (wvBrowser.canGoBack()) {
            wvBrowser.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity finishes its own teardown, so its resources
        // are released together with the screen.
        wvBrowser.destroy();
        super.onDestroy();
    }
}
