package com.jalmevia.colost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalmevia.colost.stub.RewardsApiServer;
import com.parse.Parse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets up the phone as the start does, runs the app's background tasks in line, and keeps what
 * the app prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected RewardsApiServer api;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void setUpPhone() throws IOException {
        // The returned stub server receives the app's posts. Every test stops it in tearDownPhone.
        api = Start.setUpPhone();
        // AsyncTask work then runs at once on the calling thread, so tests need not wait on a
        // background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        console = System.out;
        // Autoflush is on, so printed() sees each println as soon as it is written.
        System.setOut(new PrintStream(printed, true));
    }

    /** Parse keeps its state in statics, which outlive the application of one test. */
    @After
    public void tearDownPhone() {
        // The console is restored first, so it is back in place even if stopping the server or
        // Parse teardown throws.
        System.setOut(console);
        api.stop();
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        ReflectionHelpers.callStaticMethod(Parse.class, "disableLocalDatastore");
    }

    protected String printed() {
        return printed.toString();
    }

    protected MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static WebView engine(MainActivity activity) {
        return activity.findViewById(R.id.web_engine);
    }

    /** Follows a page link as the page would, through the WebViewClient the app registered. */
    protected static boolean click(MainActivity activity, String url) {
        WebView engine = engine(activity);
        // Returns whether the app's client took over the URL. False means the WebView would load
        // it itself.
        return shadowOf(engine).getWebViewClient().shouldOverrideUrlLoading(engine, url);
    }

    protected static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
