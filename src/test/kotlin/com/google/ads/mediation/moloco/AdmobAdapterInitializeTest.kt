/*
 * Checks initialization against the stub SDK and how the adapter turns version strings into three
 * numbers.
 */
package com.google.ads.mediation.moloco

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdmobAdapterInitializeTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun initializeSucceedsAndLaterAdaptersSucceedAtOnce() {
        assertEquals(listOf("initialized"), AdmobAdapter().initializeWith(context, "KEY").events)

        // Once the SDK is up, a later adapter does not read its configurations at all.
        val later = Recorder<Unit, Unit>()
        // No configurations are passed and the looper is not idled: the SDK is already initialized
        // by the first line, so success must come at once.
        AdmobAdapter().initialize(context, later, mutableListOf())
        assertEquals(listOf("initialized"), later.events)
    }

    @Test
    fun versionStringsBecomeMajorMinorMicro() {
        fun sdkVersion(version: String) = AdmobAdapter.run {
            SDK_VERSION = version
            AdmobAdapter().getSDKVersionInfo().run { "$majorVersion.$minorVersion.$microVersion" }
        }

        AdmobAdapter().getVersionInfo().run { assertEquals("2.1.100", "$majorVersion.$minorVersion.$microVersion") }
        assertEquals("3.5.0", sdkVersion("3.5.0"))
        // A suffix after the third number is dropped, and a string with only two numbers falls
        // back to 0.0.0.
        assertEquals("3.6.2", sdkVersion("3.6.2-beta.1"))
        assertEquals("0.0.0", sdkVersion("3.5"))
    }
}
