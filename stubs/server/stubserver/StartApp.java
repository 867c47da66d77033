package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;

import com.dorvotia.free.fast.vpn.proxy.AppInitializer;
import com.dorvotia.free.fast.vpn.proxy.FreeVPN;
import com.dorvotia.free.fast.vpn.proxy.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: starts the stand-in panel server, has Robolectric start FreeVPN, lets the main
 * looper run until the panel reply has been handled, and prints what the screen shows. Run it
 * with `mvn -B test -Dtest=StartApp`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /** Runs the main looper until condition holds, for at most 20 seconds. */
  public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  @Test
  public void start() throws Exception {
    PanelApiServer server = new PanelApiServer();
    server.start();
    try {
      FreeVPN activity = Robolectric.buildActivity(FreeVPN.class).setup().get();
      idleUntil(() -> !AppInitializer.getInstance().get("PanelInfo").isEmpty());
      ImageButton location = activity.findViewById(R.id.location_button);
      System.out.println("Location flag: " + activity.getResources().getResourceEntryName(
          shadowOf(location.getDrawable()).getCreatedFromResId()));
      System.out.println("Connect button: "
          + ((Button) activity.findViewById(R.id.connect_button)).getText());
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
      }
      if (ShadowToast.shownToastCount() > 0) {
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
      }
    } finally {
      server.stop();
    }
  }
}
