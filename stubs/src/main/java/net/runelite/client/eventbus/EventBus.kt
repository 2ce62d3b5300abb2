// Stand-in for the game client host's event bus: posts an event to each registered @Subscribe
// method, private ones included, whose parameter takes it.
package net.runelite.client.eventbus

import java.lang.reflect.Method

class EventBus {
    private val subscribers = mutableListOf<Pair<Any, Method>>()

    fun register(subscriber: Any) {
        subscriber.javaClass.declaredMethods
            .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterCount == 1 }
            .forEach { it.isAccessible = true; subscribers += subscriber to it }
    }

    fun post(event: Any) {
        subscribers.filter { (_, method) -> method.parameterTypes[0].isInstance(event) }
            .forEach { (subscriber, method) -> method.invoke(subscriber, event) }
    }
}
