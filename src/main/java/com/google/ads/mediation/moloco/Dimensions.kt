package com.google.ads.mediation.moloco

import android.content.res.Resources

/** Density-independent pixels to pixels, by the display's density. */
internal val Int.toPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
