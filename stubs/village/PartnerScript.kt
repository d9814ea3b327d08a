// Stand-in for the village partner's script: it answers every interaction request with 1.
package village

import event.EventBus
import hash.NameHash
import spine.Actor

class PartnerScript(override val actor: Actor, private val bus: EventBus) : ActorScript(), EventBus.EventListener<EventBus.Event> {
    init {
        bus.addListener("interaction_request", this)
    }

    override fun getScriptId(): Int = NameHash.of("partner")

    override fun getDurationSec(): Float = 0f

    override fun onEvent(event: EventBus.Event) {
        bus.post(EventBus.Event("interaction_response", this, 1))
    }
}
