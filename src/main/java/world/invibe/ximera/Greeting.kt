/*
 * Builds a hello greeting from the name of the platform getPlatform returns.
 */
package world.invibe.ximera

class Greeting {
    private val platform: Platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
