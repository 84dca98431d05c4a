package com.jalmevia.colost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalmevia.colost.stub.RewardsApiServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestCase {

    @Test
    public void mainScreenLoadsStartPageHidesSplashAndGoesBack() {
        // Only create() is called, so the start page is still the last loaded URL here. Resume
        // later replaces it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        WebView engine = engine(activity);
        String url = loaded(engine);
        // The device ID and platform lead the query, ahead of the remaining fields.
        assertTrue(url, url.startsWith("https://") && url.startsWith(MainActivity.rooturl + "index.php?uuid=9774d56d682e549c&platform=Android&"));
        assertTrue(url, url.endsWith("&isJailbroken=false&firstLoad=true"));
        // firstLoad is true only for the first activity in a test. A second create reports false.
        assertTrue(loaded(engine(Robolectric.buildActivity(MainActivity.class).create().get())).endsWith("&firstLoad=false"));

        controller.start().resume();
        assertEquals("javascript:onAndroidResume()", loaded(engine));

        View splash = activity.findViewById(R.id.imagebutton);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash stays visible until the main page finishes loading.
        shadowOf(engine).getWebViewClient().onPageFinished(engine, url);
        assertEquals(View.GONE, splash.getVisibility());

        shadowOf(engine).setCanGoBack(true);
        // Back is consumed and passed to the WebView while it can go back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(engine).getGoBackInvocations());
    }

    @Test
    public void networkErrorLoadsOfflinePage() {
        MainActivity activity = start(new Intent());
        WebView engine = engine(activity);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. This error swaps in the bundled offline page.
        shadowOf(engine).getWebViewClient().onReceivedError(engine, -2, "host lookup", MainActivity.rooturl);
        assertEquals("file:///android_asset/nonetwork.htm", loaded(engine));
    }

    @Test
    public void phoneLinksStartTheirIntents() {
        MainActivity activity = start(new Intent());
        // True means the app handles tel: itself instead of letting the page load it.
        assertTrue(click(activity, "tel:5025551234"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5025551234", dial.getDataString());

        click(activity, "mailto:help@fanapp.example");
        assertEquals("mailto:help@fanapp.example", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, "map:/38.25/-85.76/Stadium");
        // map:/lat/long/label becomes a geo: URI with the label as the query name.
        assertEquals("geo:38.25,-85.76?q=38.25,-85.76(Stadium)", shadowOf(activity).getNextStartedActivity().getDataString());

        // The fields are title, subtitle, description, location, then start and end in epoch
        // seconds.
        click(activity, "addtocalendar:/Game%20Day/Home/Bring%20a%20hat/Gate%203/1800000000/1800007200");
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        // The first two fields are joined with " - " to form the title.
        assertEquals("Game Day - Home", event.getStringExtra("title"));
        assertEquals("Bring a hat", event.getStringExtra("description"));
        assertEquals("Gate 3", event.getStringExtra("eventLocation"));
        // Seconds are multiplied by 1000, so 1800000000 becomes 1800000000000 ms.
        assertEquals(1800000000000L, event.getLongExtra("beginTime", 0));
        assertEquals(1800007200000L, event.getLongExtra("endTime", 0));
    }

    @Test
    public void apiLinksPostTheTokenSetIdsAndRestart() throws Exception {
        MainActivity activity = start(new Intent());
        // With no device token, no post is made and only a log line is printed.
        MainActivity.deviceToken = null;
        click(activity, "updateapid:/12");
        assertTrue(printed().contains("Not updating apid because it's null"));

        MainActivity.deviceToken = "token-1";
        click(activity, "updateapid:/12");
        // take() returns the next post the stub server received.
        RewardsApiServer.Post post = api.take();
        assertEquals("/3.6.0/exec/update-apn.php", post.path);
        assertEquals("nid=12", post.query);
        assertEquals("token-1", post.form.get("apid"));
        assertEquals("9774d56d682e549c", post.form.get("uuid"));
        assertTrue(printed().contains("APID HTTP Response: received /3.6.0/exec/update-apn.php"));

        // heartbeat:/nid/eid/vid sets the three static IDs in that order.
        click(activity, "heartbeat:/4/5/6");
        assertEquals("4", MainActivity.nid);
        assertEquals("5", MainActivity.eid);
        assertEquals("6", MainActivity.vid);

        click(activity, "restartapp:");
        assertTrue(loaded(engine(activity)).startsWith(MainActivity.rooturl + "index.php?uuid="));
    }

    @Test
    public void modalWindowActsCallsBackAndReportsItsUrls() throws Exception {
        MainActivity activity = start(new Intent());
        MainActivity.nid = "12";
        click(activity, "modal:https://shop.fanapp.example/item");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView modal = dialog.findViewById(R.id.webview);
        assertEquals("https://shop.fanapp.example/item", loaded(modal));
        WebViewClient client = shadowOf(modal).getWebViewClient();
        Thread.sleep(5);
        client.shouldOverrideUrlLoading(modal, "https://shop.fanapp.example/cart");
        assertEquals("https://shop.fanapp.example/cart", loaded(modal));
        Thread.sleep(5);
        client.onPageFinished(modal, "https://shop.fanapp.example/cart");
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_bar).getVisibility());

        shadowOf(modal).setCanGoBack(true);
        dialog.findViewById(R.id.backBtn).performClick();
        assertEquals(1, shadowOf(modal).getGoBackInvocations());
        // A different page is loaded first, so the next assertion shows Reload returns to the cart
        // page.
        modal.loadUrl("about:blank");
        dialog.findViewById(R.id.reloadBtn).performClick();
        assertEquals("https://shop.fanapp.example/cart", loaded(modal));
        // Export opens the modal's current page in an outside browser.
        dialog.findViewById(R.id.exportBtn).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.fanapp.example/cart", browser.getDataString());

        dialog.findViewById(R.id.closeBtn).performClick();
        assertFalse(dialog.isShowing());
        // Closing with the button passes 'false' to closedShareWindow.
        assertEquals("javascript:closedShareWindow('false')", loaded(engine(activity)));
        RewardsApiServer.Post post = api.take();
        assertEquals("/3.6.0/gen/internal_url.php", post.path);
        assertEquals("nid=12", post.query);
        String urls = post.form.get("urls");
        // urls holds JSON with escaped slashes, hence the \/ in the expected text.
        assertTrue(urls, urls.contains("\"type\":\"open\",\"url\":\"https:\\/\\/shop.fanapp.example\\/item\""));
        assertTrue(urls, urls.contains("\"beforeload\"") && urls.contains("\"loaded\""));

        String tweet = "https://twitter.com/intent/tweet?text=Go";
        // Each pair holds a URL the share modal reaches and the script the main page then
        // receives.
        String[][] completions = {
                {"https://twitter.com/intent/tweet/complete?id=1", "javascript:closedTwitterShareWindow('true', 'tweet', \"https:\\/\\/twitter.com\\/intent\\/tweet\\/complete?id=1\")"},
                {MainActivity.rooturl + "assets/scripts/fb-close-sharewindow.php?post_id=3", "javascript:closedShareWindow('true')"},
                {MainActivity.rooturl + "assets/scripts/fb-closewindow.php", "javascript:fbLoginResponse()"}};
        for (String[] completion : completions) {
            click(activity, tweet);
            dialog = ShadowDialog.getLatestDialog();
            modal = dialog.findViewById(R.id.webview);
            assertEquals(tweet, loaded(modal));
            // Reaching a completion URL closes the modal and calls back into the main page.
            shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, completion[0]);
            assertFalse(dialog.isShowing());
            assertEquals(completion[1], loaded(engine(activity)));
        }

        // Only the site's own pages may close the modal into the main page.
        for (String page : new String[] {tweet, MainActivity.rooturl + "points.php"}) {
            click(activity, "modal:" + page);
            modal = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
            shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, "modalclose:javascript:reloadPoints()");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // page == tweet compares references, which holds because the array holds the tweet
            // string itself. A modalclose from the tweet page yields fbLoginResponse, not the
            // script it names.
            assertEquals(page == tweet ? "javascript:fbLoginResponse()" : "javascript:reloadPoints()", loaded(engine(activity)));
        }
    }

    @Test
    public void notificationExtrasOpenTheirPageInTheModal() {
        // The two %s slots take the notification kind, then its ID query.
        String page = MainActivity.rooturl + "individual-%s-notification.php?uuid=9774d56d682e549c&platform=Android&%s";
        start(new Intent().putExtra("bid", "7"));
        assertEquals(String.format(page, "beacon", "bid=7"), modalPage());
        start(new Intent().putExtra("mid", "8"));
        assertEquals(String.format(page, "push", "mid=8"), modalPage());
        // A Parse push carries its mid inside the JSON payload.
        start(new Intent().putExtra("com.parse.Data", "{\"alert\":\"Hi\",\"mid\":\"9\"}"));
        assertEquals(String.format(page, "push", "mid=9"), modalPage());
    }

    private static String modalPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return loaded((WebView) dialog.findViewById(R.id.webview));
    }

    @Test
    public void pageDialogsAnswerThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView engine = engine(activity);
        WebChromeClient chrome = shadowOf(engine).getWebChromeClient();

        JsResult alert = jsResult();
        // True means the app shows its own dialog instead of the WebView's.
        assertTrue(chrome.onJsAlert(engine, "", "Saved", alert));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        JsResult ok = jsResult();
        chrome.onJsConfirm(engine, "", "Leave?", ok);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsResult later = jsResult();
        chrome.onJsConfirm(engine, "", "Leave?", later);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Later", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dialogs' queued click handlers before the results are read.
        idle();
        // The alert and the confirmed dialog report true, and the one answered "Later" reports
        // false.
        assertTrue(result(alert) && result(ok) && !result(later));

        AtomicReference<String> allowed = new AtomicReference<String>();
        chrome.onGeolocationPermissionsShowPrompt("https://fanapp.example", (origin, allow, retain) -> allowed.set(origin + allow + retain));
        // Geolocation is granted for the origin but not retained.
        assertEquals("https://fanapp.example" + true + false, allowed.get());

        // Registers MediaScanner under the media authority, so the camera path's call gets an
        // answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        AtomicReference<Uri[]> chosen = new AtomicReference<Uri[]>();
        assertTrue(chrome.onShowFileChooser(engine, chosen::set, null));
        // The chooser wraps an image picker and offers the camera as its first initial intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A gallery pick returns its URI in the result data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), chosen.get()[0]);
        chrome.onShowFileChooser(engine, chosen::set, null);
        // A null result data means the camera path was taken, so the chooser gets the JPEG file
        // the app created.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(chosen.get()[0].toString(), chosen.get()[0].toString().matches("file:/.*/JPEG_.*\\.jpg"));

        // The first resume after loading another page leaves that page in place. The next resume
        // calls onAndroidResume.
        engine.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("about:blank", loaded(engine));
        controller.pause().resume();
        assertEquals("javascript:onAndroidResume()", loaded(engine));
    }

    /** The phone's media store, which registers the camera's picture file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static JsResult jsResult() {
        // The receiver is ignored. Only getResult() is read back.
        return new JsResult(result -> { });
    }

    private static boolean result(JsResult result) {
        return result.getResult();
    }

    @Test
    public void checkForIntentShowsBeaconNotification() {
        MainActivity activity = start(new Intent());
        // On a running activity, a bid extra goes to the page's script rather than to the modal as
        // at start.
        activity.checkForIntent(new Intent().putExtra("bid", "7"));
        assertEquals("javascript:showIndividualBeaconNotfication( \"7\" )", loaded(engine(activity)));
    }
}
