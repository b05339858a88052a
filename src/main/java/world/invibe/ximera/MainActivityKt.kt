@file:JvmName("MainActivityKt")

package world.invibe.ximera

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import world.invibe.ximera.shared.viewmodel.VpnViewModel

/**
 * The preview builds its own VpnViewModel outside the activity's viewModel store.
 */
@Preview
@Composable
fun AppAndroidPreview() {
    App(viewModel = VpnViewModel())
}
