/*
 * One sample of download and upload rates in bytes per second at a timestamp.
 */
package world.invibe.ximera.shared.viewmodel

data class SpeedDataPoint(val timestamp: Long, val downBps: Long, val upBps: Long)
