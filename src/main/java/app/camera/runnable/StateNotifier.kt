package app.camera.runnable

class StateNotifier(val listener: Listener) {
    interface Listener {
        fun update(states: List<*>)
    }
}
