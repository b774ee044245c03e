/*
 * Draws one download task as a card in a lazy list. The index picks the task, and that task
 * supplies the title row, an optional progress bar and a detail line. The index must be valid for
 * the same list passed to the constructor.
 */
package cn.meltalin.zhexi.nativeui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DownloadsScreenItem(
    private val items: List<DownloadTask>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        // A status code that has no entry in the map falls back to the raw status string, so an
        // unknown status still shows text.
        val statusText = mapOf("queued" to "排队", "running" to "下载中", "paused" to "已暂停", "done" to "已完成", "error" to "失败")[t.status] ?: t.status
        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(Modifier.padding(13.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty name shows a placeholder. The name takes the remaining row width
                    // and is cut to one ellipsized line, so the status label stays visible.
                    Text(t.name.ifEmpty { "下载任务" }, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, modifier = Modifier.weight(1f))
                    // Running, done and error each get their own color. Any other status,
                    // including queued and paused, uses the muted variant color.
                    Text(statusText, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = when (t.status) {
                        "running" -> MaterialTheme.colorScheme.primary
                        "done" -> Color(0xFF34A853)
                        "error" -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    })
                }
                // The bar appears only when the total size is positive, which also keeps the
                // division below from dividing by zero.
                if (t.size > 0) {
                    Spacer(Modifier.height(8.dp))
                    // Progress is clamped to 0..1, so downloaded beyond size shows a full bar. For
                    // example, 50 of 200 gives 0.25.
                    LinearProgressIndicator(progress = { (t.downloaded.toFloat() / t.size).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(6.dp))
                // Parts are added only when they apply and are joined with a middle dot. For
                // example, size 0, speed 0 and no error give an empty line.
                val detail = buildList {
                    if (t.size > 0) add(fmtSize(t.downloaded) + " / " + fmtSize(t.size))
                    if (t.speed > 0) add(fmtSize(t.speed) + "/s")
                    // An empty error string becomes null, so nothing is added.
                    t.error.ifEmpty { null }?.let { add("错误：$it") }
                }.joinToString(" · ")
                Text(detail, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
