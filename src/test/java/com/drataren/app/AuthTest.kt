package com.drataren.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AuthTest : Harness() {

    @Test fun storedSessionSkipsSignIn() {
        signedIn()
        val login = launch(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
    }

    @Test fun signIn() {
        val email = signedIn()
        ApiClient.clearSession(app)
        val login = launch(LoginActivity::class.java)
        login.click(R.id.btn_login)
        assertEquals("Enter your email and password.", login.text(R.id.error))
        login.type(R.id.email, email)
        login.type(R.id.password, "wrong-1")
        login.click(R.id.btn_login)
        waitFor { login.text(R.id.error) == "Wrong email or password." }
        login.type(R.id.password, "secret1")
        login.click(R.id.btn_login)
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        assertTrue(ApiClient.hasSession(app))
    }

    @Test fun signUpOpensVerify() {
        val signup = launch(SignupActivity::class.java)
        signup.type(R.id.email, "new@example.com")
        signup.type(R.id.password, "secret1")
        signup.type(R.id.name, "New User")
        signup.click(R.id.btn_signup)
        val next = started(signup)
        assertEquals(VerifyActivity::class.java.name, next.component!!.className)
        assertEquals("new@example.com", next.getStringExtra("email"))
        assertTrue(server.mail.containsKey("new@example.com"))
    }

    @Test fun verifyAndResendCode() {
        ApiClient.post(app, "/api/auth/signup", JSONObject().put("email", "v@example.com").put("password", "secret1"))
        val first = server.mail["v@example.com"]
        val verify = launch(VerifyActivity::class.java,
            android.content.Intent(app, VerifyActivity::class.java).putExtra("email", "v@example.com"))
        verify.click(R.id.btn_resend)
        waitFor { verify.text(R.id.error) == "A new code was sent to v@example.com." }
        verify.type(R.id.code, first!!)
        verify.click(R.id.btn_verify)
        waitFor { verify.text(R.id.error) == "The code is wrong." }
        verify.type(R.id.code, server.mail["v@example.com"]!!)
        verify.click(R.id.btn_verify)
        assertEquals(MainActivity::class.java.name, started(verify).component!!.className)
        assertEquals("Email verified. Welcome to DrataRen!", ShadowToast.getTextOfLatestToast())
        assertTrue(ApiClient.hasSession(app))
    }

    @Test fun forgotThenResetPassword() {
        val email = signedIn()
        ApiClient.clearSession(app)
        val login = launch(LoginActivity::class.java)
        login.type(R.id.email, email)
        login.click(R.id.btn_forgot)
        val reset = launch(ResetPasswordActivity::class.java, started(login))
        assertEquals(email, reset.text(R.id.email))
        reset.type(R.id.code, "12a456")
        reset.type(R.id.new_password, "newpass1")
        reset.click(R.id.btn_reset)
        assertEquals("Enter the 6-digit code from the email.", reset.text(R.id.error))
        reset.type(R.id.code, server.mail[email]!!)
        reset.click(R.id.btn_reset)
        val back = started(reset)
        assertEquals(LoginActivity::class.java.name, back.component!!.className)
        assertEquals(email, back.getStringExtra("email"))
        assertEquals(200, ApiClient.post(app, "/api/auth/login",
            JSONObject().put("email", email).put("password", "newpass1")).code)
    }

    @Test fun signOut() {
        signedIn()
        val settings = launch(SettingsActivity::class.java)
        settings.click(R.id.btn_logout)
        assertEquals(LoginActivity::class.java.name, started(settings).component!!.className)
        assertFalse(ApiClient.hasSession(app))
    }

    @Test fun expiredSessionReturnsToSignIn() {
        signedIn()
        ApiClient.post(app, "/api/auth/logout", JSONObject())
        val home = launch(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, started(home).component!!.className)
        assertFalse(ApiClient.hasSession(app))
    }
}
