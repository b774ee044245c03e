/*
 * A dispose callback that sets the shared alive flag to false when the effect leaves composition.
 */
package cn.meltalin.zhexi.nativeui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class DownloadsScreenOnDispose(
    private val alive: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() { alive.value = false }
}
