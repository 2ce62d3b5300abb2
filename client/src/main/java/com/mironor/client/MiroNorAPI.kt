/*
 * Fetches the set of worlds from a remote HTTP service through one shared Ktor client and blocks
 * the caller until the JSON reply is decoded.
 */
package com.mironor.client

import com.mironor.api.model.World
import com.mironor.api.resources.Worlds
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.plugins.resources.get
import io.ktor.http.URLProtocol
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking

object MiroNorAPI {

    private val client = HttpClient(CIO) {
        install(Logging) {
            // BODY logs full request and response bodies, not just headers.
            level = LogLevel.BODY
        }

        install(ContentNegotiation) {
            json()
        }

        install(Resources)

        defaultRequest {
            // The host can be overridden with the worldtracker.host system property, but port 8080
            // and plain HTTP are fixed.
            host = System.getProperty("worldtracker.host", "api.worldtracker.example")
            port = 8080

            url {
                protocol = URLProtocol.HTTP
            }
        }
    }

    /**
     * runBlocking holds the calling thread until the response arrives, and network or decoding
     * errors surface as exceptions here.
     */
    fun lookupWorlds(): Set<World> = runBlocking {
        client.get(Worlds.List()).body<Set<World>>()
    }

}
