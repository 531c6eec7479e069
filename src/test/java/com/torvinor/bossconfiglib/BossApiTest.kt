/*
 * Starts a content server over the files under src/test/resources/content, fetches the vidLight
 * config from its base URL through BossApi, and checks the first home-source item's name in the
 * first value emitted.
 */
package com.torvinor.bossconfiglib

import com.brinelin.vidLight.common.config.AppConfigBean
import contentserver.ContentServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class BossApiTest {

    /** POST conf to the content server stand-in: its answer becomes an AppConfigBean. */
    @Test
    fun getConfigParsesTheServersAnswer() {
        val server = ContentServer(File("src/test/resources/content")).apply { start() }
        try {
            val config = BossApi<AppConfigBean>(server.baseUrl, false)
                .getConfig(BossParams("vidLight", "1.0", "release", "config"), AppConfigBean::class.java)
                .blockingFirst()
            assertEquals("Server Hearts", config.homesource_config!!.items[0].name)
        } finally {
            // Runs even when the fetch or the assertion throws, so the server is always stopped.
            server.stop()
        }
    }
}
