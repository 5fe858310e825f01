package app.proxy;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Reaches the ConnectivityManager through the running application, for when
 * OutboundBuilder.appContext was never set; null when there is none.
 */
public final class ConnectivityAccess {

    public static ConnectivityManager connectivityManager() {
        Application application = ActivityThread.currentApplication();
        return application != null ? (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
