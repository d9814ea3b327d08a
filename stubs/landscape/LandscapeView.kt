// Stand-in for the landscape view: the village landscape, its stage and context, built from the host's settings.
package landscape

import event.EventBus
import geom.Offset
import spine.Actor
import time.TimeUtil
import village.VillageLandscape
import village.VillageLook

/** Defaults are a pleasant summer day at noon. A null water temperature is unprovided. */
class LandscapeView(
    season: String = "summer",
    hour: Float = 12f,
    temperature: Float? = 22f,
    waterTemperature: Float? = 20f,
    clouds: String = "clear",
    precipitation: Boolean = false,
    thunder: Boolean = false,
    region: VillageLook.Region = VillageLook.Region.EAST,
    mode: Int = 0
) {
    /** Stand-in for the view's renderer (only handed to texture loads). */
    class Renderer

    private val renderer = Renderer()
    private val model = LandscapeModel("village", VillageLandscape.WIDTH)
    private val context = LandscapeContext(model)
    private val stage = Stage(this)
    private val world = World(stage)

    /** The landscape's one event bus. */
    val eventBus = EventBus()

    init {
        context.getSeason().name = season
        context.time.ms = (hour * TimeUtil.HOUR_MS).toLong()
        val weather = context.getWeather()
        weather.temperature.celsius = temperature
        weather.water.temperature.celsius = waterTemperature
        weather.sky.clouds.name = clouds
        weather.sky.precipitation.falling = precipitation
        weather.sky.thunder = thunder
        context.mode = mode
    }

    private val landscape = VillageLandscape(this, region)

    fun getLandscape(): VillageLandscape = landscape

    fun getStage(): Stage = stage

    fun getLandscapeContext(): LandscapeContext = context

    fun getLighting(): Lighting = context.light

    fun getModel(): LandscapeModel = model

    fun getWorld(): World = world

    fun getRenderer(): Renderer = renderer

    /** The view has no own transform: local and global coordinates are the same. */
    fun globalToLocal(point: Offset): Offset = Offset(point.x, point.y)

    fun getChildByName(name: String): Actor? = stage.container().children.find { it.name == name } as? Actor
}
