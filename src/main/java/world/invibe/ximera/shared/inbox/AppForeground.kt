package world.invibe.ximera.shared.inbox

// Whether the app is currently in the foreground.
object AppForeground {
    /**
     * Volatile so a write is visible to readers on any thread.
     */
    @Volatile
    var active: Boolean = false
}
