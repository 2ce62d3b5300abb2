// Stand-in for the game client that the host runs: it holds the login fields and posts
// GameStateChanged on the bus whenever its game state is set.
package net.runelite.client

import net.runelite.api.Client
import net.runelite.api.GameState
import net.runelite.api.events.GameStateChanged
import net.runelite.client.eventbus.EventBus

class GameClient(private val eventBus: EventBus) : Client {
    override var username: String? = null
    override var password: String? = null
    override var gameState = GameState.STARTING
        set(value) {
            field = value
            eventBus.post(GameStateChanged(value))
        }
}
