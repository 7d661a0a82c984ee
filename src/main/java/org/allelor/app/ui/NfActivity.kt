/*
 * Base activity that applies the stored theme mode before super.onCreate, so creation starts with
 * that theme.
 */
package org.allelor.app.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class NfActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeMode.applyStoredOnce(this)
        super.onCreate(savedInstanceState)
    }
}
