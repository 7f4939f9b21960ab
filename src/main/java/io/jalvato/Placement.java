/*
 * Sends click and impression tracking requests for ad placements and, for clicks, opens a deeplink
 * that the server response can replace. Each public call rewrites the tracking link to the
 * configured server, appends ad_type and device_uuid parameters, and queues work on
 * JalvaToExecutor.runSerialTask. A click queues three tasks that share Reference boxes: the
 * request, reading the JSON response, and opening the link. Later tasks read what earlier ones
 * wrote, so they rely on that executor running tasks one after another. Screen size and package
 * name are read once in the constructor and reused in every User-Agent header.
 */
package io.jalvato;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.jalvato.deviceinfo.UuidProvider;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Placement {
    private UuidProvider uuidProvider;

    private String packageName;
    private int screenWidth;
    private int screenHeight;

    private Context context;

    /**
     * Mutable box that lets the queued lambdas, which can only capture effectively final locals,
     * pass values from one task to the next.
     */
    private static class Reference<T> {
        T value;

        Reference() {}

        Reference(T value) {
            this.value = value;
        }
    }

    /**
     * Screen size and package name are read here once, because getUserAgent uses the fields on
     * every request; the context is kept so openURL can start activities later.
     */
    Placement(Context context) {
        this.context = context;
        this.uuidProvider = new UuidProvider(context);
        fetchScreenSize(context);
        fetchPackageName(context);
    }

    public void click(@NonNull String trackingLinkURL) {
        click(trackingLinkURL, null, null);
    }

    public void click(@NonNull String trackingLinkURL, @Nullable String passedDeeplink) {
        click(trackingLinkURL, passedDeeplink, null);
    }

    /**
     * The deeplink and fallback passed here are defaults; a successful JSON response may replace
     * either before the third queued task opens them.
     */
    public void click(@NonNull String trackingLinkURL, @Nullable String passedDeeplink, @Nullable String passedFallback ) {
        String ad_type = "server_to_server_click";

        if (trackingLinkURL == null) {
            Logger.w("TrackingLink is a nonnull value");
        }

        // Rewriting happens before the parameters are appended, so the query string and fragment
        // of the original link are carried over to the new server.
        String schemaAndHost = forceSchemaHost(trackingLinkURL);
        String deviceUUID = getUUID(); // null without a UUID provider; the request is still sent

        trackingLinkURL = URLAppendParameter(schemaAndHost, ad_type, deviceUUID);

        final Reference<String> trackingLinkReference = new Reference<>(trackingLinkURL);
        Reference<JSONObject> serverResponse = new Reference<>();

        // Writes the parsed body into serverResponse only when every step succeeds; each early
        // return leaves it null, so the next task keeps the caller's links.
        JalvaToExecutor.runSerialTask(() -> {
            ABResponse abResponse;
            RequestURLConnection connection = new RequestURLConnection();

            try {
                abResponse = connection.request(trackingLinkReference.value);
            } catch (Exception e) {
                Logger.e("Request failed - ", e);
                return;
            }

            if (abResponse == null) {
                Logger.e("response body is null");
                return;
            }

            // Only statuses 200 to 299 count as success; a 404 error body has already been read
            // but is dropped here.
            boolean successCode = 200 <= abResponse.status & abResponse.status < 300;

            if (!successCode) {
                Logger.e("server response is not 200..<300");
                return;
            }

            // A body that is not JSON leaves this null, which the next task treats the same as a
            // failed request.
            JSONObject serverResponseBodyJSON = null;
            try {
                serverResponseBodyJSON = new JSONObject(abResponse.body);
            } catch (JSONException e) {
                Logger.e("server response is not JSON");
            }

            serverResponse.value = serverResponseBodyJSON;
        });

        final Reference<String> deeplinkReference = new Reference<>(passedDeeplink);
        final Reference<String> fallbackReference = new Reference<>(passedFallback);

        JalvaToExecutor.runSerialTask(() -> {
            JSONObject serverResponseBodyJSON =  serverResponse.value;

            if (serverResponseBodyJSON != null) {
                deeplinkReference.value = serverResponseBodyJSON.optString("deeplink", deeplinkReference.value);
                fallbackReference.value = serverResponseBodyJSON.optString("fallback", fallbackReference.value);
            }
        });

        // Runs even when the request failed, so the caller's deeplink is still opened in that
        // case.
        JalvaToExecutor.runSerialTask(() -> openDeeplink(deeplinkReference.value, fallbackReference.value));
    }

    /**
     * Same request path as click, with ad_type "view"; the response is only checked and logged and
     * nothing is opened.
     */
    public void impression(String trackingLinkURL) {
        String ad_type = "view";

        String schemaAndHost = forceSchemaHost(trackingLinkURL);
        String deviceUUID = getUUID(); // null without a UUID provider; the request is still sent

        trackingLinkURL = URLAppendParameter(schemaAndHost, ad_type, deviceUUID);

        final Reference<String> trackingLinkReference = new Reference<>(trackingLinkURL);

        JalvaToExecutor.runSerialTask(() -> {
            ABResponse abResponse;
            RequestURLConnection connection = new RequestURLConnection();

            try {
                abResponse = connection.request(trackingLinkReference.value);
            } catch (Exception e) {
                Logger.e("Request failed - ", e);
                return;
            }

            if (abResponse == null) {
                Logger.e("response body is null");
                return;
            }

            boolean successCode = 200 <= abResponse.status & abResponse.status < 300;

            if (!successCode) {
                Logger.e("server response is not 200..<300");
                return;
            }

            // Only checks that the body is JSON
            try {
                new JSONObject(abResponse.body);
            } catch (JSONException e) {
                Logger.e("server response is not JSON");
            }
        });
    }

    private String forceSchemaHost(String trackingLinkURL) {
        Uri abURI = Uri.parse(trackingLinkURL);
        String trackingLinkURLString = abURI.toString();

        // The system property jalvato.server points the SDK at another server, e.g. http://localhost:8089
        Uri serverURI = Uri.parse(System.getProperty("jalvato.server", "https://abr.ge"));
        // Only the first scheme occurrence is changed; the scheme and colon are matched as text at
        // the start of the link.
        trackingLinkURLString = trackingLinkURLString.replaceFirst(abURI.getScheme() + ":", serverURI.getScheme() + ":");
        // The host is matched only when it is followed by a slash. The encoded authority keeps the
        // server's port, such as :8089.
        trackingLinkURLString = trackingLinkURLString.replaceFirst("//" + abURI.getHost() + "/", "//" + serverURI.getEncodedAuthority() + "/");

        return trackingLinkURLString;
    }

    private String URLAppendParameter(String baseString, String ad_type, String device_uuid) {
        // The parameters go before the fragment, which stays at the end.
        int indexOfFragment = baseString.indexOf("#");
        if (indexOfFragment == -1) {
            indexOfFragment = baseString.length();
        }

        // Searches backward from the fragment start, so a "?" inside the fragment never counts as
        // the query start.
        int indexOfQuestionmark = baseString.lastIndexOf("?", indexOfFragment);
        if (indexOfQuestionmark == -1) {
            indexOfQuestionmark = indexOfFragment;
        }

        String urlString = baseString.substring(0, indexOfFragment);
        // Both indexes equal means there is no query yet, so a new one is opened with "?";
        // otherwise the parameters are joined to the existing query with "&".
        if (indexOfQuestionmark == indexOfFragment) {
            urlString += "?";
        } else {
            urlString += "&";
        }

        urlString += makeParameterString(ad_type, device_uuid);
        urlString += baseString.substring(indexOfFragment, baseString.length());

        return urlString;
    }

    /**
     * Any exception while opening the deeplink switches to the fallback. An exception while
     * opening the fallback is not caught here and ends the queued task.
     */
    private void openDeeplink(@Nullable String deeplinkString, @Nullable String fallbackString) {
        try {
            openURL(deeplinkString);
        } catch(Exception e) {
            if (TextUtils.isEmpty(fallbackString)) {
                Logger.e("deeplink could not be opened and no fallback was given", e);
                return;
            }
            openURL(fallbackString);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an Activity, and
     * Android refuses startActivity from such a context without it.
     */
    private void openURL(String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * String concatenation turns a null UUID into the literal text "null" in the query.
     */
    private String makeParameterString(String ad_type, String device_uuid) {
        return "ad_type=" + ad_type + "&" + "device_uuid=" + device_uuid;
    }

    private String getUUID() {
        if (uuidProvider == null) {
            return null;
        } else {
            return uuidProvider.uuid;
        }
    }

    /**
     * Performs one GET and returns the status with the whole body. It returns null only on
     * OutOfMemoryError; other failures propagate to the caller's catch.
     */
    private class RequestURLConnection {
        private ABResponse request(String requestURL) throws Exception {
            URL url;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL(requestURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The token is read from JalvaTo.appToken each time a request is built, so its
                // value at request time is used.
                urlConnection.setRequestProperty("Authorization", "JALVATO-SDK-TOKEN " + JalvaTo.appToken);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Accept-Encoding", "utf-8");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-Agent", getUserAgent());

                int resCode = urlConnection.getResponseCode();

                InputStream responseStream = null;
                // HttpURLConnection.getInputStream throws for statuses of 400 and above, so the
                // error stream is read to still capture the body.
                if (resCode >= 400) {
                    responseStream = urlConnection.getErrorStream();
                } else {
                    responseStream = urlConnection.getInputStream();
                }

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream));

                String line;
                StringBuilder serialBuffer = new StringBuilder();
                // Lines are appended without separators, so a multi-line body arrives as one line;
                // JSON parsing does not depend on the line breaks.
                while ((line = bufferedReader.readLine()) != null) {
                    serialBuffer.append(line);
                }
                bufferedReader.close();

                Logger.d("body : " + serialBuffer);
                return new ABResponse(resCode, serialBuffer.toString());
            } catch (OutOfMemoryError oome) {
                Logger.wtf("Out of memory error occurred.", oome);
                return null;
            } finally {
                // Disconnects on every path, including when an exception propagates.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Produces, for example, "Jalvato_Android_SDK/1.6.9 (Android 13; Maker; locale en-US; timezone
     * UTC; width 1080; height 2400; app.package)", using the fields cached by the constructor.
     */
    private String getUserAgent() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Jalvato_Android_SDK/1.6.9");
        stringBuilder.append(" (Android " + Build.VERSION.RELEASE + "; ");
        stringBuilder.append(Build.MANUFACTURER + "; ");
        stringBuilder.append("locale " + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + "; ");
        stringBuilder.append("timezone " + TimeZone.getDefault().getID() + "; ");
        stringBuilder.append("width " + screenWidth + "; ");
        stringBuilder.append("height " + screenHeight + "; ");
        stringBuilder.append(packageName + ")");

        Logger.d("getUserAgent : " + stringBuilder.toString());

        return stringBuilder.toString();
    }

    /**
     * Prefers the full physical display size. DisplayMetrics exclude system decorations, so they
     * serve only as the last resort.
     */
    private void fetchScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // From API 17, getRealSize gives the full size directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);

            screenWidth = size.x;
            screenHeight = size.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");

                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                screenWidth = outMetrics.widthPixels;
                screenHeight = outMetrics.heightPixels;
            }
        } else {
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;
        }
    }

    /**
     * Falls back to the context's own package name if the PackageManager lookup throws.
     */
    private void fetchPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (Exception e) {
            packageName = context.getPackageName();
        }
    }
}
