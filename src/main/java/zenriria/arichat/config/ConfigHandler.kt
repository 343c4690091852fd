package zenriria.arichat.config

import com.google.gson.GsonBuilder
import java.nio.file.Files

class ConfigHandler {
    companion object {
        private val gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * Reads arichat.json into [ArichatConfig.values]; a missing file is first written with the defaults.
         */
        fun loadConfig() {
            // configFile must be set before loading.
            val file = ArichatConfig.configFile!!
            if (Files.notExists(file)) {
                Files.createDirectories(file.parent)
                Files.writeString(file, gson.toJson(ArichatConfig()))
            }
            // Keys missing from the file keep their defaults, as Gson builds through the
            // no-argument constructor.
            ArichatConfig.values = gson.fromJson(Files.readString(file), ArichatConfig::class.java)
        }
    }
}
