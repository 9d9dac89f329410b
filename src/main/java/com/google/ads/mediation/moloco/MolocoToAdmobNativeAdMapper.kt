/*
 * Wraps a Moloco native ad as an AdMob unified native ad mapper. The init block copies each asset
 * that is present and decodes the icon from a file path. It then picks the media view: the ad's
 * video view, or else a clickable ImageView built from the main image URI, tagged with
 * MEDIA_VIEW_TAG. Clicks on the container, the clickable asset views and the handled click are
 * sent back to the Moloco ad, as are impressions.
 */
package com.google.ads.mediation.moloco

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.NativeAdForMediation

internal class MolocoToAdmobNativeAdMapper(
    activity: Activity,
    private val nativeAd: NativeAdForMediation
) : UnifiedNativeAdMapper() {

    companion object {
        const val MEDIA_VIEW_TAG = "native_ad_media_view"
    }

    init {
        // Tells the AdMob SDK that the mapper handles clicks itself, so clicks are reported
        // through handleClick and the listeners set in trackViews.
        overrideClickHandling = true
        // The rating becomes a Double for starRating. Null assets leave the mapper's own defaults
        // in place.
        nativeAd.rating?.let { starRating = it.toDouble() }
        nativeAd.sponsorText?.let { advertiser = it }
        // The store name is a constant and does not depend on the ad.
        store = "Google Play"
        nativeAd.title?.let { headline = it }
        nativeAd.description?.let { body = it }
        nativeAd.callToActionText?.let { callToAction = it }

        nativeAd.iconUri?.let { iconUri ->
            Drawable.createFromPath(iconUri)?.let {
                icon = MolocoNativeMappedImage(it)
            }
        }

        // Fall back to the main image when the ad has no video view
        var media = nativeAd.video
        if (media == null) {
            media = nativeAd.mainImageUri?.let {
                imageViewFrom(
                    activity,
                    it,
                    onClick = { nativeAd.handleMainImageClick() })
            }
        }
        media?.let {
            // The tag is applied whether the view came from the video or from the main image.
            it.tag = MEDIA_VIEW_TAG
            mediaView = it
        }
    }

    /**
     * A fixed NativeAd.Image over an already-decoded drawable. The icon uses the defaults, so its
     * uri is Uri.EMPTY and its scale is 1.0.
     */
    class MolocoNativeMappedImage(
        private val drawable: Drawable,
        private val uri: Uri = Uri.EMPTY,
        private val scale: Double = 1.0
    ) : NativeAd.Image() {
        override fun getScale(): Double {
            return scale
        }

        override fun getDrawable(): Drawable {
            return drawable
        }

        override fun getUri(): Uri {
            return uri
        }
    }

    override fun handleClick(view: View) {
        nativeAd.handleGeneralAdClick()
    }

    override fun recordImpression() {
        nativeAd.handleImpression()
    }

    override fun trackViews(
        containerView: View,
        clickableAssetViews: Map<String, View>,
        nonClickableAssetViews: Map<String, View>
    ) {
        // Only the container and the clickable asset views get listeners; non-clickable views are
        // left untouched.
        containerView.setOnClickListener {
            nativeAd.handleGeneralAdClick()
        }
        clickableAssetViews.forEach {
            it.value.setOnClickListener {
                nativeAd.handleGeneralAdClick()
            }
        }
    }

    /**
     * Any exception while building the view is logged and yields null, and then no media view is
     * set.
     */
    private fun imageViewFrom(activity: Activity, imagePath: String, onClick: () -> Unit): ImageView? {
        return try {
            val imageView = ImageView(activity)
            imageView.setImageURI(Uri.parse(imagePath))
            imageView.adjustViewBounds = true
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.setOnClickListener {
                onClick()
            }
            imageView
        } catch (e: Exception) {
            MolocoLogger.error(
                AdmobAdapter.TAG,
                "ImageView parsing failed in function imageViewFrom on AdmobNativeAd adapter with exception",
                e
            )
            null
        }
    }
}
