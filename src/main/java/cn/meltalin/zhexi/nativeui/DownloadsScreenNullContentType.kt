/*
 * A content-type lambda that gives every item the same null type.
 */
package cn.meltalin.zhexi.nativeui

internal object DownloadsScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
