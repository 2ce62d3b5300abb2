// Stand-in for the game client host's API: only the states LauncherComPlugin uses.
package net.runelite.api

enum class GameState(val state: Int) {
    STARTING(0),
    LOGIN_SCREEN(1),
    LOGGING_IN(2),
}
