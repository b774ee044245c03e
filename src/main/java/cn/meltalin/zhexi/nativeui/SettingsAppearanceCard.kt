/*
 * Draws the appearance settings as six rows: four option pickers and two switches, covering theme,
 * bottom-bar style, font, blur, glass and zoom. For each row, invoke first builds or reuses a
 * remembered callback inside its own replace group. It then passes the row the current value read
 * from settings.value together with that callback. A selection flows back through the callback
 * into saveSettings, as a copy of ZxSettings with one field replaced.
 */
package cn.meltalin.zhexi.nativeui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Compose calls invoke with the card's column scope, the active composer and a bitmask of changed
 * flags. Every callback built below captures ctx, onToast and settings.
 */
internal class SettingsAppearanceCard(
    private val ctx: Context,
    private val onToast: (String) -> Unit,
    private val settings: MutableState<ZxSettings>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // When the flags report nothing that needs redrawing and the composer allows skipping, the
        // whole body is skipped and the previous rows stay in place. This return comes before
        // traceEventStart, so no end event is owed.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace start and end are each guarded by the same check, so they run only while a trace
        // is being recorded.
        if (isTraceInProgress()) {
            traceEventStart(
                1230225339,
                changed,
                -1,
                "cn.meltalin.zhexi.nativeui.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NativeHomeActivity.kt:916)"
            )
        }
        // Each callback is remembered and only rebuilt when ctx or onToast change
        composer.startReplaceGroup(1199524107)
        // The non-short-circuit or makes both comparisons run on every pass, so each records its
        // value in the composer; with ||, a true first result would skip the second call.
        val themeInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onThemeSelected = composer.rememberedValue()
        // Empty means nothing is stored yet, as on the first composition, so the callback is built
        // then even when neither input changed.
        if (themeInvalid || onThemeSelected === Composer.Empty) {
            // If the row reports "dark", this calls saveSettings with a transform that returns a
            // copy of the current ZxSettings with theme = "dark" and every other field unchanged.
            onThemeSelected = { value: String ->
                saveSettings(ctx, settings, onToast) { copy(theme = value) }
            }
            composer.updateRememberedValue(onThemeSelected)
        }
        composer.endReplaceGroup()
        // Reading settings.value during composition means a later change to that state recomposes
        // this card and shows the new selection.
        SettingRow(
            "主题",
            "深色 / 浅色配色",
            settings.value.theme,
            listOf<Pair<String, String>>(
                "auto" to "跟随系统",
                "light" to "浅色",
                "dark" to "深色"
            ),
            onThemeSelected as (String) -> Unit,
            composer,
            3126
        )
        composer.startReplaceGroup(1199534571)
        val styleInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onStyleSelected = composer.rememberedValue()
        if (styleInvalid || onStyleSelected === Composer.Empty) {
            onStyleSelected = { value: String ->
                saveSettings(ctx, settings, onToast) { copy(style = value) }
            }
            composer.updateRememberedValue(onStyleSelected)
        }
        composer.endReplaceGroup()
        SettingRow(
            "底栏样式",
            "悬浮胶囊 / 贴底长条 / 极简，原生与经典界面都生效",
            settings.value.style,
            listOf<Pair<String, String>>(
                "capsule" to "悬浮胶囊",
                "bar" to "全宽贴底",
                "minimal" to "极简无底色"
            ),
            onStyleSelected as (String) -> Unit,
            composer,
            3126
        )
        composer.startReplaceGroup(1199543594)
        val fontInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onFontSelected = composer.rememberedValue()
        if (fontInvalid || onFontSelected === Composer.Empty) {
            onFontSelected = { value: String ->
                saveSettings(ctx, settings, onToast) { copy(font = value) }
            }
            composer.updateRememberedValue(onFontSelected)
        }
        composer.endReplaceGroup()
        SettingRow(
            "字体",
            "楷体 / 圆体 / 宋体 / 黑体 / 行楷 / 卡通体 / 醒目黑，或跟随系统",
            settings.value.font,
            FONT_LABELS,
            onFontSelected as (String) -> Unit,
            composer,
            54
        )
        composer.startReplaceGroup(1199549866)
        val blurInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onBlurChanged = composer.rememberedValue()
        if (blurInvalid || onBlurChanged === Composer.Empty) {
            onBlurChanged = { value: Boolean ->
                saveSettings(ctx, settings, onToast) { copy(blur = value) }
            }
            composer.updateRememberedValue(onBlurChanged)
        }
        composer.endReplaceGroup()
        SwitchRow(
            "模糊",
            "顶栏与底栏的毛玻璃效果（经典界面）",
            settings.value.blur,
            onBlurChanged as (Boolean) -> Unit,
            composer,
            54
        )
        composer.startReplaceGroup(1199556235)
        val glassInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onGlassChanged = composer.rememberedValue()
        if (glassInvalid || onGlassChanged === Composer.Empty) {
            onGlassChanged = { value: Boolean ->
                saveSettings(ctx, settings, onToast) { copy(glass = value) }
            }
            composer.updateRememberedValue(onGlassChanged)
        }
        composer.endReplaceGroup()
        SwitchRow(
            "液态玻璃",
            "底栏高光渐变，更有质感（经典界面）",
            settings.value.glass,
            onGlassChanged as (Boolean) -> Unit,
            composer,
            54
        )
        composer.startReplaceGroup(1199566514)
        val zoomInvalid = composer.changedInstance(ctx) or composer.changed(onToast)
        var onZoomSelected = composer.rememberedValue()
        if (zoomInvalid || onZoomSelected === Composer.Empty) {
            // The picked string is parsed to an int, so "110" becomes zoom = 110. parseInt throws
            // NumberFormatException on non-numeric text, and every key in the list below is
            // numeric.
            onZoomSelected = { value: String ->
                saveSettings(ctx, settings, onToast) { copy(zoom = Integer.parseInt(value)) }
            }
            composer.updateRememberedValue(onZoomSelected)
        }
        composer.endReplaceGroup()
        // The stored int is turned back into a string so it has the same form as the option keys,
        // e.g. 100 becomes "100". A stored zoom such as 95 matches none of the four keys.
        SettingRow(
            "界面缩放",
            "整体放大或缩小",
            java.lang.String.valueOf(settings.value.zoom),
            listOf<Pair<String, String>>(
                "85" to "85%",
                "90" to "90%",
                "100" to "100%",
                "110" to "110%"
            ),
            onZoomSelected as (String) -> Unit,
            composer,
            3126
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
