// Stand-in for Fabric API's ServerLifecycleEvents: server started and stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

class ServerLifecycleEvents {
    fun interface ServerStarted {
        fun onServerStarted(server: MinecraftServer)
    }

    fun interface ServerStopped {
        fun onServerStopped(server: MinecraftServer)
    }

    /**
     * Only these two; Fabric also has starting and stopping events.
     */
    companion object {
        val SERVER_STARTED = Event<ServerStarted>()
        val SERVER_STOPPED = Event<ServerStopped>()
    }
}
