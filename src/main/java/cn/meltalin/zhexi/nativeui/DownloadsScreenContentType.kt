/*
 * Adapts a per-item content-type lambda to an index lookup into the task list.
 */
package cn.meltalin.zhexi.nativeui

internal class DownloadsScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<DownloadTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
