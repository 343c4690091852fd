// Stand-in for Brigadier's argument types: whole numbers and (optionally quoted) strings.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext

interface ArgumentType<T> {
    fun parse(token: String): T?
}

class IntegerArgumentType : ArgumentType<Int> {
    override fun parse(token: String) = token.toIntOrNull()

    companion object {
        fun integer() = IntegerArgumentType()
        fun getInteger(context: CommandContext<*>, name: String) = context.getArgument(name) as Int
    }
}

class StringArgumentType : ArgumentType<String> {
    /**
     * Takes any token; Brigadier's string() rejects unquoted characters outside a small set.
     */
    override fun parse(token: String) = token.removeSurrounding("\"")

    companion object {
        fun string() = StringArgumentType()
        fun getString(context: CommandContext<*>, name: String) = context.getArgument(name) as String
    }
}
