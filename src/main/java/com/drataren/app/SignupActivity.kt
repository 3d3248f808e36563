/*
 * Collects the sign-up fields, checks them locally and posts them to the signup endpoint inside
 * bg. On success it opens the code-verification screen with the email as an extra. The button is
 * disabled while the request is in flight and is re-enabled on every outcome: success, error
 * response or exception.
 */
package com.drataren.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

class SignupActivity : BaseActivity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_signup)

        val name = findViewById<EditText>(R.id.name)
        val email = findViewById<EditText>(R.id.email)
        val password = findViewById<EditText>(R.id.password)
        val contact = findViewById<EditText>(R.id.contact)
        val err = findViewById<TextView>(R.id.error)
        val btn = findViewById<Button>(R.id.btn_signup)

        btn.setOnClickListener {
            val em = email.text.toString().trim()
            val pw = password.text.toString()
            val fullName = name.text.toString().trim()
            val contactText = contact.text.toString().trim()
            // Only the email's presence and the password length are checked here. For example, a
            // five-character password stops before any request is made.
            if (em.isEmpty() || pw.length < 6) {
                err.text = "Enter a valid email and a password of at least 6 characters."
                err.visibility = View.VISIBLE
                return@setOnClickListener
            }
            err.visibility = View.GONE
            // Disabling the button stops a second tap from sending a duplicate signup while the
            // first is pending.
            btn.isEnabled = false
            btn.text = "Creating account…"
            bg {
                try {
                    val body = JSONObject().put("email", em).put("password", pw)
                    // Optional fields are sent only when filled, so a blank name or contact never
                    // reaches the body as an empty string.
                    if (fullName.isNotEmpty()) body.put("name", fullName)
                    if (contactText.isNotEmpty()) body.put("contactDetails", contactText)
                    val r = ApiClient.post(this, "/api/auth/signup", body)
                    runOnUiThread {
                        btn.isEnabled = true
                        btn.text = "SIGN UP"
                        // Only 201 counts as success. Any other status, including other 2xx codes,
                        // shows the text from friendlyError.
                        if (r.code == 201) {
                            ApiClient.saveEmail(this, em)
                            startActivity(Intent(this, VerifyActivity::class.java)
                                .putExtra("email", em))
                        } else {
                            err.text = ApiClient.friendlyError(r)
                            err.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from building or sending the request ends up here and is
                    // reported as a connectivity failure.
                    runOnUiThread {
                        btn.isEnabled = true
                        btn.text = "SIGN UP"
                        err.text = "No internet connection."
                        err.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
