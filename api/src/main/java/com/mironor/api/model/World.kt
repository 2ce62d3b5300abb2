/*
 * Serializable world entry with an id, an address and a player count.
 */
package com.mironor.api.model

import kotlinx.serialization.Serializable

@Serializable
data class World(val id: Int, val address: String, val players: Int)
