/*
 * Turns a per-item key lambda into an index-based key lookup over tasks.
 */
package cn.meltalin.zhexi.nativeui

internal class DownloadsScreenKey(
    private val key: (Any?) -> Any?,
    private val items: List<DownloadTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
