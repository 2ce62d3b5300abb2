// Stand-in for the game client host's plug-in annotation.
package net.runelite.client.plugins

annotation class PluginDescriptor(
    val name: String,
    val description: String,
    val enabledByDefault: Boolean,
    val hidden: Boolean,
    val developerPlugin: Boolean,
)
