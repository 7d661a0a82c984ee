/*
 * Builds a single About page with a back button, a version label that UpdateUi.versionLabel makes
 * from the fixed name 1.2.1 and code 10, the license name, a privacy page link and a license
 * dialog. The update check is handed off to MainActivity.
 */
package org.allelor.app.ui

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import org.allelor.app.R
import org.allelor.app.databinding.PageAboutBinding

/** 「关于」页：单页，版本 {versionName} · 版本号 {versionCode} + 隐私入口 + 开源许可 + 检查更新。 */
class AboutActivity : NfActivity() {
    private lateinit var binding: PageAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PageAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.aboutBack.setOnClickListener { finish() }
        binding.aboutVersion.text = org.allelor.app.ui.UpdateUi.versionLabel(
            versionName = "1.2.1", versionCode = 10,
        )
        binding.aboutLicenseValue.text = "Apache-2.0"

        binding.aboutPrivacy.setOnClickListener {
            startActivity(android.content.Intent(this, PrivacyActivity::class.java))
        }
        binding.aboutLicense.setOnClickListener {
            // The close button passes a null listener, which only dismisses the dialog.
            AlertDialog.Builder(this)
                .setTitle(R.string.nf_about_license)
                .setMessage("\u6ee4\u6d32\u4f7f\u7528 AndroidX\u3001Material Components \u4e0e Kotlin\uff0c\u5747\u4ee5 Apache-2.0 \u6388\u6743\u3002")
                .setPositiveButton(R.string.nf_action_close, null)
                .show()
        }
        // 检查更新：交给主页处理，通过 extra 通知主页打开更新。
        binding.aboutCheckUpdate.setOnClickListener {
            // CLEAR_TOP removes any activities above an existing MainActivity in the task, so the
            // open_update extra reaches the main page instead of a new copy stacking on top.
            // finish then closes this page as well.
            startActivity(
                android.content.Intent(this, MainActivity::class.java)
                    .putExtra("open_update", true)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP),
            )
            finish()
        }
    }
}
