/*
 * Shows the signed-in email, builds a support-contact text from the server config, and signs the
 * user out. The config fetch and the logout both run inside bg and touch views only through
 * runOnUiThread.
 */
package com.drataren.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject

/** Account info, support contact numbers, and sign-out. */
class SettingsActivity : BaseActivity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_settings)

        val emailV = findViewById<TextView>(R.id.email)
        emailV.text = ApiClient.getEmail(this)

        val supportV = findViewById<TextView>(R.id.support)

        // Load support details from the server config (WhatsApp / Telegram / email).
        bg {
            // A null config leaves the support view with whatever text the layout gave it.
            val cfg = ApiClient.fetchConfig(this)
            runOnUiThread {
                if (cfg != null) {
                    val lines = mutableListOf<String>()
                    val wa = cfg.optString("whatsappNumber", "")
                    if (wa.isNotEmpty()) lines.add("WhatsApp: $wa")
                    val tg = cfg.optString("telegramUrl", "")
                    if (tg.isNotEmpty()) lines.add("Telegram: $tg")
                    val support = cfg.optString("email", "")
                    if (support.isNotEmpty()) lines.add("Email: $support")
                    // This line is reached only when the config has none of the three fields, so a
                    // successful fetch never leaves the view blank.
                    if (lines.isEmpty()) lines.add("Support: support.example")
                    supportV.text = lines.joinToString("\n")
                }
            }
        }

        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            bg {
                ApiClient.post(this, "/api/auth/logout", JSONObject())
                // The local session is cleared whatever the logout call returns.
                ApiClient.clearSession(this)
                runOnUiThread {
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login
                    // screen cannot reopen settings.
                    startActivity(Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            }
        }
    }
}
