/*
 * Holds the app's user-visible texts in one singleton: three fixed vals plus functions that return
 * Russian text when their Boolean is true and English text otherwise. isRussian turns a language
 * tag into that Boolean. The other functions never call it, so the caller decides the language
 * once and passes the flag on. A handful of functions accept the flag but return one text for both
 * languages, inboxUnreadBadge takes only a number, and a few insert extra arguments into their
 * text. The object holds no mutable state, so no setup or call order is needed.
 */
package world.invibe.ximera

/**
 * As a Kotlin object, Strings is created on first access. Its vals are set then and never change,
 * and every function depends only on its own arguments.
 */
object Strings {
    /**
     * brandMark and appName carry the same text but are separate vals, so changing one leaves the
     * other as it is.
     */
    val brandMark = "Ximera"
    val appName = "Ximera"
    /**
     * This value is not localized: the same cipher name is shown in both languages. It is display
     * text only, and nothing in this object selects or checks a cipher.
     */
    val encryptionValue = "ChaCha20"
    /**
     * Does a plain prefix test on the raw tag. "ru", "ru-RU" and "ru_RU" give true, while "en", an
     * empty string and the default argument give false. The test is case-sensitive, so "RU" gives
     * false, and every language other than Russian falls back to English.
     */
    fun isRussian(lang: String = "en"): Boolean = lang.startsWith("ru")

