package com.google.ads.mediation.moloco

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdmobAdapterInitializeLimitTest {
    @Test
    fun failedAttemptsAndLoadsBeforeInitializationUseUpTheAttempts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = AdmobAdapter()
        fun initialize(appKey: String) = adapter.initializeWith(activity, appKey).events.single()
        fun loadAll() = adapter.loadAll(activity, serverParameters("label" to "unit")).map { it.events.single() }

        // Loads while an attempt is pending fail but wait for it, using up no attempt of their own.
        val pending = adapter.initializeWith(activity, " ", waitForCompletion = false)
        assertEquals(List(4) { "failure 101: Sdk was not initialized" }, loadAll())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("initialization failed: Invalid app key: ' '"), pending.events)

        assertEquals("initialization failed: Initialization failed as there was no `appKey` sent in the `parameter`", initialize(""))

        // Each load fails, and the first of them starts the third attempt.
        assertEquals(List(4) { "failure 101: Sdk was not initialized" }, loadAll())

        assertEquals("initialization failed: Max Moloco SDK initialization retries reached - 3", initialize("KEY"))
    }
}
