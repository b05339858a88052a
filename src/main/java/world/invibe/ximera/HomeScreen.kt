package world.invibe.ximera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.shared.net.ServerGeoResolver
import world.invibe.ximera.shared.ui.CountryFlag
import world.invibe.ximera.shared.ui.LiveSpeedWaveChart
import world.invibe.ximera.shared.ui.formatByteSize
import world.invibe.ximera.shared.ui.formatSessionDuration
import world.invibe.ximera.shared.viewmodel.AppInbox
import world.invibe.ximera.shared.viewmodel.ServerReachabilityStatus
import world.invibe.ximera.shared.viewmodel.ServerWithPing
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.shared.viewmodel.VpnViewModel

/** Home pane: status, Start/Stop, location, connection facts, traffic, live speed, quick actions. */
@Composable
internal fun HomeScreen(viewModel: VpnViewModel, isRu: Boolean, open: (SubScreen) -> Unit) {
    val status by viewModel.getStatus().collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val reason by viewModel.disconnectReason.collectAsState()
    val selected by viewModel.selectedServer.collectAsState()
    val servers by viewModel.availableServers.collectAsState()
    val fullChain by viewModel.fullChainLatency.collectAsState()
    val relay by viewModel.getRelayEnabled().collectAsState()
    val sni by viewModel.getSniEnabled().collectAsState()
    val killSwitch by viewModel.killSwitchEnabled.collectAsState()
    val killSwitchActive by viewModel.isKillSwitchActive.collectAsState()
    val unread by AppInbox.unreadCount.collectAsState()
    val banner by AppInbox.banner.collectAsState()
    var showServers by remember { mutableStateOf(false) }
    val connected = status == VpnStatus.CONNECTED
    val idle = status == VpnStatus.DISCONNECTED || status == VpnStatus.ERROR

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Strings.brandMark, color = AppColors.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Box(Modifier.clickable { open(SubScreen.Inbox) }.padding(6.dp).testTag("inbox")) {
                Text("✉", color = AppColors.label, fontSize = 22.sp)
                if (unread > 0) {
                    Text(
                        Strings.inboxUnreadBadge(unread),
                        color = Color.White,
                        fontSize = 10.sp,
                        modifier = Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-6).dp).clip(CircleShape)
                            .background(AppColors.red).padding(horizontal = 4.dp),
                    )
                }
            }
        }
        banner?.let { notice ->
            Card(Modifier.padding(top = 8.dp).clickable { viewModel.hideInboxBanner(); open(SubScreen.Inbox) }) {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text(notice.title, color = AppColors.label, fontWeight = FontWeight.SemiBold)
                        Text(notice.body, color = AppColors.secondaryLabel, fontSize = 13.sp, maxLines = 2)
                    }
                    TextButton(onClick = viewModel::dismissInboxBanner) { Text("✕", color = AppColors.secondaryLabel) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Card {
            val (statusText, statusColor) = when (status) {
                VpnStatus.CONNECTED -> Strings.connected(isRu) to AppColors.green
                VpnStatus.CONNECTING -> Strings.connecting(isRu) to AppColors.orange
                VpnStatus.ERROR -> Strings.disconnected(isRu) to AppColors.red
                VpnStatus.DISCONNECTED -> Strings.disconnected(isRu) to AppColors.secondaryLabel
            }
            Text(Strings.statusLabel(isRu), color = AppColors.secondaryLabel, fontSize = 13.sp)
            Text(statusText, color = statusColor, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("status"))
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = viewModel::toggleConnection,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (idle) AppColors.accent else AppColors.fill),
            ) {
                Text(if (idle) Strings.startBtnLabel(isRu) else Strings.stopBtnLabel(isRu), fontSize = 18.sp, color = if (idle) Color.White else AppColors.label)
            }
            reason?.let { Text(it, color = AppColors.orange, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            if (status == VpnStatus.ERROR) error?.let { Text(it, color = AppColors.red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            if (killSwitch) {
                // While the kill switch blocks traffic, tapping the line lifts the block.
                Text(
                    if (killSwitchActive) Strings.killSwitchHomeBlocking(isRu) else Strings.killSwitchHomeOn(isRu),
                    color = if (killSwitchActive) AppColors.red else AppColors.secondaryLabel,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp).clickable(enabled = killSwitchActive) { viewModel.unblockKillSwitch() },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Card {
            Text(Strings.locationLabel(isRu), color = AppColors.secondaryLabel, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                val (flag, name) = ServerGeoResolver.splitFlagAndName(selected?.location?.ifBlank { null } ?: selected?.address ?: Strings.autoSelect(isRu))
                CountryFlag(flag)
                Spacer(Modifier.width(8.dp))
                Text(name, color = AppColors.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(onClick = { showServers = true }) { Text(Strings.changeBtn(isRu)) }
            }
            val ping = servers.firstOrNull { it.info.address == selected?.address }?.ping
            val latency = if (connected) fullChain ?: ping else ping
            InfoRow(Strings.latencyLabel(isRu), latency?.let { "$it ms" } ?: Strings.pingUnavailable(isRu))
            InfoRow(Strings.encryptionLabel(isRu), Strings.encryptionValue)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StateDot(Strings.stealthMode(isRu), relay || sni)
                StateDot(Strings.relayMode(isRu), relay)
                StateDot(Strings.sniMode(isRu), sni)
            }
        }
        Spacer(Modifier.height(12.dp))
        TrafficCard(viewModel, isRu, connected)
        SectionTitle(Strings.quickActionsSection(isRu))
        Card {
            NavRow(Strings.diagnosticsBtn(isRu)) { open(SubScreen.Diagnostics) }
            NavRow(Strings.speedTestShort(isRu)) { open(SubScreen.SpeedTest) }
            NavRow(Strings.testBtn(isRu)) { open(SubScreen.ConnectionTest) }
            NavRow(Strings.trafficHistoryTitle(isRu)) { open(SubScreen.Traffic) }
            NavRow(Strings.openLog(isRu)) { open(SubScreen.Log) }
        }
    }
    if (showServers) ServerSheet(viewModel, isRu) { showServers = false }
}

@Composable
private fun StateDot(label: String, on: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (on) AppColors.green else AppColors.tertiaryLabel))
        Spacer(Modifier.width(4.dp))
        Text(label, color = if (on) AppColors.label else AppColors.secondaryLabel, fontSize = 12.sp)
    }
}

@Composable
private fun TrafficCard(viewModel: VpnViewModel, isRu: Boolean, connected: Boolean) {
    val used by viewModel.usedBytes.collectAsState()
    val limit by viewModel.trafficLimit.collectAsState()
    val up by viewModel.sessionBytesUp.collectAsState()
    val down by viewModel.sessionBytesDown.collectAsState()
    Card {
        Text(Strings.trafficSection(isRu), color = AppColors.secondaryLabel, fontSize = 13.sp)
        // A limit of 0 means the plan has none.
        InfoRow(Strings.trafficUsed(isRu), formatByteSize(used))
        InfoRow(Strings.trafficLimit(isRu), if (limit > 0) formatByteSize(limit) else Strings.trafficUnlimited(isRu))
        InfoRow(
            Strings.trafficRemaining(isRu),
            if (limit > 0) formatByteSize((limit - used).coerceAtLeast(0)) else Strings.trafficUnlimited(isRu),
        )
        InfoRow(Strings.trafficSession(isRu), "↑ ${formatByteSize(up)}  ↓ ${formatByteSize(down)}")
        if (connected) {
            val history by viewModel.speedHistory.collectAsState()
            val downBps by viewModel.speedDownBps.collectAsState()
            val upBps by viewModel.speedUpBps.collectAsState()
            val duration by viewModel.connectionDurationSec.collectAsState()
            InfoRow(Strings.connectionDuration(isRu), formatSessionDuration(duration))
            Text(Strings.liveSpeedTitle(isRu), color = AppColors.secondaryLabel, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            LiveSpeedWaveChart(
                speedHistory = history,
                downloadBps = downBps,
                uploadBps = upBps,
                surfaceColor = AppColors.surface,
                labelColor = AppColors.label,
                secondaryColor = AppColors.secondaryLabel,
                separatorColor = AppColors.separator,
                isRu = isRu,
            )
        }
    }
}

/** Server picker: search, auto select, and every location with its ping state. */
@Composable
private fun ServerSheet(viewModel: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    val servers by viewModel.availableServers.collectAsState()
    val selected by viewModel.selectedServer.collectAsState()
    var query by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.refreshServers() }
    val shown = servers.filter {
        query.isBlank() || it.info.location.contains(query.trim(), ignoreCase = true) ||
            it.info.address.contains(query.trim(), ignoreCase = true)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppColors.background,
        dragHandle = ComposableSingletons.Sheets.serverDragHandle,
    ) {
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            item {
                SheetTitle(Strings.availableNodes(isRu))
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(Strings.searchServersHint(isRu)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("server_search"),
                )
                NavRow(Strings.autoSelect(isRu)) {
                    // The online server with the lowest ping; without pings, the first one.
                    val best = servers.filter { it.status == ServerReachabilityStatus.ONLINE }.minByOrNull { it.ping ?: Long.MAX_VALUE }
                        ?: servers.firstOrNull()
                    best?.let { viewModel.selectServer(it.info) }
                    onDismiss()
                }
                if (shown.isEmpty()) Text(Strings.noServersFound(isRu), color = AppColors.secondaryLabel, modifier = Modifier.padding(8.dp))
            }
            items(shown, key = { it.info.address + ":" + it.info.port }) { server ->
                ServerRow(server, server.info.address == selected?.address, isRu) {
                    viewModel.selectServer(server.info)
                    onDismiss()
                }
            }
            item(content = ComposableSingletons.Sheets.spacer)
        }
    }
}

@Composable
private fun ServerRow(server: ServerWithPing, isSelected: Boolean, isRu: Boolean, onClick: () -> Unit) {
    val (flag, name) = ServerGeoResolver.splitFlagAndName(server.info.location.ifBlank { server.info.address })
    val (stateText, stateColor) = when (server.status) {
        ServerReachabilityStatus.ONLINE -> Strings.serverOnline(isRu) to AppColors.green
        ServerReachabilityStatus.OFFLINE -> Strings.serverOffline(isRu) to AppColors.red
        ServerReachabilityStatus.PINGING -> Strings.serverPinging(isRu) to AppColors.secondaryLabel
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp).testTag("server_${server.info.address}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CountryFlag(flag)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = AppColors.label, fontSize = 15.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
            Text(server.info.address, color = AppColors.secondaryLabel, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(stateText, color = stateColor, fontSize = 12.sp)
            Text(
                "${Strings.pingLabel(isRu)}: ${server.ping?.let { "$it ms" } ?: Strings.pingUnavailable(isRu)}",
                color = AppColors.secondaryLabel,
                fontSize = 11.sp,
            )
        }
        if (isSelected) Text("  ✓", color = AppColors.accent)
    }
}
