/*
 * Robolectric tests that drive the app's outside entry points and check which service action,
 * activity or notification results. Each test sets a token in VpnStateHolder and triggers the
 * tile, the widget broadcast, the boot receiver, the inbox worker or the push service. It then
 * reads what the shadow application recorded. setUp gives every test the app context, granted VPN
 * consent and a disconnected status.
 */
package world.invibe.ximera

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.AppInbox
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.stubs.ControlPlaneStub

/** Tile, widget, boot receiver, background inbox poll and push: how the VPN and inbox are reached. */
@RunWith(RobolectricTestRunner::class)
class VpnEntryPointsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AndroidSettings.setAppContext(app)
        // VPN consent already granted.
        ShadowVpnService.setPrepareResult(null)
        VpnStateHolder.updateStatus(VpnStatus.DISCONNECTED)
    }

    /**
     * Robolectric hands out started services one at a time, so each call consumes the oldest
     * recorded start. Null means nothing was started since the last call.
     */
    private fun startedAction(): String? = shadowOf(app).nextStartedService?.action

    @Test
    fun tileTogglesWithSessionAndOpensAppWithout() {
        // An empty token counts as no session: the tile starts no service and opens the app's own
        // package instead.
        VpnStateHolder.setToken("")
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onClick()
        assertNull(startedAction())
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity?.`package`)

        VpnStateHolder.setToken("tok-1")
        tile.onClick()
        assertEquals("world.invibe.ximera.START", startedAction())
        // Once the status reads connected, the same tile click requests the stop action.
        VpnStateHolder.updateStatus(VpnStatus.CONNECTED)
        tile.onClick()
        assertEquals("world.invibe.ximera.STOP", startedAction())
    }

    @Test
    fun widgetToggleBroadcastConnectsOrOpensApp() {
        val toggle = Intent(app, VpnAppWidgetProvider::class.java).setAction(VpnAppWidgetProvider.ACTION_TOGGLE)
        VpnStateHolder.setToken("tok-1")
        app.sendBroadcast(toggle)
        // The broadcast is delivered on the main looper, so the looper is idled before checking
        // what was started.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("world.invibe.ximera.START", startedAction())

        VpnStateHolder.setToken("")
        app.sendBroadcast(toggle)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(startedAction())
        // Without a token, the widget opens MainActivity instead of starting the VPN.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun bootStartsVpnOnlyWhenPolicyAllows() {
        VpnStateHolder.setToken("tok-1")
        VpnStateHolder.setAutoConnectOnBoot(false)
        VpnStateHolder.setVpnKeepAlive(false)
        // With auto-connect on boot and keep-alive both off, boot completion starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(startedAction())

        VpnStateHolder.setAutoConnectOnBoot(true)
        // Once auto-connect is on, a package-replaced broadcast is handled like boot.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("world.invibe.ximera.START", startedAction())
    }

    @Test
    fun inboxWorkerPollsControlPlane() {
        ControlPlaneStub().start().use { cp ->
            cp.addToken("tok-1")
            cp.addInboxMessage("tok-1", "Hi", "Body")
            // Points the control-plane configuration at the stub through a system property.
            System.setProperty(world.invibe.ximera.shared.Config.CONTROL_PLANE_URLS_PROPERTY, cp.url)
            VpnStateHolder.setToken("tok-1")
            InboxWork.enqueue(app)
            val executor = Executors.newSingleThreadExecutor()
            // Worker parameters are built by hand around a single-thread executor, and both the
            // progress and foreground updaters return futures that never complete.
            val params = WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
                executor, Dispatchers.IO, WorkManagerTaskExecutor(executor), Configuration.Builder().build().workerFactory,
                { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() },
            )
            val result = runBlocking { InboxPollWorker(app, params).doWork() }
            assertEquals(ListenableWorker.Result.success(), result)
            assertTrue(cp.hits("/api/inbox") > 0)
            // The stub's single message for this token must show up as one unread item.
            assertEquals(1, AppInbox.unreadCount.value)
        }
    }

    @Test
    fun pushPostsNotificationOnlyInBackground() {
        val service = Robolectric.buildService(InboxFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AppForeground.active = true
        // While the app is in the foreground, the push posts no notification. In the background it
        // posts exactly one, titled from the data payload.
        service.onMessageReceived(push(9001))
        assertEquals(0, notifications.allNotifications.size)
        AppForeground.active = false
        service.onMessageReceived(push(9002))
        assertEquals("Title", notifications.allNotifications.single().extras.getString(android.app.Notification.EXTRA_TITLE))
    }

    /**
     * Builds a data-only message whose title, body and notification id supply the fields checked
     * above.
     */
    private fun push(id: Long) = RemoteMessage.Builder("ximera@fcm")
        .setData(mapOf("title" to "Title", "body" to "Body", "notificationId" to id.toString()))
        .build()
}
