// Stand-in for Brigadier's dispatcher: a tree of literal and argument nodes, one token each.
package com.mojang.brigadier

import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandDispatcher<S> {
    private val roots = ArrayList<ArgumentBuilder<S, *>>()

    fun register(command: LiteralArgumentBuilder<S>) {
        roots.add(command)
    }

    /** Runs [input] (without "/") for [source]; a token that no permitted node takes is an error. */
    fun execute(input: String, source: S): Int {
        val arguments = HashMap<String, Any>()
        var nodes: List<ArgumentBuilder<S, *>> = roots
        var node: ArgumentBuilder<S, *>? = null
        for (token in Regex("\"[^\"]*\"|\\S+").findAll(input).map { it.value }) {
            // An unknown token throws IllegalArgumentException here, unlike Brigadier, which
            // throws CommandSyntaxException.
            node = nodes.firstOrNull { n -> n.requirement.test(source) && n.parse(token)?.also { arguments[n.name] = it } != null }
                ?: throw IllegalArgumentException("Unknown or incomplete command: $input")
            nodes = node.children
        }
        val command = node?.command ?: throw IllegalArgumentException("Unknown or incomplete command: $input")
        return command.run(CommandContext(source, arguments))
    }
}
