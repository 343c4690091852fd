// Stand-in for the Fabric loader: the game folder is the working folder, the config folder ./config.
package net.fabricmc.loader.api

import java.nio.file.Path
import java.nio.file.Paths

class FabricLoader {
    val gameDir: Path = Paths.get("").toAbsolutePath()
    val configDir: Path = gameDir.resolve("config")

    companion object {
        private val instance = FabricLoader()
        fun getInstance() = instance
    }
}
