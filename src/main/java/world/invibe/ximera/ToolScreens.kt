package world.invibe.ximera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.shared.ui.InteractiveTrafficHistoryChart
import world.invibe.ximera.shared.ui.SpeedometerGauge
import world.invibe.ximera.shared.ui.formatByteSize
import world.invibe.ximera.shared.viewmodel.AppInbox
import world.invibe.ximera.shared.viewmodel.VpnViewModel
import world.invibe.ximera.shared.viewmodel.VpnViewModel.BugReportState
import world.invibe.ximera.shared.viewmodel.VpnViewModel.DiagnosticStatus
import world.invibe.ximera.shared.viewmodel.VpnViewModel.SpeedTestPhase

/** Runs the three diagnostic steps when opened and shows each one's state, error and hint. */
@Composable
internal fun DiagnosticsOverlay(viewModel: VpnViewModel, isRu: Boolean) {
    val steps by viewModel.diagnosticResults.collectAsState()
    val running by viewModel.isDiagnosing.collectAsState()
    LaunchedEffect(Unit) { viewModel.runDiagnostics() }
    SheetTitle(Strings.diagTitle(isRu))
    steps.forEach { step ->
        val (title, desc, hint) = when (step.name) {
            "diag_cp_reachability" -> Triple(Strings.diagCpTitle(isRu), Strings.diagCpDesc(isRu), Strings.diagCpError(isRu))
            "diag_auth" -> Triple(Strings.diagAuthTitle(isRu), Strings.diagAuthDesc(isRu), Strings.diagAuthError(isRu))
            else -> Triple(Strings.diagDpTitle(isRu), Strings.diagDpDesc(isRu), Strings.diagDpError(isRu))
        }
        Card(Modifier.padding(bottom = 8.dp).testTag("diag_${step.name}")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                when (step.status) {
                    DiagnosticStatus.RUNNING -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    DiagnosticStatus.SUCCESS -> Text("✓", color = AppColors.green, fontSize = 18.sp)
                    DiagnosticStatus.ERROR -> Text("✕", color = AppColors.red, fontSize = 18.sp)
                    DiagnosticStatus.PENDING -> Text("○", color = AppColors.tertiaryLabel, fontSize = 18.sp)
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(title, color = AppColors.label, fontWeight = FontWeight.SemiBold)
                    Text(desc, color = AppColors.secondaryLabel, fontSize = 12.sp)
                }
            }
            if (step.status == DiagnosticStatus.ERROR) {
                if (step.message.isNotBlank()) Text(step.message, color = AppColors.red, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                Text(hint, color = AppColors.secondaryLabel, fontSize = 12.sp)
            }
        }
    }
    Button(onClick = viewModel::runDiagnostics, enabled = !running, modifier = Modifier.fillMaxWidth()) {
        Text(Strings.diagnosticsBtn(isRu))
    }
    Spacer(Modifier.height(24.dp))
}

/** Daily traffic for the last 7, 14 or 30 days. */
@Composable
internal fun TrafficHistoryScreen(viewModel: VpnViewModel, isRu: Boolean) {
    var days by remember { mutableStateOf(7) }
    val history by viewModel.trafficHistory.collectAsState()
    val buckets = remember(history, days) { viewModel.trafficHistoryForDays(days) }
    val total = remember(history, days) { viewModel.trafficHistoryTotalForDays(days) }
    SheetTitle(Strings.trafficHistoryTitle(isRu))
    ChoiceRow(
        listOf(7 to Strings.trafficHistoryWeek(isRu), 14 to Strings.trafficHistoryTwoWeeks(isRu), 30 to Strings.trafficHistoryMonth(isRu)),
        days,
    ) { days = it }
    Card {
        InfoRow(Strings.trafficPeriodTotal(isRu), formatByteSize(total))
        if (buckets.isEmpty()) Text(Strings.trafficUnknown(isRu), color = AppColors.secondaryLabel)
        InteractiveTrafficHistoryChart(
            history = buckets,
            accentColor = AppColors.accent,
            surfaceColor = AppColors.surface,
            labelColor = AppColors.label,
            secondaryColor = AppColors.secondaryLabel,
            tertiaryColor = AppColors.tertiaryLabel,
            separatorColor = AppColors.separator,
            isRu = isRu,
        )
    }
    Spacer(Modifier.height(24.dp))
}

