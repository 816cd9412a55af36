/*
 * Drives the main screen of a DNS VPN switch. The power button moves the shared connection state
 * between off, connecting and on, and asks for VPN consent first when the system requires it.
 * While resumed, listeners on the connection and update preferences redraw the screen. render
 * derives every label from ConnectionState, DnsEnvironment and DnsVpnService, then
 * checkSiteOpening may open the landing page once connected, using a background readiness check
 * whose late results are dropped by a generation counter. A second card reflects UpdateManager
 * state and launches its install confirmation when the user asked for it, and four pending flags
 * survive recreation through the saved instance state.
 */
package app.velterix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends Activity {
  static final String LANDING_URL = "https://landing.example/";
  /**
   * Preference key visible to the package for whether to open the landing page after connecting;
   * an absent value counts as true.
   */
  static final String OPEN_SITE_PREFERENCE = "open_site_after_connect";
  /**
   * Request code that onActivityResult uses to pick out the VPN consent result; results for any
   * other code are ignored there.
   */
  private static final int VPN_PERMISSION = 100;
  private SharedPreferences preferences;
  private ConnectivityManager connectivity;
  private Button power;
  private CheckBox openSite;
  private TextView status, explanation, automatic;
  private View light;
  private View updateCard;
  private Button updateButton;
  private TextView updateMessage;
  private CheckBox autoUpdates;
  /**
   * Lets onPause unregister networkCallback only when onResume registered it.
   */
  private boolean networkCallbackRegistered;
  /**
   * True between onResume and onPause; callbacks arriving while paused skip refreshing and never
   * start a site check.
   */
  private boolean resumed;
  /**
   * permissionPending means the consent dialog is showing, siteOpenPending means open the landing
   * page once connected, updateRequested means launch the installer confirmation when it appears,
   * and installPermissionPending means onResume must recheck the install permission.
   */
  private boolean permissionPending, siteOpenPending, updateRequested, installPermissionPending;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // On recreation the flags written by onSaveInstanceState are restored, so a consent dialog or
    // settings round trip still in progress is handled.
    if (saved != null) {
      permissionPending = saved.getBoolean("vpn_permission_pending");
      siteOpenPending = saved.getBoolean("site_open_pending");
      updateRequested = saved.getBoolean("update_requested");
      installPermissionPending = saved.getBoolean("install_permission_pending");
    }
    setContentView(R.layout.activity_main);
    // Created before any render so cancelSiteCheck can use it; onDestroy closes it on the
    // site-check executor.
    siteReadiness = new SiteReadiness(this);
    MaintenanceJobService.firstLaunch(this);
    preferences = ConnectionState.preferences(this);
    updates = UpdateManager.state(this);
    connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    power = findViewById(R.id.power);
    openSite = findViewById(R.id.open_site);
    openSite.setChecked(preferences.getBoolean(OPEN_SITE_PREFERENCE, true));
    openSite.setOnCheckedChangeListener((button, checked) ->
        preferences.edit().putBoolean(OPEN_SITE_PREFERENCE, checked).apply());
    status = findViewById(R.id.status);
    explanation = findViewById(R.id.explanation);
    automatic = findViewById(R.id.automatic);
    light = findViewById(R.id.status_light);
    updateCard = findViewById(R.id.update_card);
    updateButton = findViewById(R.id.update_button);
    updateMessage = findViewById(R.id.update_message);
    autoUpdates = findViewById(R.id.auto_updates);
    autoUpdates.setChecked(updates.getBoolean("automatic_updates", true));
    autoUpdates.setOnCheckedChangeListener((button, checked) -> {
      updates.edit().putBoolean("automatic_updates", checked).apply();
      // Turning automatic updates on asks UpdateManager for a check at once; turning them off only
      // stores the flag.
      if (checked) UpdateManager.request(this, true);
    });
    updateButton.setOnClickListener(view -> requestUpdate());
    View root = findViewById(R.id.root);
    if (Build.VERSION.SDK_INT >= 29) root.setForceDarkAllowed(false);
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    // From API 30 the window draws behind the system bars, so the root pads itself by the bar and
    // cutout insets; older versions pad by the system-window insets instead.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      }
      view.setPadding(
          insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    // Forces a first inset pass so the padding is set without waiting for an inset change.
    root.requestApplyInsets();
    power.setOnClickListener(view -> toggle());
    findViewById(R.id.privacy).setOnClickListener(view ->
        new AlertDialog.Builder(this)
            .setTitle(R.string.privacy_title)
            .setMessage(getString(R.string.privacy_body) + "\n\n"
                + getString(R.string.update_privacy))
            .setPositiveButton(R.string.privacy_close, null)
            .show());
    // resumed is still false here, so checkSiteOpening cancels instead of starting a check.
    render();
    renderUpdates();
  }

  @Override protected void onResume() {
    super.onResume();
    // Set before refreshConnection so render and checkSiteOpening treat the activity as visible.
    resumed = true;
    preferences.registerOnSharedPreferenceChangeListener(listener);
    updates.registerOnSharedPreferenceChangeListener(updateListener);
    // Only non-VPN internet networks are watched, so link changes come from the underlying network
    // and never from the tunnel itself.
    connectivity.registerNetworkCallback(new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
        networkCallback);
    networkCallbackRegistered = true;
    refreshConnection();
    // The flag is cleared once on return from the unknown-sources screen; only when permission was
    // granted is the update marked requested and installation asked for.
    if (installPermissionPending) {
      installPermissionPending = false;
      if (getPackageManager().canRequestPackageInstalls()) {
        updateRequested = true;
        UpdateManager.installRequested(this);
      }
    }
    // Stored update state is shown now; later changes arrive through updateListener.
    UpdateManager.request(this);
    renderUpdates();
  }

  private final ConnectivityManager.NetworkCallback networkCallback =
      new ConnectivityManager.NetworkCallback() {
        @Override public void onLinkPropertiesChanged(
            Network network, LinkProperties properties) {
          // The callback runs off the main thread, so the work is posted, and resumed is checked
          // again there because onPause may have run in between.
          runOnUiThread(() -> {
            // A link change while in the private_dns state may mean strict private DNS was turned
            // off, so the full refresh runs; otherwise only the screen is redrawn.
            if (resumed && "private_dns".equals(ConnectionState.state(MainActivity.this))) {
              refreshConnection();
            } else if (resumed) {
              render();
            }
          });
        }
      };

  /**
   * Reconciles the stored wish to be connected with the system, only when no consent dialog is up.
   * The first matching case wins: strict private DNS records private_dns; held consent with no
   * running service starts it; a leftover private_dns state asks for a connection; revoked consent
   * turns everything off; a running service is told to recheck. render runs in every case.
   */
  private void refreshConnection() {
    if (ConnectionState.enabled(this) && !permissionPending) {
      if (DnsEnvironment.strictPrivateDns(this)) {
        ConnectionState.update(this, "private_dns", "");
      } else if (VpnService.prepare(this) == null && !DnsVpnService.active) {
        startConnection();
      } else if ("private_dns".equals(ConnectionState.state(this))) {
        requestConnection();
      } else if (VpnService.prepare(this) != null) {
        ConnectionState.enabled(this, false);
        ConnectionState.update(this, "off", "");
      } else if (DnsVpnService.active) {
        startService(new Intent(this, DnsVpnService.class)
            .setAction("app.velterix.RECHECK"));
      }
    }
    render();
  }

  @Override protected void onPause() {
    resumed = false;
    // Cancels any readiness check or retry so nothing opens the landing page while paused.
    cancelSiteCheck();
    if (networkCallbackRegistered) {
      connectivity.unregisterNetworkCallback(networkCallback);
      networkCallbackRegistered = false;
    }
    preferences.unregisterOnSharedPreferenceChangeListener(listener);
    updates.unregisterOnSharedPreferenceChangeListener(updateListener);
    super.onPause();
  }

  @Override protected void onDestroy() {
    cancelSiteCheck();
    // close is queued behind any check still running on the single thread; shutdown lets it run
    // but accepts no new work.
    siteChecks.execute(siteReadiness::close);
    siteChecks.shutdown();
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(Bundle saved) {
    saved.putBoolean("vpn_permission_pending", permissionPending);
    saved.putBoolean("site_open_pending", siteOpenPending);
    saved.putBoolean("update_requested", updateRequested);
    saved.putBoolean("install_permission_pending", installPermissionPending);
    super.onSaveInstanceState(saved);
  }

  /**
   * With strict private DNS on, the wish to connect is recorded and the network settings open,
   * falling back to the general settings screen, so the user can turn private DNS off. From
   * private_dns or off a connection is requested, and when enabled the service is stopped. Every
   * path except stopping also asks for the landing page after connecting.
   */
  private void toggle() {
    if (DnsEnvironment.strictPrivateDns(this)) {
      siteOpenPending = true;
      ConnectionState.enabled(this, true);
      ConnectionState.update(this, "private_dns", "");
      render();
      try { startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); }
      catch (ActivityNotFoundException error) {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
      }
    } else if ("private_dns".equals(ConnectionState.state(this))) {
      siteOpenPending = true;
      requestConnection();
    } else if (ConnectionState.enabled(this)) {
      siteOpenPending = false;
      ConnectionState.enabled(this, false);
      ConnectionState.update(this, "off", "");
      startService(new Intent(this, DnsVpnService.class).setAction("app.velterix.STOP"));
      render();
    } else {
      siteOpenPending = true;
      requestConnection();
    }
  }

  private void requestConnection() {
    // prepare returns null when consent is already held; otherwise its intent shows the consent
    // dialog and the power button stays disabled until onActivityResult.
    Intent consent = VpnService.prepare(this);
    if (consent == null) startConnection();
    else {
      permissionPending = true;
      startActivityForResult(consent, VPN_PERMISSION);
      render();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != VPN_PERMISSION) return;
    // Declining consent turns the connection off and drops the pending site opening.
    permissionPending = false;
    if (result == RESULT_OK) startConnection();
    else {
      siteOpenPending = false;
      ConnectionState.enabled(this, false);
      ConnectionState.update(this, "off", "");
      render();
    }
  }

  private void startConnection() {
    // Marked connecting and enabled before the service starts so the screen shows progress; if the
    // foreground start throws, the flag is reverted and error shown.
    ConnectionState.update(this, "connecting", "");
    ConnectionState.enabled(this, true);
    try {
      startForegroundService(new Intent(this, DnsVpnService.class));
    } catch (RuntimeException error) {
      ConnectionState.enabled(this, false);
      ConnectionState.update(this, "error", "");
    }
    render();
  }

  private void render() {
    String state = ConnectionState.state(this);
    boolean privateDns = DnsEnvironment.strictPrivateDns(this) || "private_dns".equals(state);
    boolean enabled = ConnectionState.enabled(this);
    // Connected needs state on, enabled and a live service; for example state on with the service
    // not yet connected shows status_connecting. Private DNS overrides every label below.
    boolean connected = "on".equals(state) && enabled && DnsVpnService.connected();
    // Once the connection ends as off or error with no consent pending, a leftover site-opening
    // wish is dropped so a later connect does not open the page unasked.
    if (!enabled && !permissionPending
        && ("off".equals(state) || "error".equals(state))) siteOpenPending = false;
    automatic.setVisibility(enabled && !privateDns ? View.VISIBLE : View.GONE);
    status.setText(privateDns ? R.string.status_private_dns
        : connected ? R.string.status_on
        : enabled ? ("waiting".equals(state) ? R.string.status_waiting : R.string.status_connecting)
        : "error".equals(state) ? R.string.status_error : R.string.status_off);
    explanation.setText(privateDns ? R.string.explanation_private_dns
        : connected ? R.string.explanation_on
        : enabled ? R.string.explanation_waiting
        : "error".equals(state) ? R.string.explanation_error : R.string.explanation_off);
    power.setText(privateDns ? R.string.open_network_settings
        : enabled ? R.string.turn_off : R.string.turn_on);
    power.setBackgroundResource(enabled ? R.drawable.button_on : R.drawable.button_off);
    power.setTextColor(getColor(enabled ? R.color.accent : R.color.on_accent));
    light.setBackgroundResource(connected ? R.drawable.dot_on : R.drawable.dot_off);
    // Disabled while the consent dialog is up so a second request cannot start.
    power.setEnabled(!permissionPending);
    checkSiteOpening(connected, privateDns);
  }

  /**
   * Runs at most one readiness check per connection token: the same token with a check running or
   * a retry scheduled returns early, and a new token cancels the old check and starts another.
   */
  private void checkSiteOpening(boolean connected, boolean privateDns) {
    if (siteOpenPending && !openSite.isChecked()) siteOpenPending = false;
    if (!resumed || !connected || privateDns || !siteOpenPending) {
      cancelSiteCheck();
      return;
    }
    // Identifies the current tunnel; null means there is no connection to check.
    final Object expected = DnsVpnService.connectionToken();
    if (expected == null) {
      cancelSiteCheck();
      return;
    }
    if (siteCheckToken == expected && (siteCheck != null || siteRetryScheduled)) return;
    cancelSiteCheck();
    siteCheckToken = expected;
    // Results of checks cancelled after this point are ignored.
    final int generation = siteCheckId;
    siteCheck = siteChecks.submit(() -> {
      boolean ready;
      // Runs on the background thread; an I/O failure counts as not ready and so leads to a retry.
      try { ready = siteReadiness.ready(); } catch (IOException error) { ready = false; }
      final boolean siteReady = ready;
      // The result is handled on the main thread, where every other site-check field is changed.
      siteHandler.post(() -> {
        if (generation != siteCheckId) return;
        siteCheck = null;
        // Every condition is tested again because state may have changed during the check; a
        // different tunnel token means the result belongs to an earlier connection.
        if (!resumed || !siteOpenPending || !openSite.isChecked()
            || !ConnectionState.enabled(MainActivity.this)
            || !"on".equals(ConnectionState.state(MainActivity.this))
            || DnsVpnService.connectionToken() != expected
            || DnsEnvironment.strictPrivateDns(MainActivity.this)) {
          cancelSiteCheck();
          render();
          return;
        }
        // Not ready: retrySiteOpening re-renders after 1500 ms and so re-enters checkSiteOpening,
        // while siteRetryScheduled stops a render in between from starting a second check.
        if (!siteReady) {
          siteRetryScheduled = true;
          siteHandler.postDelayed(retrySiteOpening, 1500);
          return;
        }
        // Cleared before the browser starts so each request opens the page once.
        siteOpenPending = false;
        cancelSiteCheck();
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LANDING_URL))
              .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
          Toast.makeText(MainActivity.this, R.string.open_site_unavailable,
              Toast.LENGTH_LONG).show();
        }
      });
    });
  }

  private void cancelSiteCheck() {
    // Each call invalidates any result in flight, removes a pending retry, interrupts the running
    // task and asks siteReadiness to abort, so it can be called repeatedly.
    siteCheckId++;
    siteHandler.removeCallbacks(retrySiteOpening);
    siteRetryScheduled = false;
    if (siteCheck != null) siteCheck.cancel(true);
    siteCheck = null;
    siteCheckToken = null;
    if (siteReadiness != null) siteReadiness.cancel();
  }

  /**
   * Without install permission the dialog offers the per-app unknown-sources screen, and
   * installPermissionPending is set first so onResume can continue when the user returns. With
   * permission a ready confirmation is launched at once; otherwise installation is requested and
   * updateRequested lets renderUpdates launch the confirmation once it appears.
   */
  private void requestUpdate() {
    if (!getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(this)
          .setTitle(R.string.update_permission_title)
          .setMessage(R.string.update_permission_body)
          .setNegativeButton(R.string.update_later, null)
          .setPositiveButton(R.string.open_network_settings, (dialog, which) -> {
            try {
              installPermissionPending = true;
              startActivity(new Intent(
                  Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException error) {
              installPermissionPending = false;
              Toast.makeText(this, R.string.update_unavailable, Toast.LENGTH_LONG).show();
            }
          })
          .show();
      return;
    }
    if (UpdateManager.confirmation != null) launchUpdateConfirmation();
    else {
      updateRequested = true;
      UpdateManager.installRequested(this);
    }
  }

  private void renderUpdates() {
    String updateStatus = updates.getString("update_status", "");
    // For example an available version of 12 with version code 11 shows the card; the default 0
    // never does.
    boolean available = updates.getInt("available_version", 0) > BuildConfig.VERSION_CODE;
    boolean downloading = "downloading".equals(updateStatus);
    boolean installing = "installing".equals(updateStatus);
    updateCard.setVisibility(available ? View.VISIBLE : View.GONE);
    updateMessage.setText(installing ? R.string.update_installing
        : downloading ? R.string.update_downloading
        : "failed".equals(updateStatus) ? R.string.update_unavailable
        : UpdateManager.ready(this) ? R.string.update_ready : R.string.update_available);
    updateButton.setText("failed".equals(updateStatus)
        ? R.string.update_retry : R.string.update_install);
    updateButton.setEnabled(!downloading && !installing);
    // Keeps the checkbox in step with stored state; a changed value fires its listener, which
    // stores it again and, when checked, requests an update check.
    autoUpdates.setChecked(updates.getBoolean("automatic_updates", true));
    // A failed download clears the request so a later confirmation is not launched unasked.
    if ("failed".equals(updateStatus)) updateRequested = false;
    // Launches only while resumed; otherwise updateRequested stays set and the renderUpdates in
    // onResume picks it up.
    if (resumed && updateRequested && UpdateManager.confirmation != null) {
      updateRequested = false;
      launchUpdateConfirmation();
    }
  }

  private void launchUpdateConfirmation() {
    // The shared intent is cleared before starting it, so it is launched at most once even if
    // startActivity throws.
    Intent confirmation = UpdateManager.confirmation;
    UpdateManager.confirmation = null;
    updateRequested = false;
    if (confirmation != null) {
      try { startActivity(confirmation); }
      catch (RuntimeException error) {
        Toast.makeText(this, R.string.update_unavailable, Toast.LENGTH_LONG).show();
      }
    }
  }

  private SiteReadiness siteReadiness;
  /**
   * A single thread, so readiness checks and the final close run one at a time in submission
   * order.
   */
  private final ExecutorService siteChecks = Executors.newSingleThreadExecutor();
  private final Handler siteHandler = new Handler(Looper.getMainLooper());
  private Future<?> siteCheck;
  private Object siteCheckToken;
  private int siteCheckId;
  private SharedPreferences updates;
  private boolean siteRetryScheduled;
  /**
   * Clears the flag before render so checkSiteOpening starts a fresh check for the same token.
   */
  private final Runnable retrySiteOpening = () -> {
    siteRetryScheduled = false;
    render();
  };
  /**
   * Redraws the connection views on any key change in the connection preferences.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener listener =
      (p, k) -> runOnUiThread(this::render);
  private final SharedPreferences.OnSharedPreferenceChangeListener updateListener =
      (p, k) -> runOnUiThread(this::renderUpdates);
}
