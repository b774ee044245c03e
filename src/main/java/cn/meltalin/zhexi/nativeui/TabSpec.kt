package cn.meltalin.zhexi.nativeui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so only code in this file can use it.
 */
private data class TabSpec(val label: String, val icon: ImageVector)
