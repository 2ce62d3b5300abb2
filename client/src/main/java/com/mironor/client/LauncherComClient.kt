/*
 * Keeps a WebSocket link to a launcher at host and port on path "/client", exchanging
 * LauncherMessage values encoded with ProtoBuf. start launches connect, which opens the session,
 * sends a handshake request carrying the username, waits for the answer, then publishes the
 * session in a state flow and starts a listener loop. A failure in connect, or the end of the
 * listener loop, goes to reconnect, which clears the session, waits a second and calls connect
 * again. The cycle repeats until stop cancels the scope. sendMessage may be called before a
 * session exists, because its coroutine suspends on the state flow.
 */
package com.mironor.client

import com.mironor.api.model.LauncherMessage
import com.mironor.api.model.LauncherMessage.In
import com.mironor.api.model.LauncherMessage.Out
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.protobuf.ProtoBuf
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@ExperimentalSerializationApi
class LauncherComClient(
    private val host: String,
    private val port: Int,
    private val username: String,
) {
    val logger: Logger = LoggerFactory.getLogger(LauncherComClient::class.java)
    private val client = HttpClient(CIO) {
        install(WebSockets) {
            // With this converter, sendSerialized and receiveDeserialized turn frames into and out
            // of ProtoBuf-encoded objects.
            contentConverter = KotlinxWebsocketSerializationConverter(ProtoBuf.Default)
        }
    }

    /**
     * Network calls and the listener loop run on the IO dispatcher, off the caller's thread. A send
     * that fails does not cancel the others or the listener.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds a value only while a session that has passed the handshake is open. connect sets it,
     * and reconnect and stop clear it to null.
     */
    private val session = MutableStateFlow<DefaultClientWebSocketSession?>(null)

    fun start() {
        scope.launch {
            connect()
        }
    }

    private suspend fun connect() {
        try {
            val session = client.webSocketSession(
                method = HttpMethod.Get,
                host = host,
                port = port,
                path = "/client"
            )
            logger.info("WebSocket session established to $host")
            session.sendSerialized(LauncherMessage.In.HandshakeRequest(username))
            logger.info("Sent handshake request for $username")
            // The launcher has one second to answer the handshake
            withTimeout(1.seconds) {
                // The answer is only logged. A timeout throws TimeoutCancellationException, which
                // is an Exception, so it lands in the catch below and triggers reconnect, as any
                // failed receive here does.
                val response = session.receiveDeserialized<Out.HandshakeResponse>()
                logger.info("Received handshake response: $response")
            }
            // The session is published only after the handshake answer arrives, so sendMessage
            // waits until then.
            this.session.value = session
            // This launches its own coroutine and returns at once, so connect finishes while the
            // loop keeps running.
            listenForServerMessages(session)
        } catch (e: Exception) {
            logger.error("WebSocket session failed: ${e.localizedMessage}")
            reconnect()
        }
    }

    private fun listenForServerMessages(session: DefaultClientWebSocketSession) {
        scope.launch {
            // The loop ends only when the incoming channel closes. A failed receive on an open
            // channel is logged and retried after a pause.
            while (!session.incoming.isClosedForReceive) {
                try {
                    val messageFromLauncher = session.receiveDeserialized<Out>()
                    if (messageFromLauncher is Out.ForceLogout) {
                        logger.info("Received force logout message, stopping client...")
                        // stop cancels this coroutine's scope, but stop and exitProcess do not
                        // suspend, so the process still exits.
                        stop()
                        exitProcess(0)
                    } else if (messageFromLauncher is Out.HideWindow) {
                        // Only logged, with no further action taken.
                        logger.info("Received hide window message, hiding window...")
                    } else if (messageFromLauncher is Out.ForceLogin) {
                        logger.info("Received force login message, logging in...")
                    } else {
                        logger.info("Received message from launcher: $messageFromLauncher")
                    }
                } catch (e: Exception) {
                    logger.error("Failed to receive message from launcher: ${e.localizedMessage}")
                    logger.error("Pausing for a second...")
                    // The delay is cancellable, so stop ends this pause.
                    delay(1.seconds)
                }
            }
            // The launcher closed the link or the network dropped: connect again.
            reconnect()
        }
    }

    private suspend fun reconnect() {
        // A closed session is no longer handed to sendMessage.
        session.value = null
        delay(1.seconds)
        connect()
    }

    fun stop() {
        // This also cancels any sendMessage coroutines still waiting on the flow, so their
        // messages are dropped.
        scope.cancel()
        session.value?.cancel()
        session.value = null
        client.close()
    }

    fun sendMessage(message: In) {
        scope.launch {
            // With no session yet, this coroutine waits for the one that start's connect publishes.
            if (session.value == null) {
                logger.error("Session not established yet, waiting for it before sending message...")
                // first returns once connect publishes a session. A reconnect could clear it again
                // before the next line, which the elvis branch then logs.
                session.first { it != null }
            }
            session.value?.sendSerialized(message) ?: logger.error("Session not established yet, cannot send message $message")
            logger.info("Sent message $message")
        }
    }
}
