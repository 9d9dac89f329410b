// Stand-in for the mobile ads SDK (the host): the image type of a native ad's assets.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable
import android.net.Uri

abstract class NativeAd {
    abstract class Image {
        abstract fun getDrawable(): Drawable
        abstract fun getUri(): Uri
        abstract fun getScale(): Double
    }
}
