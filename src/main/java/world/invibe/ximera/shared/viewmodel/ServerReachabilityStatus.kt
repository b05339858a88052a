/*
 * Reachability states of a server; PINGING is the starting state in ServerWithPing.
 */
package world.invibe.ximera.shared.viewmodel

enum class ServerReachabilityStatus {
    PINGING,
    ONLINE,
    OFFLINE,
}
