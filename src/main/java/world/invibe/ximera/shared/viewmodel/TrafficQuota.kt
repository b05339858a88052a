package world.invibe.ximera.shared.viewmodel

/**
 * Under the same account only, take the higher of the server and local used-bytes values.
 */
internal fun mergeTrafficUsed(serverUsed: Long, localUsed: Long, sameAccount: Boolean): Long =
    if (!sameAccount) serverUsed else maxOf(serverUsed, localUsed)

/** Counters are bound to the account only when the saved token is non-empty and matches it. */
internal fun trafficCountersBoundToAccount(savedToken: String, trafficAccount: String): Boolean =
    savedToken.isNotEmpty() && trafficAccount == savedToken
