package com.google.ads.mediation.moloco

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmobAdapterInitializeLimitTest {
    @Test
    fun failedAttemptsAndLoadsBeforeInitializationUseUpTheAttempts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = AdmobAdapter()
        fun initialize(appKey: String) = adapter.initializeWith(activity, appKey).events.single()

        assertEquals("initialization failed: Initialization failed as there was no `appKey` sent in the `parameter`", initialize(""))
        assertEquals("initialization failed: Invalid app key: ' '", initialize(" "))

        // Each load fails, and the first of them starts the third attempt.
        assertEquals(List(4) { "failure 101: Sdk was not initialized" },
            adapter.loadAll(activity, serverParameters("label" to "unit")).map { it.events.single() })

        assertEquals("initialization failed: Max Moloco SDK initialization retries reached - 3", initialize("KEY"))
    }
}
