/*
 * Screen for editing the conversation whitelist. Two switches and an editor write through
 * ConversationWhitelistStore, and each change is followed by render(), which reloads the store
 * state and repaints the switches, editor, status and fallback hint. Saving first checks the
 * editor text with ConversationWhitelistUi. If any entry is malformed, it shows an inline error
 * instead of writing. The suppress flag has to be set while render() changes the switches, so
 * their listeners do not write the same value back.
 */
package org.allelor.app.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast

import org.allelor.app.R
import org.allelor.app.databinding.PageConversationWhitelistBinding

/** 真人会话白名单页:开关 + 兜底开关 + 包名校验 + 编辑保存 + 恢复内置。*/
class ConversationWhitelistActivity : NfActivity() {
    private lateinit var binding: PageConversationWhitelistBinding
    private lateinit var store: ConversationWhitelistStore
    /**
     * True only inside render(). The switch listeners return early while it is set, because
     * assigning isChecked fires them and would otherwise call the store and render() again.
     */
    private var suppress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PageConversationWhitelistBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = ConversationWhitelistStore(this)

        binding.conversationBack.setOnClickListener { finish() }
        binding.conversationWhitelistSwitch.setOnCheckedChangeListener { _, v ->
            if (suppress) return@setOnCheckedChangeListener
            store.setEnabled(v)
            render()
        }
        binding.conversationFallbackSwitch.setOnCheckedChangeListener { _, v ->
            if (suppress) return@setOnCheckedChangeListener
            store.setFallbackIm(v)
            render()
        }
        binding.conversationWhitelistSave.setOnClickListener { save() }
        binding.conversationWhitelistReset.setOnClickListener {
            // 清空自定义名单 => 退回内置清单
            store.setWhitelist("")
            render()
            Toast.makeText(this, R.string.nf_conv_reset_done, Toast.LENGTH_SHORT).show()
        }

        render()
    }

    /**
     * Rebuilds the whole screen from the store and hides any earlier validation error, so a toggle
     * or a successful save clears it.
     */
    private fun render() {
        val s = store.state()
        suppress = true
        binding.conversationWhitelistSwitch.isChecked = s.enabled
        binding.conversationFallbackSwitch.isChecked = s.fallbackIm
        // The stored text is re-parsed and shown one package per line, so after a save the editor
        // shows the normalized form rather than what was typed.
        val editorText = ConversationWhitelistUi.editorText(store.rawWhitelist())
        // 内容相同时不重设输入框
        if (binding.conversationWhitelistInput.text?.toString() != editorText) {
            binding.conversationWhitelistInput.setText(editorText)
        }
        suppress = false
        binding.conversationWhitelistStatus.text = ConversationWhitelistUi.statusText(s)
        binding.conversationFallbackHint.text = ConversationWhitelistUi.fallbackText(s)
        binding.conversationWhitelistError.visibility = View.GONE
    }

    private fun save() {
        val raw = binding.conversationWhitelistInput.text?.toString().orEmpty()
        // 复用 stateOf 解析输入,取出不合法包名做校验
        val probe = ConversationWhitelistUi.stateOf(enabled = true, fallbackIm = true,
            whitelistCsv = raw)
        // Only probe.invalid is used here; the switch values passed to stateOf do not affect it.
        val error = ConversationWhitelistUi.errorText(probe.invalid)
        if (error != null) {
            binding.conversationWhitelistError.text = error
            binding.conversationWhitelistError.visibility = View.VISIBLE
            return
        }
        // The raw editor text is passed on unchanged, and the store normalizes it before writing.
        store.setWhitelist(raw)
        render()
        Toast.makeText(this, R.string.nf_conv_saved, Toast.LENGTH_SHORT).show()
    }
}
