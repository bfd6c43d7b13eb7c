/*
 * Wraps HttpURLConnection for JSON requests that carry a session cookie. connect sends the JSON
 * body with MyApplication.sessionID as the Cookie, copies any Set-Cookie reply back into that same
 * field, and returns the response body as one string. Because sessionID is shared static state,
 * each call reads it and may overwrite it, so concurrent callers see whichever cookie was stored
 * last. isNetworkAvailable is a separate check of the active network.
 */
package cn.lannorex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpConnect
{
    private static final String TAG = "HttpConnect";

    public static boolean isNetworkAvailable(Context ctx) {
        boolean ret = false;
        try {
            // Returns false when there is no active network, when it is not connected, or when any
            // exception occurs (logged).
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
            {
                ret = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    //使用HttpURLConnection，携带session
    public static String connect(String strUrl, JSONObject jo, String method) throws IOException
    {
        StringBuffer responseResult = new StringBuffer();

        URL url = new URL(strUrl);

        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setRequestMethod(method);
        huc.setRequestProperty("Connection", "Keep-Alive");
        huc.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        huc.setConnectTimeout(15 * 1000);
        huc.setReadTimeout(15 * 1000);

        // Length comes from the same getBytes() form used for the body below, so both use the
        // platform default charset and agree; a null jo throws NullPointerException here.
        huc.setRequestProperty("Content-Length", String.valueOf(jo.toString().getBytes().length));
        if (!MyApplication.sessionID.equals(""))
        {
            // Sends the stored string verbatim, e.g. "JSESSIONID=abc;" as built by the parsing
            // below.
            huc.setRequestProperty("Cookie", MyApplication.sessionID);
        }

        huc.setDoOutput(true);
        huc.setDoInput(true);
        DataOutputStream out = new DataOutputStream(huc.getOutputStream());
        out.write(jo.toString().getBytes());
        out.flush();
        out.close();
        huc.connect();

        //获取响应中的Set-Cookie
        Map<String, List<String>> hfs = huc.getHeaderFields();
        Set<String> keys = hfs.keySet();
        Iterator<String> it = keys.iterator();
        String t;
        List<String> vs;
        while (it.hasNext())
        {
            String key = it.next();
            // The header map keeps the status line under a null key, hence this check; the match
            // is case-sensitive, so a "set-cookie" key is not found.
            if (key != null)
            {
                if (key.equals("Set-Cookie"))
                {
                    t = "";
                    vs = hfs.get(key);
                    for (String value : vs)
                    {
                        // Keeps each cookie up to and including its first ';': "JSESSIONID=abc;
                        // Path=/" becomes "JSESSIONID=abc;", and two cookies join as "a=1;b=2;". A
                        // value without ';' gives indexOf -1, so substring(0, 0) adds nothing.
                        t += value.substring(0, value.indexOf(";") + 1);
                    }
                    // Only a non-empty result replaces the stored session, so a reply whose
                    // cookies all lack ';' keeps the old one.
                    if (t.length() > 0)
                    {
                        MyApplication.sessionID = t;
                    }
                    break;
                }
            }
        }
        int responseCode = huc.getResponseCode();
        // Non-200 codes are only logged; for error codes, getInputStream below throws IOException,
        // which propagates to the caller.
        if (responseCode != HttpURLConnection.HTTP_OK)
        {
            Log.i(TAG, Integer.toString(responseCode));
        } else
        {
            Log.i(TAG, "Connect Success!");
        }
        BufferedReader bf = new BufferedReader(new InputStreamReader(
                huc.getInputStream()));
        while (true) {
            String line = bf.readLine();
            if (line == null)
                break;
            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            responseResult.append(line);
        }
        huc.disconnect();

        if (bf != null) {

            bf.close();

        }
        return responseResult.toString();
    }
}
