/*
 * One Recorder implements every callback interface that the host hands in or gets back, so the
 * per-ad callback returned from onSuccess is the same object, and later show and click events land
 * in the same list as the load result. The helpers below build a configuration from a Bundle, pass
 * it with a fresh Recorder and return that Recorder for the test to inspect. Initialization needs
 * the main looper run, because the stub SDK posts its answer there; ad callbacks in the stub come
 * on the calling thread.
 */
package com.google.ads.mediation.moloco

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.rewarded.RewardItem
import org.robolectric.Shadows.shadowOf

/** The host's side of every callback: each call becomes one line in [events] and goes to [onEvent]. */
@Suppress("UNCHECKED_CAST")
class Recorder<AdT, CallbackT>(private val onEvent: (String) -> Unit = {}) :
    InitializationCompleteCallback, MediationAdLoadCallback<AdT, CallbackT>,
    MediationBannerAdCallback, MediationNativeAdCallback, MediationRewardedAdCallback {
    // Grows in call order and is never cleared; tests compare it whole or require exactly one
    // entry.
    val events = mutableListOf<String>()
    // Set only by onSuccess, so it stays null after a failure; callers use ?. to skip formats that
    // did not load.
    var ad: AdT? = null

    private fun record(event: String) {
        events += event
        onEvent(event)
    }

    override fun onInitializationSucceeded() = record("initialized")
    override fun onInitializationFailed(error: String) = record("initialization failed: $error")

    // The cast is unchecked because of erasure; it holds for the four load helpers, since Recorder
    // implements each of their callback types.
    override fun onSuccess(ad: AdT): CallbackT {
        this.ad = ad
        record("loaded")
        return this as CallbackT
    }

    // For example, "failure 101: Sdk was not initialized".
    override fun onFailure(adError: AdError) = record("failure ${adError.code}: ${adError.message}")
    override fun reportAdImpression() = record("impression")
    override fun reportAdClicked() = record("clicked")
    override fun onAdOpened() = record("opened")
    override fun onAdClosed() = record("closed")
    // Only the code is kept, as in "failed to show 106".
    override fun onAdFailedToShow(adError: AdError) = record("failed to show ${adError.code}")
    override fun onVideoStart() = record("video start")
    override fun onVideoComplete() = record("video complete")
    // The stub's default reward reads "reward 1 ''".
    override fun onUserEarnedReward(rewardItem: RewardItem) = record("reward ${rewardItem.amount} '${rewardItem.type}'")
}

/**
 * Each pair becomes a string extra; with no pairs the Bundle is empty, which loads treat as
 * missing parameters unless the request is a test request.
 */
fun serverParameters(vararg values: Pair<String, String>) =
    Bundle().apply { values.forEach { (key, value) -> putString(key, value) } }

// The host's calls into the adapter, each with a new Recorder, as the host makes them.

/** Unless [waitForCompletion] is false, the main thread runs until the ad SDK has answered. */
fun AdmobAdapter.initializeWith(context: Context, appKey: String, onEvent: (String) -> Unit = {}, waitForCompletion: Boolean = true) =
    Recorder<Unit, Unit>(onEvent).also {
        // The app key goes under the key "parameter" in a single configuration.
        initialize(context, it, mutableListOf(MediationConfiguration(serverParameters("parameter" to appKey))))
        // idle() runs every task queued on the main Looper; without it, events are still empty
        // when this returns.
        if (waitForCompletion) shadowOf(Looper.getMainLooper()).idle()
    }

/**
 * Stub ad callbacks run on the calling thread, so the Recorder holds the load result as soon as
 * this returns.
 */
fun AdmobAdapter.loadBanner(context: Context, parameters: Bundle, isTestRequest: Boolean = false, onEvent: (String) -> Unit = {}) =
    Recorder<MediationBannerAd, MediationBannerAdCallback>(onEvent).also {
        loadBannerAd(MediationBannerAdConfiguration(context, parameters, isTestRequest), it)
    }

fun AdmobAdapter.loadNative(context: Context, parameters: Bundle, isTestRequest: Boolean = false, onEvent: (String) -> Unit = {}) =
    Recorder<UnifiedNativeAdMapper, MediationNativeAdCallback>(onEvent).also {
        loadNativeAd(MediationNativeAdConfiguration(context, parameters, isTestRequest), it)
    }

fun AdmobAdapter.loadInterstitial(context: Context, parameters: Bundle, isTestRequest: Boolean = false, onEvent: (String) -> Unit = {}) =
    Recorder<MediationInterstitialAd, MediationInterstitialAdCallback>(onEvent).also {
        loadInterstitialAd(MediationInterstitialAdConfiguration(context, parameters, isTestRequest), it)
    }

fun AdmobAdapter.loadRewarded(context: Context, parameters: Bundle, isTestRequest: Boolean = false, onEvent: (String) -> Unit = {}) =
    Recorder<MediationRewardedAd, MediationRewardedAdCallback>(onEvent).also {
        loadRewardedAd(MediationRewardedAdConfiguration(context, parameters, isTestRequest), it)
    }

/** Banner, native, interstitial and rewarded, in that order. */
fun AdmobAdapter.loadAll(context: Context, parameters: Bundle, isTestRequest: Boolean = false): List<Recorder<*, *>> = listOf(
    loadBanner(context, parameters, isTestRequest),
    loadNative(context, parameters, isTestRequest),
    loadInterstitial(context, parameters, isTestRequest),
    loadRewarded(context, parameters, isTestRequest)
)
