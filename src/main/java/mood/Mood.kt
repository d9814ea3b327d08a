package mood

import core.Environment
import landscape.LandscapeView
import time.TimeUtil
import kotlin.random.Random

/**
 * The grandpa's needs: energy (1 when rested) falls and progress rises as time passes; the phase of
 * the day comes from the landscape's local time, re-read by [update].
 */
class Mood(private val landscapeView: LandscapeView) {
    /** 0..1, starts at 1. */
    var energy = 1f
        private set

    /** 0..1, starts at 0. */
    private var progress = 0f

    private var hour = readHour()

    private val randomness = Random(Environment.randomSeed()).nextFloat()

    /** 0 from 22 h to 6 h, 1 before 9 h and from 18 h, else 2. */
    @get:JvmName("phaseValue")
    val phase: Int
        get() = when {
            hour >= 22 || hour < 6 -> 0
            hour < 9 || hour >= 18 -> 1
            else -> 2
        }

    val intensity: Float
        get() = energy

    private fun readHour(): Int = TimeUtil.toHour(landscapeView.getLandscapeContext().time.getLocalTime())

    fun update() {
        hour = readHour()
    }

    /** [seconds] of activity or rest: energy falls by 1 an hour, progress rises by 1 in half an hour. */
    fun passTime(seconds: Float) {
        energy = (energy - seconds / 3600f).coerceIn(0f, 1f)
        progress = (progress + seconds / 1800f).coerceIn(0f, 1f)
    }

    fun getProgress(): Float = progress

    fun setProgress(value: Float) {
        progress = value
    }

    fun getPhase(): Int = phase

    fun getLevel(): Float = energy

    fun energy(): Float = energy

    fun getActivity(): Float = energy

    fun getValue(): Float = energy

    fun add(delta: Float) {
        energy = (energy + delta).coerceIn(0f, 1f)
    }

    fun getRandomness(): Float = randomness

    fun isTired(): Boolean = energy < 0.3f

    fun tired(): Boolean = isTired()

    fun wantsToSit(): Boolean = isTired()

    fun wantsToGallop(): Boolean = energy > 0.8f

    // The questions whether to pause before setting off.
    fun isRestless(): Boolean = energy < 0.5f

    fun isRelaxed(): Boolean = isRestless()

    fun isLazy(): Boolean = isRestless()

    fun isLow(): Boolean = isRestless()

    fun isHomeAllowed(): Boolean = isRestless()

    fun isHappy(): Boolean = energy >= 0.5f

    fun isOutdoor(): Boolean = isHappy()

    fun isActive(): Boolean = isHappy()
}
