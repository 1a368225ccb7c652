// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads), written from this
// project's callers.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain view in place of a banner. It keeps its ad unit id and size and records the last
 * request passed to loadAd; nothing is fetched or drawn.
 */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Records the request; a missing size or unit id is an error, as for a real banner. */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("ad size and ad unit id must be set before loadAd");
        }
        lastRequest = request;
    }

    /** The request given to the last loadAd call, or null before any. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
