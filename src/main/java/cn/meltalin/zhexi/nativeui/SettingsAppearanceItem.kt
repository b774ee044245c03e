/*
 * Wraps the appearance card as the content of one lazy-list item. Each time invoke runs, it
 * creates a fresh SettingsAppearanceCard from the captured ctx, onToast and settings, and passes
 * it, wrapped by composableLambda, to SettingsCard.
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

internal class SettingsAppearanceItem(
    private val ctx: Context,
    private val onToast: (String) -> Unit,
    private val settings: MutableState<ZxSettings>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips the item, and with it the card, when the flags show nothing to redraw and the
        // composer allows skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1917664427,
                changed,
                -1,
                "cn.meltalin.zhexi.nativeui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (NativeHomeActivity.kt:915)"
            )
        }
        // composableLambda keeps one lambda object in the composition under this key and updates
        // it with the new card each pass, so SettingsCard receives the same lambda instance across
        // recompositions.
        SettingsCard(
            composableLambda(
                composer,
                1230225339,
                true,
                SettingsAppearanceCard(ctx, onToast, settings)
            ),
            composer,
            6
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
