/*
 * Suspend wrapper that returns listInstalledApps' result unchanged to coroutine callers.
 */
package world.invibe.ximera

internal suspend fun listInstalledAppsAsync(): List<InstalledApp> = listInstalledApps()
