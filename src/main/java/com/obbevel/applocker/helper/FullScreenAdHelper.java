/*
 * Fetches a JSON ad description over HTTP, caches its fields and an image in static state, and
 * exposes them through getters. loadAd clears the cache and sends a GET request. On success it
 * stores the response, parseData extracts the enabled flag and text fields, and loadPhoto
 * downloads the image with Glide. The state is static and shared by every caller, and each new
 * loadAd overwrites earlier results. cancelLoading drops the pending request and clears the state.
 */
package com.obbevel.applocker.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenAdHelper {
    private static final String URL = "https://www.ads-host.example/ads/ad.json";
    private static final String APP_KEY = "applocker";
    /**
     * The client is created lazily on the first loadAd call and then reused, so
     * cancelRequestsByTAG reaches the requests it issued.
     */
    private static AsyncHttpClient client;

    private static boolean sIsLoaded = false;
    /**
     * The ad counts as enabled only when this value is 1.
     */
    private static int sEnabled = 0;
    private static String sImageUrl;
    private static String sTitle;
    private static String sDescription;
    private static String sDownload_url;
    private static JSONObject sDataObject;
    private static Bitmap sBitmap;

    public static void loadAd(final Activity activity) {
        if (client == null)
            client = new AsyncHttpClient();


        // State is cleared before the request, so while a fetch is pending the getters return null
        // rather than stale data.
        resetData();
        client.setTimeout(30000);
        // The request is tagged with URL so that cancelLoading can find and cancel it.
        client.get(URL, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("DATA2::", responseString +"");
                // On failure the state is cleared, so isLoaded reports false.
                resetData();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The loaded flag is set before parsing, and a parse error sets it back to false
                // through resetData.
                sIsLoaded = true;
                sDataObject = response;
                Log.i("DATA::", String.valueOf(sDataObject) +"");
                parseData();
                loadPhoto(activity);
            }

        }).setTag(URL);
    }

    private static void resetData() {
        sIsLoaded = false;
        sImageUrl = null;
        sEnabled = 0;
        sDataObject = null;
        sDescription = null;
        sTitle = null;
        sBitmap = null;
    }

    public static void cancelLoading() {
        if (client != null)
            client.cancelRequestsByTAG(URL, true);
        resetData();
    }

    public static boolean isLoaded() {
        return sIsLoaded;
    }

    public static JSONObject getsDataObject() {

        return sDataObject;
    }

    private static void parseData() {
        if (sDataObject != null)
            try {
                JSONObject dataObject = sDataObject.getJSONObject("data");

                // A per-app key takes precedence over the generic "enabled" key. For example,
                // {"applocker":0,"enabled":1} yields sEnabled 0, so the ad is disabled.
                if (dataObject.has(APP_KEY))
                    sEnabled = dataObject.getInt(APP_KEY);
                else
                    sEnabled = dataObject.optInt("enabled", 0);
                // getString throws if any of these four fields is missing. The catch then resets
                // all state, so a partial response counts as not loaded.
                sImageUrl = dataObject.getString("image_url");
                sTitle = dataObject.getString("title");
                sDescription = dataObject.getString("description");
                sDownload_url = dataObject.getString("download_url");
                Log.i("FullData::", sEnabled + ", " + sImageUrl + ", " + sTitle + ", " + sDescription + ", " + sDownload_url + "");
            } catch (JSONException e) {
                resetData();
            }
    }

    public static boolean isEnabled() {
        return sIsLoaded && sEnabled == 1;
    }

    public static String getImageUrl() {

        return !sIsLoaded ? null : sImageUrl;
    }

    public static String getTitle() {

        return !sIsLoaded ? null : sTitle;
    }

    public static String getDescription() {

        return !sIsLoaded ? null : sDescription;
    }
    public static String getDownload_url() {

        return !sIsLoaded ? null : sDownload_url;
    }
    public static Bitmap getPhoto() {
        return !sIsLoaded ? null : sBitmap;
    }

    private static void loadPhoto(Activity activity) {

        // If the activity is gone or the ad is disabled, the image is skipped and the state is
        // wiped, so a disabled ad leaves isLoaded false.
        if (activity == null || activity.isFinishing() || !isEnabled()) {
            resetData();
            return;
        }

        // The image loads asynchronously as a square bitmap, sized screen width by screen width.
        // Until it arrives, getPhoto returns null even though isLoaded is already true.
        Glide.with(activity)
                .load(sImageUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(ScreenHelper.getWidth(activity), ScreenHelper.getWidth(activity)) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        sBitmap = resource;

                    }
                });
    }
}
