/*
 * Reports whether Private DNS names a server on any non-VPN network. It returns false before
 * Android 9.
 */
package app.velterix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

final class DnsEnvironment {
    private DnsEnvironment() {}

    static boolean strictPrivateDns(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Networks without capabilities, or marked as VPN, are skipped, so VPN networks never
            // count.
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties != null && properties.getPrivateDnsServerName() != null) return true;
        }
        return false;
    }
}
