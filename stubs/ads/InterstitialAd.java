// Stand-in for an ad network's interstitial ad: no ad service is reached. It is loaded at once,
// and showing it opens a plain dialog that says it stands for an ad.
package ads;

import android.app.AlertDialog;
import android.content.Context;

public final class InterstitialAd {

    private final Context context;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        new AlertDialog.Builder(context)
                .setMessage("This dialog stands in for an interstitial ad.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
