package com.brinelin.vidLight

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** The app moves itself from the splash to Home, which opens the paywall once on a first launch. */
    @Test
    fun splashMovesOnToHome() {
        val passed = AppStart.run(maxSteps = 200).map { it.javaClass.simpleName }
        assertEquals(listOf("SplashActivity", "HomeActivity", "GetVipActivity"), passed)
    }
}
