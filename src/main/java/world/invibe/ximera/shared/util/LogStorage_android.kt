/*
 * Supplies the Android log store, constructing a new AndroidLogStorage on each call.
 */
package world.invibe.ximera.shared.util

fun getLogStorage(): LogStorage = AndroidLogStorage()