    // Status screen
    fun statusLabel(isRu: Boolean) = if (isRu) "Статус" else "Status"
    /**
     * Like most entries here, one if expression returns the Russian literal when isRu is true and
     * the English one when it is false. There is no third language and no lookup table, so adding
     * a language means editing each function.
     */
    fun connected(isRu: Boolean) = if (isRu) "Подключено" else "Connected"
    fun connecting(isRu: Boolean) = if (isRu) "Подключение" else "Connecting"
    fun disconnected(isRu: Boolean) = if (isRu) "Не подключено" else "Not Connected"
    /**
     * Returns exactly the same texts as diagnosticsBtn in both languages. Because they are
     * separate entries, a heading and a button can be reworded independently.
     */
    fun diagTitle(isRu: Boolean) = if (isRu) "Диагностика" else "Diagnostics"
    fun diagnosticsBtn(isRu: Boolean) = if (isRu) "Диагностика" else "Diagnostics"
    fun latencyLabel(isRu: Boolean) = if (isRu) "Задержка" else "Latency"
    fun encryptionLabel(isRu: Boolean) = if (isRu) "Шифрование" else "Encryption"
    fun locationLabel(isRu: Boolean) = if (isRu) "Локация" else "Location"
    fun changeBtn(isRu: Boolean) = if (isRu) "Изменить" else "Change"
    fun stealthMode(isRu: Boolean) = if (isRu) "Режим маскировки" else "Stealth Mode"
    fun relayMode(isRu: Boolean) = if (isRu) "Релей" else "Relay"
    /**
     * The flag is accepted but unused, and "SNI" is returned for both languages. Call sites
     * therefore look the same as for translated entries.
     */
    fun sniMode(isRu: Boolean) = "SNI"
    fun sniDomainsTitle(isRu: Boolean) = if (isRu) "Список SNI" else "SNI Domains"
    fun addSniTitle(isRu: Boolean) = if (isRu) "Добавить SNI" else "Add SNI"
    fun smartRouting(isRu: Boolean) = if (isRu) "Умная маршрутизация" else "Smart Routing"
    fun protectedApps(isRu: Boolean) = if (isRu) "Приложения" else "Apps"
    /**
     * The text names nodes and IP addresses rather than domains. This matches addRouteHelp, which
     * asks for an IP or a CIDR subnet.
     */
    fun bypassedDomains(isRu: Boolean) = if (isRu) "Исключённые узлы / IP" else "Excluded Nodes / IP"
    fun addPackageTitle(isRu: Boolean) = if (isRu) "Исключить приложение" else "Exclude App"
    fun addRouteTitle(isRu: Boolean) = if (isRu) "Исключить узел" else "Exclude Node"
    fun selectApps(isRu: Boolean) = if (isRu) "Выбрать" else "Select"
    fun routeDirect(isRu: Boolean) = if (isRu) "Напрямую" else "Direct"
    fun routeViaVpn(isRu: Boolean) = if (isRu) "Через VPN" else "Via VPN"
    /**
     * The count goes into a string template with one fixed suffix per language, and no plural form
     * is chosen by the number. For example, 3 gives "3 direct" or "3 напрямую", 1 gives "1
     * direct", and a negative count is printed with its sign.
     */
    fun directAppsSummary(isRu: Boolean, count: Int) =
        if (isRu) "$count напрямую" else "$count direct"
    fun vpnAwareBadge(isRu: Boolean) = if (isRu) "Возможно проверяет VPN" else "May check VPN"
    /**
     * This hint, vpnAwareBadge and smartRoutingDesc all tell the user that the "May check VPN"
     * mark is a guess and never moves an app to Direct by itself. If that behaviour changes, all
     * three texts need the same edit.
     */
    fun vpnAwareHint(isRu: Boolean) =
        if (isRu) "Пометка «возможно проверяет VPN» — эвристика. В «Напрямую» приложения сами не переводятся."
        else "The “May check VPN” label is a heuristic. Apps are not switched to Direct automatically."
    /**
     * Ends with the single ellipsis character rather than three dots, as do other in-progress
     * texts such as loadingApps and searchAppsHint.
     */
    fun vpnAwareScanning(isRu: Boolean) =
        if (isRu) "Ищем приложения, которые возможно проверяют VPN…"
        else "Looking for apps that may check for a VPN…"
    fun searchAppsHint(isRu: Boolean) = if (isRu) "Поиск приложений…" else "Search apps…"
    fun loadingApps(isRu: Boolean) = if (isRu) "Загрузка списка…" else "Loading apps…"
    fun noAppsFound(isRu: Boolean) = if (isRu) "Приложения не найдены" else "No apps found"
    /**
     * Fallback text for when no app list is available. It points the user to entering a package by
     * hand, and manualPackageHint supplies the hint for that field.
     */
    fun appRoutingAndroidOnly(isRu: Boolean) =
        if (isRu) "Список приложений недоступен. Можно добавить package вручную."
        else "App list is unavailable. You can add a package manually."
    /**
     * Desktop counterpart of the fallback above. It leads to manualExeHint, browseFile and
     * addExeAction, and to invalidExePath for an entry that does not point to an existing .exe
     * file.
     */
    fun appRoutingDesktopManual(isRu: Boolean) =
        if (isRu) "Не удалось загрузить список программ. Можно указать путь к .exe вручную."
        else "Could not load installed programs. You can add an .exe path manually."
    fun manualPackageHint(isRu: Boolean) =
        if (isRu) "Package name (например, com.bank.app)"
        else "Package name (e.g. com.bank.app)"
    /**
     * The doubled backslashes are Kotlin escapes, so the user sees C:\Program Files\App\app.exe. A
     * single backslash before P would be an illegal escape, and the file would not compile.
     */
    fun manualExeHint(isRu: Boolean) =
        if (isRu) "Путь к .exe (например C:\\Program Files\\App\\app.exe)"
        else "Path to .exe (e.g. C:\\Program Files\\App\\app.exe)"
    fun browseFile(isRu: Boolean) = if (isRu) "Обзор" else "Browse"
    fun addExeAction(isRu: Boolean) = if (isRu) "Добавить" else "Add"
    fun invalidExePath(isRu: Boolean) =
        if (isRu) "Укажите существующий файл .exe" else "Choose an existing .exe file"
    fun addRouteHelp(isRu: Boolean) =
        if (isRu) "Введите IP-адрес или подсеть (CIDR).\nНапример: 1.1.1.1 или 192.168.0.0/24"
        else "Enter IP address or subnet (CIDR).\nExample: 1.1.1.1 or 192.168.0.0/24"
    fun localNetwork(isRu: Boolean) = if (isRu) "Локальная сеть" else "Local Network"
    /**
     * The abbreviation HWID stays in Latin letters in the Russian text.
     */
    fun hwidLabel(isRu: Boolean) = if (isRu) "HWID устройства" else "Device HWID"
    fun saveAction(isRu: Boolean) = if (isRu) "Сохранить" else "Save"
    fun protocolInfo(isRu: Boolean) = if (isRu) "О протоколе" else "Protocol Info"
    fun faqSection(isRu: Boolean) = if (isRu) "Частые вопросы" else "FAQ"

