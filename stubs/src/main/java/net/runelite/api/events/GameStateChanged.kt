// Stand-in for the game client host's event, posted when the game state is set.
package net.runelite.api.events

import net.runelite.api.GameState

class GameStateChanged(val gameState: GameState)
