// Stand-in for Agnai, the character chat web app: serves from memory, on 127.0.0.1, the pages that
// ChatConnector uses. Its characters come from a file of "name|greeting" lines. The language model behind
// it is a plain stand-in: a reply is computed from the user's message, the character and the reply's number.
package agnai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

class Agnai(characterFile: Path) {
    private class Character(val id: String, val name: String, val greeting: String)

    private class Message(val bot: Boolean, text: String) {
        val swipes = mutableListOf(text)
        var shown = 0
    }

    private class Chat(val id: String, val character: Character, val name: String, val greeting: String) {
        val messages = arrayListOf(Message(true, greeting))
    }

    /**
     * Characters are read once from the file and never change, whereas Agnai lets users create and
     * edit them.
     */
    private val characters = Files.readAllLines(characterFile).filter { '|' in it }.map {
        val (name, greeting) = it.split('|', limit = 2)
        Character(UUID.nameUUIDFromBytes(name.toByteArray()).toString(), name, greeting)
    }
    private val chats = LinkedHashMap<String, Chat>()
    private var handle = "You"

    /** The language model's stand-in: [character]'s reply number [take] to [message]. */
    private fun reply(character: Character, message: String, take: Int): String {
        val words = message.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val turned = words.indices.joinToString(" ") { words[(it + take) % words.size].reversed() }
        return "${character.name} heard \"$message\": $turned (reply ${take + 1})"
    }

    /** Serves the pages on [port] of 127.0.0.1 (0: any free port). */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> synchronized(this@Agnai) { serve(exchange) } }
        start()
    }

    private fun serve(exchange: HttpExchange) {
        val form = String(exchange.requestBody.readAllBytes()).split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val result = route(exchange.requestURI.path.trim('/').split('/'), exchange.requestMethod == "POST", form)
        if (result.startsWith("/")) {
            exchange.responseHeaders.add("Location", result)
            exchange.sendResponseHeaders(303, -1)
        } else {
            val body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Agnai</title></head><body>$result</body></html>"
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
        exchange.close()
    }

    /** The page at [path] as HTML, or the path to redirect to after a form is posted. */
    private fun route(path: List<String>, post: Boolean, form: Map<String, String>): String {
        val chat = chats[path.getOrElse(1) { "" }]
        return when {
            path[0] == "character" -> characters.joinToString("") { "<p><a href=\"/character/${it.id}/chats\">${esc(it.name)}</a></p>" }
            path[0] == "chats" && path.size == 3 && path[1] == "create" -> {
                val character = characters.firstOrNull { it.id == path[2] } ?: return "Not found"
                if (!post) return "<form method=\"post\"><input id=\"name\" name=\"name\"><button>Create</button></form>"
                val id = UUID.randomUUID().toString()
                chats[id] = Chat(id, character, form["name"] ?: "", character.greeting.replace("{{user}}", handle))
                "/chat/$id"
            }
            path[0] == "chats" -> chats.values.joinToString("") {
                "<p><a href=\"/chat/${it.id}\">${esc(it.character.name)} ${esc(it.name)}</a></p>"
            }
            path[0] == "profile" -> if (post) {
                handle = form["handle"] ?: handle
                "/profile"
            } else "<form method=\"post\"><input id=\"handle\" name=\"handle\" value=\"${esc(handle)}\"><button>Update Profile</button></form>"
            path[0] == "chat" && chat != null && post -> {
                val last = chat.messages.last()
                when (path.getOrNull(2)) {
                    "send" -> {
                        val text = form["text"] ?: ""
                        chat.messages += Message(false, text)
                        chat.messages += Message(true, reply(chat.character, text, 0))
                    }
                    "regen" -> if (last.bot) {
                        last.swipes += reply(chat.character, chat.messages.lastOrNull { !it.bot }?.swipes?.get(0) ?: "", last.swipes.size)
                        last.shown = last.swipes.lastIndex
                    }
                    "swipe" -> last.shown = (last.shown + path[3].toInt()).coerceIn(0, last.swipes.lastIndex)
                    "restart" -> chat.messages.apply { clear() }.add(Message(true, chat.greeting))
                }
                "/chat/${chat.id}"
            }
            path[0] == "chat" && chat != null && path.getOrNull(2) == "restart" ->
                "<form method=\"post\"><p>Restart this chat?</p><button>Restart</button></form>"
            path[0] == "chat" && chat != null -> chatPage(chat)
            else -> "<a href=\"/character/list\">Characters</a> <a href=\"/chats\">Chats</a> <a href=\"/profile\">Profile</a>"
        }
    }

    /**
     * The chat is built on the server as plain HTML whose buttons post forms and are redirected
     * back, whereas Agnai renders its chat in the browser with script.
     */
    private fun chatPage(chat: Chat): String {
        val messages = chat.messages.withIndex().joinToString("") { (i, message) ->
            val sender = if (message.bot) "bot" else "user"
            val controls = if (message.bot && i == chat.messages.lastIndex) "<form method=\"post\">" +
                "<button class=\"refresh-btn\" formaction=\"/chat/${chat.id}/regen\">Regenerate</button><span class=\"swipe\">" +
                "<button formaction=\"/chat/${chat.id}/swipe/-1\">&lt;</button><button formaction=\"/chat/${chat.id}/swipe/1\">&gt;</button>" +
                "</span></form>" else ""
            "<div data-sender=\"$sender\"${if (i == chat.messages.lastIndex) " data-last=\"true\"" else ""}>" +
                "<span data-$sender-message>${esc(message.swipes[message.shown])}</span>$controls</div>"
        }
        return "<a title=\"Restart Chat\" href=\"/chat/${chat.id}/restart\">Restart Chat</a><div id=\"chat-messages\">$messages</div>" +
            "<form method=\"post\" action=\"/chat/${chat.id}/send\"><textarea id=\"chatInput\" name=\"text\" " +
            "onkeydown=\"if(event.key=='Enter'){event.preventDefault();this.form.submit()}\"></textarea></form>"
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    companion object {
        /** Serves the characters of the file [args] 0 on port [args] 1 (3001 when left out). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = Agnai(Paths.get(args[0])).start(args.getOrNull(1)?.toInt() ?: 3001)
            println("Agnai stand-in on http://127.0.0.1:${server.address.port}/")
        }
    }
}
