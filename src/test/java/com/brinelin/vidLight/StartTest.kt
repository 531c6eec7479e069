package com.brinelin.vidLight

import androidx.recyclerview.widget.RecyclerView
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.model.FeatureVideoModel
import com.brinelin.vidLight.ui.activity.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Other tests read the bundled config: the one the server sent is dropped again. */
    @After
    fun bundledConfig() {
        AppConfigManager.clearConfig()
        AppConfigManager.appConfigBean = null
    }

    /** The names of the videos that Home's first inspiration card opens. */
    private fun inspirationNames(home: HomeActivity): List<String> {
        home.findViewById<RecyclerView>(R.id.rv_inspirations).getChildAt(0).performClick()
        @Suppress("UNCHECKED_CAST")
        val videos = shadowOf(home).nextStartedActivity.getSerializableExtra("feature_video_list") as List<FeatureVideoModel>
        return videos.map { it.name }
    }

    /**
     * The app moves itself from the splash to Home, which opens the paywall once on a first launch.
     * No config server answers, so Home shows the bundled config's inspiration.
     */
    @Test
    fun splashMovesOnToHome() {
        val passed = AppStart.run(maxSteps = 200)
        assertEquals(listOf("SplashActivity", "HomeActivity", "GetVipActivity"), passed.map { it.javaClass.simpleName })
        assertEquals(listOf("Hearts", "Rain", "Sparkle", "Snow"), inspirationNames(passed[1] as HomeActivity))
    }

    /** The splash fetches the config server's config: it is stored, and Home shows its inspiration. */
    @Test
    fun splashStoresServerConfigForHome() {
        val server = EditorHost.server()
        try {
            val home = AppStart.run(maxSteps = 200)[1] as HomeActivity
            assertEquals("Server Hearts", inspirationNames(home)[0])
            assertEquals("Server Hearts", AppConfigManager.buildConfig().homesource_config!!.items[0].name)
        } finally {
            server.stop()
        }
    }
}
