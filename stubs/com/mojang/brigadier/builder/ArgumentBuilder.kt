// Stand-in for Brigadier's literal and argument builders; each builder is also its node.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>>(val name: String) {
    val children = ArrayList<ArgumentBuilder<S, *>>()
    var requirement: Predicate<S> = Predicate { true }
    var command: Command<S>? = null

    /** The value of [token] for this node, or null when the node does not take it. */
    abstract fun parse(token: String): Any?

    fun then(child: ArgumentBuilder<S, *>): T = self { children.add(child) }
    fun requires(requirement: Predicate<S>): T = self { this.requirement = requirement }
    fun executes(command: Command<S>): T = self { this.command = command }

    @Suppress("UNCHECKED_CAST")
    private fun self(change: () -> Unit): T {
        change()
        return this as T
    }
}

class LiteralArgumentBuilder<S>(name: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>(name) {
    override fun parse(token: String) = token.takeIf { it == name }
}

class RequiredArgumentBuilder<S, V>(name: String, private val type: ArgumentType<V>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, V>>(name) {
    override fun parse(token: String) = type.parse(token)
}
