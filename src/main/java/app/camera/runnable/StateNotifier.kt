/*
 * Wraps a listener that is handed a list of states through its update method.
 */
package app.camera.runnable

class StateNotifier(val listener: Listener) {
    fun interface Listener {
        fun update(states: List<*>)
    }
}
