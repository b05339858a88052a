/*
 * Connection states; only CONNECTED starts speed tracking in SpeedTelemetry.
 */
package world.invibe.ximera.shared.viewmodel

enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
