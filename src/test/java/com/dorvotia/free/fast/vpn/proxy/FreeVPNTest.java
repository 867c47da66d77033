/*
 * Each test runs FreeVPN under Robolectric against a fresh local PanelApiServer, which computes
 * every reply from server.data when the request comes in, so a test edits that data before the
 * request it means to change. Network work finishes later, so checks run the main looper through
 * idleUntil until the awaited state appears. Singletons outlive a test, but within one test start
 * can be called again to act as a relaunch that keeps the preferences written so far.
 */
package com.dorvotia.free.fast.vpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StartApp.idleUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvotia.free.fast.vpn.proxy.api.PanelManager;
import com.dorvotia.free.fast.vpn.proxy.api.RunningAppsReporter;
import com.dorvotia.free.fast.vpn.proxy.api.VpnConnector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PanelApiServer;

/** Each job run from FreeVPN through the real ApiClient against the stand-in panel server. */
@RunWith(RobolectricTestRunner.class)
public class FreeVPNTest {
  private PanelApiServer server;
  private FreeVPN activity;

  @Before
  public void setUp() throws Exception {
    // The singletons outlive each test's application here; a new process starts with no choice.
    VpnConnector.getInstance().setChosenVpnId(-1, false);
    server = new PanelApiServer();
    server.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private void start() throws Exception {
    // A drawable on the location button is the sign that a panel, fresh or cached, has been
    // applied; the test fails if none appears within idleUntil's 20 seconds.
    activity = Robolectric.buildActivity(FreeVPN.class).setup().get();
    final ImageButton location = activity.findViewById(R.id.location_button);
    assertTrue(idleUntil(() -> location.getDrawable() != null));
  }

  private boolean requested(String path) {
    // Streaming a synchronizedList needs its lock held by hand while the server thread may still
    // add lines; the trailing space makes "panel" match only that path, and "panel ver=1.0" also
    // checks the header.
    synchronized (server.requests) {
      return server.requests.stream().anyMatch(line -> line.startsWith(path + " "));
    }
  }

  private String flag() {
    ImageButton button = activity.findViewById(R.id.location_button);
    return activity.getResources().getResourceEntryName(
        shadowOf(button.getDrawable()).getCreatedFromResId());
  }

  private Button connectButton() {
    return activity.findViewById(R.id.connect_button);
  }

  /** Taps connect and runs the main looper until the reply has been handled. */
  private void tapConnect() throws Exception {
    connectButton().performClick();
    // Either outcome ends the wait: Disconnect after a tunnel starts, or Connect after a failure.
    assertTrue(idleUntil(() -> !connectButton().getText().toString().equals("Connecting")));
  }

  private AlertDialog dialogWith(String message) {
    // Matches the message exactly among every dialog shown in this test and returns null when none
    // matches; each shown dialog is cast to AlertDialog.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  private Intent nextStarted() {
    // Idles first so that the click's work posted on the main looper has run;
    // getNextStartedActivity also removes the intent it returns.
    shadowOf(activity.getMainLooper()).idle();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void startSendsVersionFetchesPanelAndReportsBanList() throws Exception {
    start();
    // Waits for running_apps only; the panel request has already been logged, since start waited
    // for its flag.
    assertTrue(idleUntil(() -> requested("running_apps")));
    assertTrue(requested("panel ver=1.0"));
    assertTrue(server.requests.toString().contains(",\"list\":[]}"));
  }

  @Test
  public void panelShowsFirstEntryUnsavedCachesReplyAndTooltipOnSecondToFourthLoad()
      throws Exception {
    server.data.getJSONArray("locations").getJSONObject(0).put("id", 4); // no entry has id 0
    start();
    // With no saved choice, the first entry is shown and chosen, while CHOOSE_VPN_ID stays
    // unsaved.
    assertEquals("united_states_flag", flag());
    assertEquals(1, VpnConnector.getInstance().getChosenVpnId());
    assertEquals("", AppInitializer.getInstance().get("CHOOSE_VPN_ID"));
    assertTrue(AppInitializer.getInstance().get("PanelInfo").contains("Japan"));
    int[] toastsAfterLoad = new int[5];
    for (int load = 1; load < 5; ++load) {
      // Slot n holds the toast count after load n + 1, so [0, 1, 2, 3, 3] means the tooltip shows
      // on loads 2, 3 and 4 but not on the first or fifth.
      toastsAfterLoad[load - 1] = ShadowToast.shownToastCount();
      // Clearing the cache lets the wait below tell when this load's reply has been stored.
      AppInitializer.getInstance().put("PanelInfo", "");
      PanelManager.getInstance().fetchPanel(false);
      assertTrue(idleUntil(() -> !AppInitializer.getInstance().get("PanelInfo").isEmpty()));
    }
    toastsAfterLoad[4] = ShadowToast.shownToastCount();
    assertEquals("[0, 1, 2, 3, 3]", Arrays.toString(toastsAfterLoad));
    assertEquals(activity.getString(R.string.location_tooltip), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void tipsShowInDialogThatItsButtonCloses() throws Exception {
    start();
    AlertDialog tips = dialogWith(server.data.getString("tips"));
    tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Dismissal is posted, so the looper must run before isShowing turns false.
    shadowOf(activity.getMainLooper()).idle();
    assertFalse(tips.isShowing());
  }

  @Test
  public void updateDialogOpensDownloadUrl() throws Exception {
    // This differs from the app's 1.0, so the panel reply sets update_checker.
    server.data.put("latest_version", "2.0");
    start();
    AlertDialog update = dialogWith(activity.getString(R.string.update_tips));
    update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent intent = nextStarted();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(server.data.getString("download_url"), intent.getDataString());
  }

  @Test
  public void commentDialogOpensStoreAndPostsComment() throws Exception {
    start();
    // commented is kept per server instance, and each test makes a new one, so the comment tip
    // shows on every start here.
    AlertDialog comment = dialogWith(activity.getString(R.string.comment_tips));
    comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("market://details?id=com.dorvotia.free.fast.vpn.proxy",
        nextStarted().getDataString());
    assertTrue(idleUntil(() -> requested("comment")));
  }

  @Test
  public void chosenLocationIsKeptOnRestartWithinAnHourOnly() throws Exception {
    start();
    activity.findViewById(R.id.location_button).performClick();
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("[United States, Japan, Germany]",
        Arrays.toString(shadowOf(choose).getItems()));
    shadowOf(choose).clickOnItem(1);
    assertEquals("japan_flag", flag());

    // Clearing only the in-memory choice and starting again acts as a relaunch; the Japan flag
    // then comes from the saved choice.
    VpnConnector.getInstance().setChosenVpnId(-1, false);
    start();
    assertEquals("japan_flag", flag());

    // A saved time 3601 seconds old, one second past an hour, makes the saved choice be ignored
    // and the first entry shown again.
    AppInitializer.getInstance().put("CHOOSE_VPN_ID_TIME",
        Long.toString(System.currentTimeMillis() / 1000 - 3601));
    VpnConnector.getInstance().setChosenVpnId(-1, false);
    start();
    assertEquals("united_states_flag", flag());
  }

  @Test
  public void connectStartsTunnelOnServerWeightedByProbAndDisconnects() throws Exception {
    JSONArray servers = server.data.getJSONArray("locations").getJSONObject(0)
        .getJSONArray("servers");
    // With the first server's prob at 0, the weighted pick in connectVpn always passes it: for
    // probs {0, p}, every r below p skips entry 0 and stops at entry 1, so the server shown is
    // fixed.
    servers.getJSONObject(0).put("prob", 0);
    start();
    tapConnect();
    assertEquals("Disconnect", connectButton().getText().toString());
    TextView serverText = activity.findViewById(R.id.server_text);
    assertEquals("us2.vpn.service.example:8443", serverText.getText().toString());
    connectButton().performClick();
    assertEquals("Connect", connectButton().getText().toString());
    assertEquals("", serverText.getText().toString());
  }

  @Test
  public void banListIsReplacedAndCachedOnlyByHigherVersion() throws Exception {
    // Seeds a cached list at version 1, below the server's, so the first report must replace it.
    AppInitializer.getInstance().put("HttpsRunningApps",
        "{\"succ\":true,\"ban_ver\":1,\"ban_list\":[\"x.y\"],\"ignore_regex\":\"\"}");
    start();
    assertTrue(idleUntil(() -> cachedBanList().contains("\"ban_ver\":2")));
    HashMap<String, Boolean> banned = RunningAppsReporter.getInstance().getBannedPackages();
    assertEquals("[com.example.miner, com.example.torrent]", new TreeSet<>(banned.keySet()).toString());

    // The server's list changes under the version held: the client reports 2 and keeps its list.
    server.data.getJSONObject("ban").put("ban_list", new JSONArray("[\"a.b\"]"));
    RunningAppsReporter.getInstance().refresh();
    // With equal versions the reply carries only succ and ban_ver, which the reporter logs under
    // this tag, and the two packages already held stay.
    assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("HttpsRunningApps").stream()
        .anyMatch(log -> log.msg.equals("{\"succ\":true,\"ban_ver\":2}"))));
    assertEquals(2, RunningAppsReporter.getInstance().getBannedPackages().size());

    server.data.getJSONObject("ban").put("ban_ver", 3);
    RunningAppsReporter.getInstance().refresh();
    assertTrue(idleUntil(() -> cachedBanList().contains("\"ban_ver\":3")));
    assertEquals("{a.b=true}", RunningAppsReporter.getInstance().getBannedPackages().toString());
  }

  private String cachedBanList() {
    return AppInitializer.getInstance().get("HttpsRunningApps");
  }

  @Test
  public void refusedConnectSetsButtonBackAndToastsReason() throws Exception {
    start();
    // No location has vpn_id 99, so the server refuses with a reason that is toasted verbatim.
    VpnConnector.getInstance().setChosenVpnId(99, false);
    tapConnect();
    assertEquals("Connect", connectButton().getText().toString());
    assertEquals("No location has vpn_id 99", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void bothHostsDownReplaysCachedPanelAndThirdConnectFailureShowsErrorDialog()
      throws Exception {
    start();
    // The first start cached the panel reply; with the server stopped, the second start can only
    // show the flag from that cache.
    server.stop();
    start();
    assertEquals("united_states_flag", flag());
    String errorMessage = activity.getString(R.string.conn_error);
    for (int failure = 1; failure <= 3; ++failure) {
      int toasts = ShadowToast.shownToastCount();
      tapConnect();
      assertEquals("Connect", connectButton().getText().toString());
      // Failures 1 and 2 each add a toast; the third shows the error dialog instead, so the latest
      // toast is still the failure tip from the second.
      assertEquals(failure == 3 ? toasts : toasts + 1, ShadowToast.shownToastCount());
      assertEquals(failure == 3, dialogWith(errorMessage) != null);
    }
    assertEquals(activity.getString(R.string.conn_failed_tips), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void noNetworkToastsAndSendsNoRequest() throws Exception {
    start();
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    connectButton().performClick();
    assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    assertEquals("Connect", connectButton().getText().toString());
    // Gives any request that was sent time to reach the server before the log is checked.
    Thread.sleep(500);
    assertFalse(requested("connect"));
  }
}
