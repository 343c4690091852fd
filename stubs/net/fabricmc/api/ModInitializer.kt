// Stand-in for the Fabric loader's ModInitializer: the `main` entrypoint that the host starts.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
