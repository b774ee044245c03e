/*
 * Renders one parse result as a card with a title, a metadata line, an optional cover, an inline
 * looping video player, a row for each media item and a download-all button. Playback follows the
 * shared previewUrl state: the item preview buttons write it, and the player shows only while
 * previewing is true and previewUrl holds a URL. Both download buttons post items to the engine's
 * downloads endpoint on a new background thread and report the result through onToast from that
 * thread.
 */
package cn.meltalin.zhexi.nativeui

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import org.json.JSONObject

/** 解析结果卡片内容；previewUrl 为当前选中的预览项 URL */
@Composable
internal fun ParseResultCardContent(
    result: ProbeResult,
    previewing: Boolean,
    onToast: (String) -> Unit,
    previewUrl: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // 标题
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                result.title.ifEmpty { "解析结果" },
                fontWeight = FontWeight.Bold, fontSize = 15.sp,
                modifier = Modifier.weight(1f),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // 作者时长
        Spacer(Modifier.height(6.dp))
        // Empty author, time or duration values are dropped, but the item count is always added,
        // so the line is never blank; for example author "A", no time, duration "01:20" and three
        // items give "A · 时长 01:20 · 共 3 项".
        val meta = listOfNotNull(
            result.author.takeIf { it.isNotEmpty() },
            result.createTime.takeIf { it.isNotEmpty() },
            result.duration.takeIf { it.isNotEmpty() }?.let { "时长 $it" },
            "共 ${result.items.size} 项",
        ).joinToString(" · ")
        Text(
            meta,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // 大封面
        if (result.cover.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            AsyncImage(
                model = result.cover,
                contentDescription = "封面",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .clip(RoundedCornerShape(14.dp)),
            )
        }

        // 视频预览播放器 — 播放当前选中的 item
        if (previewing && previewUrl.value != null) {
            Spacer(Modifier.height(10.dp))
            // Captures the selected URL once, so the update block compares against a single value
            // from this composition.
            val playingUrl = previewUrl.value ?: ""
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // The new VideoView is stored in videoHolder, so code outside this
                        // composable can reach the active player.
                        videoHolder = this
                        // Looping restarts the clip when it ends, so a preview keeps playing until
                        // another item is chosen or it is stopped.
                        setOnPreparedListener { mp ->
                            mp.isLooping = true
                            mp.start()
                        }
                        // Returning true marks the error as handled, so the player does not go on
                        // to its completion callback.
                        setOnErrorListener { _, _, _ ->
                            // 吞掉错误，不弹 toast
                            true
                        }
                    }
                },
                update = { vv ->
                    if (vv.tag != playingUrl) {
                        vv.tag = playingUrl
                        vv.stopPlayback()
                        vv.setVideoPath(playingUrl)
                        vv.start()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(220.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
        }

        // items 列表 + 单个下载
        Spacer(Modifier.height(10.dp))
        result.items.forEachIndexed { idx, item ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text column takes the width the buttons leave over. The preview button
                // beside it switches previewUrl between this item's URL and null, calls
                // stopPreview first, and is disabled for images.
                Column(Modifier.weight(1f)) {
                    // Any type other than "image" is labelled as video, and quality and size are
                    // added only when present; for example index 0, quality "1080p" and size 0
                    // give "1. 视频 · 1080p".
                    Text(
                        "${idx + 1}. " + (if (item.type == "image") "图片" else "视频") +
                            (if (item.quality.isNotEmpty()) " · ${item.quality}" else "") +
                            (if (item.size > 0) " · ${fmtSize(item.size)}" else ""),
                        fontSize = 13.sp,
                    )
                    Text(
                        item.name, fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // 视频类允许预览，再点取消
                TextButton(
                    onClick = {
                        val next = if (previewUrl.value == item.url) null else item.url
                        stopPreview()
                        previewUrl.value = next
                    },
                    enabled = item.type != "image",
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) { Text(if (previewUrl.value == item.url) "停止" else "▶") }
                Button(
                    onClick = {
                        Thread {
                            try {
                                // The request blocks, so it runs on its own thread instead of the
                                // UI thread; the platform is fixed to "douyin" and an empty JSON
                                // object is sent as headers.
                                Engine.postJson(
                                    "/api/downloads/add",
                                    "url" to item.url,
                                    "name" to item.name,
                                    "platform" to "douyin",
                                    "headers" to JSONObject(),
                                )
                                // onToast is called on this worker thread, not the main thread.
                                onToast("已加入下载队列")
                            } catch (e: Exception) {
                                // If the exception has no message, the toast shows only the
                                // prefix.
                                onToast("加入失败：${e.message ?: ""}")
                            }
                        }.start()
                    },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                ) { Text("下载") }
            }
        }

        Spacer(Modifier.height(6.dp))
        Button(
            onClick = {
                Thread {
                    var ok = 0
                    // Items are posted one at a time in list order, and a failure is ignored
                    // without stopping the loop; with five items of which two throw, the toast
                    // reports 3, and an empty list reports 0.
                    for (item in result.items) {
                        try {
                            Engine.postJson(
                                "/api/downloads/add",
                                "url" to item.url, "name" to item.name,
                                "platform" to "douyin",
                                "headers" to JSONObject(),
                            )
                            ok++
                        } catch (_: Exception) {}
                    }
                    onToast("已加入 $ok 个媒体")
                }.start()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) { Text("全部下载") }
    }
}
