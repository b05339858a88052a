/*
 * Formats a greeting: sayHello("World") returns "Hello, World!".
 */
package world.invibe.ximera

fun sayHello(to: String): String = "Hello, $to!"
