// Stand-in for the mobile ads SDK's mediation API (the host that loads this adapter): the adapter
// type it loads, the configurations it hands in and the callbacks it hands back, with only the
// members that the adapter and its example call.
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem

abstract class Adapter {
    abstract fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: MutableList<MediationConfiguration>
    )

    abstract fun getVersionInfo(): VersionInfo
    abstract fun getSDKVersionInfo(): VersionInfo

    abstract fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    )

    abstract fun loadNativeAd(
        adConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    )

    abstract fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    )

    abstract fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    )
}

interface InitializationCompleteCallback {
    fun onInitializationSucceeded()
    fun onInitializationFailed(error: String)
}

class MediationConfiguration(val serverParameters: Bundle)

open class MediationAdConfiguration(
    val context: Context,
    val serverParameters: Bundle,
    val isTestRequest: Boolean
)

class MediationBannerAdConfiguration(context: Context, serverParameters: Bundle, isTestRequest: Boolean) :
    MediationAdConfiguration(context, serverParameters, isTestRequest)

class MediationNativeAdConfiguration(context: Context, serverParameters: Bundle, isTestRequest: Boolean) :
    MediationAdConfiguration(context, serverParameters, isTestRequest)

class MediationInterstitialAdConfiguration(context: Context, serverParameters: Bundle, isTestRequest: Boolean) :
    MediationAdConfiguration(context, serverParameters, isTestRequest)

class MediationRewardedAdConfiguration(context: Context, serverParameters: Bundle, isTestRequest: Boolean) :
    MediationAdConfiguration(context, serverParameters, isTestRequest)

interface MediationAdLoadCallback<AdT, CallbackT> {
    fun onSuccess(ad: AdT): CallbackT
    fun onFailure(adError: AdError)
}

interface MediationBannerAd {
    fun getView(): View
}

interface MediationInterstitialAd {
    fun showAd(context: Context)
}

interface MediationRewardedAd {
    fun showAd(context: Context)
}

interface MediationAdCallback {
    fun reportAdImpression()
    fun reportAdClicked()
    fun onAdOpened()
    fun onAdClosed()
}

interface MediationBannerAdCallback : MediationAdCallback

interface MediationNativeAdCallback : MediationAdCallback

interface MediationInterstitialAdCallback : MediationAdCallback {
    fun onAdFailedToShow(adError: AdError)
}

/**
 * In this stub the rewarded callback extends the interstitial callback and so inherits
 * onAdFailedToShow; in the public SDK, MediationRewardedAdCallback extends MediationAdCallback
 * directly and declares onAdFailedToShow itself.
 */
interface MediationRewardedAdCallback : MediationInterstitialAdCallback {
    fun onVideoStart()
    fun onVideoComplete()
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/** The native ad that the host shows: the adapter fills its assets and routes its events. */
abstract class UnifiedNativeAdMapper {
    var overrideClickHandling = false
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var starRating: Double? = null
    var advertiser: String? = null
    var store: String? = null
    var icon: NativeAd.Image? = null
    var mediaView: View? = null

    open fun recordImpression() {}
    open fun handleClick(view: View) {}
    open fun trackViews(
        containerView: View,
        clickableAssetViews: Map<String, View>,
        nonClickableAssetViews: Map<String, View>
    ) {}
}
