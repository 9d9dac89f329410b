// Stand-in for the Moloco ad SDK: the ad objects that it hands to the adapter and the listeners
// that it reports to, with only the members that the adapter calls.
package com.moloco.sdk.publisher

import android.content.Context
import android.view.View
import android.widget.FrameLayout

enum class AdFormatType {
    BANNER, NATIVE_MEDIUM_IMAGE, INTERSTITIAL, REWARDED;

    /** NATIVE_MEDIUM_IMAGE gives "Native Medium Image". */
    fun toTitlecase(): String =
        name.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::titlecase) }
}

class MolocoAd(val adUnitId: String)

class MolocoAdError(val description: String)

interface AdLoad {
    /** Loads the ad that a bid response names. */
    fun load(bidResponse: String, listener: Listener)

    /** Loads an ad for the ad unit that the object was created for (com.moloco.sdk.adapter.loadAd). */
    fun loadAdUnit(listener: Listener)

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdHidden(molocoAd: MolocoAd)
    fun onAdClicked(molocoAd: MolocoAd)
}

interface BannerAdShowListener : AdShowListener

interface InterstitialAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : InterstitialAdShowListener {
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}

interface FullscreenAd<L : AdShowListener> : AdLoad {
    fun show(listener: L)
    fun destroy()
}

interface InterstitialAd : FullscreenAd<InterstitialAdShowListener>

interface RewardedInterstitialAd : FullscreenAd<RewardedInterstitialAdShowListener>

/** What a native load asks of the ad's assets. */
class NativeAdOrtbRequestRequirements

interface NativeAdForMediation : AdLoad {
    val title: String?
    val description: String?
    val callToActionText: String?
    val sponsorText: String?
    val rating: Float?
    /** A file path. */
    val iconUri: String?
    val mainImageUri: String?
    val video: View?
    val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements?

    fun setInteractionListener(listener: InteractionListener?)
    fun handleImpression()
    fun handleGeneralAdClick()
    fun handleMainImageClick()
    fun destroy()

    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }
}

/**
 * A banner is the view that shows the ad: once loaded, and with a show listener, it reports a
 * show when it is attached to a window and a click when it is clicked.
 */
class Banner private constructor(context: Context, private val ad: StandInAd) : FrameLayout(context), AdLoad by ad {
    internal constructor(context: Context, adUnitId: String) : this(context, StandInAd(adUnitId))

    private var showListener: BannerAdShowListener? = null

    init {
        setOnClickListener { if (ad.isLoaded) showListener?.onAdClicked(ad.molocoAd) }
    }

    fun setAdShowListener(listener: BannerAdShowListener?) {
        showListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (ad.isLoaded) showListener?.onAdShowSuccess(ad.molocoAd)
    }

    fun destroy() {
        ad.isLoaded = false
        showListener = null
    }
}
