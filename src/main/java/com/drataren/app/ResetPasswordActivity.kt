/*
 * Lets a user set a new password using an emailed reset code. The form is checked locally first,
 * and only then is the email, code and new password posted to /api/auth/reset-password on a
 * background thread. While the request is running, the button is disabled. On a 200 response the
 * app goes back to a fresh login screen pre-filled with the email.
 */
package com.drataren.app

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

class ResetPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        val email = findViewById<EditText>(R.id.email)
        val code = findViewById<EditText>(R.id.code)
        val newPassword = findViewById<EditText>(R.id.new_password)
        val error = findViewById<TextView>(R.id.error)
        val resetBtn = findViewById<Button>(R.id.btn_reset)

        // Pre-fill the email passed in by the caller.
        intent.getStringExtra("email")?.let { if (it.isNotEmpty()) email.setText(it) }

        resetBtn.setOnClickListener {
            // The email and code are trimmed, but the password is taken as typed, so spaces count
            // toward its length.
            val e = email.text.toString().trim()
            val c = code.text.toString().trim()
            val np = newPassword.text.toString()

            // The checks run in order (email, code, password) and only the first failure is shown.
            // For example, a valid email with code "12a456" gets the code message.
            if (e.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(e).matches())
                return@setOnClickListener showError(error, "Enter a valid email address.")
            if (!isValidResetCode(c))
                return@setOnClickListener showError(error, "Enter the 6-digit code from the email.")
            if (np.length < 6)
                return@setOnClickListener showError(error, "Choose a new password of at least 6 characters.")

            error.visibility = View.GONE
            // Disabling the button blocks a second submit while a request is in flight. Every
            // outcome below re-enables it.
            resetBtn.isEnabled = false
            resetBtn.text = "Resetting…"
            bg {
                try {
                    val body = JSONObject().put("email", e).put("code", c).put("newPassword", np)
                    val r = ApiClient.post(this, "/api/auth/reset-password", body)
                    runOnUiThread {
                        resetBtn.isEnabled = true
                        resetBtn.text = "RESET PASSWORD"
                        // Only HTTP 200 counts as success. Any other code shows ApiClient's
                        // friendly error text.
                        if (r.code == 200) {
                            toast("Password reset. Please log in with your new password.")
                            // Back to login, pre-filled with the email.
                            startActivity(Intent(this, LoginActivity::class.java)
                                .putExtra("email", e)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                            // Together with the CLEAR_TASK and NEW_TASK flags, this leaves login
                            // as the only screen, so Back cannot return to the reset form.
                            finish()
                        } else {
                            showError(error, ApiClient.friendlyError(r))
                        }
                    }
                } catch (ex: Exception) {
                    // Any exception from building the body or from the post lands here and is
                    // reported as a connection problem.
                    runOnUiThread {
                        resetBtn.isEnabled = true
                        resetBtn.text = "RESET PASSWORD"
                        showError(error, "No internet connection.")
                    }
                }
            }
        }

        // Closes the screen without sending anything.
        findViewById<Button>(R.id.btn_back_login).setOnClickListener { finish() }
    }

    /**
     * Once shown, the message stays visible until a submit passes all local checks and hides it.
     */
    private fun showError(view: TextView, message: String) {
        view.text = message
        view.visibility = View.VISIBLE
    }

    /**
     * Keeps the code check outside any instance, so it can be called without an activity.
     */
    companion object {
        /** True when [code] is exactly six digit characters. */
        fun isValidResetCode(code: String): Boolean =
            code.length == 6 && code.all { it.isDigit() }
    }
}
