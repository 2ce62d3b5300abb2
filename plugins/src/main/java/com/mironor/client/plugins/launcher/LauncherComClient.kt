/*
 * Keeps a WebSocket connection to a launcher at the given host and port on path "/client",
 * exchanging ProtoBuf-encoded LauncherMessage values. start launches connect on an IO scope.
 * connect sends a handshake with the username, waits up to one second for the reply, publishes the
 * session and holds it open; once the session ends, reconnect clears it and retries after a
 * second. sendMessage waits for a published session before sending. stop cancels the scope, clears
 * the session and closes the HTTP client.
 */
package com.mironor.client.plugins.launcher

import com.mironor.api.model.LauncherMessage
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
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
import kotlin.time.Duration.Companion.seconds

@ExperimentalSerializationApi
class LauncherComClient(
    private val host: String,
    private val port: Int,
    private val username: String
) {
    internal val logger: Logger = LoggerFactory.getLogger(LauncherComClient::class.java)

    /**
     * The converter makes sendSerialized and receiveDeserialized encode frames as ProtoBuf binary.
     */
    private val client = HttpClient(CIO) {
        install(WebSockets) {
            contentConverter = KotlinxWebsocketSerializationConverter(ProtoBuf)
        }
    }

    // A send that fails does not cancel the other sends or the connection.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Null means no handshaken session is available; connect and stop write it, and sendMessage
     * reads it.
     */
    private val session = MutableStateFlow<DefaultClientWebSocketSession?>(null)

    fun start() {
        scope.launch { connect() }
    }

    private suspend fun connect() {
        try {
            // webSocket suspends until the block returns and the session closes, so the reconnect
            // after it runs only once the connection has ended.
            client.webSocket(HttpMethod.Get, host, port, "/client") {
                logger.info("WebSocket session established to $host")

                sendSerialized(LauncherMessage.In.HandshakeRequest(username))

                logger.info("Sent handshake request for $username")

                // If no reply arrives within one second, withTimeout throws, the block exits, and
                // the catch below schedules a reconnect.
                withTimeout(1.seconds) {
                    // The reply is only logged; its content is not inspected.
                    val result = receiveDeserialized<LauncherMessage.Out.HandshakeResponse>()

                    logger.info("Received handshake response: $result")
                }

                // This is set only after a successful handshake, so sendMessage waits until then.
                session.value = this

                // The block, and the session with it, stays open until the launcher closes it.
                closeReason.await()
            }

            reconnect()
        } catch (e: Exception) {
            // Any failure to connect or handshake lands here and leads to another attempt.
            logger.error("WebSocket session failed: ${e.localizedMessage}")

            reconnect()
        }
    }

    // Waits a second, then tries to connect again
    private suspend fun reconnect() {
        // A closed session is no longer handed to sendMessage.
        session.value = null

        delay(1.seconds)

        connect()
    }

    fun stop() {
        // Cancelling the scope also ends sendMessage coroutines still waiting for a session.
        scope.cancel()

        session.value = null

        client.close()
    }

    /**
     * Returns at once; each call sends in its own coroutine, so sends from separate calls have no
     * guaranteed order.
     */
    fun sendMessage(message: LauncherMessage.In) {
        scope.launch {
            if (session.value == null) {
                logger.error("Session not established yet, waiting for it before sending message...")
                // This suspends until start's connect publishes a session.
                session.first { it != null }
            }

            // The value is read again because the session may have been cleared between the wait
            // and this send.
            session.value
                ?.sendSerialized(message)
                ?: logger.error("Session not established yet, cannot send message $message")

            logger.info("Sent message $message")
        }
    }
}
