/*
 * Tests run as one scenario. JUnit orders the methods by name, so the letter prefixes fix the
 * sequence, and later tests rely on state left by earlier ones, such as the open chat in
 * HeadlessAutomation.chatID and the display name set in k. Test a never touches console, so the
 * server first starts in b. Commands go in through console.input or console.chat, and each answer
 * is read back with next() from the player's message queue.
 */
package zenriria.arichat

import agnai.Agnai
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import net.minecraft.server.ConsoleServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.Timeout
import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.config.ArichatConfig
import zenriria.arichat.config.ConfigHandler

/**
 * The commands and API calls in order, through the console server that loads the mod, against the Agnai stand-in and a
 * headless Chrome: one server for all, started by the first test that needs it.
 */
@TestMethodOrder(MethodOrderer.MethodName::class)
@Timeout(120)
class ArichatTest {
    companion object {
        val console by lazy {
            val agnai = Agnai(Paths.get("../../stubs/characters.txt")).start(0)
            Files.createDirectories(Paths.get("config"))
            // Only local and port are given; the other fields keep their defaults, as test a
            // shows.
            Files.writeString(Paths.get("config/arichat.json"), """{"local": true, "port": ${agnai.address.port}}""")
            ConsoleServer().apply { start() }
        }
        /**
         * Minecraft formatting codes for gold and bold, then a reset, before the text.
         */
        const val ARIA = "§6§l<Aria>:§r "
        const val GREETING = "Привет, You! Я Ария, о чём поговорим?"

        /** The next message that the player is sent, waiting up to a minute. */
        fun next() = console.player.messages.poll(60, TimeUnit.SECONDS)!!
    }

    @Test
    fun `a config is written with defaults when missing, read when present, and sets the endpoint`() {
        // The config folder does not exist yet, so loadConfig must create the parent folders
        // before it writes the defaults.
        val file = Files.createTempDirectory("arichat").resolve("config/arichat.json")
        ArichatConfig.configFile = file
        ConfigHandler.loadConfig()
        assertEquals(listOf(true, true, false, 3001), ArichatConfig.run { listOf(chatmod, headless, local, port) })
        assertEquals("https://agnai.chat/chats", ArichatAPI.getAgnaiEndpoint("chats"))
        // A partial file: headless is absent and stays true, because Gson starts from the field
        // initializers of the no-argument constructor.
        Files.writeString(file, """{"chatmod": false, "local": true, "port": 5000}""")
        ConfigHandler.loadConfig()
        assertEquals(listOf(false, true, true, 5000), ArichatConfig.run { listOf(chatmod, headless, local, port) })
        assertEquals("http://127.0.0.1:5000/", ArichatAPI.getAgnaiEndpoint())
    }

    @Test
    fun `b ari needs permission level 2`() {
        // The stub dispatcher skips a node whose requirement fails and throws for the unmatched
        // token; input's default level is 4.
        assertThrows(IllegalArgumentException::class.java) { console.input("/ari chars", 1) }
        assertThrows(IllegalArgumentException::class.java) { console.input("/ari cur Aria", 0) }
        // The rejected commands queued no browser task and sent the player nothing.
        assertTrue(HeadlessAutomation.browserQueue.isEmpty() && console.player.messages.isEmpty())
    }

    @Test
    fun `c chars lists a clickable line per character, found by UUID and name`() {
        console.input("/ari chars", 2)
        val aria = next()
        // The UUID is read from the line's click command.
        val uuid = aria.style!!.click!!.value.removePrefix("/ari cur ")
        assertEquals("§6Aria§r Загружен (§6$uuid§r)", aria.string)
        assertTrue(next().string.startsWith("§6Boris§r Загружен"))
        assertEquals("Aria", ArichatAPI.byMeta(uuid)!!.name)
        // byMeta resolves a UUID and a name to the same object.
        assertSame(ArichatAPI.byMeta(uuid), ArichatAPI.byMeta("Aria"))
    }

    @Test
    fun `d cur opens a chat with the greeting, an unknown character fails`() {
        console.input("/ari cur nobody")
        assertEquals("Ошибка загрузки", next().string)
        console.input("/ari cur Aria")
        assertEquals("§6Aria§r Активен", next().string)
        assertEquals(ARIA + GREETING, next().string)
    }

    @Test
    fun `e chat goes to the character only with chatmod on, a chat open and no leading slash`() {
        ArichatConfig.values.chatmod = false
        console.chat("chatmod off")
        ArichatConfig.values.chatmod = true
        val chatID = HeadlessAutomation.chatID
        // An empty chatID counts as no open chat.
        HeadlessAutomation.chatID = ""
        console.chat("no chat")
        HeadlessAutomation.chatID = chatID
        console.chat("/slash")
        console.chat("hello there")
        // Only this chat may produce a message, since next() must return it first. Worked: take 0
        // keeps the word order, so "hello there" becomes "olleh ereht".
        assertEquals(ARIA + "Aria heard \"hello there\": olleh ereht (reply 1)", next().string)
    }

