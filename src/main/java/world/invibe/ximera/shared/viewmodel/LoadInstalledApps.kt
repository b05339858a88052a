/*
 * Suspending wrapper that returns the result of listInstalledApps unchanged.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.InstalledApp
import world.invibe.ximera.listInstalledApps

internal suspend fun loadInstalledApps(): List<InstalledApp> = listInstalledApps()
