/*
 * Reads launcher-supplied arguments at startup and, when both username and token are present,
 * stores them and may open a connection to the launcher's com server. Every later game state
 * change is forwarded over that connection. The move from STARTING to LOGIN_SCREEN triggers a
 * login on the client thread, using the token as the password. previousGameState is updated after
 * each event, so the login fires only on that transition.
 */
package com.mironor.client.plugins.launcher

import com.google.inject.Inject
import com.google.inject.name.Named
import com.mironor.api.model.LauncherMessage
import com.mironor.client.LauncherComClient
import joptsimple.OptionSet
import net.runelite.api.Client
import net.runelite.api.GameState
import net.runelite.api.events.GameStateChanged
import net.runelite.client.callback.ClientThread
import net.runelite.client.eventbus.Subscribe
import net.runelite.client.plugins.Plugin
import net.runelite.client.plugins.PluginDescriptor
import org.slf4j.LoggerFactory

@PluginDescriptor(
    name = "MiroNor Launcher Com",
    description = "Manages communication between the launcher and the client.",
    enabledByDefault = true,
    hidden = true,
    developerPlugin = false,
)
class LauncherComPlugin : Plugin() {
    companion object {
        private val logger = LoggerFactory.getLogger(LauncherComPlugin::class.java)
    }

    @Inject
    lateinit var client: Client

    @Inject
    lateinit var clientThread: ClientThread

    @Inject
    @Named("clientArgs")
    lateinit var clientArgs: OptionSet

    private var previousGameState: GameState? = null
    private var credentials: Pair<String, String>? = null
    private var launcherComClient: LauncherComClient? = null

    /**
     * Credentials gate everything else. If either argument is missing, nothing is stored and
     * onGameStateChanged returns at once. The launcher connection is optional: a missing host or a
     * non-numeric port ("abc" becomes null through toIntOrNull) leaves only auto login active.
     */
    override fun startUp() {
        val username = clientArgs.valueOf("username")?.toString()
        val token = clientArgs.valueOf("token")?.toString()

        if (username == null || token == null) {
            logger.info("Auto login disabled because `username` or `token` is null")
            return
        }

        credentials = Pair(username, token)
        logger.info("Auto login enabled for user: $username")

        val launcherComHost = clientArgs.valueOf("com_server_host")?.toString()
        val launcherComPort = clientArgs.valueOf("com_server_port")?.toString()?.toIntOrNull()

        if (launcherComHost == null || launcherComPort == null) {
            logger.info("Could not establish com with launcer because `launcherComHost` or `launcherComPort` is null")
        } else {
            launcherComClient = LauncherComClient(launcherComHost, launcherComPort, username)
            launcherComClient?.start()
        }
    }

    override fun shutDown() {
        super.shutDown()
        launcherComClient?.stop()
    }

    @Subscribe
    private fun onGameStateChanged(ev: GameStateChanged) {
        val credentials = this.credentials ?: return

        launcherComClient?.sendMessage(LauncherMessage.In.ClientState.of(ev.gameState.state))

        // STARTING followed by LOGIN_SCREEN logs in. A later return to LOGIN_SCREEN from any other
        // previous state does not.
        if (wasStarting() && ev.gameState == GameState.LOGIN_SCREEN) {
            val (username, token) = credentials
            logger.info("Logging in with credentials: $username")
            // Username and password are assigned before gameState becomes LOGGING_IN, so the
            // attempt starts with them already set.
            clientThread.execute {
                client.username = username
                client.password = token
                client.gameState = GameState.LOGGING_IN
            }
        }

        // Recorded after the check, so wasStarting sees the state from before this event.
        previousGameState = ev.gameState
    }

    private fun wasStarting() = previousGameState == GameState.STARTING
}
