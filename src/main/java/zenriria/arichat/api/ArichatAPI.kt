package zenriria.arichat.api

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths

import zenriria.arichat.auto.HeadlessAutomation
import zenriria.arichat.auto.data.ArichatCharacter
import zenriria.arichat.auto.handler.ChatConnector
import zenriria.arichat.config.ArichatConfig

@Suppress("unused")
class ArichatAPI {

    companion object {

        /**
         * Stops all automations related to the Arichat API.
         */
        fun stopAutomations() {
            // The same close task goes onto both queues, so whichever thread drains each queue
            // shuts the browser down.
            val task = { HeadlessAutomation.closeChrome() }
            HeadlessAutomation.browserQueue.add(task)
            HeadlessAutomation.browserDevQueue.add(task)

        }

        /**
         * Starts all automations related to the Arichat API.
         */
        fun startAutomations() {
            // This path is relative to the working directory. It resolves to ./arichat/cookies,
            // and the directory must exist before the browser thread starts.
            val cookies = File("arichat", "cookies")
            try {
                Files.createDirectories(Paths.get(cookies.absolutePath))
            } catch (e: IOException) {
                // An I/O failure aborts start-up before any browser thread is created.
                throw RuntimeException(e)
            }
            HeadlessAutomation.setupThread()
        }

        /**
         * Gets the Agnai endpoint.
         *
         * @return The Agnai endpoint URL.
         */
        fun getAgnaiEndpoint(): String {
            // When running locally, the configured port is used. Otherwise requests go to the
            // public host.
            return if (ArichatConfig.local) {
                String.format("http://127.0.0.1:%s/", ArichatConfig.port)
            } else {
                "https://agnai.chat/"
            }
        }

        /**
         * Gets the Agnai endpoint for a specific endpoint.
         *
         * @param endpoint The specific endpoint.
         * @return The complete Agnai endpoint URL.
         */
        fun getAgnaiEndpoint(endpoint: String): String {
            return getAgnaiEndpoint() + endpoint
        }

        /**
         * Gets an Arichat character by UUID or character name.
         *
         * @param meta The UUID or character name.
         * @return The corresponding Arichat character, or null if not found.
         */
        fun byMeta(meta: String?): ArichatCharacter? {
            // The first character whose uuid or name equals meta wins. A null meta matches only a
            // character with a null uuid or name.
            return HeadlessAutomation.characters.stream()
                .filter { it.UUID == meta || it.name == meta }
                .findFirst()
                .orElse(null)
        }

        /**
         * Initializes the characters for the Headless Automation.
         */
        fun initCharacters() {
            // The list is emptied right away but refilled later on the browser thread. Until that
            // task runs, lookups see no characters.
            HeadlessAutomation.characters.clear()
            val task = Runnable { HeadlessAutomation.characters = ChatConnector.getCharacters() }
            HeadlessAutomation.browserQueue.add(task)
        }

        /**
         * Sends a message to the current chat.
         *
         * @param message The message to send.
         * @return The response from the automation system.
         */
        fun sendMessage(message: String?): Any? {
            return sendMessage(message, HeadlessAutomation.chatID)
        }

        /**
         * Sends a message to a specific chat.
         *
         * @param message The message to send.
         * @param chatID The ID of the chat to send the message to.
         * @return The response from the automation system.
         */
        fun sendMessage(message: String?, chatID: String?): Any? {
            // The connector runs on the browser thread, because that single thread owns the web
            // driver.
            val task = Runnable {
                var response: String? = null
                // If chatID is null or the connector returns null, an empty string is offered.
                if (chatID != null) {
                    response = ChatConnector.sendMessage(message, chatID)
                }
                HeadlessAutomation.responseQueue.offer(response ?: "")
            }
            HeadlessAutomation.browserQueue.add(task)
            // The caller blocks until any value lands on the shared response queue. A value
            // offered by another pending task can be taken here instead.
            return try {
                HeadlessAutomation.responseQueue.take()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Initializes a character for chat.
         *
         * @param name The name or UUID of the character to initialize.
         * @return The response from the automation system.
         */
        fun initCharacter(name: String?): Any? {
            val task = Runnable {
                var response: String? = null
                // The lookup runs on the browser thread, so it sees the character list as it
                // stands when the task runs.
                val character = byMeta(name)
                if (character != null) {
                    response = ChatConnector.createNewChat(character, null)
                }
                // An unknown character or a chat that was not created gives an empty string.
                HeadlessAutomation.responseQueue.offer(response ?: "")
            }
            HeadlessAutomation.browserQueue.add(task)
            return try {
                HeadlessAutomation.responseQueue.take()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Refreshes the last message in a specific chat.
         *
         * @param chatID The ID of the chat containing the message to refresh.
         * @return The refreshed last message.
         */
        fun refreshLastMessage(chatID: String?): String? {
            val task = Runnable {
                // A null chatID gives an empty string.
                val response = chatID?.let { ChatConnector.refreshLastMessage(it) } ?: ""
                HeadlessAutomation.responseQueue.offer(response)
            }
            HeadlessAutomation.browserQueue.add(task)
            return try {
                // Whatever is taken is cast to String. A non-String value from another task throws
                // here.
                HeadlessAutomation.responseQueue.take() as String
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Restarts a specific chat.
         *
         * @param chatID The ID of the chat to restart.
         */
        fun restartChat(chatID: String?) {
            // Nothing is returned or awaited. The restart happens whenever the queue reaches it.
            val task = Runnable { ChatConnector.restartChat(chatID!!) }
            HeadlessAutomation.browserQueue.add(task)
        }

        /**
         * Swipes the last message in a specific chat, with the swipe flag set to true.
         *
         * @param chatID The ID of the chat containing the message to swipe.
         * @return The swiped last message.
         */
        fun swipeLastMessage(chatID: String?): String? {
            return swipeLastMessage(chatID, true)
        }

        /**
         * Swipes the last message in a specific chat.
         *
         * @param chatID The ID of the chat containing the message to swipe.
         * @param sw The swipe flag passed on to the chat connector.
         * @return The swiped last message.
         */
        fun swipeLastMessage(chatID: String?, sw: Boolean): String? {
            val task = Runnable {
                val response = chatID?.let { ChatConnector.swipeLastMessage(it, sw) } ?: ""
                HeadlessAutomation.responseQueue.offer(response)
            }
            HeadlessAutomation.browserQueue.add(task)
            return try {
                HeadlessAutomation.responseQueue.take() as String
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Sets the current chat and active character.
         *
         * @param meta The UUID or character name to set the current chat with.
         * @param chatID The ID of the chat to set.
         * @return true if the operation was successful, false otherwise.
         */
        fun setCurrent(meta: String?, chatID: String?): Boolean {
            // The current character changes immediately on the caller's thread. The chat ID
            // changes only when the queued task runs.
            val character = byMeta(meta) ?: return false
            HeadlessAutomation.current = character
            // The chat ID is set on the browser thread so that it stays ordered with the other
            // queued browser tasks.
            val task = Runnable { HeadlessAutomation.chatID = chatID!! }
            HeadlessAutomation.browserQueue.add(task)
            return true
        }

        /**
         * Sets the active character and opens a new chat with it.
         *
         * @param meta The UUID or character name to set the current chat with
         * @return The last message in the chat.
         */
        fun setCurrent(meta: String?): String? {
            // An unknown character gives an empty string, not null. Null is kept for an
            // interrupted wait.
            val character = byMeta(meta)
                ?: return ""

            HeadlessAutomation.current = character
            // A null chat ID from createNewChat throws here, and the follow-up task then reads the
            // previous chat ID.
            val task = Runnable { HeadlessAutomation.chatID = ChatConnector.createNewChat(character, null)!! }
            HeadlessAutomation.browserQueue.add(task)

            // This is queued after the chat-creation task. The queue is FIFO with one consumer, so
            // it reads the new chat ID.
            val lastMessageTask = Runnable {
                val response = ChatConnector.getLastMessage(HeadlessAutomation.chatID)
                HeadlessAutomation.responseQueue.offer(response)
            }
            HeadlessAutomation.browserQueue.add(lastMessageTask)

            return try {
                HeadlessAutomation.responseQueue.take() as String
            } catch (e: InterruptedException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Sets the display name for the chat.
         *
         * @param name The display name to set.
         */
        fun setDisplayName(name: String?) {
            val task = Runnable { ChatConnector.setDisplayName(name) }
            HeadlessAutomation.browserQueue.add(task)
        }
    }

}
