/*
 * Keeps an enabled flag, a state string and a provider name in the private "connection"
 * SharedPreferences, with OFF as the default state.
 */
package app.velterix;

import android.content.Context;
import android.content.SharedPreferences;

final class ConnectionState {
    static final String ON = "on", WAITING = "waiting", CONNECTING = "connecting", OFF = "off", ERROR = "error",
        PRIVATE_DNS = "private_dns";

    private ConnectionState() {}

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("connection", 0);
    }

    static boolean enabled(Context context) {
        return preferences(context).getBoolean("enabled", false);
    }

    static void enabled(Context context, boolean value) {
        preferences(context).edit().putBoolean("enabled", value).apply();
    }

    static String state(Context context) {
        return preferences(context).getString("state", OFF);
    }

    static void update(Context context, String value, String providerName) {
        SharedPreferences preferences = preferences(context);
        // Writes only when the state or provider has changed. With nothing stored, update(OFF, "")
        // writes nothing. A null value or providerName throws NullPointerException.
        if (value.equals(preferences.getString("state", OFF))
            && providerName.equals(preferences.getString("provider", ""))) return;
        preferences.edit().putString("state", value).putString("provider", providerName).apply();
    }
}
