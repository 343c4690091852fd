// Stand-in for the host's start: loads the mod that fabric.mod.json names, fires command registration and
// server start, then takes console lines as an operator player's commands ("/...") or chat; "stop" or the
// end of input fires server stop.
package net.minecraft.server

import com.google.gson.JsonParser
import com.mojang.brigadier.CommandDispatcher
import java.io.File
import kotlin.system.exitProcess
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2556
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_7157
import net.minecraft.class_7471

class ConsoleServer {
    val server = MinecraftServer(File(".").absoluteFile)
    val dispatcher = CommandDispatcher<class_2168>()
    val player = class_3222()

    /** Creates and initializes the mod's `main` entrypoints, registers commands and starts the server. */
    fun start() {
        val mod = JsonParser.parseString(javaClass.getResource("/fabric.mod.json")!!.readText()).asJsonObject
        // Only plain class-name entries work here; Fabric also takes objects with an adapter and a
        // value.
        for (entry in mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            (Class.forName(entry.asString).getDeclaredConstructor().newInstance() as ModInitializer).onInitialize()
        }
        CommandRegistrationCallback.EVENT.listeners.forEach { it.register(dispatcher, class_7157(), class_2170.class_5364.field_25421) }
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach { it.onServerStarted(server) }
    }

    /** Runs [line] as the player's command when it starts with "/", at permission [level]; else as the player's chat. */
    fun input(line: String, level: Int = 4) {
        // An unknown command throws here; a real server reports it to the player.
        if (line.startsWith("/")) dispatcher.execute(line.substring(1), class_2168(level, player)) else chat(line)
    }

    /** Fires the player's chat message [text]. */
    fun chat(text: String) = ServerMessageEvents.CHAT_MESSAGE.listeners.forEach {
        it.onChatMessage(class_7471(class_2561.method_43470(text)), player, class_2556.class_7602())
    }

    /** Stops the server, then waits (ten seconds at most) until the other threads have been idle for half a second. */
    fun stop() {
        ServerLifecycleEvents.SERVER_STOPPED.listeners.forEach { it.onServerStopped(server) }
        var idle = 0
        for (wait in 1..100) {
            val busy = Thread.getAllStackTraces().keys.any { !it.isDaemon && it != Thread.currentThread() && it.state == Thread.State.RUNNABLE }
            idle = if (busy) 0 else idle + 1
            if (idle == 5) return
            Thread.sleep(100)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val console = ConsoleServer()
            console.start()
            while (true) {
                val line = readLine()?.trim()
                if (line == null || line == "stop") break
                if (line.isNotEmpty()) try { console.input(line) } catch (e: Exception) { println(e.message) }
            }
            console.stop()
            exitProcess(0)
        }
    }
}
