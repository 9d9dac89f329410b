// Stand-in for the Moloco ad SDK: what it offers mediation adapters, a logger's settings and the
// load of an ad by its ad unit.
package com.moloco.sdk.adapter

import android.app.Activity
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements

class AdapterLogger(val TAG: String, val isDebugBuild: Boolean)

fun AdLoad.loadAd(
    activity: Activity,
    adFormatType: AdFormatType,
    adUnitId: String,
    userId: String?,
    displayManagerName: String,
    displayManagerVersion: String,
    listener: AdLoad.Listener,
    adOrtbRequestRequirements: NativeAdOrtbRequestRequirements? = null
) = loadAdUnit(listener)

fun FullscreenAd<*>.loadAd(
    activity: Activity,
    adFormatType: AdFormatType,
    adUnitId: String,
    userId: String?,
    displayManagerName: String,
    displayManagerVersion: String,
    loadListener: AdLoad.Listener
) = loadAdUnit(loadListener)
