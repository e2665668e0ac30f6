package com.quavonor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quavonor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebsActivity extends Activity {
    WebView swebview;
    ProgressBar mainProgressBar;
    ProgressBar webProgressBar;
    private TextView swebviewHeader;

    /**
     * Created with the activity on the main thread, so posting to it moves work from the WebView's
     * JavaScript-bridge thread back to the UI thread.
     */
    Handler jsHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webs_base);
        swebview = findViewById(R.id.swebview);
        swebviewHeader = findViewById(R.id.swebviewHeader);
        webProgressBar = this.findViewById(R.id.swebviewProgress);
        initSwebview();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        Pattern pat = Pattern.compile("^(http|https):\\/\\/.*?$");
        Matcher mat = pat.matcher(url);
        try {
            if (mat.find()) {
                swebview.loadUrl(url);
            } else {
                swebview.loadUrl("file:///android_asset/www/errorb.html");
            }
        } catch (Exception e) {
            swebview.loadUrl("file:///android_asset/www/errorb.html");
            e.printStackTrace();
        }

        Button tobackBtn = findViewById(R.id.tobackBtn);
        tobackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button updateBtn = findViewById(R.id.updateBtn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swebview.reload();
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 reacts only to the first event of a held back key, so holding it
        // does not unwind several pages at once.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Back on the error page always closes the screen instead of stepping through history.
            if(-1 != swebview.getUrl().indexOf("/www/errorb.html")) {
                finish();
                return true;
            }
            if (swebview.canGoBack()) {
                swebview.goBack();
                return true;
            } else {
                // Returns nothing here, so the default back handling below also runs.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    private void initSwebview(){
        swebview.getSettings().setJavaScriptEnabled(true);
        // Only the @JavascriptInterface methods of this object are callable from page scripts, as
        // window.swebview.
        swebview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void inswebview(final String url) {
                // Non-web input such as null or a javascript: URL is silently ignored.
                if (!isWebUrl(url)) {
                    return;
                }
                jsHandler.post(new Runnable() {
                    public void run() {
                        swebview.loadUrl(url);
                    }
                });
            }
            @JavascriptInterface
            public void tomwebview(final String url) {
                // No URL check here. The URL goes unchanged as the "url" extra. CLEAR_TOP with
                // SINGLE_TOP reuses an existing MainActivity in the task instead of stacking a new
                // one, and then this screen finishes.
                jsHandler.post(new Runnable() {
                    public void run() {
                        Intent toMainIntent = new Intent(WebsActivity.this, MainActivity.class);
                        toMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        toMainIntent.putExtra("url", url);
                        startActivity(toMainIntent);
                        finish();
                    }
                });
            }
        }, "swebview");

        swebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //开启DOM storage API功能
        swebview.getSettings().setDomStorageEnabled(true);
        swebview.getSettings().setAppCacheEnabled(true);
        final String cachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        swebview.getSettings().setAppCachePath(cachePath);
        swebview.getSettings().setDatabaseEnabled(true);
        final String dbPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        swebview.getSettings().setDatabasePath(dbPath);
        // 1024 * 1024 * 8 = 8,388,608 bytes.
        swebview.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        swebview.getSettings().setAllowFileAccess(true);
        swebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //缓存模式
        swebview.setWebViewClient(new WebViewClient() {
            //重写shouldOverrideUrlLoading方法，使点击链接后不使用浏览器打开,返回true
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Because this always returns true, the WebView never navigates on its own. Web
                // URLs are loaded explicitly, and any other scheme, such as tel:, is dropped.
                if (isWebUrl(url)) {
                    view.loadUrl(url);
                }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the failing page with the bundled error page, which onKeyDown
                // recognises by its path.
                view.loadUrl("file:///android_asset/www/errorb.html");
            }
        });
        swebview.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) {
                webProgressBar.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
            public void onReceivedTitle(WebView view, String title) {
                // An empty title falls back to the fixed header text.
                if(title.length()>0) {
                    swebviewHeader.setText(title);
                }else{
                    swebviewHeader.setText("好玩的网站都在这里");
                }
                super.onReceivedTitle(view, title);
            }
        });
        // Consuming the long press keeps the WebView's default long-press handling from running.
        swebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View v ) {
                return true;
            }
        });
    }
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        return url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8);
    }
    /**
     * Pairs with onPause so StatService sees each visible period of this screen.
     */
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
