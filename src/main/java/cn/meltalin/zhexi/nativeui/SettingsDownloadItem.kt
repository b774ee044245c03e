/*
 * Wraps the download card as one lazy-list item. On each run it builds a new SettingsDownloadCard
 * from the captured ctx, onToast and settings, and passes it, through composableLambda, to
 * SettingsCard.
 */
package cn.meltalin.zhexi.nativeui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SettingsDownloadItem(
    private val ctx: Context,
    private val onToast: (String) -> Unit,
    private val settings: MutableState<ZxSettings>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // When the flags show nothing to redraw and skipping is allowed, the card is not rebuilt
        // at all.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1653016937,
                changed,
                -1,
                "cn.meltalin.zhexi.nativeui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (NativeHomeActivity.kt:952)"
            )
        }
        // The key given to composableLambda identifies the stored lambda, so the same object is
        // reused and refreshed with the new card on every pass.
        SettingsCard(
            composableLambda(
                composer,
                965577849,
                true,
                SettingsDownloadCard(ctx, onToast, settings)
            ),
            composer,
            6
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
