// Stand-in for the engine's debug switches; the host sets them before it creates the controller.
package core

object DebugFlags {
    var isDebug = false
    var isActionsDisabled = false
}
