// Stand-in for the Moloco ad SDK: initialization and the ads that it creates. Initialization ends
// later, on the main thread; every ad fills at once, with no network, and its callbacks come on the
// calling thread.
package com.moloco.sdk.publisher

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import com.moloco.sdk.publisher.init.MolocoInitParams

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

object Moloco {
    private var isInitialized = false

    /** A non-blank app key initializes the SDK; any other is refused. The listener hears later. */
    fun initialize(initParams: MolocoInitParams, listener: (MolocoInitStatus) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (initParams.appKey.isBlank()) {
                listener(MolocoInitStatus(Initialization.FAILURE, "Invalid app key: '${initParams.appKey}'"))
                return@post
            }
            isInitialized = true
            listener(MolocoInitStatus(Initialization.SUCCESS, "Initialized"))
        }
    }

    fun createBanner(activity: Activity, adUnitId: String): Banner? =
        if (isInitialized) Banner(activity, adUnitId) else null

    fun createNativeAd(activity: Activity, adUnitId: String): NativeAdForMediation? =
        if (isInitialized) StandInNativeAd(adUnitId) else null

    fun createInterstitial(activity: Activity, adUnitId: String): InterstitialAd? =
        if (isInitialized) object : StandInFullscreenAd<InterstitialAdShowListener>(adUnitId), InterstitialAd {} else null

    fun createRewardedInterstitial(activity: Activity, adUnitId: String): RewardedInterstitialAd? =
        if (isInitialized) object : StandInFullscreenAd<RewardedInterstitialAdShowListener>(adUnitId), RewardedInterstitialAd {} else null
}

/** A load by ad unit or by a non-blank bid response fills; a blank bid response does not. */
internal open class StandInAd(private val adUnitId: String) : AdLoad {
    val molocoAd = MolocoAd(adUnitId)
    var isLoaded = false

    override fun load(bidResponse: String, listener: AdLoad.Listener) {
        if (bidResponse.isBlank()) listener.onAdLoadFailed(MolocoAdError("No ad for an empty bid response"))
        else loadAdUnit(listener)
    }

    override fun loadAdUnit(listener: AdLoad.Listener) {
        isLoaded = true
        onLoaded(adUnitId)
        listener.onAdLoadSuccess(molocoAd)
    }

    protected open fun onLoaded(adUnitId: String) {}
}

/** Shows once per load: a show of an ad that is not loaded, already shown or destroyed fails. */
internal open class StandInFullscreenAd<L : AdShowListener>(adUnitId: String) : StandInAd(adUnitId), FullscreenAd<L> {
    override fun show(listener: L) {
        if (!isLoaded) {
            listener.onAdShowFailed(MolocoAdError("The ad is not loaded"))
            return
        }
        isLoaded = false
        listener.onAdShowSuccess(molocoAd)
        if (listener is RewardedInterstitialAdShowListener) {
            listener.onRewardedVideoStarted(molocoAd)
            listener.onRewardedVideoCompleted(molocoAd)
            listener.onUserRewarded(molocoAd)
        }
        listener.onAdHidden(molocoAd)
    }

    override fun destroy() {
        isLoaded = false
    }
}

/** Fills with text assets made from its ad unit and a rating; it has no icon, image or video. */
internal class StandInNativeAd(adUnitId: String) : StandInAd(adUnitId), NativeAdForMediation {
    override var title: String? = null
    override var description: String? = null
    override var callToActionText: String? = null
    override var sponsorText: String? = null
    override var rating: Float? = null
    override val iconUri: String? = null
    override val mainImageUri: String? = null
    override val video: View? = null
    override val nativeAdOrtbRequestRequirements = NativeAdOrtbRequestRequirements()
    private var interactionListener: NativeAdForMediation.InteractionListener? = null

    override fun onLoaded(adUnitId: String) {
        title = "Ad of $adUnitId"
        description = "An ad served for $adUnitId"
        callToActionText = "Open"
        sponsorText = "Sponsor of $adUnitId"
        rating = 4.5f
    }

    override fun setInteractionListener(listener: NativeAdForMediation.InteractionListener?) {
        interactionListener = listener
    }

    override fun handleImpression() {
        interactionListener?.onImpressionHandled()
    }

    override fun handleGeneralAdClick() {
        interactionListener?.onGeneralClickHandled()
    }

    override fun handleMainImageClick() = handleGeneralAdClick()

    override fun destroy() {
        isLoaded = false
        interactionListener = null
    }
}
