// Stand-in for the launcher: a WebSocket server at /client that answers the client's handshake,
// prints the messages it gets and sends the commands typed on standard input to every client.
package stubs

import com.mironor.api.model.LauncherMessage
import com.mironor.api.model.LauncherMessage.In
import com.mironor.api.model.LauncherMessage.Out
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.protobuf.ProtoBuf

class Launcher(port: Int) {
    /** Each message got, with the username of the client it came from. */
    val received = LinkedBlockingQueue<Pair<String, LauncherMessage>>()
    private val sessions = ConcurrentHashMap.newKeySet<WebSocketServerSession>()

    val server = embeddedServer(CIO, port) {
        install(WebSockets) {
            contentConverter = KotlinxWebsocketSerializationConverter(ProtoBuf)
        }
        routing {
            webSocket("/client") {
                try {
                    val handshake = receiveDeserialized<In.HandshakeRequest>()
                    sendSerialized(Out.HandshakeResponse)
                    sessions += this
                    report(handshake.username, handshake)
                    while (true) {
                        report(handshake.username, receiveDeserialized<In>())
                    }
                } catch (e: Exception) {
                    // A client that goes away ends its connection here.
                } finally {
                    sessions -= this
                }
            }
        }
    }

    private fun report(username: String, message: LauncherMessage) {
        println("$username: $message")
        received += username to message
    }

    fun command(name: String) {
        val message: Out = when (name) {
            "logout" -> Out.ForceLogout
            "hide" -> Out.HideWindow
            "login" -> Out.ForceLogin
            else -> return println("Commands: logout, hide, login")
        }
        runBlocking { sessions.forEach { it.sendSerialized(message) } }
    }
}

fun main(args: Array<String>) {
    val launcher = Launcher(args[0].toInt())
    launcher.server.start()
    generateSequence(::readlnOrNull).forEach { launcher.command(it.trim()) }
    launcher.server.stop()
}