    // Auth screen
    fun brandTagline(isRu: Boolean) = if (isRu) "Невидимая сеть" else "Invisible network"
    fun stealthProtocolLabel(isRu: Boolean) = if (isRu) "Приватная сеть нового поколения" else "Next-generation private network"
    fun loginInfoCard(isRu: Boolean) = if (isRu) "Токен открывает доступ к частной высокоскоростной сети с обходом DPI." else "Your token unlocks a private high-speed network with built-in DPI bypass."
    fun tokenInputLabel(isRu: Boolean) = if (isRu) "Токен доступа" else "Access Token"
    fun tokenInputHint(isRu: Boolean) = if (isRu) "Вставьте токен" else "Paste your token"
    fun pasteBtn(isRu: Boolean) = if (isRu) "Вставить" else "Paste"
    fun authBtn(isRu: Boolean) = if (isRu) "Продолжить" else "Continue"
    fun getToken(isRu: Boolean) = if (isRu) "Купить токен" else "Get Token"
    fun support(isRu: Boolean) = if (isRu) "Поддержка" else "Support"
    fun closeAction(isRu: Boolean) = if (isRu) "Закрыть" else "Close"

    // Server selection
    fun availableNodes(isRu: Boolean) = if (isRu) "Доступные серверы" else "Available Servers"
    fun autoSelect(isRu: Boolean) = if (isRu) "Автоматический выбор" else "Auto Select"
    fun startBtnLabel(isRu: Boolean) = if (isRu) "Старт" else "Start"
    fun stopBtnLabel(isRu: Boolean) = if (isRu) "Стоп" else "Stop"
    fun serverOnline(isRu: Boolean) = if (isRu) "Онлайн" else "Online"
    fun serverOffline(isRu: Boolean) = if (isRu) "Оффлайн" else "Offline"
    fun serverPinging(isRu: Boolean) = if (isRu) "Проверка…" else "Checking…"
    fun pingLabel(isRu: Boolean) = if (isRu) "Пинг" else "Ping"
    /**
     * Returns an em dash for both languages and ignores the flag, giving a neutral placeholder
     * that needs no translation.
     */
    fun pingUnavailable(isRu: Boolean) = "—"
    fun logoutBtn(isRu: Boolean) = if (isRu) "Выйти" else "Sign Out"
    fun testBtn(isRu: Boolean) = if (isRu) "Тест" else "Test"
    fun connectionLogTitle(isRu: Boolean) = if (isRu) "Журнал подключения" else "Connection Log"
    /**
     * The empty-log text names the Start button, whose label comes from startBtnLabel. If that
     * label changes, this sentence should still match it in both languages.
     */
    fun connectionLogEmpty(isRu: Boolean) =
        if (isRu) "Нажмите Старт — события появятся здесь" else "Press Start — events appear here"
    fun connectionLogExpand(isRu: Boolean) = if (isRu) "Ещё" else "More"
    fun connectionLogCopy(isRu: Boolean) = if (isRu) "Копировать" else "Copy"
    fun openLogsFolderAction(isRu: Boolean) = if (isRu) "Открыть папку" else "Open Folder"
    /**
     * The path is inserted verbatim, with no escaping or shortening. With path C:\Logs, the
     * English result is "Could not open the folder. Path: C:\Logs", and a long path makes the
     * message just as long.
     */
    fun openLogsFolderFailed(isRu: Boolean, path: String) =
        if (isRu) "Не удалось открыть проводник. Папка: $path" else "Could not open the folder. Path: $path"
    fun sendReportAction(isRu: Boolean) = if (isRu) "Отправить разработчику" else "Send to Developer"
    /**
     * The Russian text keeps the English word Live in brackets.
     */
    fun sessionLive(isRu: Boolean) = if (isRu) "Текущая (Live)" else "Current (Live)"
    fun sessionsHistoryTitle(isRu: Boolean) = if (isRu) "Сессии" else "Sessions"
    fun deleteSessionAction(isRu: Boolean) = if (isRu) "Удалить" else "Delete"

