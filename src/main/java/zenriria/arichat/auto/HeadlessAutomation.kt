/*
 * Runs browser automation on one background thread and shares its state through companion fields
 * that other code reads and writes. Callers add Runnables to browserQueue; setupThread starts a
 * thread that builds the Chrome driver and then runs those tasks one at a time, in queue order.
 * Tasks that produce a result offer it to responseQueue, where the caller waits for it with take.
 */
package zenriria.arichat.auto

import com.codeborne.selenide.Configuration
import com.codeborne.selenide.Selenide
import com.codeborne.selenide.WebDriverRunner

import io.github.bonigarcia.wdm.WebDriverManager

import java.io.File
import java.nio.file.Paths
import java.util.ArrayList
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

import zenriria.arichat.api.ArichatAPI
import zenriria.arichat.auto.data.ArichatCharacter
import zenriria.arichat.config.ArichatConfig

import org.openqa.selenium.chrome.ChromeOptions

class HeadlessAutomation {

    companion object {
        var characters = ArrayList<ArichatCharacter>()

        var browserQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()

        /**
         * Results from queued browser tasks arrive here; a waiting caller blocks on take until one
         * is offered.
         */
        var responseQueue: BlockingQueue<Any> = LinkedBlockingQueue()

        var browserThread: Thread? = null

        var browserDevQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()

        var current: ArichatCharacter? = null

        var chatID: String = ""

        /**
         * The driver is built inside the new thread, so every queued task runs on the thread that
         * owns the driver. An exception from any task ends the loop, is printed, and a fresh
         * thread with a new driver is started.
         */
        fun setupThread() {
            browserThread = Thread {
                setupDriver()
                try {
                    while (true) {
                        val task = browserQueue.take()
                        task.run()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runCatching { closeChrome() }
                    setupThread()
                } finally {
                    closeChrome()
                }
            }
            browserThread!!.start()
        }

        private fun setupDriver() {
            WebDriverManager.chromedriver().setup()
            Configuration.browser = "chrome"
            Configuration.browserSize = "1280x800"
            Configuration.clickViaJs = true
            val options = ChromeOptions()
            options.addArguments("--remote-allow-origins=*")
            options.setHeadless(ArichatConfig.headless)
            options.addArguments("disable-infobars")
            options.addArguments("no-sandbox")

            // Goes up three levels from the relative cookies path and then resolves cookies again,
            // so a working directory of /a/b/c gives /a/cookies.
            options.addArguments(
                "--user-data-dir=" + Paths.get(
                    File("cookies").absolutePath
                ).parent
                    .parent.parent.resolve("cookies")
            )
            Configuration.browserCapabilities = Configuration.browserCapabilities.merge(options)
            Configuration.holdBrowserOpen = true

            // Opens the local port or the public site, depending on ArichatConfig.local.
            Selenide.open(ArichatAPI.getAgnaiEndpoint())
        }

        fun getUrl(url: String?) {
            WebDriverRunner.getAndCheckWebDriver().get(url)
        }

        fun currentUrl(): String? {
            return WebDriverRunner.getAndCheckWebDriver().currentUrl
        }

        fun closeChrome() {
            // Close ends the window and quit ends the driver session. Both go through the current
            // thread's driver; quit runs even when close fails on a crashed browser.
            runCatching { WebDriverRunner.getWebDriver().close() }
            WebDriverRunner.getWebDriver().quit()
        }
    }
}
