// Stand-in for the village's horse scene: the horse and its script, the chickens and their container.
package village

import horse.HorseScript
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import script.Script
import spine.Actor

class HorseScene(view: LandscapeView, private val flock: Flock) {
    class Horse(val actor: Actor, val script: Script)

    private val horse = Horse(Actor(view).also { it.name = "horse" }, HorseScript())
    private val container = Container()

    init {
        container.addChild(Actor(view).also { it.name = "chicken" })
    }

    fun getHorse(): Horse = horse

    fun getMainActor(): Actor? = horse.actor

    fun getContainer(): Container = container

    fun getFlock(): Flock = flock
}
