/*
 * Drives the Messenger Cordova plugin inside a MainActivity built by Robolectric, calling its
 * actions through execute and checking the results, written files, started activities and logs.
 * start builds the activity from a given intent and finds the plugin through the web view's plugin
 * manager. run passes an action and its arguments to the plugin along with a recording Callback.
 * next and waitFor poll for results and idle the main looper between polls, so work the plugin
 * posts gets a chance to run. Each test must call start before run, because run uses the plugin
 * field that start sets.
 */
package com.calvolin.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.calvolin.memeblast.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each job through the plugin that Cordova loads when MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    /**
     * Base64 payload passed to share as the image data; the tests check only the files it is saved
     * to, not what it contains.
     */
    private static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
    /**
     * getStatus returns the status as its ordinal, so results are compared against this int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private ActivityController<MainActivity> controller;
    private CordovaPlugin plugin;

    /** Records what reaches Cordova, which drops a result sent after the callback finished. */
    private static class Callback extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            if (!isFinished()) results.add(result);
            super.sendPluginResult(result);
        }

        /**
         * Returns the oldest recorded result and waits for one to arrive if none has yet.
         */
        PluginResult next() throws Exception {
            return waitFor(results::poll);
        }
    }

    @Before
    public void clearFileProviderCache() throws Exception {
        // FileProvider caches its roots statically, and each test has a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access must be opened first; get(null) can read it because it
        // is static.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static <T> T waitFor(Callable<T> value) throws Exception {
        // Runs up to 1000 rounds of a looper drain plus a 10 ms sleep, so it gives up after
        // roughly ten seconds.
        for (int i = 0; i < 1000; i++) {
            T result = value.call();
            // Any non-null value other than Boolean.FALSE counts as ready, so the same loop serves
            // nullable getters such as poll and Boolean checks such as isFinishing.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            // Robolectric runs tasks posted to the main thread only when its looper is idled, so
            // each round lets posted plugin work go ahead.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Builds a pick intent with the platform category, with the thread token and metadata nested
     * under al_applink_data and then extras; the metadata placed here is what getMessage returns
     * in the tests below.
     */
    private static Intent messengerIntent(String metaData) {
        Bundle extras = new Bundle();
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-token");
        extras.putString("com.facebook.orca.extra.METADATA", metaData);
        Bundle appLinkData = new Bundle();
        appLinkData.putBundle("extras", extras);
        return new Intent(Intent.ACTION_PICK)
            .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
            .putExtra("al_applink_data", appLinkData);
    }

    private void start(Intent intent) {
        // setup takes the activity through create, start and resume, so onCreate has loaded the
        // launch URL and Cordova has built its web view.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The engine's view is the first child of the content view, and from it comes the
        // CordovaWebView whose plugin manager holds the plugin.
        CordovaWebView webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
        plugin = webView.getPluginManager().getPlugin("Messenger");
    }

    private Callback run(String action, Object... args) throws JSONException {
        Callback callback = new Callback(plugin.webView);
        // Arguments become a JSONArray in the given order. execute must return true, which means
        // the action was recognised, and any result arrives later through the callback.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
        return callback;
    }

    @Test
    public void startLoadsPluginWithLaunchIntentMetadata() throws Exception {
        start(messengerIntent("{\"thread\":\"a\"}"));
        assertEquals("{\"thread\":\"a\"}", run("getMessage").next().getStrMessage());
    }

    @Test
    public void isInstalledIsFalseWithoutMessenger() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // getMessage gives the encoded form of a result, so a boolean result reads as the text
        // false.
        assertEquals("false", run("isInstalled").next().getMessage());
    }

    @Test
    public void shareSavesJpegThenOpensPlayStoreWithoutMessenger() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        Activity activity = controller.get();
        // The arguments are the MIME type, the base64 data, the metadata JSON and a mode; with
        // mode new and no Messenger installed, the plugin goes on to the store page.
        PluginResult result = run("share", "image/jpeg", IMAGE, "{\"m\":1}", "new").next();

        assertEquals(OK, result.getStatus());
        File image = new File(activity.getCacheDir(), "images/drawing.jpg");
        assertEquals(image.toString(), result.getStrMessage());
        // 0xFF is the first byte of a JPEG file, so an image/jpeg request is written out as JPEG.
        assertEquals((byte) 0xFF, Files.readAllBytes(image.toPath())[0]);
        // Polled rather than read once, so a start that happens after the result was sent is still
        // seen.
        Intent store = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("market://details?id=com.facebook.orca", store.getDataString());
    }

    @Test
    public void replySendsPngBackToThread() throws Exception {
        start(messengerIntent("{\"thread\":\"a\"}"));
        Activity activity = controller.get();
        // A GIF type still yields a .png file, as checked below.
        String path = run("share", "image/gif", IMAGE, "{\"m\":1}", "reply").next().getStrMessage();

        File image = new File(activity.getCacheDir(), "images/drawing.png");
        assertEquals(image.toString(), path);
        assertEquals((byte) 0x89, Files.readAllBytes(image.toPath())[0]);
        // Replying finishes the activity with a result instead of starting another activity, so
        // the test waits until it is finishing.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent reply = shadowOf(activity).getResultIntent();
        // The file comes back as a content URI under the app's FileProvider authority, with the
        // metadata argument attached as an extra.
        assertEquals("com.calvolin.memeblast.fileprovider", reply.getData().getAuthority());
        assertEquals("{\"m\":1}", reply.getStringExtra("com.facebook.orca.extra.METADATA"));
    }

    @Test
    public void shareReportsBadInput() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("Missing base64 string", run("share", "image/png", "", "{}", "new").next().getStrMessage());

        // With 152 A characters, the error echoes only the first 100 characters of the input,
        // while the one-character input below appears in full.
        char[] notAnImage = new char[152];
        Arrays.fill(notAnImage, 'A');
        assertEquals("The image could not be decoded: " + new String(notAnImage, 0, 100),
            run("share", "image/png", new String(notAnImage), "{}", "new").next().getStrMessage());
        assertEquals("The image could not be decoded: A", run("share", "image/png", "A", "{}", "new").next().getStrMessage());

        // When the mode argument is missing, execute throws JSONException instead of sending an
        // error result.
        assertThrows(JSONException.class, () -> run("share", "image/png", IMAGE, "{}"));
    }

    @Test
    public void getMessageFollowsEachNewIntent() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("{}", run("getMessage").next().getStrMessage());
        // A new intent replaces the message with its metadata, and a pick intent without link data
        // resets the message to the empty object.
        controller.newIntent(messengerIntent("{\"thread\":\"b\"}"));
        assertEquals("{\"thread\":\"b\"}", run("getMessage").next().getStrMessage());
        controller.newIntent(new Intent(Intent.ACTION_PICK));
        assertEquals("{}", run("getMessage").next().getStrMessage());
    }

    @Test
    public void clearMessageLeavesNoMessage() throws Exception {
        start(messengerIntent("{\"thread\":\"a\"}"));
        assertEquals(OK, run("clearMessage").next().getStatus());
        // After clearing, getMessage sends a null message, unlike the {} returned for an intent
        // that carries no metadata.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, run("getMessage").next().getMessageType());
    }

    @Test
    public void messageHandlerReceivesEachNewIntent() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        Callback handler = run("setMessageHandler");
        // The first result confirms the handler is registered. Callback drops results once the
        // callback is finished, so the later results arriving show that this one kept the callback
        // open.
        assertEquals(OK, handler.next().getStatus());
        controller.newIntent(messengerIntent("{\"thread\":\"b\"}"));
        controller.newIntent(messengerIntent("{\"thread\":\"c\"}"));
        // The metadata of each new intent reaches the handler in the order the intents arrived.
        assertEquals("{\"thread\":\"b\"}", handler.next().getStrMessage());
        assertEquals("{\"thread\":\"c\"}", handler.next().getStrMessage());
    }

    @Test
    public void backToMessengerSucceedsAndUnknownActionIsRejected() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(OK, run("backToMessenger").next().getStatus());
        // Calls execute directly because run asserts true, while an unknown action returns false.
        assertFalse(plugin.execute("nothing", new JSONArray(), new Callback(plugin.webView)));
    }

    @Test
    public void resumeAndPauseActivateAndDeactivateApp() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // setup has already resumed the activity, so pausing here gives exactly one resume
        // followed by one pause.
        controller.pause();
        // The SDK tracks the activity itself, so it answers each of these calls with a warning.
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.facebook.appevents.AppEventsLogger")) {
            // Keeps the text up to the first space, which is the name of the logger method that
            // logged the warning.
            calls.add(item.msg.substring(0, item.msg.indexOf(' ')));
        }
        assertEquals(Arrays.asList("activateApp", "deactivateApp"), calls);
    }
}
