/*
 * Loads a Moloco interstitial for AdMob mediation and plays it when AdMob calls showAd. loadAd
 * hands the ad unit, user and display manager data and the optional bid response to
 * loadFullscreenAd along with a listener. On success the ad is stored and the callback returned by
 * onSuccess is kept in showCallback; on failure AdMob gets a no-fill error. Each showAd builds a
 * fresh show listener around showCallback, which maps show success, show failure, hide and click
 * onto AdMob's impression, opened, failed-to-show, closed and clicked reports. After destroy
 * releases the ad, showAd only logs.
 */
package com.google.ads.mediation.moloco

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class AdmobInterstitialAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) : MediationInterstitialAd {

    private val adFormatType = AdFormatType.INTERSTITIAL
    /**
     * Set only when a load succeeds, right after ad, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var showCallback: MediationInterstitialAdCallback
    private var ad: InterstitialAd? = null

    fun loadAd(
        ad: InterstitialAd,
        adUnitId: String,
        activity: Activity,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>,
        bidResponse: String?
    ) {

        val loadListener = object: AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                // Qualified with this@ because the parameter named ad shadows the field.
                this@AdmobInterstitialAdAdapter.ad = ad

                showCallback = callback.onSuccess(this@AdmobInterstitialAdAdapter)
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                callback.onFailure(AdmobAdapter.adErrorNoFill)
            }
        }

        // bidResponse is passed on unchanged, null included; unlike the banner and native
        // adapters, this method does no null check or branching on it.
        ad.loadFullscreenAd(
            adUnitId,
            userId,
            displayManagerName,
            displayManagerVersion,
            adFormatType,
            activity,
            loadListener,
            bidResponse
        )

    }

    override fun showAd(context: Context) {
        // With no loaded ad, for example before a load succeeds or after destroy, the call only
        // logs and AdMob receives no callback.
        if (ad == null) MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} Interstitial object is null, so cannot show it")
        else ad!!.show(createAdShowListener(adFormatType, showCallback))
    }

    /** Destroy the ad object. */
    fun destroy() {
        ad?.destroy()
        ad = null
    }

    private fun createAdShowListener(
        adFormatType: AdFormatType,
        mediationCallback: MediationInterstitialAdCallback,
    ): InterstitialAdShowListener {
        return object : InterstitialAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd){
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                mediationCallback.reportAdImpression()
                mediationCallback.onAdOpened()
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                // Failure is reported with the fixed code 106 and the adapter's SDK error domain;
                // molocoAdError itself is not forwarded.
                mediationCallback.onAdFailedToShow(
                    AdError(
                        106,
                        "${adFormatType.toTitlecase()} Ad failed to be shown",
                        AdmobAdapter.SDK_ERROR_DOMAIN
                    )
                )
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                // Hiding the ad is the only event that reports it to AdMob as closed.
                mediationCallback.onAdClosed()
            }

            override fun onAdClicked(molocoAd: MolocoAd){
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                mediationCallback.reportAdClicked()
            }
        }
    }

}
