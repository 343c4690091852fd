package zenriria.arichat.auto.handler

import com.codeborne.selenide.CollectionCondition.size
import com.codeborne.selenide.CollectionCondition.sizeGreaterThan
import com.codeborne.selenide.Condition.exactText
import com.codeborne.selenide.Selectors.byText
import com.codeborne.selenide.Selenide.element
import com.codeborne.selenide.Selenide.elements
import com.codeborne.selenide.Selenide.webdriver
import com.codeborne.selenide.WebDriverConditions.urlContaining

import java.time.Duration

import zenriria.arichat.Arichat
import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.data.ArichatCharacter

/**
 * Drives Agnai's pages; runs on the browser thread. A page that fails is logged and answered with
 * null or empty text, so that the browser thread goes on with the next task.
 */
class ChatConnector {
    companion object {
        private const val LAST = "#chat-messages [data-last=true]"
        /**
         * Matches only while the last message is the bot's; after a user message, lookups through
         * it wait and then fail into [safe].
         */
        private const val LAST_BOT = "$LAST[data-sender=bot] [data-bot-message]"
        private const val BOTS = "#chat-messages [data-sender=bot]"
        /**
         * Generation can be slow, so waits for a new reply use this instead of Selenide's
         * configured timeout.
         */
        private val REPLY = Duration.ofSeconds(60)

        /**
         * Catches Throwable, not Exception: Selenide's failed waits throw AssertionError
         * subclasses.
         */
        private fun <T> safe(failed: T, action: () -> T): T = try {
            action()
        } catch (e: Throwable) {
            Arichat.logger.error("Agnai page failed", e)
            failed
        }

        private fun open(path: String) = HeadlessAutomation.getUrl(ArichatAPI.getAgnaiEndpoint(path))

        private fun openChat(chatID: String) {
            // Loads the chat only when the browser is not already on exactly its URL.
            if (HeadlessAutomation.currentUrl() != ArichatAPI.getAgnaiEndpoint("chat/$chatID")) open("chat/$chatID")
        }

        /** The hrefs' last part and the texts of the links that [selector] finds, once there is one. */
        private fun links(selector: String) = elements(selector).shouldHave(sizeGreaterThan(0))
            .asFixedIterable().map { it.getAttribute("href")!!.removeSuffix("/chats").substringAfterLast('/') to it.text() }

        /** The characters of Agnai's character list. */
        fun getCharacters(): ArrayList<ArichatCharacter> = safe(ArrayList()) {
            open("character/list")
            // An href /character/abc/chats gives the id abc; the link's text becomes the name.
            links("a[href^='/character/'][href$='/chats']").mapTo(ArrayList()) { ArichatCharacter(it.second, it.first) }
        }

        /** Opens a new chat with [character], named [name]; returns its id, or null when none was made. */
        fun createNewChat(character: ArichatCharacter, name: String?): String? = safe(null) {
            open("chats/create/" + character.UUID)
            element("#name").setValue(name ?: "")
            element(byText("Create")).click()
            // Waits for the redirect to the new chat; a URL ending /chat/42 then gives the id 42.
            webdriver().shouldHave(urlContaining("/chat/"))
            HeadlessAutomation.currentUrl()!!.substringAfter("/chat/")
        }

        /** The text of the chat's last message. */
        fun getLastMessage(chatID: String): String = safe("") {
            openChat(chatID)
            element(LAST).find("[data-bot-message],[data-user-message]").text()
        }

        /** Sends [message] to the chat and returns the character's reply. */
        fun sendMessage(message: String?, chatID: String): String? = safe(null) {
            openChat(chatID)
            // Counted before sending: the previous reply already matches LAST_BOT, so only a
            // higher count marks the new one.
            val replies = elements(BOTS).size
            element("textarea#chatInput").setValue(message).pressEnter()
            elements(BOTS).shouldHave(sizeGreaterThan(replies), REPLY)
            element(LAST_BOT).text()
        }

        /** Regenerates the last reply and returns the new one. */
        fun refreshLastMessage(chatID: String): String = safe("") {
            openChat(chatID)
            // If the new reply's text equals the old one, the wait runs out and the result is
            // empty.
            val old = element(LAST_BOT).text()
            element("$LAST .refresh-btn").click()
            element(LAST_BOT).shouldNotHave(exactText(old), REPLY).text()
        }

        /** Swipes the last reply to the next one ([sw] true) or the previous one, and returns it. */
        fun swipeLastMessage(chatID: String, sw: Boolean): String = safe("") {
            openChat(chatID)
            val old = element(LAST_BOT).text()
            // The first button swipes back, the last forward.
            val buttons = elements("$LAST .swipe button")
            (if (sw) buttons.last() else buttons.first()).click()
            // At either end there is no other reply, and the text stays.
            runCatching { element(LAST_BOT).shouldNotHave(exactText(old)) }
            element(LAST_BOT).text()
        }

        /** Restarts the chat, back to its greeting. */
        fun restartChat(chatID: String) = safe(Unit) {
            openChat(chatID)
            element("[title='Restart Chat']").click()
            // The first click only asks; this one confirms.
            element(byText("Restart")).click()
            // Done once only the greeting remains.
            elements("#chat-messages [data-sender]").shouldHave(size(1))
        }

        /** One line per chat: its link's text and its id. */
        fun getChats(): List<String> = safe(listOf()) {
            open("chats")
            // Link text "Aria" and "Trip" on two lines, with id 42, gives "Aria Trip (42)".
            links("a[href^='/chat/']").map { it.second.replace('\n', ' ') + " (" + it.first + ")" }
        }

        /** Sets the user's display name, which stands for {{user}} in greetings. */
        fun setDisplayName(name: String?) = safe(Unit) {
            open("profile")
            element("#handle").setValue(name)
            element(byText("Update Profile")).click()
        }
    }
}
