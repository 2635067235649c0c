/*
 * Replaces the Facebook SDK's static Request.createConnection under Robolectric with a connection
 * that carries the same three headers but is never put into chunked streaming mode. The header
 * values come from the SDK's own private static helpers, read by reflection, so they stay what the
 * SDK itself would send.
 */
package com.alvotra.android.fitapp4you;

import com.facebook.Request;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Facebook SDK sets chunked streaming mode on every connection, GETs too. Android's
 * HttpURLConnection then sends a GET without a body; the JDK's, which Robolectric hands out,
 * refuses it ("cannot write to a URLConnection if doOutput=false"). This makes the SDK's
 * connection as Android would send it: the same headers, the body (if any) sent in one piece.
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowFacebookRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", call("getUserAgent"));
        connection.setRequestProperty("Content-Type", call("getMimeContentType"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }

    /**
     * Looks up a no-argument static method of Request by name and invokes it with a null receiver;
     * any reflection failure becomes an IOException, which createConnection already declares.
     */
    private static String call(String name) throws IOException {
        try {
            Method method = Request.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return (String) method.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
