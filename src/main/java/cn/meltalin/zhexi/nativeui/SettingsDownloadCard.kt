/*
 * Draws the download settings as three rows: pickers for worker count and retry count, and a
 * clipboard switch. Each row gets the current value from settings.value and a remembered callback,
 * rebuilt inside its own replace group when ctx or onToast change. A selection goes through
 * saveSettings as a ZxSettings copy with one field replaced. The two numeric settings are shown as
 * strings and parsed back to ints.
 */
package cn.meltalin.zhexi.nativeui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SettingsDownloadCard(
    private val ctx: Context,
    private val onToast: (String) -> Unit,
    private val settings: MutableState<ZxSettings>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // No redraw needed and skipping allowed means the body is skipped and the previous rows
        // are kept.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                965577849,
                changed,
                -1,
                "cn.meltalin.zhexi.nativeui.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NativeHomeActivity.kt:953)"
            )
        }
        // Each callback is remembered and only rebuilt when ctx or onToast change
        composer.startReplaceGroup(1199580565)
        // Both comparisons always run because or does not short-circuit, which keeps the
        // composer's recorded values in step.
        val workersInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onWorkersSelected = composer.rememberedValue()
        if (workersInvalid || onWorkersSelected === Composer.Empty) {
            // For example, "4" becomes workers = 4 in the copied settings; every listed key parses
            // as an int.
            onWorkersSelected = { value: String ->
                saveSettings(ctx, settings, onToast) { copy(workers = Integer.parseInt(value)) }
            }
            composer.updateRememberedValue(onWorkersSelected)
        }
        composer.endReplaceGroup()
        // workers is shown as its string form, e.g. 8 becomes "8", so it matches the form of the
        // string option keys.
        SettingRow(
            "分片线程",
            "链接下载每个分片的并发数，新任务生效",
            java.lang.String.valueOf(settings.value.workers),
            listOf<Pair<String, String>>(
                "2" to "2 线程（省流量）",
                "4" to "4 线程（推荐）",
                "8" to "8 线程（最快）"
            ),
            onWorkersSelected as (String) -> Unit,
            composer,
            3126
        )
        composer.startReplaceGroup(1199590869)
        val retriesInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onRetriesSelected = composer.rememberedValue()
        if (retriesInvalid || onRetriesSelected === Composer.Empty) {
            // A pick of "0" stores retries = 0, and the copy keeps all other settings as they
            // were.
            onRetriesSelected = { value: String ->
                saveSettings(ctx, settings, onToast) { copy(retries = Integer.parseInt(value)) }
            }
            composer.updateRememberedValue(onRetriesSelected)
        }
        composer.endReplaceGroup()
        SettingRow(
            "失败重试",
            "下载失败后自动重试几次",
            java.lang.String.valueOf(settings.value.retries),
            listOf<Pair<String, String>>(
                "0" to "不重试",
                "1" to "重试 1 次",
                "2" to "重试 2 次"
            ),
            onRetriesSelected as (String) -> Unit,
            composer,
            3126
        )
        composer.startReplaceGroup(1199597999)
        val clipboardInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onClipboardChanged = composer.rememberedValue()
        if (clipboardInvalid || onClipboardChanged === Composer.Empty) {
            // Switch callbacks take a Boolean, so no parsing is needed before the copy.
            onClipboardChanged = { value: Boolean ->
                saveSettings(ctx, settings, onToast) { copy(clipboard = value) }
            }
            composer.updateRememberedValue(onClipboardChanged)
        }
        composer.endReplaceGroup()
        SwitchRow(
            "自动识别剪贴板",
            "打开解析页时自动填入剪贴板里的链接（经典界面）",
            settings.value.clipboard,
            onClipboardChanged as (Boolean) -> Unit,
            composer,
            54
        )
        // Ends the trace event started above, under the same tracing check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