    // Bug Report
    fun bugReportTitle(isRu: Boolean) = if (isRu) "Отправить лог разработчику" else "Send Log to Developer"
    /**
     * Tells the user that the selected session's log and technical information are attached. Keep
     * the text in step with what the report really contains.
     */
    fun bugReportDesc(isRu: Boolean) = if (isRu) "Опишите возникшую проблему. Лог выбранной сессии и техническая информация будут прикреплены к отчету." else "Describe the problem. The selected session log and system information will be attached to the report."
    /**
     * The trailing asterisk marks the description as required, while bugReportContactLabel states
     * that contact info is optional.
     */
    fun bugReportProblemLabel(isRu: Boolean) = if (isRu) "Описание проблемы *" else "Problem Description *"
    fun bugReportProblemPlaceholder(isRu: Boolean) = if (isRu) "Опишите, что пошло не так (например: ошибка тайм-аута, падает соединение...)" else "Describe what went wrong (e.g. timeout error, connection drops...)"
    fun bugReportContactLabel(isRu: Boolean) = if (isRu) "Контакт для связи (необязательно)" else "Contact info (optional)"
    fun bugReportContactPlaceholder(isRu: Boolean) = if (isRu) "@username в Telegram или email" else "Telegram @username or email"
    fun bugReportSendBtn(isRu: Boolean) = if (isRu) "Отправить отчет" else "Send Report"
    /**
     * Its text points to Telegram support, which is a different action from the one labelled by
     * bugReportSendBtn.
     */
    fun bugReportTelegramBtn(isRu: Boolean) = if (isRu) "Написать в Telegram" else "Open Telegram Support"
    fun bugReportSending(isRu: Boolean) = if (isRu) "Отправка отчета…" else "Sending report…"
    fun bugReportSuccess(isRu: Boolean) = if (isRu) "Отчет успешно отправлен! Спасибо за помощь в улучшении сервиса." else "Report sent successfully! Thank you for your feedback."
    fun bugReportRetry(isRu: Boolean) = if (isRu) "Повторить попытку" else "Retry"
    fun bugReportAttachedInfo(isRu: Boolean) = if (isRu) "Прикрепленные данные" else "Attached Information"
    fun bugReportCopied(isRu: Boolean) = if (isRu) "Текст отчета скопирован в буфер обмена!" else "Report text copied to clipboard!"

