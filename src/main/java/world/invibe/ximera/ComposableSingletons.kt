/*
 * Supplies fixed composable lambdas for bottom sheets: thirteen drag handles and one list spacer.
 * Every drag handle draws the Material 3 BottomSheetDefaults.DragHandle tinted with
 * AppColors.tertiaryLabel, so all these sheets share one handle look, and changing the color in
 * one val changes only that sheet's handle. Each lambda is a val inside an object, so it is built
 * once and the same instance is handed to every caller, which gives Compose an equal parameter on
 * each recomposition.
 */
package world.invibe.ximera

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
  object Sheets {
    /**
     * Internal, so only code in this module can pass these handles; every drag handle here has the
     * same body, so renaming or reordering them changes no output.
     */
    internal val serverDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val diagnosticsDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val appsDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val routesDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val sniDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    /**
     * The LazyItemScope receiver lets this be passed straight as item content of a lazy list,
     * where it adds a 24 dp gap.
     */
    internal val spacer: @Composable LazyItemScope.() -> Unit =         {
            Spacer(modifier = Modifier.height(24.dp))
        }
    internal val dnsDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val trafficDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val connectionTestDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val speedTestDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val logDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val bugReportDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val inboxDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val aboutDragHandle: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
  }
}