/** HTTP GET to a URL the user types, with the view model's step log. */
@Composable
internal fun ConnectionTestScreen(viewModel: VpnViewModel, isRu: Boolean) {
    val logs by viewModel.testLogs.collectAsState()
    val testing by viewModel.isTestingConnection.collectAsState()
    var url by remember { mutableStateOf("") }
    SheetTitle(Strings.testBtn(isRu))
    OutlinedTextField(
        value = url,
        onValueChange = { url = it },
        placeholder = { Text("https://…") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("test_url"),
    )
    Button(
        onClick = { viewModel.runConnectionTest(url.trim()) },
        enabled = !testing && url.isNotBlank(),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    ) { Text(if (testing) Strings.speedTestRunning(isRu) else Strings.testBtn(isRu)) }
    LogLines(logs)
    Spacer(Modifier.height(24.dp))
}

/** Ping, download and upload through the current connection, with the gauge. */
@Composable
internal fun SpeedTestScreen(viewModel: VpnViewModel, isRu: Boolean) {
    val testing by viewModel.isSpeedTesting.collectAsState()
    val phase by viewModel.speedTestPhase.collectAsState()
    val live by viewModel.liveSpeedMbps.collectAsState()
    val result by viewModel.speedTestResult.collectAsState()
    val phaseText = when (phase) {
        SpeedTestPhase.PING -> Strings.speedTestPing(isRu)
        SpeedTestPhase.DOWNLOAD -> Strings.speedTestTestingDownload(isRu)
        SpeedTestPhase.UPLOAD -> Strings.speedTestTestingUpload(isRu)
        SpeedTestPhase.IDLE, SpeedTestPhase.DONE -> null
    }
    SheetTitle(Strings.speedTest(isRu))
    Text(Strings.speedTestDesc(isRu), color = AppColors.secondaryLabel, fontSize = 13.sp)
    SpeedometerGauge(
        currentMbps = live,
        statusLabel = phaseText,
        statusColor = AppColors.accent,
        accentColor = AppColors.accent,
        surfaceColor = AppColors.surface,
        labelColor = AppColors.label,
        secondaryColor = AppColors.secondaryLabel,
        isRu = isRu,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    )
    Card(Modifier.testTag("speed_results")) {
        InfoRow(Strings.speedTestDownload(isRu), result?.downloadMbps?.let { "%.1f Mbps".format(it) } ?: Strings.pingUnavailable(isRu))
        InfoRow(Strings.speedTestUpload(isRu), result?.uploadMbps?.let { "%.1f Mbps".format(it) } ?: Strings.pingUnavailable(isRu))
        InfoRow(Strings.speedTestLatency(isRu), result?.latencyMs?.let { "$it ms" } ?: Strings.pingUnavailable(isRu))
        result?.error?.let { Text(it, color = AppColors.red, fontSize = 12.sp) }
    }
    Button(onClick = viewModel::runSpeedTest, enabled = !testing, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("speed_start")) {
        Text(if (testing) Strings.speedTestRunning(isRu) else Strings.speedTestStart(isRu))
    }
    Spacer(Modifier.height(24.dp))
}

/** Live log and saved sessions: select, delete, copy, open the folder, send to the developer. */
@Composable
internal fun ConnectionLogScreen(viewModel: VpnViewModel, isRu: Boolean, onReport: () -> Unit) {
    val sessions by viewModel.savedSessions.collectAsState()
    val selected by viewModel.selectedSessionFileName.collectAsState()
    val sessionLines by viewModel.selectedSessionLogs.collectAsState()
    val live by viewModel.connectionLogs.collectAsState()
    val context = LocalContext.current
    var folderError by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { viewModel.refreshSavedSessions() }
    val lines = if (selected == null) live else sessionLines

    SheetTitle(Strings.connectionLogTitle(isRu))
    Text(Strings.sessionsHistoryTitle(isRu), color = AppColors.secondaryLabel, fontSize = 13.sp)
    Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
        SessionRow(Strings.sessionLive(isRu), null, selected == null) { viewModel.selectSession(null) }
        sessions.forEach { s ->
            SessionRow("${s.displayName} · ${formatByteSize(s.fileSizeBytes)}", s.fileName, selected == s.fileName) {
                viewModel.selectSession(s.fileName)
            }
            if (selected == s.fileName) {
                TextButton(onClick = { viewModel.deleteSession(s.fileName) }, modifier = Modifier.testTag("delete_session")) {
                    Text(Strings.deleteSessionAction(isRu), color = AppColors.red)
                }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { copyToClipboard(context, lines.joinToString("\n")) }) { Text(Strings.connectionLogCopy(isRu)) }
        TextButton(onClick = {
            folderError = if (viewModel.openLogsFolder()) null else Strings.openLogsFolderFailed(isRu, viewModel.getLogsDirectory().orEmpty())
        }) { Text(Strings.openLogsFolderAction(isRu)) }
        TextButton(onClick = onReport) { Text(Strings.sendReportAction(isRu)) }
    }
    folderError?.let { Text(it, color = AppColors.orange, fontSize = 12.sp) }
    if (lines.isEmpty()) {
        Text(Strings.connectionLogEmpty(isRu), color = AppColors.secondaryLabel, modifier = Modifier.padding(8.dp))
    } else {
        // Long logs show their last 100 lines until "More" is pressed.
        if (!expanded && lines.size > 100) {
            TextButton(onClick = { expanded = true }) { Text(Strings.connectionLogExpand(isRu)) }
        }
        LogLines(if (expanded) lines else lines.takeLast(100))
    }
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun SessionRow(text: String, tag: String?, isSelected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (isSelected) AppColors.accent else AppColors.label,
        fontSize = 14.sp,
        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp).testTag("session_${tag ?: "live"}"),
    )
}