    // Settings section
    fun settingsSection(isRu: Boolean) = if (isRu) "Параметры" else "Settings"
    fun inboxTitle(isRu: Boolean) = if (isRu) "Уведомления" else "Inbox"
    fun inboxEmpty(isRu: Boolean) = if (isRu) "Пока нет уведомлений" else "No notifications yet"
    fun inboxMarkAll(isRu: Boolean) = if (isRu) "Прочитать все" else "Mark all read"
    /**
     * Takes no language flag because digits read the same in both languages. Counts above 9
     * collapse into one short badge: 12 and 10 both give "9+", 9 gives "9", 0 gives "0", and -2 is
     * printed as "-2".
     */
    fun inboxUnreadBadge(count: Int): String = if (count > 9) "9+" else count.toString()
    fun toolsSection(isRu: Boolean) = if (isRu) "Инструменты" else "Tools"
    fun aboutSection(isRu: Boolean) = if (isRu) "О приложении" else "About"
    fun versionLabel(isRu: Boolean) = if (isRu) "Версия" else "Version"
    fun trafficSection(isRu: Boolean) = if (isRu) "Трафик" else "Traffic"
    fun trafficUsed(isRu: Boolean) = if (isRu) "Использовано" else "Used"
    fun trafficRemaining(isRu: Boolean) = if (isRu) "Осталось" else "Remaining"
    fun trafficLimit(isRu: Boolean) = if (isRu) "Лимит" else "Limit"
    fun trafficUnlimited(isRu: Boolean) = if (isRu) "Безлимит" else "Unlimited"
    /**
     * In Russian this returns the same word as connectionDuration, while the English texts differ
     * (Session versus Duration).
     */
    fun trafficSession(isRu: Boolean) = if (isRu) "Сессия" else "Session"
    fun trafficUnknown(isRu: Boolean) = if (isRu) "Нет данных" else "No data"
    fun backAction(isRu: Boolean) = if (isRu) "Назад" else "Back"
    fun openLog(isRu: Boolean) = if (isRu) "Открыть журнал" else "Open Log"
    fun themeLabel(isRu: Boolean) = if (isRu) "Тема оформления" else "App Theme"
    fun themeDark(isRu: Boolean) = if (isRu) "Тёмная" else "Dark"
    fun themeLight(isRu: Boolean) = if (isRu) "Светлая" else "Light"
    fun themeSystem(isRu: Boolean) = if (isRu) "Системная" else "System"
    fun stealthModeDesc(isRu: Boolean) = if (isRu) "Трафик маскируется под обычный HTTPS, затрудняя обнаружение VPN." else "Obfuscates traffic to look like regular HTTPS, making VPN detection harder."
    /**
     * Describes two transports: relay over TCP port 443, and direct UDP when no relay is used. It
     * pairs with relayMode as the label and description of the same option.
     */
    fun relayModeDesc(isRu: Boolean) = if (isRu) "L4-релей (TCP :443). Без релея — прямой UDP (часто блокируется)." else "L4 relay (TCP :443). Without relay, direct UDP is used (often blocked)."
    /**
     * Says that turning SNI off drops the decoy domains while relay still uses a technical demux
     * hostname. sniDomainsTitle and addSniTitle label the domain list this text refers to.
     */
    fun sniModeDesc(isRu: Boolean) = if (isRu) "Подмена доменов в ClientHello (список). Выкл = без decoy; для релея остаётся технический demux — иначе в РФ UDP обычно не проходит." else "Decoy ClientHello domains (list). Off = no decoy; relay still uses a technical demux hostname (UDP is often blocked)."
    fun smartRoutingDesc(isRu: Boolean) = if (isRu) "Позволяет выбрать приложения и сайты, которые будут работать без VPN. Приложения с пометкой «возможно проверяет VPN» в «Напрямую» сами не ставятся." else "Allows selecting apps and websites that will bypass the VPN connection. Apps marked “May check VPN” are not switched to Direct automatically."
    fun useFragmentationDesc(isRu: Boolean) = if (isRu) "Разбивает пакеты на части для обхода глубокого анализа трафика (DPI)." else "Splits packets into fragments to bypass Deep Packet Inspection (DPI)."
    fun preferredIpTypeDesc(isRu: Boolean) = if (isRu) "Выбор протокола IP для подключения к серверам." else "Select the IP protocol version for connecting to servers."
    fun themeDesc(isRu: Boolean) = if (isRu) "Выберите визуальный стиль интерфейса приложения." else "Select the visual style for the application interface."
    /**
     * A second set of DNS texts exists in customDns, customDnsDesc and customDnsHint. This
     * placeholder shows one address, while customDnsHint asks for a comma-separated list.
     */
    fun customDnsLabel(isRu: Boolean) = if (isRu) "Свой DNS" else "Custom DNS"
    fun customDnsPlaceholder(isRu: Boolean) = if (isRu) "Напр. 1.1.1.1" else "e.g. 1.1.1.1"

    // Settings
    fun qsTileLabel(isRu: Boolean) = if (isRu) "Плитка в шторке" else "Quick Settings Tile"
    fun qsTileDesc(isRu: Boolean) = if (isRu) "Показывать кнопку быстрого доступа в панели уведомлений." else "Show a quick access button in the notification panel."
    /**
     * Close in meaning to trafficHistoryWeek, which returns the shorter "7 days"; the two are
     * separate entries.
     */
    fun trafficLast7Days(isRu: Boolean) = if (isRu) "Последние 7 дней" else "Last 7 days"
    /**
     * Together with trafficHistoryWeek (7 days) and trafficHistoryMonth (30 days), this gives
     * three period labels. The numbers exist only inside the text and are not used as ranges here.
     */
    fun trafficHistoryTwoWeeks(isRu: Boolean) = if (isRu) "14 дней" else "14 days"
    fun liveSpeedTitle(isRu: Boolean) = if (isRu) "Скорость в сети" else "Live Speed"
    fun speedTestShort(isRu: Boolean) = if (isRu) "Тест скорости" else "Speed Test"
    fun connectionDuration(isRu: Boolean) = if (isRu) "Сессия" else "Duration"
    fun quickActionsSection(isRu: Boolean) = if (isRu) "Быстрые действия" else "Quick Actions"

