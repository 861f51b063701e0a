/*
 * Saves the gateway host and port lists of a payload into private shared preferences as JSON array
 * strings; the class keeps no state of its own and cannot be instantiated.
 */
package top.anime6.app;

import android.content.Context;

import org.json.JSONArray;

import java.util.List;

/** Keeps the gateway hosts and ports of the last verified domain payload. */
final class Gateway {

    private static final String PREFS_NAME = "gateway_prefs";
    private static final String KEY_HOSTS = "gw";
    private static final String KEY_PORTS = "gwp";

    private Gateway() {}

    /**
     * Both keys are written in a single apply(), which commits in the background, and each call
     * replaces both stored lists.
     */
    static void setGateways(Context context, List<String> hosts, List<String> ports) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_HOSTS, new JSONArray(hosts).toString())
                .putString(KEY_PORTS, new JSONArray(ports).toString())
                .apply();
    }
}
