/*
 * Lets the user confirm the emailed 6-digit code, or ask for a new one, for the address passed in
 * by the signup screen. Each button posts to its auth endpoint inside bg, then returns to the UI
 * thread to update the shared error label. That label also carries the resend confirmation.
 */
package com.drataren.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

class VerifyActivity : BaseActivity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_verify)

        // The intent extra wins and the saved email is the fallback. If both are null, the !!
        // throws and the screen cannot open.
        val email = (intent.getStringExtra("email") ?: ApiClient.getEmail(this))!!
        findViewById<TextView>(R.id.email_label).text = "We sent a 6-digit code to $email. Enter it below."

        val code = findViewById<EditText>(R.id.code)
        val err = findViewById<TextView>(R.id.error)
        val btn = findViewById<Button>(R.id.btn_verify)

        btn.setOnClickListener {
            val c = code.text.toString().trim()
            // Only the length is checked, so any six characters, digits or not, are sent to the
            // server.
            if (c.length != 6) {
                err.text = "Enter the 6-digit code."
                err.visibility = View.VISIBLE
                return@setOnClickListener
            }
            err.visibility = View.GONE
            btn.isEnabled = false
            btn.text = "Verifying…"
            bg {
                try {
                    val r = ApiClient.post(this, "/api/auth/verify",
                        JSONObject().put("email", email).put("code", c))
                    runOnUiThread {
                        btn.isEnabled = true
                        btn.text = "VERIFY"
                        // On 200 the email is stored and the config fetched before the toast and
                        // goHome. Any other status shows the text from friendlyError.
                        if (r.code == 200) {
                            ApiClient.saveEmail(this, email)
                            ApiClient.fetchConfig(this)
                            toast("Email verified. Welcome to DrataRen!")
                            goHome()
                        } else {
                            err.text = ApiClient.friendlyError(r)
                            err.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        btn.isEnabled = true
                        btn.text = "VERIFY"
                        err.text = "No internet connection."
                        err.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Resend reuses the error label for its success message, so the label is made visible on
        // both outcomes.
        findViewById<Button>(R.id.btn_resend).setOnClickListener {
            bg {
                try {
                    val r = ApiClient.post(this, "/api/auth/resend-code",
                        JSONObject().put("email", email))
                    runOnUiThread {
                        if (r.code == 200) {
                            err.text = "A new code was sent to $email."
                            err.visibility = View.VISIBLE
                        } else {
                            err.text = ApiClient.friendlyError(r)
                            err.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in building or sending the resend request is reported as a
                    // lost connection.
                    runOnUiThread {
                        err.text = "No internet connection."
                        err.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
