/*
 * Runs startClient against the stub Launcher over a local WebSocket and checks what the launcher
 * receives and how the client's login fields and game state change. Each test starts its own
 * Launcher on a port found free beforehand, and awaitAll drains the launcher's queue until the
 * expected messages have come.
 */
package com.mironor.example

import com.mironor.api.model.LauncherMessage
import com.mironor.api.model.LauncherMessage.In.ClientState
import com.mironor.api.model.LauncherMessage.In.HandshakeRequest
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import net.runelite.api.GameState.LOGGING_IN
import net.runelite.api.GameState.LOGIN_SCREEN
import net.runelite.api.GameState.STARTING
import stubs.Launcher

class LauncherLinkTest {
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once so the
     * Launcher can bind that port later.
     */
    private val port = ServerSocket(0).use { it.localPort }

    private fun startLauncher() = Launcher(port).also { it.server.start() }

    /**
     * A null token drops both --token and its value through listOfNotNull, and port takes any
     * value, so a non-number such as "x" can be passed.
     */
    private fun args(port: Any = this.port, token: String? = "secret") =
        listOfNotNull("--username", "alice", token?.let { "--token" }, token, "--com_server_host", "localhost", "--com_server_port", "$port")
            .toTypedArray()

    /** Waits until the launcher has got each of [expected] from alice, none of them twice. */
    private fun Launcher.awaitAll(vararg expected: LauncherMessage) {
        val got = mutableSetOf<LauncherMessage>()
        // One 10-second budget covers every poll, so each poll waits only for the time still left.
        val deadline = System.currentTimeMillis() + 10_000
        while (!got.containsAll(expected.toList())) {
            // poll returns null on timeout, which fails with the messages seen so far; once the
            // deadline has passed, the negative wait makes poll return at once.
            val (username, message) = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: fail("The launcher got only $got")
            assertEquals("alice", username)
            // Messages that were not asked for are accepted, but add returns false for a repeat,
            // so any duplicate fails.
            assertTrue(got.add(message), "$message came twice")
        }
    }

    @Test
    fun `reports the handshake and each state, logs in once and stays linked through commands`() {
        val launcher = startLauncher()
        val (plugin, client) = startClient(args())
        // LOGGING_IN is never set by the test, so the plug-in moves the client into login on its
        // own.
        launcher.awaitAll(HandshakeRequest("alice"), ClientState(STARTING.state), ClientState(LOGIN_SCREEN.state), ClientState(LOGGING_IN.state))
        assertEquals(listOf("alice", "secret", LOGGING_IN), listOf(client.username, client.password, client.gameState))

        client.gameState = LOGIN_SCREEN
        launcher.awaitAll(ClientState(LOGIN_SCREEN.state))
        assertEquals(LOGIN_SCREEN, client.gameState)

        launcher.command("hide")
        launcher.command("login")
        // Gives the hide and login commands time to reach the client before the next state is set,
        // which must still be reported.
        Thread.sleep(1000)
        client.gameState = STARTING
        launcher.awaitAll(ClientState(STARTING.state))
        plugin.shutDown()
    }

    @Test
    fun `without a token there is no login and no link, with a bad port the login still happens`() {
        val launcher = startLauncher()
        val (noToken, notLoggedIn) = startClient(args(token = null))
        val (badPort, loggedIn) = startClient(args(port = "x"))
        // Nothing can be awaited here, so a fixed wait gives both clients time to act before the
        // negative checks.
        Thread.sleep(2500)
        assertTrue(launcher.received.isEmpty())
        assertNull(notLoggedIn.username)
        assertEquals(LOGIN_SCREEN, notLoggedIn.gameState)
        assertEquals(listOf("alice", "secret", LOGGING_IN), listOf(loggedIn.username, loggedIn.password, loggedIn.gameState))
        noToken.shutDown()
        badPort.shutDown()
    }

    @Test
    fun `a launcher that starts after the client, or starts again, gets the handshake and later states`() {
        val (plugin, client) = startClient(args())
        // The client starts with no launcher listening, so it has to keep trying until the
        // launcher started next accepts it.
        Thread.sleep(1500)
        val launcher = startLauncher()
        // LOGGING_IN was reached before this launcher existed, so the state is reported after a
        // late handshake.
        launcher.awaitAll(HandshakeRequest("alice"), ClientState(LOGGING_IN.state))
        // The state set while the link is down may be lost; the restarted launcher only needs a
        // new handshake and the later STARTING.
        launcher.server.stop()
        client.gameState = LOGIN_SCREEN
        val restarted = startLauncher()
        restarted.awaitAll(HandshakeRequest("alice"))
        client.gameState = STARTING
        restarted.awaitAll(ClientState(STARTING.state))
        plugin.shutDown()
    }

    @Test
    fun `the launcher's logout ends the client process with status 0`() {
        val launcher = startLauncher()
        val java = System.getProperty("java.home") + "/bin/java"
        // Runs LauncherLink's main in its own JVM with the same classpath, since the logout should
        // end that whole process; its output is discarded.
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.mironor.example.LauncherLinkKt", *args())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        launcher.awaitAll(HandshakeRequest("alice"))
        launcher.command("logout")
        // waitFor returns false if the child is still alive after 10 seconds.
        assertTrue(child.waitFor(10, TimeUnit.SECONDS))
        assertEquals(0, child.exitValue())
    }
}
