package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Reaches the ConnectivityManager through the running application, for when
 * OutboundBuilder.appContext was never set; null when there is none.
 */
public final class ConnectivityAccess {

    public static ConnectivityManager connectivityManager() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (application instanceof Context) {
                Object service = ((Context) application).getSystemService(Context.CONNECTIVITY_SERVICE);
                if (service instanceof ConnectivityManager) {
                    return (ConnectivityManager) service;
                }
            }
        } catch (ReflectiveOperationException e) {
            // no application to ask
        }
        return null;
    }
}
