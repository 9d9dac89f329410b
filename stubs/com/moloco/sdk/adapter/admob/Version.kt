// Stand-in for the Moloco ad SDK: its version as the adapter reports it.
package com.moloco.sdk.adapter.admob

object Version {
    const val admobSdkVersion = "1.0.0"
}