/** Monospaced log lines in a box that follows the newest line. */
@Composable
private fun LogLines(lines: List<String>) {
    val scroll = rememberScrollState()
    LaunchedEffect(lines.size) { scrollToBottom(scroll) }
    Column(
        Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(10.dp)).background(AppColors.surface)
            .verticalScroll(scroll).padding(10.dp),
    ) {
        lines.forEach { Text(it, color = AppColors.label, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
    }
}

/** Bug report with the selected session's log (or the live log): Idle, Sending, Success, Error. */
@Composable
internal fun BugReportScreen(viewModel: VpnViewModel, isRu: Boolean, onClose: () -> Unit) {
    val state by viewModel.bugReportState.collectAsState()
    val session by viewModel.selectedSessionFileName.collectAsState()
    var problem by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.resetBugReportState() }
    val send = { viewModel.sendBugReport(problem, contact, session) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        SheetTitle(Strings.bugReportTitle(isRu))
        when (val s = state) {
            is BugReportState.Success -> {
                Text(Strings.bugReportSuccess(isRu), color = AppColors.green, modifier = Modifier.padding(vertical = 12.dp))
                Button(onClick = { viewModel.resetBugReportState(); onClose() }, modifier = Modifier.fillMaxWidth()) {
                    Text(Strings.closeAction(isRu))
                }
            }
            BugReportState.Sending -> Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(Strings.bugReportSending(isRu), color = AppColors.label)
            }
            else -> {
                Text(Strings.bugReportDesc(isRu), color = AppColors.secondaryLabel, fontSize = 13.sp)
                OutlinedTextField(
                    value = problem,
                    onValueChange = { problem = it },
                    label = { Text(Strings.bugReportProblemLabel(isRu)) },
                    placeholder = { Text(Strings.bugReportProblemPlaceholder(isRu)) },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("bug_problem"),
                )
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it },
                    label = { Text(Strings.bugReportContactLabel(isRu)) },
                    placeholder = { Text(Strings.bugReportContactPlaceholder(isRu)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                SectionTitle(Strings.bugReportAttachedInfo(isRu))
                Card {
                    InfoRow(Strings.connectionLogTitle(isRu), session ?: Strings.sessionLive(isRu))
                    InfoRow(Strings.versionLabel(isRu), appVersionLabel)
                    InfoRow(Strings.hwidLabel(isRu), platform.hwid)
                }
                if (s is BugReportState.Error) Text(s.message, color = AppColors.red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                Button(onClick = send, enabled = problem.isNotBlank(), modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    Text(if (s is BugReportState.Error) Strings.bugReportRetry(isRu) else Strings.bugReportSendBtn(isRu))
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Inbox rows; tapping an unread one marks it read. */
@Composable
internal fun InboxScreen(viewModel: VpnViewModel, isRu: Boolean) {
    val notices by AppInbox.items.collectAsState()
    LaunchedEffect(Unit) { viewModel.refreshInbox() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { SheetTitle(Strings.inboxTitle(isRu)) }
        if (notices.any { !it.read }) {
            TextButton(onClick = { viewModel.markInboxRead(notices.filter { !it.read }.map { it.id }) }) {
                Text(Strings.inboxMarkAll(isRu))
            }
        }
    }
    if (notices.isEmpty()) Text(Strings.inboxEmpty(isRu), color = AppColors.secondaryLabel, modifier = Modifier.padding(8.dp))
    LazyColumn(Modifier.fillMaxWidth()) {
        items(notices, key = { it.id }) { notice ->
            Card(Modifier.padding(bottom = 8.dp).clickable(onClick = MarkInboxReadAction(notice, viewModel)).testTag("inbox_${notice.id}")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!notice.read) Text("● ", color = AppColors.accent, fontSize = 12.sp)
                    Text(notice.title, color = AppColors.label, fontWeight = if (notice.read) FontWeight.Normal else FontWeight.Bold)
                }
                Text(notice.body, color = AppColors.secondaryLabel, fontSize = 13.sp)
                if (notice.createdAt.isNotBlank()) Text(notice.createdAt, color = AppColors.tertiaryLabel, fontSize = 11.sp)
            }
        }
        item(content = ComposableSingletons.Sheets.spacer)
    }
}
