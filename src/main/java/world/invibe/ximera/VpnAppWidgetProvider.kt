/*
 * Drives the home-screen VPN widget: each redraw builds one RemoteViews from the current
 * VpnStateHolder status and pushes it to every placed widget. The widget's button sends a toggle
 * broadcast back to this receiver, which opens the app when no token is saved or toggles the VPN
 * through VpnServiceStarter, then redraws. Status-change broadcasts, such as the one
 * notifyVpnStatusChanged sends, also redraw the widget and ask the Quick Settings tile to refresh.
 */
package world.invibe.ximera

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import android.widget.RemoteViews
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

/**
 * Home-screen widget: one-tap VPN on/off + live status. Toggling goes through
 * [VpnServiceStarter]; if no session is saved, it launches [MainActivity]
 * instead so the user can sign in / connect.
 */
class VpnAppWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Sets the shared application context before drawing, so helpers that read
        // AndroidSettings.appContext have one here too.
        AndroidSettings.appContext = context.applicationContext
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, buildViews(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts, so ACTION_APPWIDGET_UPDATE also reaches
        // onUpdate before the redraw below.
        super.onReceive(context, intent)
        AndroidSettings.appContext = context.applicationContext
        when (intent.action) {
            ACTION_TOGGLE -> {
                // No session yet? Open the app instead of a blind connect.
                val hasSession = VpnStateHolder.savedToken.value.isNotEmpty()
                // An empty saved token means the user is not signed in, so the app opens with
                // CLEAR_TOP instead of starting a connection.
                if (!hasSession) {
                    val open = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    context.startActivity(open)
                } else {
                    VpnServiceStarter.toggle(context)
                }
                // Redraws at once in both branches, showing whatever status the holder has at this
                // moment.
                requestUpdate(context)
            }
            VpnServiceStarter.ACTION_STATUS_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                requestUpdate(context)
                // Keep the Quick Settings tile and this widget in sync.
                runCatching {
                    // Failures to reach the tile service are ignored, so the widget redraw still
                    // counts.
                    TileService.requestListeningState(
                        context,
                        ComponentName(context, VpnTileService::class.java),
                    )
                }
            }
        }
    }

    companion object {
        /**
         * This action is matched in onReceive, and the toggle intent names this class explicitly.
         */
        const val ACTION_TOGGLE = "world.invibe.ximera.WIDGET_TOGGLE"

        fun requestUpdate(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(
                ComponentName(context, VpnAppWidgetProvider::class.java),
            )
            // With no widgets placed, nothing is built or pushed.
            if (ids.isEmpty()) return
            // One RemoteViews is built and shared by all widget ids.
            val views = buildViews(context)
            ids.forEach { mgr.updateAppWidget(it, views) }
        }

        private fun buildViews(context: Context): RemoteViews {
            val status = VpnStateHolder.status.value
            val isConnecting = status == VpnStatus.CONNECTING
            val isConnected = status == VpnStatus.CONNECTED
            // An error shows the status with a "Connect" button.
            val isError = status == VpnStatus.ERROR
            // CONNECTING counts as busy, so the button offers Disconnect while a connection is in
            // progress; ERROR is not busy and offers Connect.
            val isBusy = isConnected || isConnecting

            // The when lists all four statuses with no else, so adding a status breaks compilation
            // until it gets a label here.
            val statusText = when (status) {
                VpnStatus.CONNECTED -> "Connected"
                VpnStatus.CONNECTING -> "Connecting…"
                VpnStatus.ERROR -> "Error"
                VpnStatus.DISCONNECTED -> "Disconnected"
            }
            val buttonText = if (isBusy) "Disconnect" else "Connect"

            val views = RemoteViews(context.packageName, R.layout.widget_vpn)
            views.setTextViewText(R.id.widget_status, statusText)
            views.setTextViewText(R.id.widget_button, buttonText)

            // Only the connected and disconnected branches set the button background, and the
            // connecting and error branches set just the status color.
            when {
                isConnected -> {
                    views.setInt(R.id.widget_button, "setBackgroundResource", R.drawable.widget_button_stop_bg)
                    views.setTextColor(R.id.widget_status, 0xFFD11F36.toInt())
                }
                isConnecting -> {
                    views.setTextColor(R.id.widget_status, 0xFFD11F36.toInt())
                }
                isError -> {
                    views.setTextColor(R.id.widget_status, 0xFFD11F36.toInt())
                }
                else -> {
                    views.setInt(R.id.widget_button, "setBackgroundResource", R.drawable.widget_button_bg)
                    views.setTextColor(R.id.widget_status, 0xB0E5E7EB.toInt()) // muted light grey
                }
            }

            // The button toggles the VPN.
            val toggle = Intent(context, VpnAppWidgetProvider::class.java).apply { action = ACTION_TOGGLE }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every redraw reuse the same toggle
            // PendingIntent, and FLAG_IMMUTABLE stops its holder from filling in the intent.
            val togglePi = PendingIntent.getBroadcast(
                context, 0, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_button, togglePi)

            // Tapping the rest of the widget opens the app.
            val openApp = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 1 keeps this PendingIntent separate from the toggle one.
            val openPi = PendingIntent.getActivity(
                context, 1, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Taps on the button go to its own handler, while taps elsewhere on the root open the
            // app.
            views.setOnClickPendingIntent(R.id.widget_root, openPi)

            return views
        }
    }
}
