package world.invibe.ximera

/** The two main panes of the app. */
enum class MainPane { Home, Settings }