    @Test
    fun `f ref regenerates the reply, swp 0 goes back and any other number forward`() {
        // Regenerating uses take 1, which rotates the words by one: "ereht olleh", numbered reply
        // 2; "§5[R]" marks the line.
        console.input("/ari ref")
        assertEquals("§5[R]" + ARIA + "Aria heard \"hello there\": ereht olleh (reply 2)", next().string)
        // 0 presses the back button (shown 1 to 0); 7 then presses forward (0 to 1).
        console.input("/ari swp 0")
        assertTrue(next().string.endsWith("(reply 1)"))
        console.input("/ari swp 7")
        assertTrue(next().string.endsWith("(reply 2)"))
    }

    @Test
    fun `g rst restarts the chat at its greeting`() {
        console.input("/ari rst")
        assertEquals(ARIA + "перезапущен", next().string)
        // The greeting is the only swipe, so going back keeps it and it is sent again.
        console.input("/ari swp 0")
        assertEquals("§5[R]" + ARIA + GREETING, next().string)
    }

    @Test
    fun `h chats lists the chats`() {
        console.input("/ari chats")
        // Only the chat opened in d exists, so there is one line.
        assertEquals("Aria (${HeadlessAutomation.chatID})", next().string)
    }

    @Test
    fun `i the API sets characters and chats for a calling mod`() {
        ArichatAPI.initCharacters()
        // Waits up to ten seconds (100 × 100 ms) for the characters to load again.
        for (wait in 1..100) if (ArichatAPI.byMeta("Boris") == null) Thread.sleep(100)
        assertEquals("", ArichatAPI.setCurrent("nobody"))
        assertEquals("Здравствуй, You. Борис слушает.", ArichatAPI.setCurrent("Boris"))
        // "good day" at take 0 gives "doog yad".
        assertEquals("Boris heard \"good day\": doog yad (reply 1)", ArichatAPI.sendMessage("good day"))
        // initCharacter opens a second chat without making it current.
        val chatID = ArichatAPI.initCharacter("Aria") as String
        assertNotEquals(HeadlessAutomation.chatID, chatID)
        assertEquals("Aria heard \"hi\": ih (reply 1)", ArichatAPI.sendMessage("hi", chatID))
        assertTrue(ArichatAPI.setCurrent("Aria", chatID))
        // This is a new bot message in that chat, so it is numbered reply 1 again.
        assertEquals("Aria heard \"hi you\": ih uoy (reply 1)", ArichatAPI.sendMessage("hi you", chatID))
        assertEquals(chatID, HeadlessAutomation.chatID)
        assertEquals("Aria", HeadlessAutomation.current!!.name)
        assertFalse(ArichatAPI.setCurrent("nobody", chatID))
        assertEquals("", ArichatAPI.initCharacter("nobody"))
        assertEquals("", ArichatAPI.sendMessage("hi", null))
    }

    @Test
    fun `j the API regenerates, swipes and restarts the last reply`() {
        val chatID = HeadlessAutomation.chatID
        // "hi you" at take 1 gives "uoy ih".
        assertEquals("Aria heard \"hi you\": uoy ih (reply 2)", ArichatAPI.refreshLastMessage(chatID))
        assertTrue(ArichatAPI.swipeLastMessage(chatID, false)!!.endsWith("(reply 1)"))
        assertTrue(ArichatAPI.swipeLastMessage(chatID)!!.endsWith("(reply 2)"))
        ArichatAPI.restartChat(chatID)
        // After the restart only the greeting is left, so going back keeps it.
        assertEquals(GREETING, ArichatAPI.swipeLastMessage(chatID, false))
        assertEquals("", ArichatAPI.refreshLastMessage(null))
        assertEquals("", ArichatAPI.swipeLastMessage(null))
    }

    @Test
    fun `k the API's display name greets in chats opened afterwards`() {
        ArichatAPI.setDisplayName("Steve")
        // The handle is put in when a chat is created, so only chats opened after this call show
        // Steve.
        assertEquals("Привет, Steve! Я Ария, о чём поговорим?", ArichatAPI.setCurrent("Aria"))
    }

    @Test
    fun `l a task failing after the browser crashed starts the browser again`() {
        // Kills every descendant process except chromedriver, which leaves the driver running
        // without its browser.
        ProcessHandle.current().descendants().filter { !it.info().command().orElse("").endsWith("chromedriver") }
            .forEach { it.destroyForcibly() }
        ArichatAPI.restartChat(null)
        assertEquals("Привет, Steve! Я Ария, о чём поговорим?", ArichatAPI.setCurrent("Aria"))
    }

    @Test
    fun `m server stop closes the browser`() {
        console.stop()
        // No chromedriver process may remain after stop.
        assertNull(ProcessHandle.current().descendants().filter { it.info().command().orElse("").endsWith("chromedriver") }
            .findAny().orElse(null))
    }
}
