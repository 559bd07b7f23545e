// Stand-in for the interstitial ad network, which is not rebuilt here: it shows no ad and hands the
// tap straight on to the listener, when one is set.
package com.caldevik.util;

import android.content.Context;

public class PopUpAds {

    /**
     * The context is never read; position is passed to onItemClick unchanged, on the caller's
     * thread.
     */
    public static void showInterstitialAds(Context context, int position, RvOnClickListener listener) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}