    // Settings groups & params
    fun useFragmentation(isRu: Boolean) = if (isRu) "Использовать фрагментирование" else "Use Fragmentation"
    fun preferredIpType(isRu: Boolean) = if (isRu) "Предпочтительный тип IP" else "Preferred IP Type"
    fun ipTypeAuto(isRu: Boolean) = if (isRu) "Авто" else "Auto"
    /**
     * Both IP version labels ignore the flag, since IPv4 and IPv6 read the same in either
     * language.
     */
    fun ipTypeIpv4(isRu: Boolean) = "IPv4"
    fun ipTypeIpv6(isRu: Boolean) = "IPv6"
    fun connectionSettingsSection(isRu: Boolean) = if (isRu) "Соединение" else "Connection"
    fun protectionSection(isRu: Boolean) = if (isRu) "Защита" else "Protection"
    /**
     * Kill Switch stays in English for both languages, and the Russian texts of killSwitchHomeOn
     * and killSwitchHomeBlocking reuse the English term.
     */
    fun killSwitch(isRu: Boolean) = "Kill Switch"
    fun killSwitchDesc(isRu: Boolean) = if (isRu) "Блокирует интернет при обрыве VPN, чтобы не утекал реальный IP." else "Blocks internet if the VPN drops, preventing real IP leaks."
    fun killSwitchHelpTitle(isRu: Boolean) = if (isRu) "Полная защита на Android" else "Full protection on Android"
    /**
     * The body is a braced if-else expression. Its text gives the user an order of steps: connect
     * first, because Android lists the app only after its first VPN connection, and then open the
     * system VPN settings. alwaysOnVpnDesc, alwaysOnVpnHelpBody and alwaysOnVpnConnectFirst
     * describe the same order.
     */
    fun killSwitchHelpBody(isRu: Boolean) = if (isRu) {
        "В приложении включён блокирующий режим туннеля. Android показывает Ximera в списке VPN только после первого подключения. Сначала подключимся, затем откроются системные настройки — включите «VPN всегда включён» и «Блокировать соединения без VPN»."
    } else {
        "In-app blocking is enabled for the tunnel. Android lists Ximera only after the first VPN connection. We will connect first, then open system VPN settings so you can enable Always-on VPN and Block connections without VPN."
    }
    fun killSwitchOpenSettings(isRu: Boolean) = if (isRu) "Открыть настройки VPN" else "Open VPN settings"
    fun killSwitchHomeOn(isRu: Boolean) = if (isRu) "Kill Switch включён" else "Kill Switch is on"
    fun killSwitchHomeBlocking(isRu: Boolean) = if (isRu) "Kill Switch включён — интернет без VPN заблокирован" else "Kill Switch is on — internet is blocked without VPN"
    fun autoConnect(isRu: Boolean) = if (isRu) "Авто-подключение" else "Auto-connect"
    fun autoConnectDesc(isRu: Boolean) = if (isRu) "Подключать VPN при запуске приложения." else "Connect VPN when the app starts."
    fun autoConnectOnBoot(isRu: Boolean) = if (isRu) "При загрузке устройства" else "On device boot"
    /**
     * Refers the user to the system Always-on VPN option, whose own label comes from alwaysOnVpn.
     * If that label is reworded, this text should follow.
     */
    fun autoConnectOnBootDesc(isRu: Boolean) = if (isRu) {
        "Поднимать VPN после перезагрузки. Чтобы туннель жил в фоне, включите ещё «VPN всегда включён» в системе."
    } else {
        "Start VPN after reboot. To keep it alive in the background, also enable Always-on VPN in system settings."
    }
    fun alwaysOnVpn(isRu: Boolean) = if (isRu) "VPN всегда включён" else "Always-on VPN"
    fun alwaysOnVpnDesc(isRu: Boolean) = if (isRu) {
        "Системная служба Android. Сначала подключите VPN — иначе Ximera не появится в списке, и нельзя включить «всегда включён»."
    } else {
        "Android system service. Connect VPN first — otherwise Ximera will not appear in the list, and Always-on cannot be enabled."
    }
    fun alwaysOnVpnHelpTitle(isRu: Boolean) = if (isRu) "Фон на Android" else "Background on Android"
    /**
     * Adds advice on battery optimisation, which batteryOptimization, batteryOptimizationDesc and
     * the batteryPrompt texts cover in more detail.
     */
    fun alwaysOnVpnHelpBody(isRu: Boolean) = if (isRu) {
        "Android показывает Ximera в настройках VPN только после первого соединения. Сначала подключимся, затем откроется меню — выберите Ximera и включите «VPN всегда включён» и «Блокировать соединения без VPN». На некоторых телефонах также нужно исключение из оптимизации батареи."
    } else {
        "Android lists Ximera in VPN settings only after the first connection. We will connect first, then open the menu so you can choose Ximera and enable Always-on VPN and Block connections without VPN. On some phones also exempt the app from battery optimization."
    }
    fun alwaysOnVpnConnectFirst(isRu: Boolean) = if (isRu) {
        "Подключить и открыть настройки"
    } else {
        "Connect and open settings"
    }
    /**
     * Same text as connecting but with an ellipsis. The two are separate entries and can be changed
     * independently.
     */
    fun alwaysOnVpnConnecting(isRu: Boolean) = if (isRu) "Подключение…" else "Connecting…"
    fun windowsBackgroundService(isRu: Boolean) = if (isRu) "Служба Windows" else "Windows service"
    /**
     * States that closing the window hides it to the tray and keeps the tunnel up. This is display
     * text and sets no window behaviour.
     */
    fun windowsBackgroundServiceDesc(isRu: Boolean) = if (isRu) {
        "Запускать VPN в фоне при входе в Windows. Крестик скрывает окно в трей, туннель не разрывается."
    } else {
        "Start the VPN in the background at Windows sign-in. Closing the window hides to the tray; the tunnel stays up."
    }
    fun reportsSection(isRu: Boolean) = if (isRu) "Отчёты" else "Reports"
    fun autoSendCrashReports(isRu: Boolean) = if (isRu) "Автоотправка отчетов при сбоях подключения" else "Auto-send reports on connection failures"
    /**
     * Describes what an automatic report carries: the session log up to the failure plus a few
     * seconds after it. No duration is fixed here.
     */
    fun autoSendCrashReportsDesc(isRu: Boolean) = if (isRu) "При ошибке подключения журнал сессии (всё до сбоя и несколько секунд после) отправится разработчикам." else "On a connection failure, send the session log (everything before the failure and a few seconds after) to the developers."
    fun customDns(isRu: Boolean) = if (isRu) "DNS-серверы" else "DNS servers"
    fun customDnsDesc(isRu: Boolean) = if (isRu) "DNS внутри VPN вместо стандартного 8.8.8.8." else "DNS used inside the VPN instead of the default 8.8.8.8."
    fun customDnsHint(isRu: Boolean) = if (isRu) "Свой DNS (через запятую)" else "Custom DNS (comma-separated)"
    /**
     * The four DNS preset labels are provider names, so they ignore the flag and return the same
     * text in both languages.
     */
    fun dnsPresetGoogle(isRu: Boolean) = "Google"
    fun dnsPresetCloudflare(isRu: Boolean) = "Cloudflare"
    fun dnsPresetAdGuard(isRu: Boolean) = "AdGuard"
    fun dnsPresetQuad9(isRu: Boolean) = "Quad9"
    fun searchServersHint(isRu: Boolean) = if (isRu) "Поиск по стране или адресу…" else "Search by country or address…"
    fun noServersFound(isRu: Boolean) = if (isRu) "Серверы не найдены" else "No servers found"
    fun preferredIpStealthHint(isRu: Boolean) = if (isRu) "В режиме маскировки доступен только IPv4 (IPv6 отключён из\u2011за DPI)." else "Stealth mode is IPv4-only (IPv6 disabled due to DPI)."
    fun batteryOptimization(isRu: Boolean) = if (isRu) "Исключение из оптимизации батареи" else "Battery optimization exemption"
    fun batteryOptimizationDesc(isRu: Boolean) = if (isRu) "Разрешите работу в фоне, чтобы Android не останавливал VPN-службу." else "Allow unrestricted background work so Android does not kill the VPN service."
    fun batteryOptimizationGranted(isRu: Boolean) = if (isRu) "Уже разрешено" else "Already allowed"
    fun batteryPromptTitle(isRu: Boolean) = if (isRu) "Работа в фоне" else "Background activity"
    fun batteryPromptBody(isRu: Boolean) = if (isRu) "Android может останавливать VPN в режиме экономии энергии. Разрешите приложению работать без ограничений батареи." else "Android may stop the VPN under battery saver. Allow the app to run without battery restrictions."
    fun batteryPromptAllow(isRu: Boolean) = if (isRu) "Разрешить" else "Allow"
    fun batteryPromptLater(isRu: Boolean) = if (isRu) "Позже" else "Later"
    fun trafficHistoryTitle(isRu: Boolean) = if (isRu) "История трафика" else "Traffic history"
    fun trafficHistoryWeek(isRu: Boolean) = if (isRu) "7 дней" else "7 days"
    fun trafficHistoryMonth(isRu: Boolean) = if (isRu) "30 дней" else "30 days"
    fun trafficPeriodTotal(isRu: Boolean) = if (isRu) "За период" else "Period total"
    /**
     * A fuller label than speedTestShort, which returns Speed Test; both name the same measurement
     * but are separate entries.
     */
    fun speedTest(isRu: Boolean) = if (isRu) "Проверка скорости" else "Speed test"
    fun speedTestDesc(isRu: Boolean) = if (isRu) "Измеряет реальную пропускную способность через текущее соединение." else "Measures real throughput over the current connection."
    fun speedTestDownload(isRu: Boolean) = if (isRu) "Загрузка" else "Download"
    fun speedTestUpload(isRu: Boolean) = if (isRu) "Отдача" else "Upload"
    /**
     * Returns the same texts as latencyLabel but is kept as its own entry.
     */
    fun speedTestLatency(isRu: Boolean) = if (isRu) "Задержка" else "Latency"
    fun speedTestRunning(isRu: Boolean) = if (isRu) "Идёт измерение…" else "Measuring…"
    /**
     * These three status texts name the latency, download and upload phases, while
     * speedTestRunning is the general in-progress text.
     */
    fun speedTestPing(isRu: Boolean) = if (isRu) "Измерение задержки…" else "Testing latency…"
    fun speedTestTestingDownload(isRu: Boolean) = if (isRu) "Тест скорости загрузки…" else "Testing download speed…"
    fun speedTestTestingUpload(isRu: Boolean) = if (isRu) "Тест скорости отдачи…" else "Testing upload speed…"
    fun speedTestStart(isRu: Boolean) = if (isRu) "Запустить" else "Start"
    /**
     * A desktop note that points to Android's system VPN tunnel for Kill Switch. killSwitchDesc
     * and killSwitchHelpBody hold the Android texts.
     */
    fun killSwitchDesktopHint(isRu: Boolean) = if (isRu) "Kill Switch доступен на Android (системный VPN-туннель)." else "Kill Switch is available on Android (system VPN tunnel)."

