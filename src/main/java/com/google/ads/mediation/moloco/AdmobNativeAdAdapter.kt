/*
 * Loads a Moloco native ad for AdMob mediation. Unlike the banner and interstitial adapters, this
 * class does not implement an AdMob ad interface. On success it hands AdMob a
 * MolocoToAdmobNativeAdMapper built from the activity and the loaded ad. It then attaches an
 * interaction listener that forwards impressions and clicks to the callback AdMob returns. The
 * loaded ad is kept in nativeAd only so that destroy can release it.
 */
package com.google.ads.mediation.moloco

import android.app.Activity

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation

internal class AdmobNativeAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) {

    private var nativeAd: NativeAdForMediation? = null

    fun load(
        adLoader: NativeAdForMediation,
        adFormatType: AdFormatType,
        adUnitId: String,
        activity: Activity,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>,
        bidResponse: String?
    ) {

        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} $adUnitId")

        val loadListener = object: AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                nativeAd = adLoader

                // The mapper receives adLoader itself, the same object that destroy later
                // releases.
                val mediationCallback =
                    callback.onSuccess(MolocoToAdmobNativeAdMapper(activity, adLoader))

                // Forwards Moloco impression and click events to AdMob
                adLoader.setInteractionListener(object : NativeAdForMediation.InteractionListener {
                    override fun onImpressionHandled() {
                        mediationCallback.reportAdImpression()
                    }

                    override fun onGeneralClickHandled() {
                        mediationCallback.reportAdClicked()
                    }
                })
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                // Every load error becomes the same no-fill error.
                callback.onFailure(AdmobAdapter.adErrorNoFill)
            }
        }

        // A null, empty or whitespace-only bidResponse takes the waterfall path, so a blank string
        // never reaches load; the waterfall request also carries the ad's own native ORTB
        // requirements.
        if (bidResponse.isNullOrBlank()) {
            adLoader.loadAd(
                activity = activity,
                adFormatType = adFormatType,
                adUnitId = adUnitId,
                userId = userId,
                displayManagerName = displayManagerName,
                displayManagerVersion = displayManagerVersion,
                listener = loadListener,
                adOrtbRequestRequirements = adLoader.nativeAdOrtbRequestRequirements
            )
        } else {
            adLoader.load(
                bidResponse = bidResponse,
                listener = loadListener
            )
        }
    }

    /** Destroy the ad object. */
    fun destroy() {
        // A second call, or a call before any successful load, does nothing because nativeAd is
        // then null.
        nativeAd?.destroy()
        nativeAd = null
    }

}
