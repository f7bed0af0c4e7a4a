/*
 * Launcher activity that puts a RecordFragment into the container set up by BaseFragmentActivity.
 * It answers the fragment's InterstitialController calls from one InterstitialAd, which is created
 * and asked to load in onCreate. showInterstitial returns false without showing anything when no
 * ad is loaded, so the caller can carry on.
 */
package de.telvalix.android.reversetalk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ads.InterstitialAd;
import de.telvalix.android.reversetalk.view.BaseFragmentActivity;
import de.telvalix.android.reversetalk.view.RecordFragment;

/**
 * The launcher activity: hosts RecordFragment and its interstitials.
 */
public class TalkReverseActivity extends BaseFragmentActivity implements InterstitialController {

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.load();
    }

    @Override
    protected Fragment createFragment() {
        return new RecordFragment();
    }

    @Override
    public boolean isInterstitialReady() {
        return interstitialAd.isLoaded();
    }

    @Override
    public boolean showInterstitial() {
        if (!interstitialAd.isLoaded()) {
            return false;
        }
        interstitialAd.show();
        // Loads the next one right away.
        interstitialAd.load();
        return true;
    }

    /**
     * Opens this app's page in the store.
     */
    public void rateApp() {
        // The market-scheme URI names this package, and any store app that handles the scheme
        // receives it. With no handler installed, startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }
}
