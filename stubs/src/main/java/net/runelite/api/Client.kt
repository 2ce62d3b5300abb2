// Stand-in for the game client host's API: only what LauncherComPlugin uses.
package net.runelite.api

interface Client {
    var username: String?
    var password: String?
    var gameState: GameState
}
