// Stand-in for the game client host's plug-in base class.
package net.runelite.client.plugins

abstract class Plugin {
    open fun startUp() {}

    open fun shutDown() {}
}
