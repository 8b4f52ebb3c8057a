/*
 * Stand-in for the ad layer: no ad network is reached here, so no ad is ever loaded.
 */
package com.zentania.newsflash;

public class AdsProvider {
    private Runnable onInterstitialAdClose;

    public boolean isAdLoaded(int adType) {
        return false;
    }

    public void setOnInterstitialAdClose(Runnable onInterstitialAdClose) {
        this.onInterstitialAdClose = onInterstitialAdClose;
    }

    // With no ad to show, the ad counts as closed at once.
    public void showInterstitial() {
        if (onInterstitialAdClose != null) {
            onInterstitialAdClose.run();
        }
    }
}
