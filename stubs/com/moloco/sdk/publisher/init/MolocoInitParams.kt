// Stand-in for the Moloco ad SDK: what initialization is given.
package com.moloco.sdk.publisher.init

import android.content.Context

class MolocoInitParams(val appContext: Context, val appKey: String)
