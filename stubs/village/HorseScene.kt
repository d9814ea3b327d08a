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
        // The chicken loads on the first tick after the landscape is built.
        val chicken = Actor(view, loadAtOnce = false).also { it.name = "chicken" }
        container.addChild(chicken)
        val ticker = view.getStage().ticker
        ticker.add(object : (Long) -> Unit {
            override fun invoke(ms: Long) {
                chicken.load()
                ticker.remove(this)
            }
        })
    }

    fun getHorse(): Horse = horse

    fun getMainActor(): Actor? = horse.actor

    fun getContainer(): Container = container

    fun getFlock(): Flock = flock
}
