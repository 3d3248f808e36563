package com.drataren.app

/**
 * One received code, its optional message text and its receipt time in milliseconds.
 */
data class CodeEntry(val code: String, val text: String?, val receivedAtMs: Long)
