/*
 * Enables JavaScript and DOM storage, keeps navigation inside this WebView through a plain
 * WebViewClient, and only then loads the URL, so the first page already has these settings.
 */
package cn.lannorex.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 通用WebView设置
public class WebViewSetting
{
    public static void init(Context context, WebView webView, String url)
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 页面在本WebView内打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
