/*
 * Performs one HttpConnect.connect call on a background thread and reports the outcome to
 * JavaScript in a WebView. On success the raw response text is passed to the expression suc; on
 * failure the quoted exception message is passed to err. Afterwards that name is assigned null, so
 * the callback runs once, and a null suc or err skips it.
 */
package cn.lannorex.util;

import android.webkit.WebView;

import org.json.JSONObject;

//通用远程数据请求线程
public class NetThread extends Thread
{
    private String requestUrl;
    private JSONObject jo;
    private WebView webView;
    private String type;
    private String suc;
    private String err;

    public NetThread(WebView webView, String requestUrl, JSONObject jo, String type, String suc, String err)
    {
        this.webView = webView;
        this.jo = jo;
        this.requestUrl = requestUrl;
        this.type = type;
        this.suc = suc;
        this.err = err;
    }

    @Override
    public void run()
    {
        try
        {
            final String result = HttpConnect.connect(requestUrl, jo, type);
            if (suc != null)
            {
                // post moves loadUrl onto the WebView's thread, since the request ran on this
                // worker thread.
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // result is spliced in unquoted, so it must already be a JavaScript
                        // expression such as JSON: suc "onOk" with result {"a":1} gives
                        // javascript:(onOk)({"a":1});onOk=null;.
                        webView.loadUrl("javascript:(" + suc + ")(" + result + ");" + suc + "=null;");
                    }
                });
            }
        } catch (final Exception e)
        {
            e.printStackTrace();
            if (err != null)
            {
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // 错误信息作为JS字符串字面量转义后传入
                        webView.loadUrl("javascript:(" + err + ")(" + JSONObject.quote(String.valueOf(e.getMessage())) + ");" + err + "=null;");
                    }
                });
            }
        }
    }
}
