/*
 * Lets a fragment ask its host activity whether an interstitial is loaded and ask it to show one.
 */
package de.telvalix.android.reversetalk;

/**
 * Implemented by the activity that hosts RecordFragment.
 */
public interface InterstitialController {

    boolean isInterstitialReady();

    /**
     * Returns true when an ad was shown.
     */
    boolean showInterstitial();
}
