/*
 * Maps a stored theme string to an AppCompat night mode and a label resource, and applies it
 * app-wide. The companion reads the setting once at startup through applyStoredOnce, and select
 * writes a new choice and applies it immediately.
 */
package org.allelor.app.ui

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.data.RepositoryProvider

/**
 * 表示/配色モード。システム / ライト / ダーク を選択させる。
 *
 * モード永続化（設定DB）と端末全体への配色 API 呼び出しの両方をここで完結させる。
 */
enum class ThemeMode(val key: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    /** AppCompatDelegate へ渡す night mode。 */
    val nightMode: Int
        get() = when (this) {
            SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            DARK -> AppCompatDelegate.MODE_NIGHT_YES
        }

    /** 選択肢の表示ラベル。 */
    val labelRes: Int
        get() = when (this) {
            SYSTEM -> R.string.nf_theme_system
            LIGHT -> R.string.nf_theme_light
            DARK -> R.string.nf_theme_dark
        }

    companion object {
        /** 設定DB キー（未設定時はシステム）。 */
        const val SETTINGS_KEY = "theme_mode"

        /**
         * 文字列キーから解決する。不正値・未設定は [SYSTEM] 相当に倒す（起動を落とさない）。
         */
        fun from(raw: String?): ThemeMode {
            // Matching trims and lowercases first, so " Dark " resolves to DARK, while null or
            // "sepia" falls through to SYSTEM.
            return when (raw?.trim()?.lowercase()) {
                LIGHT.key -> LIGHT
                DARK.key -> DARK
                else -> SYSTEM
            }
        }

        /**
         * Set before the settings read, so later calls return early even if that read failed.
         */
        @Volatile
        private var applied = false

        /**
         * 永続された選択を一度だけ端末全体の配色モードへ適用する。
         *
         * 設定DB をブロッキングで1回だけ読み取る。読み取りに失敗した場合はシステムに倒す。
         */
        fun applyStoredOnce(context: Context) {
            if (applied) return
            applied = true
            // A thrown read yields null, which from maps to SYSTEM.
            val stored = runCatching {
                runBlocking { RepositoryProvider.current.settings.get(SETTINGS_KEY) }
            }.getOrNull()
            AppCompatDelegate.setDefaultNightMode(from(stored).nightMode)
        }

        /**
         * 選択を永続化し、即時に端末全体の配色モードへ適用する。
         */
        fun select(context: Context, mode: ThemeMode) {
            // A failed put is swallowed, yet the mode below is still applied for the running
            // process.
            runBlocking {
                runCatching { RepositoryProvider.current.settings.put(SETTINGS_KEY, mode.key) }
            }
            AppCompatDelegate.setDefaultNightMode(mode.nightMode)
        }
    }
}
