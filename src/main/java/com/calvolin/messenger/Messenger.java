/*
 * Cordova plugin that connects JavaScript to the Facebook Messenger share SDK. The launching
 * intent and every later intent pass through handleIntent, which stores the Messenger metadata and
 * pushes it to a registered handler. JavaScript calls reach execute, which sends each action to a
 * helper. Sharing decodes a base64 image, re-encodes it into the cache folder, turns it into a
 * FileProvider URI and hands it to Messenger. The metaData and messageHandler fields are shared
 * between the intent path and the action path.
 */
package com.calvolin.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Messenger extends CordovaPlugin {
    /**
     * Metadata from the most recent intent: "{}" when there is no Messenger pick data, null after
     * clearMessage.
     */
    private String metaData = null;
    /**
     * Only the latest setMessageHandler callback is kept; handleIntent sends each new metadata
     * value to it.
     */
    private CallbackContext messageHandler = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Activity activity = this.cordova.getActivity();

        // The SDK is initialized before handleIntent runs, because handleIntent uses
        // MessengerUtils.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // The launching intent is read here, so getMessage has a value even if onNewIntent never
        // fires.
        handleIntent(activity.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Activity activity = this.cordova.getActivity();
        // Activation here and deactivation in onPause follow the activity lifecycle in pairs.
        AppEventsLogger.activateApp(activity);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        Activity activity = this.cordova.getActivity();
        AppEventsLogger.deactivateApp(activity);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // work only if there is a valid activity
        if (this.cordova.getActivity().isFinishing()) return true;

        // Arguments are read by position; share needs four strings, and a missing one makes
        // getString throw JSONException out of execute.
        if (action.equals("isInstalled")) {
            isInstalled(callbackContext);
            return true;
        } else if (action.equals("share")) {
            this.share(args.getString(0), args.getString(1), args.getString(2), args.getString(3), callbackContext);
            return true;
        } else if (action.equals("getMessage")) {
            getMessage(callbackContext);
            return true;
        } else if (action.equals("clearMessage")) {
            this.clearMessage();
            callbackContext.success();
            return true;
        } else if (action.equals("setMessageHandler")) {
            setMessageHandler(callbackContext);
            // Kept open, so that each new intent's metadata can be pushed to it
            PluginResult registered = new PluginResult(PluginResult.Status.OK);
            registered.setKeepCallback(true);
            callbackContext.sendPluginResult(registered);
            return true;
        } else if (action.equals("backToMessenger")) {
            // Only acknowledged; no further action is taken.
            callbackContext.success();
            return true;
        }

        // Returning false tells Cordova that the action is not handled.
        return false;
    }

    private void isInstalled(CallbackContext callbackContext) {
        final Activity activity = this.cordova.getActivity();
        Runnable task = new Runnable() {
            public void run() {
                // The installed check runs on Cordova's thread pool and returns a boolean result.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, MessengerUtils.hasMessengerInstalled(activity)));
            }
        };
        this.cordova.getThreadPool().execute(task);
    }

    /**
     * Returns null on every failure, after it has already reported the error through the callback.
     */
    private File saveImage(String mimeType, String base64, CallbackContext callbackContext) {
        File file = null;
        Context context = this.cordova.getActivity().getApplicationContext();

        if (base64.isEmpty()) {
          callbackContext.error("Missing base64 string");
          return file;
        }

        byte[] decoded;
        try {
            decoded = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Not valid base64: reported below like any other image that can't be decoded
            decoded = new byte[0];
        }

        // Input that is empty after decoding, or that is not an image, makes decodeByteArray
        // return null.
        Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

        if (bmp == null) {
            // The message shows at most 100 characters of input; a 250-character string shows
            // characters 0 to 99.
            if (base64.length() <= 100) {
                callbackContext.error("The image could not be decoded: " + base64);
            } else {
                callbackContext.error("The image could not be decoded: " + base64.substring(0, 100));
            }
            return file;
        }

        try {
            File savePath = context.getCacheDir();
            File folder = new File(savePath, "images");
            // If the folder can't be created, the stream constructor below throws and the catch
            // reports it.
            if (!folder.exists()) folder.mkdir();
            FileOutputStream fos = null;

            // Only an exact "image/jpeg" gives a JPEG; any other type is saved as PNG. Fixed file
            // names mean each share overwrites the previous one.
            if ("image/jpeg".equals(mimeType)) {
                file = new File(folder, "drawing.jpg");
                fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } else {
                file = new File(folder, "drawing.png");
                fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            fos.flush();
            fos.close();
        } catch(Exception e) {
            callbackContext.error("Error while saving image (2)");
            return null;
        }

        return file;
    }

    private void share(String mimeType, String base64, String metaData, String shareContext, CallbackContext callbackContext) {
        final Activity activity = this.cordova.getActivity();
        final Context context = activity.getApplicationContext();

        Runnable runnable = new Runnable() {
            public void run() {
                File image = saveImage(mimeType, base64, callbackContext);

                // saveImage has already reported the error
                if (image == null) {
                    return;
                }

                // getUriForFile throws IllegalArgumentException unless this authority's
                // FileProvider paths cover the cache images folder.
                Uri uri = FileProvider.getUriForFile(context, "com.calvolin.memeblast.fileprovider", image);

                ShareToMessengerParams shareToMessengerParams =
                    ShareToMessengerParams.newBuilder(uri, mimeType)
                        .setMetaData(metaData)
                        .build();

                // Success, with the file path, is sent before the Messenger hand-off, so
                // JavaScript does not learn how the share ends.
                callbackContext.success(image.toString());

                // "reply" returns the content to the Messenger thread that opened the app; any
                // other value starts a new share with request code 0.
                if (shareContext.equals("reply")) {
                    MessengerUtils.finishShareToMessenger(activity, shareToMessengerParams);
                } else {
                    MessengerUtils.shareToMessenger(activity, 0, shareToMessengerParams);
                }
            }
        };

        this.cordova.getThreadPool().execute(runnable);
    }

    private void setMessageHandler(CallbackContext callbackContext) {
        this.messageHandler = callbackContext;
    }

    private void getMessage(CallbackContext callbackContext) {
        // The value is captured now, so the background task sends it even if handleIntent replaces
        // the field in the meantime.
        final String metaData = this.metaData;

        Runnable task = new Runnable() {
            public void run() {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, metaData));
            }
        };
        this.cordova.getThreadPool().execute(task);
    }

    private void clearMessage() {
        this.metaData = null;
    }

    private void handleIntent(Intent intent) {
        String metaData = "{}";

        // Only a pick intent that carries thread params changes the default "{}".
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            MessengerThreadParams threadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);

            if (threadParams != null) {
                metaData = threadParams.metadata;
            }
        }

        this.metaData = metaData;

        if (this.messageHandler != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, this.metaData);
            // Keeping the callback lets the same handler receive the metadata of later intents as
            // well.
            result.setKeepCallback(true);
            messageHandler.sendPluginResult(result);
        }
    }
}
