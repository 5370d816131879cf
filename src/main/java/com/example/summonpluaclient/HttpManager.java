/*
 * Sends registration, login and real-name verification requests to URLs built from string resource
 * templates, parses the JSON replies and reports results to LoginActivity. It reports through
 * permission-protected broadcasts whose action names come from HttpRecieverBroadcast. Every
 * request goes through GetUrlReqeust, which runs it off the main thread, so the Success handlers
 * run in the background and show toasts through ShowToast. Adulthood is judged by adding 18 years
 * to the birth date in an ID number and comparing the result with the Date header of a fixed
 * public web server, not with the device clock. GlobalConst must be initialised first, because the
 * URLs and action names read its fields.
 */
package com.example.summonpluaclient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
    /**
     * volatile makes the double-checked locking in Ins publish only a fully constructed instance.
     */
    private static volatile HttpManager httpMgr;
    private String TAG = "HTTPManager";

    /**
     * GetUrlReqeust calls Success with the whole response body. It calls Failed on a bad URL, an
     * I/O error or timeout, a non-200 status or an unreadable body.
     */
    public interface HTTPCallback {
        void Failed();

        void Success(String str);
    }

    private HttpManager() {
    }

    /**
     * Creates the single instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static HttpManager Ins() {
        if (httpMgr == null) {
            synchronized (HttpManager.class) {
                if (httpMgr == null) {
                    httpMgr = new HttpManager();
                }
            }
        }
        return httpMgr;
    }

    public void SendResign(final Context context, String account, String pwd) {
        // Account and password are percent-encoded before they fill the template. The two integers
        // come from GlobalConst, so they stay at their defaults of 1 if InitGlobalConst never
        // succeeded.
        String url = String.format(context.getString(R.string.url_resign), Uri.encode(account), Uri.encode(pwd), Integer.valueOf(GlobalConst.GAMETYPE), Integer.valueOf(GlobalConst.PLATFORMTYPE));
        GetUrlReqeust(url, new HTTPCallback() {
            @Override
            public void Failed() {
            }

            @Override
            public void Success(String result) {
                try {
                    JSONObject jobject = new JSONObject(result);
                    Gson gson = new Gson();
                    // Building the JSONObject throws JSONException on malformed text, which ends
                    // this handler before Gson maps the reply into JsonResigonData.
                    JsonResigonData jsonResign = (JsonResigonData) gson.fromJson(result, new TypeToken<JsonResigonData>() {
                    }.getType());
                    int status = jsonResign.getStatus();
                    // A non-zero status means the server refused. Its msg is shown and no
                    // broadcast is sent, so the activity stays on the current form.
                    if (status != 0) {
                        ShowToast(context, jsonResign.getMsg(), Toast.LENGTH_LONG);
                        return;
                    }
                    String userData = jsonResign.getData().getSid();
                    Intent i = new Intent(HttpRecieverBroadcast.getResignCallback());
                    i.putExtra("Sid", userData);
                    // A fresh registration is reported as not real-name verified, with AdultFlag
                    // -1, which makes LoginActivity open the verification panel.
                    i.putExtra("AdultFlag", -1);
                    i.putExtra("IsRealName", false);
                    context.sendBroadcast(i, HttpRecieverBroadcast.CALLBACK_PERMISSION);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void SendLogin(final Context context, String account, String pwd) {
        // Fills the login template the same way SendResign fills the registration one.
        String url = String.format(context.getString(R.string.url_login), Uri.encode(account), Uri.encode(pwd), Integer.valueOf(GlobalConst.GAMETYPE), Integer.valueOf(GlobalConst.PLATFORMTYPE));
        GetUrlReqeust(url, new HTTPCallback() {
            @Override
            public void Failed() {
            }

            @Override
            public void Success(String result) {
                try {
                    JSONObject jobject = new JSONObject(result);
                    Gson gson = new Gson();
                    JsonResigonData jsonResign = (JsonResigonData) gson.fromJson(result, new TypeToken<JsonResigonData>() {
                    }.getType());
                    int status = jsonResign.getStatus();
                    if (status != 0) {
                        ShowToast(context, jsonResign.getMsg(), Toast.LENGTH_LONG);
                        return;
                    }
                    String userData = jsonResign.getData().getSid();
                    String idCard = jsonResign.getData().getIdCard();
                    Intent i = new Intent(HttpRecieverBroadcast.getLoginCallback());
                    i.putExtra("Sid", userData);
                    i.putExtra("AdultFlag", -1);
                    i.putExtra("IsRealName", false);
                    // A non-empty ID number from the server marks the account as verified.
                    // AdultFlag becomes 1 or 0 from CheckIsAdult, and stays -1 if the date parse
                    // fails; LoginActivity treats anything but 1 as underage.
                    if (idCard != null && !idCard.isEmpty()) {
                        i.putExtra("IsRealName", true);
                        try {
                            i.putExtra("AdultFlag", HttpManager.this.CheckIsAdult(idCard) ? 1 : 0);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Sent with CALLBACK_PERMISSION, so only receivers holding that permission get
                    // the session id.
                    context.sendBroadcast(i, HttpRecieverBroadcast.CALLBACK_PERMISSION);
                } catch (JSONException ex2) {
                    ex2.printStackTrace();
                }
            }
        });
    }

    public void SendVerification(final Context context, String sid, String userName, String userIdCard) {
        // This template takes sid, ID number, name and platform in that order, which differs from
        // the order of the method's parameters.
        String url = String.format(context.getString(R.string.url_verification), Uri.encode(sid), Uri.encode(userIdCard), Uri.encode(userName), Integer.valueOf(GlobalConst.PLATFORMTYPE));
        GetUrlReqeust(url, new HTTPCallback() {
            @Override
            public void Failed() {
            }

            @Override
            public void Success(String result) {
                try {
                    JSONObject jobject = new JSONObject(result);
                    int status = jobject.getInt("status");
                    if (status == 0) {
                        // The adult check reads GlobalConst.IDCODE rather than the userIdCard
                        // parameter; OnVerifyBtn sets both to the same value just before the call.
                        if (HttpManager.this.CheckIsAdult(GlobalConst.IDCODE)) {
                            Intent i = new Intent(HttpRecieverBroadcast.getVerifyCallback());
                            context.sendBroadcast(i, HttpRecieverBroadcast.CALLBACK_PERMISSION);
                        } else {
                            ShowToast(context, context.getString(R.string.str_childHint), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // On refusal the server's msg field is shown; if msg is absent, getString
                        // throws JSONException, which is caught below.
                        ShowToast(context, jobject.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (ParseException ex2) {
                    ex2.printStackTrace();
                }
            }
        });
    }

    // Asked on the main thread, the request runs on AsyncTask's serial executor, and its callback with it.
    private void GetUrlReqeust(final String url, final HTTPCallback httpCallback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // When this runs on the executor, the looper check fails, so the call falls
                    // through to the blocking request below.
                    GetUrlReqeust(url, httpCallback);
                }
            });
            return;
        }
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 3000 ms, raising an IOException that ends
            // in Failed.
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            // POST with doOutput false sends no body; every parameter travels in the URL's query
            // string.
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(false);
            httpURLConnection.connect();
            int code = httpURLConnection.getResponseCode();
            if (code == 200) {
                InputStream inputStream = httpURLConnection.getInputStream();
                String result = GetStringByStream(inputStream);
                if (result == null) {
                    Log.d(this.TAG, "GetUrlReqeust: result is null");
                    httpCallback.Failed();
                } else {
                    Log.d(this.TAG, "GetUrlReqeust: Done");
                    httpCallback.Success(result);
                }
            } else {
                // Any status other than 200 becomes an IOException, so it takes the same Failed
                // path as network errors.
                throw new IOException("HTTP error code" + code);
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            httpCallback.Failed();
        } catch (IOException ex2) {
            ex2.printStackTrace();
            httpCallback.Failed();
        }
    }

    private void ShowToast(final Context context, final String text, final int duration) {
        // Posting to a main-looper Handler lets the background reply handlers show toasts, which
        // need a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    /**
     * Reads the whole stream as UTF-8 in 512-character chunks. It returns null on any read error,
     * which GetUrlReqeust reports as Failed.
     */
    private String GetStringByStream(InputStream inputSteam) {
        try {
            InputStreamReader reader = new InputStreamReader(inputSteam, "UTF-8");
            char[] rawBuffer = new char[512];
            StringBuffer buffer = new StringBuffer();
            while (true) {
                int length = reader.read(rawBuffer);
                if (length != -1) {
                    buffer.append(rawBuffer, 0, length);
                } else {
                    reader.close();
                    return buffer.toString();
                }
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        } catch (IOException ex2) {
            ex2.printStackTrace();
            return null;
        }
    }

    // Digits 6-10 of the ID number are the birth year, 10-14 the birth month and day.
    private boolean CheckIsAdult(String userIdCard) throws ParseException {
        // A null time, from any network failure, makes the person count as not adult.
        Calendar cd = GetTimeByHttp();
        if (cd == null) {
            return false;
        }
        // Needs at least 14 characters, or substring throws StringIndexOutOfBoundsException;
        // non-digits make parseInt throw NumberFormatException. Example: characters 6 to 13
        // "20050312" give year 2005, plus 18 is 2023, and "20230312" is parsed as the eighteenth
        // birthday.
        String time = userIdCard.substring(6, 10);
        String month = userIdCard.substring(10, 14);
        int year = Integer.parseInt(time);
        year += 18;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date d_c = formatter.parse(String.valueOf(year) + month);
        // Adult when the server time is at or after midnight, in the default time zone, of that
        // birthday, so the birthday itself counts.
        if (cd.getTime().compareTo(d_c) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the server's Date header as a Calendar, or null if connecting fails. A missing
     * header makes getDate return 0, which gives 1970 and so "not adult".
     */
    public Calendar GetTimeByHttp() {
        Calendar cd = null;
        try {
            URL url = new URL("http://www.baidu.com/");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.connect();
            long ld = urlConnection.getDate();
            ((HttpURLConnection) urlConnection).disconnect();
            cd = Calendar.getInstance();
            cd.setTimeInMillis(ld);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
        return cd;
    }
}
