/*
 * Runs the sign-in screen. It checks the e-mail and password locally, posts them to the login
 * endpoint, and then confirms the session with /api/auth/me before going home. At startup it tries
 * to resume a stored session, and Forgot password requests a reset code and opens the reset
 * screen. Network calls run inside bg, and each view update is sent back through runOnUiThread.
 * The busy flag, set only through setBusy, locks the form while any request is in flight.
 */
package com.drataren.app

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    private lateinit var emailEt: EditText
    private lateinit var passEt: EditText
    private lateinit var togglePass: TextView
    private lateinit var loginBtn: Button
    private lateinit var errorTv: TextView
    private lateinit var infoTv: TextView

    /**
     * While true, doLogin and doForgot return at once. This stops a second request when, for
     * example, the Done key and the button both fire.
     */
    private var busy = false
    private var passVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailEt = findViewById(R.id.email)
        passEt = findViewById(R.id.password)
        togglePass = findViewById(R.id.btn_toggle_pass)
        loginBtn = findViewById(R.id.btn_login)
        errorTv = findViewById(R.id.error)
        infoTv = findViewById(R.id.info)

        // Prefill the e-mail passed in by the launching screen.
        intent.getStringExtra("email")?.takeIf { it.isNotEmpty() }?.let { emailEt.setText(it) }

        loginBtn.setOnClickListener { doLogin() }
        findViewById<Button>(R.id.btn_forgot).setOnClickListener { doForgot() }
        findViewById<Button>(R.id.btn_signup).setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
        }

        // Flips between the visible-password and hidden-password variations, and keeps the label
        // in step with the current state.
        togglePass.setOnClickListener {
            passVisible = !passVisible
            passEt.inputType = if (passVisible)
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            togglePass.text = if (passVisible) "HIDE" else "SHOW"
            // Puts the cursor back at the end of the text after the input type changes.
            passEt.setSelection(passEt.text.length)
        }

        // The IME Done action and a hardware Enter both submit. Returning true consumes the event;
        // any other action is left to the default handling.
        passEt.setOnEditorActionListener { _, id, event ->
            if (id == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                doLogin(); true
            } else false
        }

        // A stored session is only trusted once /api/auth/me returns 200. Any other code, or any
        // exception, clears the session and unlocks the form so the user can sign in by hand.
        if (ApiClient.hasSession(this)) {
            setBusy(true, "Signing you in…")
            showInfo("Signing you in…")
            bg {
                try {
                    val me = ApiClient.get(this@LoginActivity, "/api/auth/me")
                    runOnUiThread {
                        if (me.code == 200) goHome() else {
                            ApiClient.clearSession(this@LoginActivity)
                            setBusy(false); hideInfo()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        ApiClient.clearSession(this@LoginActivity)
                        setBusy(false); hideInfo()
                    }
                }
            }
        }
    }

    /**
     * The label is shown only while locking. Unlocking always restores "LOG IN", whatever label is
     * passed.
     */
    private fun setBusy(b: Boolean, label: String = "LOG IN") {
        busy = b
        loginBtn.isEnabled = !b
        loginBtn.text = if (b) label else "LOG IN"
        emailEt.isEnabled = !b
        passEt.isEnabled = !b
    }

    /**
     * showError and showInfo each hide the other view, so at most one message is visible.
     */
    private fun showError(msg: String) { errorTv.text = msg; errorTv.visibility = View.VISIBLE; infoTv.visibility = View.GONE }
    private fun hideError() { errorTv.visibility = View.GONE }
    private fun showInfo(msg: String) { infoTv.text = msg; infoTv.visibility = View.VISIBLE; errorTv.visibility = View.GONE }
    private fun hideInfo() { infoTv.visibility = View.GONE }

    private fun doLogin() {
        if (busy) return
        val email = emailEt.text.toString().trim()
        val pw = passEt.text.toString()
        if (email.isEmpty() || pw.isEmpty()) { showError("Enter your email and password."); return }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showError("Enter a valid email address."); return }
        hideError()
        setBusy(true, "Signing in…")
        bg {
            try {
                val res = ApiClient.post(this@LoginActivity, "/api/auth/login",
                    JSONObject().put("email", email).put("password", pw))
                // A non-200 from login unlocks the form and shows the server's error through
                // friendlyError.
                if (res.code != 200) {
                    runOnUiThread { setBusy(false); showError(ApiClient.friendlyError(res)) }
                    return@bg
                }
                // A 200 from login is not enough on its own. The session must also pass
                // /api/auth/me, otherwise it is cleared and a retry message is shown.
                val me = ApiClient.get(this@LoginActivity, "/api/auth/me")
                runOnUiThread {
                    if (me.code == 200) {
                        ApiClient.saveEmail(this@LoginActivity, email)
                        ApiClient.fetchConfig(this@LoginActivity)
                        goHome()
                    } else {
                        ApiClient.clearSession(this@LoginActivity)
                        setBusy(false)
                        showError("Signed in, but the session could not be confirmed. Please try again.")
                    }
                }
            } catch (e: Exception) { runOnUiThread { setBusy(false); showError("No internet connection.") } }
        }
    }

    /**
     * Needs only a valid e-mail. An empty field gets its own hint, because the user may tap Forgot
     * password before typing anything.
     */
    private fun doForgot() {
        if (busy) return
        val email = emailEt.text.toString().trim()
        if (email.isEmpty()) {
            showError("Enter your email above first, then tap Forgot password.")
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("Enter a valid email address."); return
        }
        hideError()
        setBusy(true, "Sending code…")
        bg {
            try {
                val res = ApiClient.post(this@LoginActivity, "/api/auth/forgot-password",
                    JSONObject().put("email", email))
                runOnUiThread {
                    // The form is unlocked before branching, so both outcomes leave it usable. On
                    // 200 the e-mail is passed to the reset screen and this screen stays
                    // underneath it.
                    setBusy(false)
                    if (res.code == 200) {
                        showInfo("We sent a 6-digit reset code to $email. It expires in 15 minutes — enter it on the next screen.")
                        startActivity(
                            Intent(this@LoginActivity, ResetPasswordActivity::class.java)
                                .putExtra("email", email)
                        )
                    } else {
                        showError(ApiClient.friendlyError(res))
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { setBusy(false); showError("No internet connection.") }
            }
        }
    }
}
