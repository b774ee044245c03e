/*
 * Reports boot completion into shared state by clearing the booting flag and storing the given
 * error, which may be null.
 */
package cn.meltalin.zhexi.nativeui

import androidx.compose.runtime.MutableState

internal class NativeAppBootListener(
    private val booting: MutableState<Boolean>,
    private val bootErr: MutableState<String?>,
) : Engine.BootListener {
    override fun onBoot(ok: Boolean, error: String?) {
        booting.value = false
        bootErr.value = error
    }
}
