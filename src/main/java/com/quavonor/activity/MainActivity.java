/*
 * Hosts the app's main screen: a WebView that shows the remote plan page, or a bundled asset page
 * when no network is active, under a header with the page title, date and weekday. onCreate builds
 * a query string from package info, install channel and a device-derived UUID, then initViews
 * fills the header and initMwebview configures the WebView, its script bridge and its clients.
 * Navigation goes through loadingUrl, which renders irand asset pages from an in-memory HTML
 * template and records their category for shakes. The shake listener runs only while a random-pick
 * page is showing. A Handler and a Timer give each remote page load a 16-second timeout that swaps
 * in an error page, and onPageFinished cancels it.
 */
package com.quavonor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quavonor.R;
import com.quavonor.common.ShakeListener;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JavaScript is turned on in initMwebview, so the lint warning is suppressed for the whole
 * activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

    /**
     * Paths such as "/plan/?" and "/gov/#!/about" are appended directly, so the base carries no
     * trailing slash.
     */
    static final String BASEURL = "http://plan.example";
    private TextView adtTitle;
    private TextView adtDate;
    private TextView adtWeek;
    private ListView leftMenus;
    WebView mwebview;
    /**
     * Built once in onCreate and appended to the first plan URL; if any lookup there throws, it
     * holds only the sign pair.
     */
    String queryparams;
    String dayword;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
     */
    private String[] weekItems = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四",
            "星期五", "星期六"};
    ProgressBar mpb;
    /**
     * Last progress reported by the chrome client and reset to 0 when a page finishes; loadingUrl
     * stops an in-flight load only while this lies strictly between 0 and 100.
     */
    private int CURRENT_PROGRESS = 0;
    ConnectivityManager manager;
    private Vibrator vibrator;
    /**
     * Category passed to the page's getRandData on a shake; loadingUrl sets it from the irand file
     * name, so ".../irand/cqssc.html" gives "cqssc".
     */
    private String VIBRATOR_CATE = "ssc";
    /**
     * Reused by showToast, so a new message replaces the text of one toast instead of stacking
     * several.
     */
    private Toast iToast;
    /**
     * Guarded by the activity's monitor; it is non-null only while a page-load timeout is pending.
     */
    private Timer netTimer;
    Handler jsHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_base);
        try {
            final TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null id into the text "null" instead of failing.
            final String tmDevice = "" + tm.getDeviceId();
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The high half is the ANDROID_ID hash widened to long; the low half puts the device
            // id hash in the upper 32 bits and ORs in the SIM serial hash.
            UUID uuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            PackageManager packageManager = getPackageManager();
            PackageInfo packageinfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, metaData is null and the resulting exception lands
            // in the catch below.
            String channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
            queryparams = "sign=YOUR_SIGN&acd=ttssc&pn=" + packageinfo.packageName + "&vc=" + packageinfo.versionCode + "&vn=" + packageinfo.versionName + "&cnl=" + channel + "&uuid=" + uuid.toString();
        } catch (Exception e) {
            queryparams = "sign=YOUR_SIGN";
            e.printStackTrace();
        }
        // Must run after queryparams is set, because initMwebview builds the first page URL from
        // it.
        initViews();
        dayword = "一款屌丝专属的彩票助手";
        shakelistener = new ShakeListener(this);
        shakelistener.setOnShakeListener(new RandShakeListener());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Button aboutBtn = findViewById(R.id.aboutBtn);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetWorker nw = new NetWorker();
                // Checks connectivity without reporting the network type and opens the bundled
                // about page when offline.
                if (nw.checkNetworkState(false)) {
                    mwebview.loadUrl(BASEURL + "/gov/#!/about");
                } else {
                    mwebview.loadUrl("file:///android_asset/www/ttssc.html");
                }
            }
        });
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1: January (0) shows as "1月". The WebView is
     * configured last, after the header views are bound.
     */
    public void initViews() {
        mwebview = this.findViewById(R.id.mwebview);
        adtTitle = findViewById(R.id.adtTitle);
        adtDate = findViewById(R.id.adtDate);
        adtWeek = findViewById(R.id.adtWeek);
        Calendar c = Calendar.getInstance();
        adtDate.setText((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日");
        adtWeek.setText(weekItems[c.get(Calendar.DAY_OF_WEEK) - 1]);
        mpb = findViewById(R.id.mwebviewProgress);
        initMwebview();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 504:
                    showToast("网络不给力，请求超时");
                    loadingUrl(mwebview, "file:///android_asset/www/errora.html");
                    break;
                case 100:
                    NetWorker nw = new NetWorker();
                    nw.checkNetworkState(false);
                    synchronized (MainActivity.this) {
                        if (netTimer == null) {
                            netTimer = new Timer();
                        }
                        // The first run comes after 16000 ms with a 1 ms period, but the task
                        // cancels the timer on that first run, so it fires once. If a second 100
                        // arrives first, its task joins the same timer and is dropped when the
                        // first one fires.
                        netTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The TimerTask runs on the timer's own thread, so the timeout is
                                // posted back to the handler instead of touching views directly.
                                handler.sendEmptyMessage(504);
                                synchronized (MainActivity.this) {
                                    if (netTimer != null) {
                                        netTimer.cancel();
                                        netTimer.purge();
                                        netTimer = null;
                                    }
                                }
                            }
                        }, 16000, 1);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("AddJavascriptInterface")
    private void initMwebview() {
        mwebview.getSettings().setJavaScriptEnabled(true);

        // Exposed to page script under the name "mwebview". Bridge methods are called off the main
        // thread, so each one posts its work to handler.
        mwebview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void toswebview(final String url) {
                handler.post(new Runnable() {
                    public void run() {
                        toWebsActivity(url);
                    }
                });
            }

            @JavascriptInterface
            public void inmwebview(final String url) {
                // Only URLs accepted by isLoadableUrl are loaded; anything else, including null,
                // is dropped without notice.
                if (!isLoadableUrl(url)) {
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        mwebview.loadUrl(url);
                    }
                });
            }
        }, "mwebview");

        mwebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mwebview.getSettings().setDomStorageEnabled(true);
        mwebview.getSettings().setAppCacheEnabled(true);
        String cachePath = this.getApplicationContext().getCacheDir()
                .getAbsolutePath();
        mwebview.getSettings().setAppCachePath(cachePath);
        mwebview.getSettings().setDatabaseEnabled(true);
        String dbPath = this.getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        mwebview.getSettings().setDatabasePath(dbPath);
        mwebview.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);// 8mb
        mwebview.getSettings().setAllowFileAccess(true);
        mwebview.getSettings().setCacheMode(
                WebSettings.LOAD_DEFAULT);

        // The first load is the remote plan page with the query string when a network is active,
        // otherwise the bundled index page.
        NetWorker nw = new NetWorker();
        if (nw.checkNetworkState(false)) {
            mwebview.loadUrl(BASEURL + "/plan/?" + queryparams);
        } else {
            mwebview.loadUrl("file:///android_asset/www/index.html");
        }
        mwebview.setWebViewClient(new WebViewClient() {
            // Every navigation is routed through loadingUrl so irand pages get the generated
            // template. Returning true tells the WebView the app has handled the load.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadingUrl(view, url);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Asset pages send 302, which the handler has no case for, so they arm no timeout;
                // any other URL sends 100, which does.
                if (url.contains("file:///android_asset/www/")) {
                    handler.sendEmptyMessage(302);
                } else {
                    handler.sendEmptyMessage(100);
                }
                super.onPageStarted(view, url, favicon);
                // A result above 0 needs the marker after the start of the URL, which holds for
                // any full URL. Shaking stays on only for xrand and irand pages.
                if (url.indexOf("/#!/xrand/") > 0) {
                    shakelistener.start();
                } else if (url.indexOf("/www/irand/") > 0) {
                    shakelistener.start();
                } else {
                    shakelistener.stop();
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Resetting here keeps a later loadingUrl call from stopping a page that has
                // already finished.
                CURRENT_PROGRESS = 0;
                synchronized (MainActivity.this) {
                    if (netTimer != null) {
                        netTimer.cancel();
                        netTimer.purge();
                        netTimer = null;
                    }
                }
            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                shakelistener.stop();
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Every load error replaces the page with the bundled error page, after shaking is
                // stopped.
                view.loadUrl("file:///android_asset/www/errora.html");
            }
        });
        mwebview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                mpb.setProgress(progress);
                CURRENT_PROGRESS = progress;
                // The bar hides only at exactly 100; any other value, 0 included, shows it.
                if (progress == 100) {
                    mpb.setVisibility(View.GONE);
                } else {
                    mpb.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, progress);
            }

            public void onReceivedTitle(WebView view, String title) {
                // An empty title falls back to the default title resource.
                if (title.length() != 0) {
                    adtTitle.setText(title);
                } else {
                    adtTitle.setText(R.string.adtTitle);
                }
                super.onReceivedTitle(view, title);
            }
        });
        mwebview.setOnLongClickListener(new View.OnLongClickListener() { // swallow long clicks on the web view
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    private void toWebsActivity(String url) {
        Intent toWebsIntent = new Intent(MainActivity.this, WebsActivity.class);
        toWebsIntent.putExtra("url", url);
        startActivity(toWebsIntent);
    }

    @Override  //从WebsActivity返回时在主页面打开其url
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra yields null, which isLoadableUrl rejects, so nothing is loaded.
        String url = intent.getStringExtra("url");
        if (isLoadableUrl(url)) {
            loadingUrl(mwebview, url);
        }
    }

    @Override  //设置回退键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // With history, Back goes back unless the current page is the error page or the adt index,
        // where it starts the two-press exit; with no history, Back always starts the exit.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mwebview.canGoBack()) {
            if (-1 != mwebview.getUrl().indexOf("errora.html") ||
                    -1 != mwebview.getUrl().indexOf("/adt/index.html")) {
                ToastExitApp();
            } else {
                mwebview.goBack();
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            ToastExitApp();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Two Back presses within waitTime ms finish the activity; because touchTime starts at 0, the
     * first press always shows the toast.
     */
    long waitTime = 2000, touchTime = 0;

    public void ToastExitApp() {
        long currentTime = System.currentTimeMillis();
        // Example: a press at t shows the toast and sets touchTime to t. A second press at t+1500
        // is under 2000, so the activity finishes; a press at t+2500 shows the toast again.
        if (currentTime - touchTime >= waitTime) {
            showToast("再按一次退出时时彩计划");
            touchTime = currentTime;
        } else {
            shakelistener.stop();
            finish();
        }
    }

    public void loadingUrl(WebView view, String url) {
        // Stops the load in progress before starting another.
        if (CURRENT_PROGRESS > 0 && CURRENT_PROGRESS < 100) {
            view.stopLoading();
        }
        // irand pages are not read from assets. The lazy group captures the file name before
        // ".html" as the category, and the generated template is loaded with the original URL as
        // its base. A URL that does not end in ".html", such as one with a query string, falls
        // back to "cqssc".
        if (url.contains("file:///android_asset/www/irand/")) {
            Pattern pat = Pattern
                    .compile("file:///android_asset/www/irand/(.*?)\\.html$");/* 正则语法 */
            Matcher mat = pat.matcher(url);
            String crandhtml;
            try {
                if (mat.find()) {
                    crandhtml = getCRandHtml(mat.group(1));
                    VIBRATOR_CATE = mat.group(1);
                } else {
                    crandhtml = getCRandHtml("cqssc");
                    VIBRATOR_CATE = "cqssc";
                }
                view.loadDataWithBaseURL(url, crandhtml,
                        "text/html", "utf-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.contains("file:///android_asset/www/")) {
            view.loadUrl(url);
        } else {
            view.loadUrl(url);
        }
    }

    @Override  //创建Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 2 is the id onOptionsItemSelected checks to stop shaking and finish.
        menu.add(0, 2, 1, "退出").setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override   //设置menu事件
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                shakelistener.stop();
                this.finish();
            default:
                break;
        }
        return false;
    }

    public void showToast(String text) {
        if (iToast == null) {
            iToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            iToast.setText(text);
        }
        iToast.show();
    }

    public void cancelToast() {
        if (iToast != null) {
            iToast.cancel();
        }
    }

    /**
     * Asks the ActivityManager for only the most recent task and is true only when that task's top
     * activity belongs to this package. Shakes use it to ignore input while another app is in
     * front.
     */
    public boolean isTopActivity() {
        boolean isTop = false;
        ActivityManager actman = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = actman.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            // 应用程序位于堆栈的顶层
            if (this.getPackageName().equals(
                    tasksInfo.get(0).topActivity.getPackageName())) {
                isTop = true;
            }
        }
        return isTop;
    }

    /**
     * Each checkNetworkState call fetches the ConnectivityManager into the field that
     * sendNetworkType reads, so sendNetworkType works only after that call.
     */
    private class NetWorker {
        ConnectivityManager manager;

        /**
         * Returns true only when an active network exists and reports itself available. With
         * chkType set, it also posts a message to handler for each mobile or Wi-Fi link that is
         * connected or connecting.
         */
        public boolean checkNetworkState(boolean chkType) {
            boolean flag = false;
            manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager.getActiveNetworkInfo() != null) {
                flag = manager.getActiveNetworkInfo().isAvailable();
            }
            if (flag && chkType) {
                sendNetworkType();
            }
            return flag;
        }

        private void sendNetworkType() {
            NetworkInfo.State gprs = manager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE).getState();
            NetworkInfo.State wifi = manager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).getState();
            if (gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING) {
                handler.sendEmptyMessage(4777);
            }
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                handler.sendEmptyMessage(9434);
            }
        }
    }

    private ShakeListener shakelistener = null;

    /**
     * Calls the page's getRandData with the current category, escaped for a single-quoted string.
     * The pattern {100, 400} waits 100 ms and then vibrates for 400 ms, and -1 means the pattern
     * does not repeat.
     */
    private class RandShakeListener implements ShakeListener.OnShakeListener {
        public void onShake() {
            if (isTopActivity()) {
                mwebview.loadUrl("javascript:getRandData('" + escapeJsString(VIBRATOR_CATE) + "');");
                long[] pattern = {100, 400};
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume report to the analytics service is paired with the pause report in onPause.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    // Web pages and pages bundled under file:///android_asset/ may be opened from page script
    private static boolean isLoadableUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return true;
        }
        return lower.startsWith("file:///android_asset/") && !url.contains("..") && !lower.contains("%2e");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Backslashes are replaced first; otherwise the backslash added before each quote would be
        // doubled too. Example: it's becomes it\'s, and "<" becomes \x3c so a value cannot close
        // the surrounding script tag.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
    }

    /**
     * Builds the whole random-pick page as one string. Only cate varies, and it is escaped into a
     * global script variable; the page's CSS, image and script come from absolute asset URLs.
     */
    private String getCRandHtml(String cate) {
        String crandhtml = "";
        crandhtml += "<!DOCTYPE HTML>";
        crandhtml += "<html><head>";
        crandhtml += "<title>时时彩计划</title>";
        crandhtml += "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">";
        crandhtml += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\">";
        crandhtml += "<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">";
        crandhtml += "<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\">";
        crandhtml += "<meta name=\"format-detection\" content=\"telephone=no\">";
        crandhtml += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/www/base-min.css\"/>";
        crandhtml += "</head><body>";
        crandhtml += "<header style=\"display:none;\">";
        crandhtml += "<div id=\"head\">";
        crandhtml += "<span class=\"title\" id=\"title\"></span>";
        crandhtml += "<span class=\"subtitle\">&copy2013 时时彩计划安卓版</span>";
        crandhtml += "</div>";
        crandhtml += "<div id=\"date\"><span id=\"dates\" class=\"date\"></span><span id=\"weeks\" class=\"week\"></span></div>";
        crandhtml += "</header>";
        crandhtml += "<section style=\"padding-top:0;\">";
        crandhtml += "<div class=\"pinwrap\" id=\"touchRandBtn0\">";
        crandhtml += "<div class=\"pin bounce\"></div>";
        crandhtml += "<div class=\"pulse\"></div>";
        crandhtml += "<div class=\"text\" id=\"catename\">" + "随机选" + "</div>";
        crandhtml += "</div>";
        crandhtml += "<div id=\"result\"></div>";
        crandhtml += "<div style=\"position:fixed;width:100%;bottom:0px;\" id=\"touchRandBtn1\">";
        crandhtml += "<div class=\"btn-circle0\"></div>";
        crandhtml += "<div class=\"btn-circle1\"></div>";
        crandhtml += "<div class=\"btn-circle2\"></div>";
        crandhtml += "<div class=\"shake\"><img src=\"file:///android_asset/www/shake.png\"></div>";
        crandhtml += "</div>";
        crandhtml += "<div class=\"touchBtnTip\">触摸机选 · 一触即发</div>";
        crandhtml += "</section>";
        // This script tag comes before main-min.js, so cate is defined before that script runs.
        crandhtml += "<script>var cate = '" + escapeJsString(cate) + "';</script>";
        crandhtml += "<script src=\"file:///android_asset/www/main-min.js\"></script>";
        crandhtml += "</body></html>";
        return crandhtml;
    }
}
