// Stand-in for the world tracker: serves the world list, read from the JSON file named as its
// argument, on port 8080.
package stubs

import com.mironor.api.model.World
import com.mironor.api.resources.Worlds
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.resources.Resources
import io.ktor.server.resources.get
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import java.io.File
import kotlinx.serialization.json.Json

fun worldTracker(worlds: List<World>) = embeddedServer(CIO, 8080) {
    install(ContentNegotiation) { json() }
    install(Resources)
    routing {
        get<Worlds.List> { call.respond(worlds) }
    }
}

fun main(args: Array<String>) {
    worldTracker(Json.decodeFromString<List<World>>(File(args[0]).readText())).start(wait = true)
}
