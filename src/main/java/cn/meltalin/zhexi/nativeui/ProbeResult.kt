/*
 * Holds a probe's outcome: success flag, metadata strings, media items, hint and error text.
 */
package cn.meltalin.zhexi.nativeui

data class ProbeResult(
    val ok: Boolean,
    val title: String,
    val author: String,
    val createTime: String,
    val duration: String,
    val cover: String,
    val items: List<MediaItem>,
    val hint: String,
    val error: String = "",
)
