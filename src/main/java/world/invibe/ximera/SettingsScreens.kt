/*
 * Compose screens for the settings area: the main settings pane and its sub-screens for per-app
 * routing, excluded routes, SNI domains, custom DNS and About. Each screen collects VpnViewModel
 * StateFlows with collectAsState, so it recomposes when a value changes, and it sends edits back
 * through ViewModel methods. Navigation is not handled here; rows call the open callback with a
 * SubScreen value. isRu is passed down to choose the language of every Strings lookup. Only
 * AppsRoutingScreen and CustomDnsScreen keep local state: the loaded app list, the search query
 * and the DNS draft text.
 */
package world.invibe.ximera

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import world.invibe.ximera.shared.viewmodel.VpnViewModel

/** Settings pane: every option with its description text, then tools and About. */
@Composable
internal fun SettingsScreen(viewModel: VpnViewModel, isRu: Boolean, open: (SubScreen) -> Unit) {
    // Every setting is collected as Compose state, so a change made through the ViewModel
    // recomposes this pane with the new value. Relay and SNI come from getter functions rather
    // than properties.
    val relay by viewModel.getRelayEnabled().collectAsState()
    val sni by viewModel.getSniEnabled().collectAsState()
    val splitTunneling by viewModel.splitTunnelingEnabled.collectAsState()
    val fragmentation by viewModel.useFragmentation.collectAsState()
    val ipType by viewModel.preferredIpType.collectAsState()
    val killSwitch by viewModel.killSwitchEnabled.collectAsState()
    val autoConnect by viewModel.autoConnect.collectAsState()
    val onBoot by viewModel.autoConnectOnBoot.collectAsState()
    val windowsService by viewModel.windowsBackgroundService.collectAsState()
    // windowsBusy is only read to guard the Windows service toggle below.
    val windowsBusy by viewModel.windowsBackgroundServiceBusy.collectAsState()
    val crashReports by viewModel.autoSendCrashReports.collectAsState()
    val qsTile by viewModel.qsTileEnabled.collectAsState()
    val excludedApps by viewModel.excludedApps.collectAsState()
    val customDns by viewModel.customDns.collectAsState()
    val theme by viewModel.theme.collectAsState()
    val language by viewModel.language.collectAsState()

    // The pane is one scrolling Column, so every row is composed at once rather than lazily.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(Strings.settingsSection(isRu), color = AppColors.label, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        SectionTitle(Strings.connectionSettingsSection(isRu))
        Card {
            Text(Strings.stealthModeDesc(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp)
            // ToggleRow receives a ViewModel setter reference, so a tap writes straight to the
            // ViewModel, and the collected state above reflects the change back into the row.
            ToggleRow(Strings.relayMode(isRu), Strings.relayModeDesc(isRu), relay, viewModel::setRelayEnabled)
            ToggleRow(Strings.sniMode(isRu), Strings.sniModeDesc(isRu), sni, viewModel::setSniEnabled)
            NavRow(Strings.sniDomainsTitle(isRu)) { open(SubScreen.Sni) }
            ToggleRow(Strings.useFragmentation(isRu), Strings.useFragmentationDesc(isRu), fragmentation, viewModel::setUseFragmentation)
            Text(Strings.preferredIpType(isRu), color = AppColors.label, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp))
            Text(Strings.preferredIpTypeDesc(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp)
            // In each pair the first element is the value handed to setPreferredIpType and the
            // second is the label shown to the user.
            ChoiceRow(
                listOf("auto" to Strings.ipTypeAuto(isRu), "ipv4" to Strings.ipTypeIpv4(isRu), "ipv6" to Strings.ipTypeIpv6(isRu)),
                ipType,
                viewModel::setPreferredIpType,
            )
            // The stealth hint shows when either relay or SNI is on. For example, relay off with
            // SNI on still shows it.
            if (relay || sni) Text(Strings.preferredIpStealthHint(isRu), color = AppColors.orange, fontSize = 12.sp)
        }
        SectionTitle(Strings.smartRouting(isRu))
        Card {
            ToggleRow(Strings.smartRouting(isRu), Strings.smartRoutingDesc(isRu), splitTunneling, viewModel::setSplitTunnelingEnabled)
            // The count is the size of excludedApps, so packages added by hand that are not
            // installed are counted too.
            NavRow(Strings.protectedApps(isRu), value = Strings.directAppsSummary(isRu, excludedApps.size)) { open(SubScreen.Apps) }
            NavRow(Strings.bypassedDomains(isRu)) { open(SubScreen.Routes) }
            // A blank custom DNS is passed as null rather than as blank text; for example, "  "
            // becomes null.
            NavRow(Strings.customDns(isRu), Strings.customDnsDesc(isRu), customDns.ifBlank { null }) { open(SubScreen.Dns) }
        }
        SectionTitle(Strings.protectionSection(isRu))
        Card {
            // The kill switch goes through onKillSwitchToggled rather than a plain setter, unlike
            // the toggles around it.
            ToggleRow(Strings.killSwitch(isRu), Strings.killSwitchDesc(isRu), killSwitch, viewModel::onKillSwitchToggled)
            NavRow(Strings.alwaysOnVpn(isRu), Strings.alwaysOnVpnDesc(isRu)) { viewModel.openAlwaysOnVpnSettings() }
            ToggleRow(Strings.autoConnect(isRu), Strings.autoConnectDesc(isRu), autoConnect, viewModel::setAutoConnect)
            ToggleRow(Strings.autoConnectOnBoot(isRu), Strings.autoConnectOnBootDesc(isRu), onBoot, viewModel::setAutoConnectOnBoot)
            // The Windows background service row is composed only when isWindowsDesktopPlatform()
            // is true; on other platforms the setting never appears.
            if (isWindowsDesktopPlatform()) {
                ToggleRow(Strings.windowsBackgroundService(isRu), Strings.windowsBackgroundServiceDesc(isRu), windowsService) {
                    // While windowsBusy is true, a tap is dropped rather than queued, so the
                    // toggle shows the collected value unchanged.
                    if (!windowsBusy) viewModel.setWindowsBackgroundService(it)
                }
            }
            // Exemption is read by a direct call rather than collected as state, so this row
            // changes only when the pane recomposes.
            val exempt = viewModel.isBatteryOptimizationExempt()
            NavRow(
                Strings.batteryOptimization(isRu),
                if (exempt) Strings.batteryOptimizationGranted(isRu) else Strings.batteryOptimizationDesc(isRu),
            ) { viewModel.openBatteryOptimizationFromSettings() }
            ToggleRow(Strings.qsTileLabel(isRu), Strings.qsTileDesc(isRu), qsTile, viewModel::setQsTileEnabled)
        }
        SectionTitle(Strings.reportsSection(isRu))
        Card {
            ToggleRow(Strings.autoSendCrashReports(isRu), Strings.autoSendCrashReportsDesc(isRu), crashReports, viewModel::setAutoSendCrashReports)
        }
        SectionTitle(Strings.themeLabel(isRu))
        Card {
            Text(Strings.themeDesc(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp)
            ChoiceRow(
                listOf("system" to Strings.themeSystem(isRu), "dark" to Strings.themeDark(isRu), "light" to Strings.themeLight(isRu)),
                theme,
                viewModel::setTheme,
            )
            // Strings has no entry for the language row; the language names are their own.
            Text(if (isRu) "Язык" else "Language", color = AppColors.label, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp))
            // The system option reuses the theme's system label. The stored values are system, ru
            // and en.
            ChoiceRow(
                listOf("system" to Strings.themeSystem(isRu), "ru" to "Русский", "en" to "English"),
                language,
                viewModel::setLanguage,
            )
        }
        SectionTitle(Strings.toolsSection(isRu))
        Card {
            NavRow(Strings.diagnosticsBtn(isRu)) { open(SubScreen.Diagnostics) }
            NavRow(Strings.speedTest(isRu), Strings.speedTestDesc(isRu)) { open(SubScreen.SpeedTest) }
            NavRow(Strings.testBtn(isRu)) { open(SubScreen.ConnectionTest) }
            NavRow(Strings.connectionLogTitle(isRu)) { open(SubScreen.Log) }
            NavRow(Strings.trafficHistoryTitle(isRu)) { open(SubScreen.Traffic) }
            NavRow(Strings.inboxTitle(isRu)) { open(SubScreen.Inbox) }
        }
        SectionTitle(Strings.aboutSection(isRu))
        Card {
            // The row shows appVersionLabel as its value and opens the About sub-screen.
            NavRow(Strings.aboutSection(isRu), value = appVersionLabel) { open(SubScreen.About) }
        }
        Spacer(Modifier.height(16.dp))
        // The button calls viewModel.logout directly; this pane shows no confirmation first.
        Button(
            onClick = viewModel::logout,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.fill, contentColor = AppColors.red),
        ) { Text(Strings.logoutBtn(isRu)) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Per-app routing: installed apps (InstalledAppItem) and packages added by hand that are not
 * installed (ManualAppItem), with search, the VPN-aware scan and a manual package field.
 */
@Composable
internal fun AppsRoutingScreen(viewModel: VpnViewModel, isRu: Boolean) {
    val excluded by viewModel.excludedApps.collectAsState()
    val vpnAware by viewModel.vpnAwareApps.collectAsState()
    val scanning by viewModel.vpnAwareScanning.collectAsState()
    // null while the list is loading.
    var installed by remember { mutableStateOf(viewModel.installedApps.value.ifEmpty { null }) }
    // The list is loaded off the main thread on Dispatchers.IO, once each time this screen enters
    // composition, and it replaces any cached value. An empty cached list starts as null, so the
    // loading text shows instead of the platform message.
    LaunchedEffect(Unit) { installed = withContext(Dispatchers.IO) { listInstalledAppsAsync() } }
    var query by remember { mutableStateOf("") }
    // excluded is turned into a Set on each recomposition, so each row's membership test is a hash
    // lookup rather than a list scan.
    val excludedSet = excluded.toSet()
    // direct = true adds the package to the excluded list; false removes it.
    val onSetDirect: (String, Boolean) -> Unit = { pkg, direct ->
        if (direct) viewModel.addExcludedApp(pkg) else viewModel.removeExcludedApp(pkg)
    }
    // The trimmed query is matched case-insensitively against both the label and the package name,
    // and a blank query keeps every app. For example, " mail " becomes "mail" and matches the
    // label "Mail App".
    val apps = installed.orEmpty().filter {
        query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) || it.packageName.contains(query.trim(), ignoreCase = true)
    }
    // Package names of the whole loaded list, not just the filtered ones, decide which excluded
    // entries count as manual.
    val installedNames = installed.orEmpty().map { it.packageName }.toSet()
    // Manual rows are excluded entries with no installed package, filtered by the query against
    // the package string only. While installed is null, installedNames is empty, so every excluded
    // entry shows as manual.
    val manual = excluded.filter { it !in installedNames && (query.isBlank() || it.contains(query.trim(), ignoreCase = true)) }

    SheetTitle(Strings.protectedApps(isRu))
    Text(Strings.directAppsSummary(isRu, excluded.size), color = AppColors.secondaryLabel, fontSize = 13.sp)
    if (scanning) {
        LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
        Text(Strings.vpnAwareScanning(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp)
    }
    Text(Strings.vpnAwareHint(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp))
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        placeholder = { Text(Strings.searchAppsHint(isRu)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("app_search"),
    )
    Spacer(Modifier.height(6.dp))
    // resolveManualExcludedApp turns the raw text into a package name or null, and null adds
    // nothing.
    AddField(Strings.manualPackageHint(isRu), Strings.addExeAction(isRu), "manual_package") { raw ->
        resolveManualExcludedApp(raw)?.let(viewModel::addExcludedApp)
    }
    when {
        // These checks are exclusive and run in order: loading first, then an empty loaded list,
        // then a search that matches nothing in either group.
        installed == null -> Text(Strings.loadingApps(isRu), color = AppColors.secondaryLabel, modifier = Modifier.padding(8.dp))
        // installed is non-null by this point, so orEmpty only satisfies the type. An empty loaded
        // list shows the Android-only message rather than "no apps found".
        installed.orEmpty().isEmpty() -> Text(Strings.appRoutingAndroidOnly(isRu), color = AppColors.secondaryLabel, modifier = Modifier.padding(8.dp))
        apps.isEmpty() && manual.isEmpty() -> Text(Strings.noAppsFound(isRu), color = AppColors.secondaryLabel, modifier = Modifier.padding(8.dp))
    }
    // The list is composed below any message, so manual rows can show while installed apps are
    // still loading.
    LazyColumn(Modifier.fillMaxWidth()) {
        // Manual rows come first. LazyColumn needs keys that are unique across the whole list, and
        // the "manual:" prefix keeps these keys apart from installed keys, which are bare package
        // names.
        items(
            count = manual.size,
            key = ManualAppItemKey({ "manual:$it" }, manual),
            contentType = ManualAppItemContentType(NullManualAppContentType, manual),
        ) { index -> ManualAppItem(manual, index, isRu, vpnAware, onSetDirect) }
        // Installed rows are keyed by package name. Both groups use the null content type, so
        // LazyColumn treats all rows as one type when reusing them.
        items(
            count = apps.size,
            key = InstalledAppItemKey({ it.packageName }, apps),
            contentType = InstalledAppItemContentType(NullInstalledAppContentType, apps),
        ) { index -> InstalledAppItem(apps, index, excludedSet, isRu, vpnAware, onSetDirect) }
        // A trailing spacer item follows the last row.
        item(content = ComposableSingletons.Sheets.spacer)
    }
}

/** Excluded nodes / IPs: add an address or CIDR subnet, remove one. */
@Composable
internal fun ExcludedRoutesScreen(viewModel: VpnViewModel, isRu: Boolean) {
    val routes by viewModel.excludedRoutes.collectAsState()
    SheetTitle(Strings.bypassedDomains(isRu))
    Text(Strings.addRouteTitle(isRu), color = AppColors.label, fontSize = 15.sp)
    Text(Strings.addRouteHelp(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
    // Nothing is checked here: the raw text goes straight to addExcludedRoute. The placeholder
    // reuses the custom DNS placeholder text.
    AddField(Strings.customDnsPlaceholder(isRu), Strings.addExeAction(isRu), "route_input", viewModel::addExcludedRoute)
    LazyColumn(Modifier.fillMaxWidth()) {
        // Each route string is its own key, so routes must hold no duplicate strings for
        // LazyColumn.
        items(routes, key = { it }) { route -> RemovableRow(route, isRu) { viewModel.removeExcludedRoute(route) } }
        item(content = ComposableSingletons.Sheets.spacer)
    }
}

/** Decoy SNI domains used by the masquerade. */
@Composable
internal fun SniDomainsScreen(viewModel: VpnViewModel, isRu: Boolean) {
    // The domain list is collected from getSniDomains() and updates when domains are added or
    // removed.
    val domains by viewModel.getSniDomains().collectAsState()
    SheetTitle(Strings.sniDomainsTitle(isRu))
    Text(Strings.sniModeDesc(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
    // The typed domain is passed unchanged to addSniDomain.
    AddField(Strings.addSniTitle(isRu), Strings.addExeAction(isRu), "sni_input", viewModel::addSniDomain)
    LazyColumn(Modifier.fillMaxWidth()) {
        // Domains are their own keys, so the list must hold no duplicate strings for LazyColumn.
        items(domains, key = { it }) { domain -> RemovableRow(domain, isRu) { viewModel.removeSniDomain(domain) } }
        item(content = ComposableSingletons.Sheets.spacer)
    }
}

/** DNS servers used inside the tunnel, typed or picked from the presets. */
@Composable
internal fun CustomDnsScreen(viewModel: VpnViewModel, isRu: Boolean) {
    val current by viewModel.customDns.collectAsState()
    // Because remember is keyed on current, the draft resets whenever the stored DNS changes. For
    // example, picking a preset replaces anything typed.
    var text by remember(current) { mutableStateOf(current) }
    // Each preset pairs a label with a comma-separated server list.
    val presets = listOf(
        Strings.dnsPresetGoogle(isRu) to "8.8.8.8, 8.8.4.4",
        Strings.dnsPresetCloudflare(isRu) to "1.1.1.1, 1.0.0.1",
        Strings.dnsPresetAdGuard(isRu) to "94.140.14.14, 94.140.15.15",
        Strings.dnsPresetQuad9(isRu) to "9.9.9.9, 149.112.112.112",
    )
    SheetTitle(Strings.customDns(isRu))
    Text(Strings.customDnsDesc(isRu), color = AppColors.secondaryLabel, fontSize = 12.sp)
    // The pairs are swapped into value-then-label order for ChoiceRow. Choosing a preset saves it
    // at once, without a Save tap.
    ChoiceRow(presets.map { it.second to it.first }, current) { viewModel.setCustomDns(it) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        label = { Text(Strings.customDnsHint(isRu)) },
        placeholder = { Text(Strings.customDnsPlaceholder(isRu)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("dns_input"),
    )
    Row(Modifier.padding(vertical = 8.dp)) {
        // The field's text is saved as typed; nothing is parsed here.
        Button(onClick = { viewModel.setCustomDns(text) }) { Text(Strings.saveAction(isRu)) }
    }
    Spacer(Modifier.height(24.dp))
}

/** Version, HWID (tap copies it), protocol info and FAQ. */
@Composable
internal fun AboutScreen(isRu: Boolean) {
    val context = LocalContext.current
    // hwid is read once when this screen enters composition and kept across recompositions.
    val hwid = remember { platform.hwid }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        SheetTitle(Strings.appName)
        Text(Strings.brandTagline(isRu), color = AppColors.secondaryLabel)
        Card(Modifier.padding(top = 8.dp)) {
            InfoRow(Strings.versionLabel(isRu), appVersionLabel)
            // The whole label-and-value column is the tap target, and a tap copies hwid through
            // copyToClipboard.
            Column(Modifier.clickable { copyToClipboard(context, hwid) }.padding(vertical = 4.dp)) {
                Text(Strings.hwidLabel(isRu), color = AppColors.secondaryLabel, fontSize = 14.sp)
                Text(hwid, color = AppColors.label, fontSize = 13.sp)
            }
        }
        SectionTitle(Strings.protocolInfo(isRu))
        Card {
            Text(Strings.stealthProtocolLabel(isRu), color = AppColors.label, fontWeight = FontWeight.SemiBold)
            InfoRow(Strings.encryptionLabel(isRu), Strings.encryptionValue)
            // The protocol entries reuse the settings pane's titles and descriptions, so both
            // screens always show the same text.
            listOf(
                Strings.stealthMode(isRu) to Strings.stealthModeDesc(isRu),
                Strings.relayMode(isRu) to Strings.relayModeDesc(isRu),
                Strings.sniMode(isRu) to Strings.sniModeDesc(isRu),
                Strings.useFragmentation(isRu) to Strings.useFragmentationDesc(isRu),
            ).forEach { (title, body) -> QaItem(title, body) }
        }
        SectionTitle(Strings.faqSection(isRu))
        Card {
            // The FAQ pairs some settings titles with longer help bodies, such as
            // alwaysOnVpnHelpBody and batteryPromptBody.
            listOf(
                Strings.killSwitch(isRu) to Strings.killSwitchDesc(isRu),
                Strings.alwaysOnVpn(isRu) to Strings.alwaysOnVpnHelpBody(isRu),
                Strings.smartRouting(isRu) to Strings.smartRoutingDesc(isRu),
                Strings.vpnAwareBadge(isRu) to Strings.vpnAwareHint(isRu),
                Strings.batteryOptimization(isRu) to Strings.batteryPromptBody(isRu),
                Strings.autoSendCrashReports(isRu) to Strings.autoSendCrashReportsDesc(isRu),
            ).forEach { (title, body) -> QaItem(title, body) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shows one title-and-body entry for the protocol and FAQ cards, with top padding that separates
 * it from the entry above.
 */
@Composable
private fun QaItem(title: String, body: String) {
    Text(title, color = AppColors.label, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
    Text(body, color = AppColors.secondaryLabel, fontSize = 13.sp)
}
