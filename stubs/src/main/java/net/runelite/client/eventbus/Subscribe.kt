// Stand-in for the game client host: marks a method that EventBus calls with its events.
package net.runelite.client.eventbus

@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe
