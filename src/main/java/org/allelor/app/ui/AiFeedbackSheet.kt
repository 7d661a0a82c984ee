package org.allelor.app.ui

import android.content.Context
import android.view.LayoutInflater

import com.google.android.material.bottomsheet.BottomSheetDialog

import org.allelor.app.databinding.SheetAiFeedbackBinding

/** The `正常` / `误判` picker shown for 1 AI row. */
object AiFeedbackSheet {

    /** Shows the verdict picker; [onChoice] fires for the chosen verdict after the sheet closes. */
    fun show(context: Context, onChoice: (AiFeedbackChoice) -> Unit) {
        val dialog = BottomSheetDialog(context)
        val binding = SheetAiFeedbackBinding.inflate(LayoutInflater.from(context))
        dialog.setContentView(binding.root)
        binding.aiFeedbackNormal.setOnClickListener {
            // Dismissing first means onChoice runs with the sheet already closing.
            dialog.dismiss(); onChoice(AiFeedbackChoice.NORMAL)
        }
        binding.aiFeedbackSpam.setOnClickListener {
            dialog.dismiss(); onChoice(AiFeedbackChoice.SPAM)
        }
        // Cancel, like any other dismissal, calls no callback, so the caller hears nothing when no
        // verdict is picked.
        binding.aiFeedbackCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
