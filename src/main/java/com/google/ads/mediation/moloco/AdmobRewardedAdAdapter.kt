/*
 * Adapts a Moloco rewarded interstitial ad to AdMob's mediation rewarded-ad contract. load passes
 * the ad to loadFullscreenAd with a load listener. On success it keeps the ad and stores the
 * callback returned by AdMob's onSuccess for later show events; on failure it reports a no-fill
 * error. showAd should follow a successful load: it builds a show listener that forwards each
 * Moloco show event to the stored callback. destroy releases the ad, after which showAd just logs.
 */
package com.google.ads.mediation.moloco

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

internal class AdmobRewardedAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) : MediationRewardedAd {
    /**
     * Assigned only in onAdLoadSuccess, so it stays null until a load succeeds and returns to null
     * after destroy.
     */
    private var ad: RewardedInterstitialAd? = null
    /**
     * Assigned from callback.onSuccess in the same success handler that sets ad, so showAd reads
     * it only on the non-null ad branch.
     */
    private lateinit var showCallback: MediationRewardedAdCallback
    private val adFormatType: AdFormatType = AdFormatType.REWARDED

    fun load(
        ad: RewardedInterstitialAd,
        adUnitId: String,
        activity: Activity,
        callback:
        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
        bidResponse: String?
    ) {
        val listener = object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                // The ad parameter is kept, not the MolocoAd passed to the listener.
                this@AdmobRewardedAdAdapter.ad = ad
                showCallback = callback.onSuccess(this@AdmobRewardedAdAdapter)
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                // Every load failure maps to the shared no-fill error, whatever the Moloco error
                // was.
                callback.onFailure(AdmobAdapter.adErrorNoFill)
            }
        }
        // Whether bidResponse is null or blank decides between the bid-response load and the
        // ad-unit load (see FullscreenAd.kt).
        ad.loadFullscreenAd(
            adUnitId = adUnitId,
            userId = userId,
            displayManagerName = displayManagerName,
            displayManagerVersion = displayManagerVersion,
            adFormatType = adFormatType,
            activity = activity,
            loadListener = listener,
            bidResponse = bidResponse
        )
    }

    override fun showAd(context: Context) {
        // Null when no load has succeeded or after destroy. This branch only logs, and the AdMob
        // callback gets no failure event.
        if (ad == null) {
            MolocoLogger.adapter(
                logger.TAG,
                logger.isDebugBuild,
                "${adFormatType.toTitlecase()} Rewarded object is null, so cannot show it"
            )
        } else {
            ad?.show(createAdShowListener(adFormatType, showCallback))
        }
    }

    /**
     * Each showAd call builds a fresh listener bound to the callback it is given.
     */
    private fun createAdShowListener(
        adFormatType: AdFormatType,
        listener: MediationRewardedAdCallback
    ) = object : RewardedInterstitialAdShowListener {
        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            // On show success, AdMob gets the impression first and then the opened event.
            listener.apply {
                reportAdImpression()
                onAdOpened()
            }
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            // Moloco show errors become a fixed AdMob error with code 106 in the adapter's SDK
            // error domain.
            listener.onAdFailedToShow(
                AdError(106, "${adFormatType.toTitlecase()} Ad failed to be shown", AdmobAdapter.SDK_ERROR_DOMAIN)
            )
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.onAdClosed()
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.reportAdClicked()
        }

        /**
         * For rewarded ad format
         */
        override fun onUserRewarded(molocoAd: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            // Moloco supplies no reward type or amount here, so AdMob's default reward item is
            // passed.
            listener.onUserEarnedReward(RewardItem.DEFAULT_REWARD)
        }

        override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.onVideoStart()
        }

        override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
            listener.onVideoComplete()
        }
    }

    /**
     * A second call does nothing further, because ad is already null.
     */
    fun destroy() {
        ad?.destroy()
        ad = null
    }
}
