/*
 * Runs against whichever label and appKey system properties are given, each defaulting to an empty
 * string. Initialization is awaited before any load, so the loads see the SDK's answer. A format
 * is exercised only when its load returned an ad: the banner is attached and its inner view
 * clicked, the native ad's assets are printed and an impression and a click recorded, and each
 * fullscreen ad is shown twice. The ads are destroyed at the end.
 */
package com.google.ads.mediation.moloco

import android.app.Activity
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Plays the host's part: initializes the adapter with the app key, loads each format for the ad
 * unit and prints what the adapter reports back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AdmobAdapterExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = AdmobAdapter()
        val parameters = serverParameters("label" to System.getProperty("label").orEmpty())

        adapter.initializeWith(activity, System.getProperty("appKey").orEmpty(), printer("initialize"))

        val banner = adapter.loadBanner(activity, parameters, onEvent = printer("banner"))
        banner.ad?.let {
            val view = it.getView()
            activity.addContentView(view, view.layoutParams)
            println("banner: view ${view.layoutParams.width}x${view.layoutParams.height} px")
            (view as ViewGroup).getChildAt(0).performClick()
        }

        adapter.loadNative(activity, parameters, onEvent = printer("native")).ad?.run {
            println("native: headline '$headline', body '$body', call to action '$callToAction', " +
                "star rating $starRating, advertiser '$advertiser', store '$store', " +
                "icon ${if (icon == null) "not set" else "set"}, media view ${if (mediaView == null) "not set" else "set"}")
            recordImpression()
            handleClick(activity.window.decorView)
        }

        adapter.loadInterstitial(activity, parameters, onEvent = printer("interstitial")).ad?.run {
            // The stub ads show once per load, so the second show goes down the failed-to-show
            // path.
            repeat(2) { showAd(activity) }
        }

        adapter.loadRewarded(activity, parameters, onEvent = printer("rewarded")).ad?.run {
            repeat(2) { showAd(activity) }
        }

        (banner.ad as AdmobBannerAdAdapter?)?.destroy()
        adapter.admobInterstitialAdAdapter.destroy()
        adapter.admobRewardedAdAdapter.destroy()
    }

    private fun printer(format: String): (String) -> Unit = { println("$format: $it") }
}
