// Stand-in for ktor-client-resources, which the registry here does not serve: only the client
// plugin and the get that MiroNorAPI calls. The path is built by ktor-resources' href.
package io.ktor.client.plugins.resources

import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.resources.href
import io.ktor.resources.serialization.ResourcesFormat

val Resources = createClientPlugin("Resources") {}

suspend inline fun <reified T : Any> HttpClient.get(resource: T): HttpResponse {
    plugin(Resources)
    return get { href(ResourcesFormat(), resource, url) }
}
