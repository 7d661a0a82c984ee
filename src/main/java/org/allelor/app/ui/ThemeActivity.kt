/*
 * Shows three theme options and preselects the one matching the stored "theme_mode" setting, read
 * synchronously. When the user picks another option, it passes that mode to ThemeMode.select.
 */
package org.allelor.app.ui

import android.os.Bundle
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.databinding.PageThemeBinding

/** Theme preference: follow system / light / dark. */
class ThemeActivity : NfActivity() {

    private lateinit var binding: PageThemeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PageThemeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.themeBack.setOnClickListener { finish() }

        // Reflect the current stored preference; a failed read counts as no value.
        val current = runCatching {
            // runBlocking holds the UI thread until the settings read returns. A thrown error, or
            // a value that is not a String, both end up as null.
            runBlocking { RepositoryProvider.current.settings.get("theme_mode") as? String }
        }.getOrNull()
        // The empty else branch leaves no option checked.
        when (ThemeMode.from(current)) {
            ThemeMode.LIGHT -> binding.themeOptionLight.isChecked = true
            ThemeMode.DARK -> binding.themeOptionDark.isChecked = true
            ThemeMode.SYSTEM -> binding.themeOptionSystem.isChecked = true
            else -> {}
        }
        // The listener is attached after the preselection, so setting isChecked above does not
        // call select.
        binding.themeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.theme_option_light -> ThemeMode.LIGHT
                R.id.theme_option_dark -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            }
            ThemeMode.select(this, mode)
        }
    }
}
