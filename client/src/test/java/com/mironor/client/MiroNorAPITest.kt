/*
 * Checks that lookupWorlds drops a repeated world: the stub tracker serves three entries, two of
 * them equal, and the result must equal the two-element set.
 */
package com.mironor.client

import com.mironor.api.model.World
import kotlin.test.Test
import kotlin.test.assertEquals
import stubs.worldTracker

class MiroNorAPITest {
    @Test
    fun `lookupWorlds returns each world once`() {
        val world = World(1, "one.example", 10)
        val other = World(2, "two.example", 0)
        System.setProperty("worldtracker.host", "localhost")
        val tracker = worldTracker(listOf(world, other, world)).start()
        assertEquals(setOf(world, other), MiroNorAPI.lookupWorlds())
        tracker.stop()
    }
}
