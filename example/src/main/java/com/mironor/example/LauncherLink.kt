package com.mironor.example

import com.google.inject.Guice
import com.google.inject.Module
import com.google.inject.name.Names
import com.mironor.client.plugins.launcher.LauncherComPlugin
import joptsimple.OptionParser
import joptsimple.OptionSet
import net.runelite.api.Client
import net.runelite.api.GameState
import net.runelite.client.GameClient
import net.runelite.client.eventbus.EventBus

/**
 * Does the host's part for LauncherComPlugin: parses the client's options, injects and starts the
 * plug-in, then takes the game client to the login screen.
 */
fun startClient(args: Array<String>): Pair<LauncherComPlugin, GameClient> {
    val parser = OptionParser()
    // Each option takes a value. For an option that is not passed, valueOf returns null, which the
    // plug-in treats as missing.
    listOf("username", "token", "com_server_host", "com_server_port").forEach { parser.accepts(it).withRequiredArg() }
    val options = parser.parse(*args)
    val eventBus = EventBus()
    val client = GameClient(eventBus)
    val injector = Guice.createInjector(Module { binder ->
        binder.bind(Client::class.java).toInstance(client)
        // This fills the plug-in's field that is injected under the name clientArgs.
        binder.bind(OptionSet::class.java).annotatedWith(Names.named("clientArgs")).toInstance(options)
    })
    val plugin = injector.getInstance(LauncherComPlugin::class.java)
    // The plug-in is registered before startUp and before the state changes below, so both events
    // reach onGameStateChanged.
    eventBus.register(plugin)
    plugin.startUp()
    // Setting STARTING and then LOGIN_SCREEN posts the pair of events that triggers the plug-in's
    // auto login.
    client.gameState = GameState.STARTING
    client.gameState = GameState.LOGIN_SCREEN
    return plugin to client
}

/** Runs until standard input ends. */
fun main(args: Array<String>) {
    val (plugin, _) = startClient(args)
    while (readlnOrNull() != null) {
        // Keeps the client running.
    }
    plugin.shutDown()
}
