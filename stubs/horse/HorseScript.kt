// Stand-in for the village horse's script: only whether the horse is engaged with the grandpa.
package horse

import script.Script

class HorseScript : Script() {
    private var engaged = false

    fun isEngaged(): Boolean = engaged

    fun setEngaged(value: Boolean) {
        engaged = value
    }

    fun disengage() {
        engaged = false
    }
}
