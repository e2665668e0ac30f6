/*
 * Robolectric tests drive MainActivity from its manifest launch intent and read the results back
 * through shadows. They cover the header text, the start and about URLs online and offline, the
 * "mwebview" script bridge, link interception and the generated random-pick page, progress and
 * title handling, load errors, the load timeout, shakes, the back key and the exit menu. The
 * static helpers launch, callBridge and the ERRORA constant are also used by WebsActivityTest.
 * Bridge calls only show their effect after the main looper is idled.
 */
package com.quavonor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The error page the main screen loads after a failed or timed-out load.
     */
    static final String ERRORA = "file:///android_asset/www/errora.html";

    // Starts the manifest's launcher activity, as Android does
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.quavonor");
        // If the manifest launcher stops being MainActivity, every test here fails at this point
        // instead of testing another class.
        assertEquals(MainActivity.class.getName(), launchIntent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
    }

    static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network reads as offline; it has to be set before launch so that the start
        // page chosen during setup sees it.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    // Calls the page script bridge the way page script does, then lets posted work run
    static void callBridge(WebView view, String bridgeName, String method, String url) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(bridgeName);
        Method m = bridge.getClass().getMethod(method, String.class);
        // This lets the call through even when the bridge object's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, url);
        // Runs whatever the bridge posted to the main thread, so loads and started activities are
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowWebView mainView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.mwebview));
    }

    @Test
    public void startsWithHeaderAndPlanPageWhenOnline() {
        MainActivity activity = launch().get();
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK is 1 for Sunday, so Wednesday (4) maps to weeks[3].
        String[] weeks = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        assertEquals("时时彩计划", ((TextView) activity.findViewById(R.id.adtTitle)).getText().toString());
        // Calendar.MONTH is zero-based, so March (2) is expected as "3月".
        assertEquals((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日",
                ((TextView) activity.findViewById(R.id.adtDate)).getText().toString());
        assertEquals(weeks[c.get(Calendar.DAY_OF_WEEK) - 1],
                ((TextView) activity.findViewById(R.id.adtWeek)).getText().toString());
        String url = mainView(activity).getLastLoadedUrl();
        // The uuid value is left unchecked, so only the prefix is compared.
        assertTrue(url, url.startsWith(MainActivity.BASEURL
                + "/plan/?sign=YOUR_SIGN&acd=ttssc&pn=com.quavonor&vc=1&vn=1.0&cnl=official&uuid="));

        activity.findViewById(R.id.aboutBtn).performClick();
        assertEquals(MainActivity.BASEURL + "/gov/#!/about", mainView(activity).getLastLoadedUrl());
    }

    @Test
    public void offlineStartAndAboutUseBundledPages() throws Exception {
        goOffline();
        MainActivity activity = launch().get();
        assertEquals("file:///android_asset/www/index.html", mainView(activity).getLastLoadedUrl());
        activity.findViewById(R.id.aboutBtn).performClick();
        assertEquals("file:///android_asset/www/ttssc.html", mainView(activity).getLastLoadedUrl());
        // open throws if an asset is missing, so this fails when a bundled page is not packaged.
        for (String page : new String[]{"index.html", "ttssc.html", "errora.html", "errorb.html"}) {
            activity.getAssets().open("www/" + page).close();
        }
    }

    @Test
    public void pageScriptBridgeOpensSecondScreenAndLoadsOnlyLoadableUrls() throws Exception {
        MainActivity activity = launch().get();
        WebView view = activity.findViewById(R.id.mwebview);

        callBridge(view, "mwebview", "toswebview", "http://site.example/a");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://site.example/a", started.getStringExtra("url"));

        // The scheme check ignores case, since upper-case HTTPS is still loaded.
        callBridge(view, "mwebview", "inmwebview", "HTTPS://site.example/b");
        assertEquals("HTTPS://site.example/b", shadowOf(view).getLastLoadedUrl());
        callBridge(view, "mwebview", "inmwebview", "file:///android_asset/www/ttssc.html");
        assertEquals("file:///android_asset/www/ttssc.html", shadowOf(view).getLastLoadedUrl());
        // These are a script URL, a file outside android_asset, plain and percent-encoded
        // parent-directory paths, and null. Each must leave the previously loaded ttssc page in
        // place.
        for (String bad : new String[]{"javascript:alert(1)", "file:///data/data/com.quavonor/x.html",
                "file:///android_asset/../x.html", "file:///android_asset/%2E%2E/x.html", null}) {
            callBridge(view, "mwebview", "inmwebview", bad);
            assertEquals(bad, "file:///android_asset/www/ttssc.html", shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void irandLinkGetsGeneratedPageAndOtherLinksLoadAsTheyAre() throws Exception {
        MainActivity activity = launch().get();
        WebView view = activity.findViewById(R.id.mwebview);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Links under www/irand are not loaded as files. The client returns true and loads
        // generated HTML with the link as base URL, and the file name without ".html" becomes
        // cate.
        String irand = "file:///android_asset/www/irand/cqssc.html";
        assertTrue(client.shouldOverrideUrlLoading(view, irand));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals(irand, page.baseUrl);
        assertTrue(page.data.contains("var cate = 'cqssc';"));
        for (String asset : new String[]{"base-min.css", "main-min.js", "shake.png"}) {
            assertTrue(asset, page.data.contains("file:///android_asset/www/" + asset));
            activity.getAssets().open("www/" + asset).close();
        }

        // The apostrophe in x'y is backslash-escaped inside the script string literal, giving
        // 'x\'y'.
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///android_asset/www/irand/x'y.html"));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("var cate = 'x\\'y';"));

        // Other links are still intercepted, but they are loaded unchanged in the same view.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://site.example/next"));
        assertEquals("http://site.example/next", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void progressTitleAndLoadErrorFollowThePage() {
        MainActivity activity = launch().get();
        WebView view = activity.findViewById(R.id.mwebview);
        ProgressBar progress = activity.findViewById(R.id.mwebviewProgress);
        TextView title = activity.findViewById(R.id.adtTitle);

        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress 100 hides the bar completely (GONE), while lower values show it with that
        // value.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "开奖计划");
        assertEquals("开奖计划", title.getText().toString());
        // An empty page title falls back to the default app title.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "");
        assertEquals("时时彩计划", title.getText().toString());

        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "fail", "http://site.example/");
        assertEquals(ERRORA, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void webPageStillLoadingAfter16SecondsTimesOut() throws Exception {
        MainActivity activity = launch().get();
        WebView view = activity.findViewById(R.id.mwebview);
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://site.example/slow", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The wait is real time and the main looper is idled after it. Nothing has happened at 15
        // s, and the toast and ERRORA appear by 17 s, which brackets the 16 s limit; this test
        // takes about 17 s to run.
        Thread.sleep(15000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络不给力，请求超时", ShadowToast.getTextOfLatestToast());
        assertEquals(ERRORA, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void shakeOnRandomPickPageCallsPageAndVibrates() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Added before launch, so an accelerometer exists when the activity looks for one.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        MainActivity activity = launch().get();
        WebView view = activity.findViewById(R.id.mwebview);
        WebViewClient client = shadowOf(view).getWebViewClient();

        String irand = "file:///android_asset/www/irand/cqssc.html";
        // Both calls are made so the activity treats the random-pick page as the current page.
        client.shouldOverrideUrlLoading(view, irand);
        client.onPageStarted(view, irand, null);
        String before = shadowOf(view).getLastLoadedUrl();
        // 35 in 100 ms gives 3500, enough for a shake by ShakeListener's rule. The page is still
        // not called, because no running task yet lists MainActivity as the top activity.
        reading(shadowSensors, accelerometer, 5000, 0f, 0f, 9.8f);
        reading(shadowSensors, accelerometer, 5100, 35f, 0f, 9.8f);
        assertEquals(before, shadowOf(view).getLastLoadedUrl());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, MainActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        // 4900 ms after the last reading, a change of 35 gives only about 71. The 10100 reading
        // gives about 58, so neither counts. The 10200 reading gives 3450 and is the first to
        // count.
        reading(shadowSensors, accelerometer, 10000, 0f, 0f, 9.8f);
        reading(shadowSensors, accelerometer, 10100, 0.5f, 0.3f, 9.8f);
        assertEquals(before, shadowOf(view).getLastLoadedUrl());
        reading(shadowSensors, accelerometer, 10200, 35f, 0f, 9.8f);
        assertEquals("javascript:getRandData('cqssc');", shadowOf(view).getLastLoadedUrl());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration pattern starts with 100 and 400 ms.
        assertEquals(100L, shadowOf(vibrator).getPattern()[0]);
        assertEquals(400L, shadowOf(vibrator).getPattern()[1]);

        // After a load error the current page is ERRORA, so the same size of shake at 20100 no
        // longer calls page script.
        client.onReceivedError(view, -2, "fail", irand);
        reading(shadowSensors, accelerometer, 20000, 0f, 0f, 9.8f);
        reading(shadowSensors, accelerometer, 20100, -35f, 0f, 9.8f);
        assertEquals(ERRORA, shadowOf(view).getLastLoadedUrl());
    }

    private static void reading(ShadowSensorManager sensors, Sensor sensor, long millis,
                                float x, float y, float z) {
        // Milliseconds are turned into nanoseconds here, matching the division in ShakeListener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, z}).setTimestamp(millis * 1000000L).build());
    }

    @Test
    public void backKeyGoesBackThenAsksTwiceBeforeExit() {
        MainActivity activity = launch().get();
        WebView view = activity.findViewById(R.id.mwebview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowOf(view).setCanGoBack(true);
        view.loadUrl("http://site.example/page");
        // With history and a normal page, back goes back one page and reports the key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        view.loadUrl(ERRORA);
        // On the error page back does not go back, even though history exists. It shows the
        // press-again toast, and the activity is not finishing yet.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("再按一次退出时时彩计划", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        shadowOf(view).setCanGoBack(false);
        // A second press after the toast finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitMenuClosesTheApp() {
        MainActivity activity = launch().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The exit item is found by id 2.
        assertEquals("退出", menu.findItem(2).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(2));
        assertTrue(activity.isFinishing());
    }
}
