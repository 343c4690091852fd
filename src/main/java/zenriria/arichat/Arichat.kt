/*
 * Fabric entry point that points the config at arichat.json, hooks the /ari commands and server
 * events, then loads the config. Server start records the world folder and starts automations;
 * server stop ends them. Player chat that passes the checks is queued onto
 * HeadlessAutomation.browserQueue, whose task relays it through ChatConnector and sends the reply
 * back to the sender.
 */
package zenriria.arichat

import java.nio.file.Path

import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.handler.ChatConnector
import zenriria.arichat.config.ArichatConfig
import zenriria.arichat.config.ConfigHandler

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2556
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_7471
import net.minecraft.server.MinecraftServer

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Arichat : ModInitializer {
    companion object {
        val logger: Logger = LoggerFactory.getLogger("arichat")
        /**
         * Both folders stay null until onInitialize and SERVER_STARTED assign them.
         */
        var gameFolder: Path? = null
        var worldFolder: Path? = null
    }

    override fun onInitialize() {
        gameFolder = FabricLoader.getInstance().gameDir
        ArichatConfig.configFile = FabricLoader.getInstance().configDir.resolve("arichat.json")
       CommandRegistrationCallback.EVENT.register { dispatcher, registryAccess, environment ->
           ArichatCommands.register(
                dispatcher, registryAccess,
                environment
            )
        }

        registerEvents()
        ConfigHandler.loadConfig()
    }

    private fun registerEvents() {
        ServerLifecycleEvents.SERVER_STARTED.register(ServerLifecycleEvents.ServerStarted { server: MinecraftServer ->
            worldFolder = server.method_3831().toPath()
            ArichatAPI.startAutomations()
        })
        ServerLifecycleEvents.SERVER_STOPPED.register(ServerLifecycleEvents.ServerStopped { server: MinecraftServer ->
            logger.info("stop" + server)
            ArichatAPI.stopAutomations()
        })
        ServerMessageEvents.CHAT_MESSAGE.register(ServerMessageEvents.ChatMessage { message: class_7471?, sender: class_3222?, params: class_2556.class_7602? ->
            if (!ArichatConfig.chatmod) return@ChatMessage
            if(HeadlessAutomation.chatID.isEmpty())return@ChatMessage
            // When message is null, toString yields the text null, which passes this check.
            if(message?.method_46291()?.string.toString().startsWith("/"))return@ChatMessage
            // The relay runs only when the queue's consumer takes this task, so current's name is
            // read at that moment, not when the message arrived.
            HeadlessAutomation.browserQueue.add(Runnable {
                val response = ChatConnector.sendMessage(message?.method_46291()?.string,HeadlessAutomation.chatID)
                // With no current character the prefix shows null as the name.
                if (sender != null) sender.method_43496(class_2561.method_43470("§6§l<"+HeadlessAutomation.current?.name+">:§r "+response))
            })
        })
    }
}
