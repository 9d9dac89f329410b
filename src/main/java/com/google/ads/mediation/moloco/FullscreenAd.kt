/*
 * Picks how a fullscreen Moloco ad loads. A null, empty or whitespace-only bid response goes
 * through the SDK's loadAd with ad unit, user and display manager details. Any other bid response
 * is loaded directly.
 */
package com.google.ads.mediation.moloco

import android.app.Activity

import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

fun FullscreenAd<in RewardedInterstitialAdShowListener>.loadFullscreenAd(
    adUnitId: String,
    userId: String?,
    displayManagerName: String,
    displayManagerVersion: String,
    adFormatType: AdFormatType,
    activity: Activity,
    loadListener: AdLoad.Listener,
    bidResponse: String?
) {
    if (bidResponse.isNullOrBlank()) {
        loadAd(
            activity = activity,
            adFormatType = adFormatType,
            adUnitId = adUnitId,
            userId = userId,
            displayManagerName = displayManagerName,
            displayManagerVersion = displayManagerVersion,
            loadListener = loadListener
        )
    } else {
        // This path passes only the bid response and listener; adUnitId, userId, activity and the
        // display manager fields are not used.
        load(bidResponse, loadListener)
    }
}
