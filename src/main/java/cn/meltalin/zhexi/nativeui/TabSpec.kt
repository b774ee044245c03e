/*
 * Draws a three-tab bottom navigation row whose background follows ZxLook.style. Each TABS entry
 * becomes an equally weighted selectable column. The caller owns the selected index and gets taps
 * through onSelect, so the row keeps no state of its own. Because ZxLook.style is a snapshot
 * state, changing the style recomposes the row.
 */
package cn.meltalin.zhexi.nativeui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private data class TabSpec(val label: String, val icon: ImageVector)

/**
 * A tab's position in this list is the index passed to onSelect and compared with selected.
 */
private val TABS = listOf(
    TabSpec("解析", Icons.Default.Search),
    TabSpec("下载", Icons.Default.KeyboardArrowDown),
    TabSpec("设置", Icons.Default.Settings),
)

/** The native UI's bottom bar: a floating capsule, a full-width bar, or minimal with no background. */
@Composable
internal fun BottomTabs(selected: Int, onSelect: (Int) -> Unit) {
    val colors = MaterialTheme.colorScheme
    /**
     * Any other style falls back to the capsule. Its padding comes before the clip and background,
     * so the rounded fill sits inset from the edges.
     */
    val look = when (ZxLook.style) {
        "bar" -> Modifier.background(colors.surfaceVariant)
        "minimal" -> Modifier
        else -> Modifier.padding(horizontal = 24.dp, vertical = 12.dp).clip(CircleShape).background(colors.surfaceVariant)
    }
    Row(Modifier.fillMaxWidth().then(look).padding(vertical = 6.dp)) {
        TABS.forEachIndexed { i, tab ->
            val tint = if (i == selected) colors.primary else colors.onSurfaceVariant
            Column(
                Modifier.weight(1f).selectable(i == selected) { onSelect(i) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(tab.icon, contentDescription = null, tint = tint)
                Text(tab.label, color = tint, fontSize = 12.sp)
            }
        }
    }
}
