/*
 * Registers the /ari command tree, gated as a whole by a requires predicate on method_9259(2),
 * whose subcommands each delegate to a companion function. None of those functions calls
 * ChatConnector inline: each adds one or two Runnables to HeadlessAutomation.browserQueue and
 * answers through source.method_44023() when the task runs. They share HeadlessAutomation.chatID
 * and current, which setCur assigns and the ref, rst and swp handlers read, so those handlers
 * expect cur to have run first. Lines listed by chars carry the text /ari cur <UUID>, which links
 * chars to cur.
 */
package zenriria.arichat

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext

import java.lang.reflect.Method
import java.util.Optional
import java.util.function.Consumer
import java.util.function.Predicate

import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.data.ArichatCharacter
import zenriria.arichat.auto.handler.ChatConnector

import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_7157

import org.apache.commons.lang3.BooleanUtils

class ArichatCommands {

    companion object {
        fun register(dispatcher: CommandDispatcher<class_2168>, registryAccess: class_7157?, environment: class_2170.class_5364?) {
            // When the requires predicate is false for a source, Brigadier treats the ari node,
            // and so every subcommand under it, as unavailable.
            dispatcher.register(
                class_2170.method_9247("ari")
                    .requires(Predicate<class_2168> { source: class_2168 ->
                        source.method_9259(
                            2
                        )
                    })
                    .then(
                        class_2170.method_9247("chars").executes { ctx: CommandContext<class_2168> ->
                            val source = ctx.source
                            if (source != null) getChars(source)
                            // Each executes returns 1 at once; the queued work finishes later, and
                            // its failures never reach the command result.
                            1
                        }
                    )
                    .then(
                        class_2170.method_9247("ref").executes { ctx: CommandContext<class_2168> ->
                            val source = ctx.source
                            if (source != null) refMessage(source)
                            1
                        }
                    )
                    .then(
                        class_2170.method_9247("rst").executes { ctx: CommandContext<class_2168> ->
                            val source = ctx.source
                            if (source != null) restartChat(source)
                            1
                        }
                    )
                    .then(
                        class_2170.method_9247("swp").then(
                            class_2170.method_9244("sw", IntegerArgumentType.integer()).executes { ctx: CommandContext<class_2168> ->
                                val source = ctx.source
                                // BooleanUtils.toBoolean(int) maps 0 to false and any other value
                                // to true, so /ari swp 0 passes false and /ari swp 2 passes true.
                                if (source != null) swipeMessage(source, BooleanUtils.toBoolean(IntegerArgumentType.getInteger(ctx, "sw")))
                                1
                            }
                        )
                    )
                    .then(
                        class_2170.method_9247("cur").then(
                            class_2170.method_9244(
                                "uuid",
                                StringArgumentType.string()
                            ).executes { ctx: CommandContext<class_2168> ->
                                val source = ctx.source
                                // StringArgumentType.string() takes one unquoted word or a quoted
                                // string, so an id containing spaces must be quoted.
                                if (source != null) setCur(source, StringArgumentType.getString(ctx, "uuid"))
                                1
                            }
                        )
                    )
                    .then(
                        class_2170.method_9247("chats").executes { ctx: CommandContext<class_2168> ->
                            val source = ctx.source
                            if (source != null) getChats(source)
                            1
                        }
                    )
            )
        }
        fun setCur(source: class_2168, uuid:String){
            // An unknown id leads only to the error text; current and chatID keep their values.
            val character: ArichatCharacter? = ArichatAPI.byMeta(uuid)
            if (character == null) source.method_44023()
                ?.method_43496(class_2561.method_43470("Ошибка загрузки"))
            else {
                // current changes at once, but chatID only when the first queued task runs, so
                // tasks already waiting in the queue report the new name for the old chat.
                HeadlessAutomation.current = character
                // The two tasks are queued in this order so that getLastMessage reads the chatID
                // this task assigns; !! throws if no chat id comes back, and chatID then keeps
                // its old value.
                HeadlessAutomation.browserQueue.add(Runnable {
                    HeadlessAutomation.chatID = ChatConnector.createNewChat(character, null)!!
                    source.method_44023()
                        ?.method_43496(class_2561.method_43470("§6" + character.name + "§r Активен"))
                })
                HeadlessAutomation.browserQueue.add(Runnable {
                    val response = ChatConnector.getLastMessage(HeadlessAutomation.chatID)
                    // This task runs after the one above, so current!! reads the character just
                    // set unless another cur changed it in between.
                    source.method_44023()
                        ?.method_43496(class_2561.method_43470("§6§l<" + HeadlessAutomation.current!!.name + ">:§r " + response))
                })

            }
        }
        fun restartChat(source: class_2168){
            HeadlessAutomation.browserQueue.add(Runnable {
                // restartChat runs before current!! is read, so with no character chosen the
                // restart still happens and only the reply throws.
                ChatConnector.restartChat(HeadlessAutomation.chatID)
                source.method_44023()
                    ?.method_43496(class_2561.method_43470("§6§l<"+HeadlessAutomation.current!!.name+">:§r перезапущен"))
            })
        }
        fun getChats(source: class_2168){
            HeadlessAutomation.browserQueue.add(Runnable {
                // Each String from getChats is sent as its own line, in the order returned.
                val response = ChatConnector.getChats()
                response.forEach(Consumer { s: String? ->
                    source.method_44023()
                        ?.method_43496(class_2561.method_43470(s))
                })
            })
        }
        fun swipeMessage(source: class_2168,sw:Boolean) {
            HeadlessAutomation.browserQueue.add(Runnable {
                // sw comes straight from the swp argument; the reply gets the same §5[R] prefix as
                // refMessage.
                val response = ChatConnector.swipeLastMessage(HeadlessAutomation.chatID,sw)
                source.method_44023()
                    ?.method_43496(class_2561.method_43470("§5[R]§6§l<" + HeadlessAutomation.current!!.name + ">:§r " + response))

            })
        }
        fun refMessage(source: class_2168) {
            HeadlessAutomation.browserQueue.add(Runnable {
                // Same shape as swipeMessage, but through refreshLastMessage with no extra flag.
                val response = ChatConnector.refreshLastMessage(HeadlessAutomation.chatID)
                source.method_44023()
                    ?.method_43496(class_2561.method_43470("§5[R]§6§l<" + HeadlessAutomation.current!!.name + ">:§r " + response))

            })
        }
        fun getChars(source: class_2168) {
            HeadlessAutomation.browserQueue.add(Runnable {
                // The fetched list replaces HeadlessAutomation.characters before any line is sent.
                HeadlessAutomation.characters = ChatConnector.getCharacters()
                HeadlessAutomation.characters.forEach { character: ArichatCharacter ->
                    // The style factory is looked up under its named or its intermediary name
                    val methodName = "of"
                    val alternativeMethodName = "method_43870"
                    // getDeclaredMethod matches exact parameter types, so the lookup asks for ten
                    // parameters all of type Optional.
                    val parameterTypes = arrayOfNulls<Class<*>>(10).apply { fill(Optional::class.java) }
                    // The lookup repeats for every character; if neither name matches, the
                    // exception thrown below ends the task before any line is sent.
                    val method: Method = try {
                        class_2583::class.java.getDeclaredMethod(methodName, *parameterTypes)
                    } catch (e: NoSuchMethodException) {
                        try {
                            class_2583::class.java.getDeclaredMethod(alternativeMethodName, *parameterTypes)
                        } catch (e2: NoSuchMethodException) {
                            throw NoSuchMethodException("Neither '" + methodName + "' nor '" + alternativeMethodName + "' found with signature (10 Optional parameters)")
                        }
                    }
                    // This lets invoke reach the method even when it is not public.
                    method.isAccessible = true

                    // Arguments fill the ten Optional slots by position: empty first and last,
                    // five false flags, a class_2558 in the seventh slot, then two empty; the
                    // class_2558 holds field_11750 and /ari cur plus the UUID, so for UUID abc the
                    // text is /ari cur abc, the command that runs setCur.
                    val styleArgs = arrayOf<Any>(
                        Optional.empty<String>(),
                        Optional.of(false),
                        Optional.of(false),
                        Optional.of(false),
                        Optional.of(false),
                        Optional.of(false),
                        Optional.of(
                            class_2558(
                                class_2558.class_2559.field_11750,
                                "/ari cur " + character.UUID
                            )
                        ),
                        Optional.empty<class_2568>(),
                        Optional.empty<class_2568>(),
                        Optional.empty<String>()
                    )

                    // The receiver is null because only a static method can be invoked this way;
                    // the result is cast to class_2583 below.
                    val style: Any = method.invoke(null, *styleArgs)

                    // The line shows the name in §6 and then the UUID, and the built class_2583 is
                    // passed to method_10862.
                    val component = class_2561.method_43470("§6" + character.name + "§r Загружен (§6" + character.UUID + "§r)")
                        .method_10862(style as class_2583)
                    // If method_44023 returns null, the line is dropped and the loop moves on.
                    source.method_44023()?.method_43496(component)

                }

            })
        }
    }
}
