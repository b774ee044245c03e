/*
 * Stores app-wide appearance settings in snapshot-backed properties. apply sets theme, font and
 * zoom in one call and keeps the current style, blur and glass unless they are given. It then
 * increments revision.
 */
package cn.meltalin.zhexi.nativeui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Live appearance. Composables that read these states recompose when a setting
 * changes.
 */
object ZxLook {
    val revision: MutableState<Int> = mutableStateOf(0)

    var theme by mutableStateOf("auto")
    var font by mutableStateOf("system")     // kai = 楷体
    var zoom by mutableStateOf(100)          // 界面缩放 %
    var style by mutableStateOf("capsule")
    // 毛玻璃 / 液态玻璃效果，默认开
    var blur by mutableStateOf(true)
    var glass by mutableStateOf(true)

    fun apply(
        theme: String,
        font: String,
        zoom: Int,
        style: String = this.style,
        blur: Boolean = this.blur,
        glass: Boolean = this.glass,
    ) {
        this.theme = theme; this.font = font; this.zoom = zoom
        this.style = style
        this.blur = blur; this.glass = glass
        // Incrementing on every apply lets readers of revision recompose even when each value
        // written equals the old one.
        revision.value++       // 触发重组
    }
}
