// Stand-in helper for the ad SDK stand-ins (IronSource, AppLovin, Unity, Pangle, Wortise, Google Mobile Ads):
// the placeholder an "ad" shows, and the main-looper posting of SDK callbacks. No ad service, no network.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class AdPlaceholder {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdPlaceholder() {
    }

    /** SDK callbacks arrive later on the main looper, as the real SDKs deliver them. */
    public static void post(Runnable callback) {
        MAIN.post(callback);
    }

    /** As post, after delayMs (a load that takes that long). */
    public static void post(Runnable callback, long delayMs) {
        MAIN.postDelayed(callback, delayMs);
    }

    /**
     * Shows a full-screen placeholder saying which network's ad it is. onShown runs once it is up;
     * onClosed when the user closes it (tap or back). False when the activity cannot show it.
     */
    public static boolean showFullScreen(Activity activity, String network, Runnable onShown, Runnable onClosed) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView label = label(activity, "Anúncio " + network + "\n(toque para fechar)");
        label.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(label);
        dialog.setOnDismissListener(d -> post(onClosed));
        dialog.show();
        post(onShown);
        return true;
    }

    /** The text of a banner placeholder, or of the full-screen one. */
    public static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        style(label, text);
        label.setMinHeight(50);
        return label;
    }

    /** Makes a banner view (itself a TextView) show the network's word once loaded. */
    public static void fill(TextView banner, String network) {
        style(banner, "Anúncio " + network);
    }

    private static void style(TextView view, String text) {
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
    }
}
