/*
 * Stand-in for AdMob's banner view. No ad network is reachable here, so every load fails with
 * AdMob's network error code (2) and the listener hears of it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // This stub calls the listener at once inside loadAd, whereas AdMob answers later,
        // asynchronously.
        if (adListener != null)
            adListener.onAdFailedToLoad(2);
    }
}
