package cn.meltalin.zhexi.nativeui

/**
 * Font defaults to kai here, but ZxLook starts with system until apply runs.
 */
data class ZxSettings(
    val theme: String = "auto",
    val style: String = "capsule",
    val font: String = "kai",         // kai = 楷体
    val blur: Boolean = true,         // 毛玻璃
    val glass: Boolean = true,        // 液态玻璃
    val zoom: Int = 100,              // 界面缩放 %
    val workers: Int = 4,             // 同时下载数
    val retries: Int = 1,             // 失败重试
    val clipboard: Boolean = true,    // 读取剪贴板
    val beta: Boolean = false,        // 使用 Beta 版本
    val showRecommend: Boolean = true, // 显示推荐
    val showAbout: Boolean = true     // 显示关于我们
)
