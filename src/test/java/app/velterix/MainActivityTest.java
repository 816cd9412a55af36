/*
 * Robolectric tests of MainActivity with DnsVpnService and ConnectionState. They cover the first
 * screen and privacy dialog, a start that gets no tunnel, resuming while enabled, and a network
 * using strict private DNS.
 */
package app.velterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void showsTheScreenAndThePrivacyDialog() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With nothing enabled, the screen shows the off status and the turn-on label.
        assertEquals(activity.getString(R.string.status_off), text(activity, R.id.status));
        assertEquals(activity.getString(R.string.turn_on), text(activity, R.id.power));
        activity.findViewById(R.id.privacy).performClick();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // The dialog's message is the privacy text, a blank line, and then the update privacy
        // text.
        assertEquals(activity.getString(R.string.privacy_body) + "\n\n"
            + activity.getString(R.string.update_privacy), message.getText().toString());
    }

    @Test public void noTunnelEndsInError() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Under Robolectric no tunnel is established, so start takes its error path; idling the
        // main looper lets the ERROR status reach the screen.
        Robolectric.buildService(DnsVpnService.class, StandIns.powerOn(activity)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConnectionState.enabled(activity));
        assertEquals(activity.getString(R.string.status_error), text(activity, R.id.status));
    }

    @Test public void resumeRechecksOrTurnsOff() {
        // Creating the service sets the static active flag; the destroy at the end clears it again
        // for the other tests.
        ServiceController<DnsVpnService> service = Robolectric.buildService(DnsVpnService.class).create();
        Context context = RuntimeEnvironment.getApplication();
        ConnectionState.enabled(context, true);
        // A null prepare result means VPN permission is held, so starting the enabled activity
        // sends RECHECK to the service.
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(DnsVpnService.RECHECK, shadowOf(activity.get().getApplication()).getNextStartedService().getAction());
        ShadowVpnService.reset();
        // With the shadow reset, resuming turns the enabled flag off and shows the off status.
        activity.pause().resume();
        assertFalse(ConnectionState.enabled(context));
        assertEquals(context.getString(R.string.status_off), text(activity.get(), R.id.status));
        service.destroy();
    }

    @Test public void strictPrivateDnsOpensTheWirelessSettings() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getAllNetworks()[0];
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Marking the first network NOT_VPN with a private DNS server name makes it the physical
        // network, in strict private DNS mode.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setPrivateDnsServerName("dns.example");
        shadowOf(connectivity).setLinkProperties(network, properties);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.power).performClick();
        // Turning on is then refused with a private DNS status, and the wireless settings are
        // opened.
        assertEquals(activity.getString(R.string.status_private_dns), text(activity, R.id.status));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Reads a TextView's text as a String for the assertions.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
