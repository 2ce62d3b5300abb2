package com.mironor.api.model

import kotlinx.serialization.Serializable

/**
 * Messages between the client and the launcher: [In] goes to the launcher, [Out] comes from it.
 */
@Serializable
sealed class LauncherMessage {

    /**
     * Subtypes of In and Out travel with their type encoded. The launcher decodes In and the
     * client decodes Out, so adding a subtype changes both ends.
     */
    @Serializable
    sealed class In : LauncherMessage() {
        @Serializable
        data class HandshakeRequest(val username: String) : In()

        /** Carries the client's game state number. */
        @Serializable
        data class ClientState(val state: Int) : In() {
            companion object {
                /**
                 * This only calls the constructor. The plug-in builds each state message through
                 * it.
                 */
                fun of(state: Int) = ClientState(state)
            }
        }
    }

    @Serializable
    sealed class Out : LauncherMessage() {
        @Serializable
        data object HandshakeResponse : Out()

        @Serializable
        data object ForceLogout : Out()

        @Serializable
        data object HideWindow : Out()

        @Serializable
        data object ForceLogin : Out()
    }
}