    // Diagnostic overlay
    fun diagCpTitle(isRu: Boolean) = if (isRu) "Связь с узлами управления" else "Control Plane Reachability"
    fun diagCpDesc(isRu: Boolean) = if (isRu) "Проверка подключения к нашим центральным узлам." else "Checking connection to our central nodes."
    fun diagCpError(isRu: Boolean) = if (isRu) "Наша инфраструктура может быть заблокирована или у вас нет интернета. Попробуйте мобильную сеть или другой Wi-Fi." else "Our infrastructure might be blocked or your internet is down. Try switching to mobile data or another Wi-Fi."
    fun diagAuthTitle(isRu: Boolean) = if (isRu) "Проверка авторизации" else "Server Authentication"
    fun diagAuthDesc(isRu: Boolean) = if (isRu) "Проверка вашего токена доступа." else "Verifying your access token."
    fun diagAuthError(isRu: Boolean) = if (isRu) "Токен может быть просрочен или введен неверно. Попробуйте перезайти в аккаунт." else "Your token might have expired or was typed incorrectly. Try logging out and in again."
    /**
     * The English title names TCP reachability, while the Russian one only speaks of a link to the
     * data server.
     */
    fun diagDpTitle(isRu: Boolean) = if (isRu) "Связь с сервером данных" else "Data Plane TCP Reachability"
    fun diagDpDesc(isRu: Boolean) = if (isRu) "Тестирование прямого соединения с выбранным сервером." else "Testing connection to the selected server."
    /**
     * Unlike diagCpError, which suggests another network, this advice points to another location,
     * because its text ties the block to one specific server.
     */
    fun diagDpError(isRu: Boolean) = if (isRu) "Соединение с этим конкретным сервером заблокировано. Попробуйте выбрать другую локацию." else "The connection to this specific server is blocked. Try selecting a different location."
}
