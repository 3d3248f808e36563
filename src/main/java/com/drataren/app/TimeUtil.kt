/*
 * Turns server timestamps into epoch milliseconds, whether they arrive as epoch numbers or as
 * several ISO-like string shapes. It also renders millis as a local clock string or as a
 * minutes:seconds countdown. parse returns 0 on failure and formatTime treats 0 or less as empty,
 * so bad input displays as a blank.
 */
package com.drataren.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Parse DrataRen order/countdown timestamps and format them for display.
 * Times are shown in the phone's local time zone.
 */
object TimeUtil {

    /**
     * The patterns are tried in order and the first that parses wins. Strings without a zone are
     * read in the device's default zone.
     */
    private val isoFormats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
    )

    /** Parse an ISO-8601 timestamp or epoch value into epoch-millis; 0 if unparseable. */
    fun parse(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        // A number up to 1e12 is taken as seconds: 1700000000 becomes 1700000000000 ms. Larger
        // values pass through as millis.
        val raw = s.trim()
        // Pure numeric epoch: seconds (1e9) vs millis (1e12+)
        raw.toLongOrNull()?.let { n -> return if (n <= 1_000_000_000_000L) n * 1000L else n }

        for (p in isoFormats) {
            try {
                val f = SimpleDateFormat(p, Locale.US)
                // Zulu strings end in Z — treat as UTC; offset strings are exact as-is.
                if (p.endsWith("'Z'") || p.contains("XXX")) {
                    f.timeZone = TimeZone.getTimeZone("UTC")
                }
                f.parse(raw)?.let { return it.time }
            } catch (_: Exception) { /* try next format */ }
        }
        return 0L
    }

    /** Format epoch millis as local-time "HH:mm:ss dd MMM yyyy". */
    fun formatTime(epochMs: Long): String {
        if (epochMs <= 0L) return ""
        val f = SimpleDateFormat("HH:mm:ss dd MMM yyyy", Locale.US)
        return f.format(Date(epochMs))   // default local time zone
    }

    /** "MM:SS remaining" countdown from now; "Expired" once it passes. */
    fun countdownText(expiresAtMs: Long, now: Long = System.currentTimeMillis()): String {
        val ms = expiresAtMs - now
        if (ms <= 0L) return "Expired"
        // Partial seconds are dropped. With 125400 ms left, this gives 125 s, shown as 02:05
        // remaining, and 999 ms left shows 00:00 remaining.
        val s = ms / 1000
        return String.format(Locale.US, "%02d:%02d remaining", s / 60, s % 60)
    }
}
