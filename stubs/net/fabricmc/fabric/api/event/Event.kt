// Stand-in for Fabric API's Event: keeps the registered listeners for the host to call.
package net.fabricmc.fabric.api.event

class Event<T> {
    val listeners = ArrayList<T>()

    fun register(listener: T) {
        listeners.add(listener)
    }
}
