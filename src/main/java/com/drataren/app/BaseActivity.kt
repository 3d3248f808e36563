/*
 * The base of every screen: bg runs network work off the UI thread, checkAuth sends an expired
 * session back to sign-in, and the small helpers the screens share.
 */
package com.drataren.app

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast

open class BaseActivity : Activity() {

    /** Runs [work] on a new thread; an exception that escapes it is logged, not fatal. */
    fun bg(work: () -> Unit) {
        Thread {
            try { work() } catch (e: Exception) { Log.w("DrataRen", "background work failed", e) }
        }.start()
    }

    /**
     * On 401 the session is cleared and the user is sent to sign in; false then, else true.
     * Callable from any thread.
     */
    fun checkAuth(r: ApiResult): Boolean {
        if (r.code != 401) return true
        ApiClient.clearSession(this)
        runOnUiThread {
            startActivity(Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        return false
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Opens the home dashboard as the only screen. */
    fun goHome() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    fun moneyText(units: Long): String = Money.formatUsd(units)
}
