package com.lormetia.speech2text

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtils {

    /**
     * Puts [text] on the system clipboard as a plain-text clip named [label]; the system keeps no
     * more than that, so [description] goes no further.
     */
    @Suppress("UNUSED_PARAMETER")
    fun copyClipboard(context: Context?, label: String, text: String?, description: String) {
        val clipboardManager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
