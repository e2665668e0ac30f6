package com.quavonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app in its host: Robolectric launches the manifest's launcher activity as Android
// does, and this prints what the main screen shows. Not a test; run it with
// mvn -q test -Dtest=StartApp (README).
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launchIntent).setup().get();
        System.out.println("Started " + launcher.getName());
        System.out.println("Header: " + ((TextView) activity.findViewById(R.id.adtTitle)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.adtDate)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.adtWeek)).getText());
        System.out.println("Web view loads: "
                + shadowOf((WebView) activity.findViewById(R.id.mwebview)).getLastLoadedUrl());
    }
}
