/*
 * Hosts the Compose UI and turns the trigger strings from VpnViewModel into VPN connect or
 * disconnect calls through VpnServiceStarter. In onCreate it registers the app context, sets the
 * orientation, starts inbox setup and, on Android 13 and later, asks for notification permission
 * if not yet granted. A non-empty trigger is split into a token and server fields. If the system
 * still needs VPN consent, those fields are parked in the pending properties until the consent
 * screen returns; otherwise the service starts at once. Every non-null trigger, empty ones
 * included, is then reported back to the view model.
 */
package world.invibe.ximera

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.VpnViewModel

class MainActivity : ComponentActivity() {

    /**
     * These connection details are held only while the system VPN consent screen is open.
     * vpnPrepareLauncher reads them on approval and clears them on either outcome.
     */
    private var pendingServerAddr: String? = null
    private var pendingServerPort: Int? = null
    private var pendingServerTcpPort: Int? = null
    private var pendingVpnToken: String? = null

    /**
     * The answer to the permission request is not acted on here.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private val vpnPrepareLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // When no token is stored, nothing is started. A consent result that arrives after the
            // fields were cleared therefore does nothing.
            pendingVpnToken?.let { token ->
                startVpnService(token, pendingServerAddr, pendingServerPort, pendingServerTcpPort)
                clearPendingVpnRequest()
            }
        } else {
            clearPendingVpnRequest()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the UI is built, since listInstalledApps and
        // loadAppIconBytes return nothing until the app context is set.
        AndroidSettings.setAppContext(applicationContext)
        lockPortraitOnPhones()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        InboxFirebase.maybeInit(applicationContext)
        InboxWork.enqueue(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            val vm = viewModel { VpnViewModel() }
            LaunchedEffect(Unit) {
                // A null value means there is nothing to do, and an empty string means disconnect.
                vm.vpnTrigger.collect { trigger ->
                    if (trigger == null) return@collect
                    if (trigger.isEmpty()) {
                        clearPendingVpnRequest()
                        VpnServiceStarter.disconnect(this@MainActivity)
                    } else {
                        // Trigger format: token|addr:port[:tcpPort]
                        val parts = trigger.split("|")
                        val token = parts[0]
                        val serverPart = parts.getOrNull(1)
                        val serverAddr = serverPart?.split(":")?.get(0)
                        val serverPort = serverPart?.split(":")?.get(1)?.toInt()
                        val serverTcpPort = serverPart?.split(":")?.getOrNull(2)?.toInt()

                        // prepare returns an intent only when the user has not yet approved this
                        // app as the VPN; a null result means the service can start directly.
                        val vpnIntent = VpnService.prepare(this@MainActivity)
                        if (vpnIntent != null) {
                            pendingVpnToken = token
                            pendingServerAddr = serverAddr
                            pendingServerPort = serverPort
                            pendingServerTcpPort = serverTcpPort
                            vpnPrepareLauncher.launch(vpnIntent)
                        } else {
                            startVpnService(token, serverAddr, serverPort, serverTcpPort)
                        }
                    }
                    // This is reached for every non-null trigger, right after dispatching, even
                    // while consent is still pending.
                    vm.vpnTriggered(trigger)
                }
            }
            App(viewModel = vm)
        }
    }

    private fun lockPortraitOnPhones() {
        // The lock_portrait resource flag decides; otherwise the system picks the orientation
        requestedOrientation = if (resources.getBoolean(R.bool.lock_portrait)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    private fun startVpnService(authToken: String, serverAddr: String?, serverPort: Int?, serverTcpPort: Int?) {
        VpnServiceStarter.connect(this, authToken, serverAddr, serverPort, serverTcpPort)
    }

    /**
     * Also runs on disconnect, so a consent result arriving afterwards cannot start a connection
     * from an older request.
     */
    private fun clearPendingVpnRequest() {
        pendingVpnToken = null
        pendingServerAddr = null
        pendingServerPort = null
        pendingServerTcpPort = null
    }
}

@Preview
@Composable
fun AppAndroidPreview() {
    // The preview builds its own VpnViewModel directly rather than through the activity's
    // viewModel store.
    App(viewModel = VpnViewModel())
}
