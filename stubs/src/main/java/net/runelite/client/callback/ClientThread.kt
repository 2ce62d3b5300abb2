// Stand-in for the game client host's client thread: this host has no game loop, so the work
// runs at once on the caller's thread.
package net.runelite.client.callback

class ClientThread {
    fun execute(runnable: Runnable) = runnable.run()
}
