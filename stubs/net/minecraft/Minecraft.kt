// Stand-ins for the Minecraft server classes that the mod calls, under their intermediary names:
// command source and manager, text, style, click and hover events, player, signed chat message.
package net.minecraft

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue

/** Command source: a permission level and the player behind it, if any. */
class class_2168(private val level: Int, private val player: class_3222?) {
    fun method_9259(level: Int) = this.level >= level
    fun method_44023() = player
}

/** Command manager: literal and argument builders. */
class class_2170 {
    enum class class_5364 { field_25421 }

    companion object {
        fun method_9247(literal: String) = LiteralArgumentBuilder<class_2168>(literal)
        fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)
    }
}

/** Text: a literal string with an optional style. */
class class_2561(val string: String) {
    var style: class_2583? = null

    fun method_10862(style: class_2583): class_2561 {
        this.style = style
        return this
    }

    override fun toString() = string

    companion object {
        fun method_43470(string: String?) = class_2561(string ?: "")
    }
}

/** Style: only its click event is kept; built through the private factory, as on a real server. */
class class_2583 private constructor(val click: class_2558?) {
    companion object {
        @JvmStatic
        @Suppress("unused", "UNUSED_PARAMETER")
        private fun method_43870(
            color: Optional<*>, bold: Optional<*>, italic: Optional<*>, underlined: Optional<*>, strikethrough: Optional<*>,
            obfuscated: Optional<*>, click: Optional<*>, hover: Optional<*>, insertion: Optional<*>, font: Optional<*>
        ) = class_2583(click.orElse(null) as class_2558?)
    }
}

/** Click event: an action and its value, such as a command to run. */
class class_2558(val action: class_2559, val value: String) {
    enum class class_2559 { field_11750 }
}

/** Hover event. */
class class_2568

/** Command registry access. */
class class_7157

/** Message type, with its parameters. */
class class_2556 {
    class class_7602
}

/** Signed chat message: its content. */
class class_7471(private val content: class_2561) {
    fun method_46291() = content
}

/** Server player: prints each message it is sent, with the command of a clickable one, and keeps it. */
class class_3222 {
    val messages = LinkedBlockingQueue<class_2561>()

    fun method_43496(message: class_2561) {
        messages.add(message)
        println(message.string.replace(Regex("§."), "") + (message.style?.click?.let { "  [${it.value}]" } ?: ""))
    }
}
