/*
 * Ktor resource paths: Worlds.List, nested in Worlds, maps to /worlds/list.
 */
package com.mironor.api.resources

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/worlds")
class Worlds {
    @Serializable
    @Resource("list")
    class List(val parent: Worlds = Worlds())
}
