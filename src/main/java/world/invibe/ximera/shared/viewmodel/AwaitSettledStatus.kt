/*
 * Suspends until VpnStateHolder.status emits a settled status; sawConnecting carries state across
 * emissions.
 */
package world.invibe.ximera.shared.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

internal suspend fun awaitSettledStatus(sawConnecting: Ref.BooleanRef): VpnStatus =
    VpnStateHolder.status.first { s -> isSettledStatus(s, sawConnecting) }
