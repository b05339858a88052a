/*
 * Pairs server info with its latest ping result, starting in PINGING with no ping value and no
 * result recorded.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.protocol.ServerInfo

data class ServerWithPing(
    val info: ServerInfo,
    val ping: Long? = null,
    val status: ServerReachabilityStatus = ServerReachabilityStatus.PINGING,
    val hasPingResult: Boolean = false,
)
