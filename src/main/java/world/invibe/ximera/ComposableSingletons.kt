package world.invibe.ximera

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds composable lambdas as single shared instances, so each user passes the same object every
 * time instead of building a new lambda.
 */
object ComposableSingletons {
  object AppKt {
    /**
     * Each drag handle here draws the same BottomSheetDefaults.DragHandle tinted
     * AppColors.tertiaryLabel; changing the handle color means editing every one of them.
     */
    internal val dragHandle1: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle2: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle3: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle4: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle5: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    /**
     * Adds 24 dp of empty space; its LazyItemScope receiver means it can only be used as lazy list
     * item content.
     */
    internal val spacer: @Composable LazyItemScope.() -> Unit =         {
            Spacer(modifier = Modifier.height(24.dp))
        }
    internal val dragHandle6: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle7: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle8: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle9: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle10: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle11: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle12: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
    internal val dragHandle13: @Composable() () -> Unit =         {
            BottomSheetDefaults.DragHandle(color = AppColors.tertiaryLabel)
        }
  }
}
