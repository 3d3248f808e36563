package com.drataren.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts the server stand-in on a free port for each test and points ApiClient at it. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    open val smsSeconds = 1L
    lateinit var server: StubServer
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        server = StubServer(0, smsSeconds).start()
        ApiClient.baseUrl = server.url
    }

    @After fun stopServer() = server.stop()

    /** Runs the main looper until [cond] holds, as the app's background answers arrive. */
    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Signs up and verifies a user through the API, topped up by [usd] over USDT. */
    fun signedIn(email: String = "user@example.com", usd: Int = 0): String {
        ApiClient.post(app, "/api/auth/signup", JSONObject().put("email", email).put("password", "secret1"))
        ApiClient.post(app, "/api/auth/verify", JSONObject().put("email", email).put("code", server.mail[email]))
        ApiClient.saveEmail(app, email)
        if (usd > 0) ApiClient.post(app, "/api/topup/usdt",
            JSONObject().put("txHash", "0x" + "ab".repeat(32)).put("amountUsd", usd))
        return email
    }

    fun buyOrder(): Long = ApiClient.post(app, "/api/orders", JSONObject().put("service", "wa").put("country", 1))
        .body!!.getJSONObject("order").getLong("id")

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for the screen [a] to start another one, and returns its intent. */
    fun started(a: Activity): Intent {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)

    fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()
}
