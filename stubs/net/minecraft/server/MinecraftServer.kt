// Stand-in for the Minecraft server: its run folder.
package net.minecraft.server

import java.io.File

class MinecraftServer(private val runFolder: File) {
    fun method_3831() = runFolder
}
