package app.velterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.velterix.stubs.Loopback;
import app.velterix.stubs.ShadowDnsResolver;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/** The stand-ins up, and the physical network given its capabilities and pointed at them. */
final class StandIns {
    private StandIns() {}

    static Loopback up(Context context) throws Exception {
        Loopback loopback = new Loopback();
        loopback.names.put("example.com", "192.0.2.80").put("dns-config.example", "192.0.2.53")
            .put("bypass.example", "192.0.2.1").put("local.example", "192.0.2.2", "2001:db8::2");
        loopback.policy.bypass.add("bypass.example");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getAllNetworks()[0];
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf(network).setSocketFactory(loopback.sockets());
        ShadowDnsResolver.server = loopback.networkDns.address();
        // The stored floor is cached for the process; each test starts from its own preferences.
        ReflectionHelpers.setStaticField(PolicyVersionState.class, "durableVersion", -1L);
        return loopback;
    }

    /** Power pressed and the VPN consent given: returns the intent that starts the service. */
    static Intent powerOn(MainActivity activity) {
        ShadowVpnService.reset();
        activity.findViewById(R.id.power).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /** Waits for the background work, running what it posts to the main looper. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
