/*
 * Loads a Moloco banner for AdMob mediation and exposes it as a MediationBannerAd. loadAndShow
 * picks either a waterfall load or a bid-response load, and one AdLoad.Listener handles the
 * outcome. On success the loaded Banner is kept in bannerAd and AdMob is told through onSuccess.
 * The callback that onSuccess returns is wrapped in a show listener that forwards impressions and
 * clicks. getView wraps the stored banner in a fixed-size FrameLayout, so it must only be called
 * after a successful load and before destroy.
 */
package com.google.ads.mediation.moloco

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class AdmobBannerAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) : MediationBannerAd {

    private val adFormatType = AdFormatType.BANNER

    /**
     * Null until a load succeeds and again after destroy; getView dereferences it with !!, so it
     * throws NullPointerException while this is null.
     */
    private var bannerAd: Banner? = null

    fun loadAndShow(
        adLoader: Banner,
        adUnitId: String,
        activity: Activity,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
        bidResponse: String?
    ) {
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} $adUnitId")

        val loadListener = object: AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {

                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                // Stored before onSuccess so that getView finds the banner set from the moment
                // AdMob holds this adapter.
                bannerAd = adLoader

                val bannerCallback = callback.onSuccess(this@AdmobBannerAdAdapter)

                // The show listener needs the callback that onSuccess returns, so it can only be
                // attached after onSuccess.
                adLoader.setAdShowListener(
                    createAdViewAdShowListener(
                        adFormatType,
                        bannerCallback
                    )
                )
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                // Every Moloco load error reaches AdMob as the same no-fill error; molocoAdError
                // is received but not forwarded.
                callback.onFailure(AdmobAdapter.adErrorNoFill)
            }
        }

        // Only a null bidResponse takes the waterfall path through the loadAd extension with ad
        // unit, user and display manager data; any non-null string, even an empty one, is loaded
        // as a bid response.
        if (bidResponse == null) {
            adLoader.loadAd(
                activity = activity,
                adFormatType = adFormatType,
                adUnitId = adUnitId,
                userId = userId,
                displayManagerName = displayManagerName,
                displayManagerVersion = displayManagerVersion,
                listener = loadListener
            )
        } else {
            adLoader.load(
                bidResponse = bidResponse,
                listener = loadListener
            )
        }
    }


    override fun getView(): View {
        return FrameLayout(bannerAd!!.context).apply {
            // Width and height come from 320 and 50 passed through toPx.
            layoutParams = ViewGroup.LayoutParams(320.toPx, 50.toPx)
            addView(bannerAd!!)
        }
    }

    private fun createAdViewAdShowListener(
        adFormatType: AdFormatType,
        bannerCallback: MediationBannerAdCallback,
    ): BannerAdShowListener {
        return object : BannerAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                bannerCallback.reportAdImpression()
                bannerCallback.onAdOpened()
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) { }

            override fun onAdHidden(molocoAd: MolocoAd) { }

            override fun onAdClicked(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")

                bannerCallback.reportAdClicked()
            }
        }
    }

    /**
     * Destroy the banner Ad.
     */
    fun destroy() {
        bannerAd?.destroy()
        bannerAd = null
    }
}
