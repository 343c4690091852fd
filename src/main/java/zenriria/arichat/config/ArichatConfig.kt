package zenriria.arichat.config

import java.nio.file.Path

/**
 * The fields of arichat.json with their defaults; the companion holds the path and the values in force.
 */
class ArichatConfig {
    var chatmod = true
    var headless = true
    var local = false
    var port = 3001

    companion object {
        /** The path of arichat.json. */
        var configFile: Path? = null

        /** The values in force, replaced by [ConfigHandler.loadConfig]. */
        var values = ArichatConfig()

        /**
         * Read from [values] on each access, so a reload or a direct change to it shows at once.
         */
        val chatmod get() = values.chatmod
        val headless get() = values.headless
        val local get() = values.local
        val port get() = values.port
    }
}
