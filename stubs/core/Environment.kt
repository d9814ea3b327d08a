// Stand-in for the engine's environment: the landscape's random seed, set by the host.
package core

object Environment {
    var seed = 1L

    fun randomSeed(): Long = seed
}
