/*
 * Process-wide backgroundService flag, false until set; @Volatile shares writes across threads.
 */
package world.invibe.ximera

object DesktopLaunchFlags {

    @Volatile
    var backgroundService: Boolean = false
}
