package com.lormetia.speech2text

/**
 * Broadcast sender and receiver must use this exact action string.
 */
private const val BROADCAST_ACTION_CLIPBOARD_TEXT = "BROADCAST_ACTION_CLIPBOARD_TEXT"
private const val EXTRA_TEXT = "text"
private const val EXTRA_LABEL = "label"
