/*
 * Loads each ad format through AdmobAdapter against the stub Moloco SDK, where every load fills at
 * once with no network, and compares the whole recorded event list, so order matters. All tests
 * share an adapter that is initialized when the field is built, so Moloco's create functions
 * return ads rather than null. Some tests skip the configuration path: they call the adapter's
 * lower-level load overloads with a hand-built ad that delegates to a stub ad and overrides one
 * member, to force a click, a file-backed image or a no-fill.
 */
package com.google.ads.mediation.moloco

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdmobAdapterLoadTest {
    /**
     * Loads need an Activity; the application context is refused with code 105, as the failure
     * test shows.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * initializeWith idles the main looper, so the stub SDK's posted initialization has already
     * run before any test body loads.
     */
    private val adapter = AdmobAdapter().apply { initializeWith(activity, "KEY") }
    private val unit = serverParameters("label" to "unit")

    @Test
    @Config(qualifiers = "xhdpi")
    fun bannerShowsInA320x50DpFrameAndReportsItsEvents() {
        val banner = adapter.loadBanner(activity, unit)
        // The adapter's view is a FrameLayout with the Moloco Banner as its first child.
        val adapterView = banner.ad!!.getView() as FrameLayout
        val bannerView = adapterView.getChildAt(0) as Banner
        // Under xhdpi the density is 2, so the 320x50 dp frame reads back as 640x100 px.
        assertEquals(listOf(640, 100), listOf(adapterView.layoutParams.width, adapterView.layoutParams.height))

        // Attaching to a window makes the stub Banner report a show, which reaches the host as
        // impression and then opened, before the click.
        activity.addContentView(adapterView, adapterView.layoutParams)
        bannerView.performClick()
        assertEquals(listOf("loaded", "impression", "opened", "clicked"), banner.events)

        (banner.ad as AdmobBannerAdAdapter).destroy()
        // After destroy the stub banner is unloaded and has no listener, so this click adds no
        // event and the count stays at 4.
        bannerView.performClick()
        assertEquals(4, banner.events.size)
        assertThrows(NullPointerException::class.java) { banner.ad!!.getView() }
    }

    @Test
    fun nativeAdCarriesItsAssetsAndReportsItsEvents() {
        val native = adapter.loadNative(activity, unit)
        // The stub's rating of 4.5f arrives as the Double 4.5, and the store reads Google Play
        // although the stub ad has no store field.
        val mapper = native.ad!!
        assertEquals(
            listOf("Ad of unit", "An ad served for unit", "Open", 4.5, "Sponsor of unit", "Google Play"),
            listOf(mapper.headline, mapper.body, mapper.callToAction, mapper.starRating, mapper.advertiser, mapper.store)
        )

        // Impression and handleClick each add one event; trackViews then wires the headline view,
        // so a real click on it counts as a second click.
        mapper.recordImpression()
        mapper.handleClick(activity.window.decorView)
        val clickable = View(activity)
        mapper.trackViews(FrameLayout(activity), mapOf("headline" to clickable), emptyMap())
        clickable.performClick()
        assertEquals(listOf("loaded", "impression", "clicked", "clicked"), native.events)
    }

    @Test
    fun nativeAdTakesItsIconFromAFileAndFallsBackToItsMainImage() {
        // A real 4x4 PNG is written so that there is a file to decode; the stub native ad has no
        // icon or image paths of its own.
        val image = File(activity.cacheDir, "image.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val ad = object : NativeAdForMediation by Moloco.createNativeAd(activity, "unit")!! {
            override val iconUri = image.path
            override val mainImageUri = image.path
        }
        val native = Recorder<UnifiedNativeAdMapper, MediationNativeAdCallback>()
        // The format is passed directly, with no configuration checks in the way.
        adapter.loadNativeAd(ad, AdFormatType.NATIVE_MEDIUM_IMAGE, "unit", activity, native)

        assertNotNull(native.ad!!.icon!!.getDrawable())
        val media = native.ad!!.mediaView as ImageView
        // The delegated ad has no video, and the media view is expected to be an ImageView tagged
        // MEDIA_VIEW_TAG whose click is reported once.
        assertEquals(MolocoToAdmobNativeAdMapper.MEDIA_VIEW_TAG, media.tag)
        media.performClick()
        assertEquals(listOf("loaded", "clicked"), native.events)
    }

    @Test
    fun interstitialShowsOnceAfterItsLoad() {
        // The field exists before any load, and a show at that point must not throw or reach the
        // later Recorder.
        adapter.admobInterstitialAdAdapter.showAd(activity)
        val interstitial = adapter.loadInterstitial(activity, unit)
        repeat(2) { interstitial.ad!!.showAd(activity) }
        // Stub fullscreen ads show once per load: the first show gives impression, opened and
        // closed, and the second fails with code 106.
        assertEquals(listOf("loaded", "impression", "opened", "closed", "failed to show 106"), interstitial.events)

        // This ad clicks on show instead of showing, to check that a click is passed on.
        val clicking = object : InterstitialAd by Moloco.createInterstitial(activity, "unit")!! {
            override fun show(listener: InterstitialAdShowListener) = listener.onAdClicked(MolocoAd("unit"))
        }
        val clicked = Recorder<MediationInterstitialAd, MediationInterstitialAdCallback>()
        adapter.loadInterstitialAd(clicking, "unit", activity, clicked)
        // After destroy, the second show must add no second click.
        adapter.admobInterstitialAdAdapter.run {
            showAd(activity)
            destroy()
            showAd(activity)
        }
        assertEquals(listOf("loaded", "clicked"), clicked.events)
    }

    @Test
    fun rewardedShowsOnceAfterItsLoadAndRewards() {
        adapter.admobRewardedAdAdapter.showAd(activity)
        val rewarded = adapter.loadRewarded(activity, unit)
        repeat(2) { rewarded.ad!!.showAd(activity) }
        // The rewarded show adds video start, video complete and a reward of amount 1 with an
        // empty type, which is the stub's RewardItem.DEFAULT_REWARD.
        assertEquals(
            listOf("loaded", "impression", "opened", "video start", "video complete", "reward 1 ''", "closed", "failed to show 106"),
            rewarded.events
        )

        val clicking = object : RewardedInterstitialAd by Moloco.createRewardedInterstitial(activity, "unit")!! {
            override fun show(listener: RewardedInterstitialAdShowListener) = listener.onAdClicked(MolocoAd("unit"))
        }
        val clicked = Recorder<MediationRewardedAd, MediationRewardedAdCallback>()
        adapter.loadRewardedAd(clicking, "unit", activity, clicked)
        adapter.admobRewardedAdAdapter.run {
            showAd(activity)
            destroy()
            showAd(activity)
        }
        assertEquals(listOf("loaded", "clicked"), clicked.events)
    }

    @Test
    fun loadsFailOnAContextOrServerParametersTheyCannotUseAndOnNoFill() {
        // single throws if a load recorded no event or several, so each format must report exactly
        // one.
        fun failures(recorders: List<Recorder<*, *>>) = recorders.map { it.events.single() }
        assertEquals(List(4) { "failure 105: Moloco requires an Activity context to load ads." },
            failures(adapter.loadAll(activity.application, unit)))
        // An empty Bundle has no label, so every format fails with code 102.
        assertEquals(List(4) { "failure 102: Missing or invalid server parameters." },
            failures(adapter.loadAll(activity, serverParameters())))

        // The host sees code 103 and "No fill", not the description given here.
        fun failing(listener: AdLoad.Listener) = listener.onAdLoadFailed(MolocoAdError("no fill"))
        assertEquals(List(4) { "failure 103: No fill" }, failures(listOf(
            Recorder<MediationBannerAd, MediationBannerAdCallback>().also {
                // The banner fails through the bid-response load instead: the stub's load refuses
                // a blank bid response.
                adapter.loadBannerAd(Moloco.createBanner(activity, "unit")!!, "unit", activity, it, bidResponse = "")
            },
            Recorder<UnifiedNativeAdMapper, MediationNativeAdCallback>().also {
                adapter.loadNativeAd(object : NativeAdForMediation by Moloco.createNativeAd(activity, "unit")!! {
                    override fun loadAdUnit(listener: AdLoad.Listener) = failing(listener)
                }, AdFormatType.NATIVE_MEDIUM_IMAGE, "unit", activity, it)
            },
            Recorder<MediationInterstitialAd, MediationInterstitialAdCallback>().also {
                adapter.loadInterstitialAd(object : InterstitialAd by Moloco.createInterstitial(activity, "unit")!! {
                    override fun loadAdUnit(listener: AdLoad.Listener) = failing(listener)
                }, "unit", activity, it)
            },
            Recorder<MediationRewardedAd, MediationRewardedAdCallback>().also {
                adapter.loadRewardedAd(object : RewardedInterstitialAd by Moloco.createRewardedInterstitial(activity, "unit")!! {
                    override fun loadAdUnit(listener: AdLoad.Listener) = failing(listener)
                }, "unit", activity, it)
            }
        )))
    }

    @Test
    fun testRequestsLoadTheTestPlacement() {
        // A test request needs no label: an empty Bundle still fills all four formats.
        val loads = adapter.loadAll(activity, serverParameters(), isTestRequest = true)
        assertEquals(List(4) { "loaded" }, loads.map { it.events.single() })
        // The native headline names the unit that was loaded, the fixed test placement.
        assertEquals("Ad of moloco_test_placement", (loads[1].ad as UnifiedNativeAdMapper).headline)
    }
}
