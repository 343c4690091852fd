// Stand-in for Fabric API's ServerMessageEvents: a player's chat message.
package net.fabricmc.fabric.api.message.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2556
import net.minecraft.class_3222
import net.minecraft.class_7471

class ServerMessageEvents {
    fun interface ChatMessage {
        fun onChatMessage(message: class_7471?, sender: class_3222?, params: class_2556.class_7602?)
    }

    companion object {
        /**
         * Only chat; Fabric also has game and command message events.
         */
        val CHAT_MESSAGE = Event<ChatMessage>()
    }
}
