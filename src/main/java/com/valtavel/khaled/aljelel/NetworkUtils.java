package com.valtavel.khaled.aljelel;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The device's connectivity, as the download cache needs it.
 */
public final class NetworkUtils {
    /**
     * @return true if the device has a connected network
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queued tracks download by themselves only on a connected network that is not metered, so
     * that they cost the user nothing.
     * @return true if automatic downloads are allowed now
     */
    public static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        return manager != null && isAvailable() && !manager.isActiveNetworkMetered();
    }

    /**
     * Open a file on a server for reading.
     * @throws IOException when the server cannot be reached or answers other than 200 OK
     */
    static InputStream openStream(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * The callers hold no Context, so the process's application is asked for the manager. It is
     * the one the framework created for this process before any component of the app started.
     */
    private static ConnectivityManager getConnectivityManager() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application != null) {
                return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (ReflectiveOperationException e) {
            // Without the application the connectivity is unknown, which counts as none.
        }
        return null;
    }
}
