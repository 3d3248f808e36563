/*
 * Stand-in for the app's server, which is not part of this project, and for the outside services
 * it uses: mail (codes are printed and kept in [StubServer.mail]), the SMS provider (one SMS with a
 * random 6-digit code arrives smsSeconds after an order is bought) and the BEP20 chain (a tx hash
 * is accepted when it is 0x + 64 hex digits and not used before). It answers ../shared/API.md with
 * real state in memory, seeded from catalogue.tsv beside this file.
 * Standalone: see the README; in-process: StubServer(port = 0).start() and point ApiClient at url.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

class StubServer(
    port: Int = 0,
    private val smsSeconds: Long = 10,
    catalogue: File = File("stubs/catalogue.tsv"),
) {
    private class User(val email: String, var password: String, val name: String, val contact: String) {
        var verified = false
        var balance = 0L
        var signupCode: String? = null
        var resetCode: String? = null
        var resetUntil = 0L
    }
    private class Price(val service: String, val countryId: Int, val cost: Long, var price: Long, var count: Int)
    private class Code(val code: String, val text: String, val at: Long)
    private class Order(val id: Long, val email: String, val phone: String, val service: String,
                        val countryId: Int, val price: Long, val createdAt: Long, val expiresAt: Long) {
        var status = "waiting"
        val codes = ArrayList<Code>()
    }
    private class Reply(val status: Int, val body: Any)

    /** Mail stand-in: the last code sent to each address. */
    val mail = ConcurrentHashMap<String, String>()

    private val config = JSONObject()
    private val services = LinkedHashMap<String, String>()
    private val countries = LinkedHashMap<Int, Pair<String, String>>()
    private val prices = ArrayList<Price>()
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val topups = ArrayList<Pair<String, JSONObject>>()
    private val usedTx = HashSet<String>()
    private val orders = ArrayList<Order>()
    private val random = SecureRandom()
    private val sms = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val lock = Any()

    init {
        for (line in catalogue.readLines()) {
            val f = line.split('\t')
            when (f[0]) {
                "config" -> config.put(f[1], f[2].toDoubleOrNull() ?: f[2])
                "service" -> services[f[1]] = f[2]
                "country" -> countries[f[1].toInt()] = f[2] to f[3]
                "price" -> prices += Price(f[1], f[2].toInt(), f[3].toLong(), f[4].toLong(), f[5].toInt())
            }
        }
        http.createContext("/") { ex -> respond(ex) }
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): StubServer { http.start(); return this }

    fun stop() { http.stop(0); sms.shutdownNow() }

    private fun respond(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(lock) { route(ex.requestMethod, ex.requestURI.path, body, token) }
        } catch (e: Exception) {
            err(400, "BAD_REQUEST", "The request could not be read.")
        }
        val bytes = reply.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun err(status: Int, code: String, message: String) =
        Reply(status, JSONObject().put("error", code).put("message", message))

    private fun ok(body: Any, status: Int = 200) = Reply(status, body)

    private fun route(method: String, path: String, b: JSONObject, token: String?): Reply {
        when ("$method $path") {
            "GET /api/config" -> return ok(config)
            "POST /api/auth/signup" -> return signup(b)
            "POST /api/auth/verify" -> return verify(b)
            "POST /api/auth/resend-code" -> {
                val u = users[b.optString("email")] ?: return err(404, "USER_NOT_FOUND", "No account with that email.")
                u.signupCode = sendCode(u.email)
                return ok(JSONObject().put("message", "Code sent."))
            }
            "POST /api/auth/login" -> {
                val u = users[b.optString("email")]
                if (u == null || u.password != b.optString("password"))
                    return err(401, "INVALID_CREDENTIALS", "Wrong email or password.")
                if (!u.verified) return err(403, "EMAIL_NOT_VERIFIED", "Verify your email first.")
                return session(u)
            }
            "POST /api/auth/forgot-password" -> {
                val u = users[b.optString("email")] ?: return err(404, "USER_NOT_FOUND", "No account with that email.")
                u.resetCode = sendCode(u.email)
                u.resetUntil = System.currentTimeMillis() + 15 * 60_000
                return ok(JSONObject().put("message", "Reset code sent."))
            }
            "POST /api/auth/reset-password" -> {
                val u = users[b.optString("email")]
                if (u == null || u.resetCode == null || u.resetCode != b.optString("code") || System.currentTimeMillis() > u.resetUntil)
                    return err(400, "INVALID_CODE", "The code is wrong or has expired.")
                if (b.optString("newPassword").length < 6)
                    return err(400, "WEAK_PASSWORD", "The password must have at least 6 characters.")
                u.password = b.optString("newPassword")
                u.resetCode = null
                return ok(JSONObject().put("message", "Password reset."))
            }
        }
        val user = users[tokens[token] ?: ""] ?: return err(401, "UNAUTHORIZED", "Please log in again.")
        val orderMatch = Regex("/api/orders/(\\d+)(/status)?").matchEntire(path)
        if (orderMatch != null) {
            val o = orders.firstOrNull { it.id == orderMatch.groupValues[1].toLong() && it.email == user.email }
                ?: return err(404, "NOT_FOUND", "Order not found.")
            expire(o)
            if (method == "GET" && orderMatch.groupValues[2].isEmpty()) return ok(JSONObject().put("order", json(o)))
            if (method == "POST" && orderMatch.groupValues[2].isNotEmpty()) return setStatus(user, o, b.optInt("status"))
        }
        return when ("$method $path") {
            "GET /api/auth/me" -> ok(JSONObject().put("user", userJson(user)))
            "POST /api/auth/logout" -> { tokens.remove(token); ok(JSONObject().put("message", "Logged out.")) }
            "GET /api/services" -> ok(JSONArray(services.map { (c, n) -> JSONObject().put("code", c).put("name", n) }))
            "GET /api/countries" -> ok(JSONObject().put("countries",
                JSONArray(countries.map { (id, c) -> JSONObject().put("id", id).put("name", c.first) })))
            "GET /api/prices" -> ok(JSONObject().put("items", JSONArray(prices.map {
                JSONObject().put("service", it.service).put("serviceName", services[it.service])
                    .put("countryId", it.countryId).put("countryName", countries[it.countryId]?.first)
                    .put("cost", it.cost).put("price", it.price).put("count", it.count)
            })))
            "GET /api/wallet" -> ok(JSONObject().put("balance", user.balance))
            "GET /api/wallet/topups" -> ok(JSONObject().put("topups",
                JSONArray(topups.filter { it.first == user.email }.map { it.second }.reversed())))
            "POST /api/wallet/topup" -> topup(user, b)
            "POST /api/topup/usdt" -> usdt(user, b)
            "GET /api/orders" -> ok(JSONObject().put("orders",
                JSONArray(orders.filter { it.email == user.email }.onEach { expire(it) }.map { json(it) }.reversed())))
            "POST /api/orders" -> buy(user, b)
            "GET /api/stats" -> ok(JSONObject().put("services", services.size).put("countries", countries.size)
                .put("prices", prices.size).put("ordersDelivered", orders.count { it.codes.isNotEmpty() }))
            else -> err(404, "NOT_FOUND", "No such endpoint.")
        }
    }

    private fun signup(b: JSONObject): Reply {
        val email = b.optString("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email))
            return err(400, "INVALID_EMAIL", "Enter a valid email address.")
        if (b.optString("password").length < 6)
            return err(400, "WEAK_PASSWORD", "The password must have at least 6 characters.")
        if (users.containsKey(email)) return err(409, "EMAIL_TAKEN", "An account with this email already exists.")
        val u = User(email, b.optString("password"), b.optString("name"), b.optString("contactDetails"))
        u.signupCode = sendCode(email)
        users[email] = u
        return ok(JSONObject().put("message", "Account created. Check your email."), 201)
    }

    private fun verify(b: JSONObject): Reply {
        val u = users[b.optString("email")]
        if (u == null || u.signupCode == null || u.signupCode != b.optString("code"))
            return err(400, "INVALID_CODE", "The code is wrong.")
        u.verified = true
        u.signupCode = null
        return session(u)
    }

    private fun session(u: User): Reply {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = u.email
        return ok(JSONObject().put("token", token).put("user", userJson(u)))
    }

    private fun userJson(u: User) = JSONObject().put("email", u.email).put("name", u.name)

    private fun sixDigits() = "%06d".format(random.nextInt(1_000_000))

    private fun sendCode(email: String): String {
        val code = sixDigits()
        println("mail to $email: $code")
        mail[email] = code
        return code
    }

    private fun topup(user: User, b: JSONObject): Reply {
        val amount = b.optDouble("amount", 0.0)
        val method = b.optString("method")
        if (amount < 1) return err(400, "INVALID_AMOUNT", "Amount must be at least $1.")
        if (method !in listOf("jazzcash", "sadapay", "nayapay", "binance"))
            return err(400, "INVALID_METHOD", "Unknown payment method.")
        if (topups.any { it.second.optString("tid") == b.optString("tid") })
            return err(409, "DUPLICATE_TID", "This transaction ID was already submitted.")
        val t = topupJson(method, amount, "pending", b.optString("tid"))
        topups += user.email to t
        return ok(JSONObject().put("topup", t), 201)
    }

    private fun usdt(user: User, b: JSONObject): Reply {
        val tx = b.optString("txHash")
        if (!Regex("0x[0-9a-fA-F]{64}").matches(tx)) return err(400, "INVALID_TX", "That is not a BEP20 transaction hash.")
        if (!usedTx.add(tx.lowercase())) return err(409, "TX_ALREADY_USED", "This transaction was already used.")
        val amount = b.optDouble("amountUsd", 0.0)
        user.balance += (amount * 10_000).roundToLong()
        topups += user.email to topupJson("usdt", amount, "credited", tx)
        return ok(JSONObject().put("balance", user.balance), 201)
    }

    private fun topupJson(method: String, amountUsd: Double, status: String, tid: String) = JSONObject()
        .put("method", method).put("amount", (amountUsd * 10_000).roundToLong()).put("amountUsd", amountUsd)
        .put("status", status).put("tid", tid).put("createdAt", time(System.currentTimeMillis()))

    private fun buy(user: User, b: JSONObject): Reply {
        val p = prices.firstOrNull { it.service == b.optString("service") && it.countryId == b.optInt("country") }
            ?: return err(404, "NOT_AVAILABLE", "This service is not offered for that country.")
        if (p.count <= 0) return err(409, "NO_NUMBERS", "No numbers left for this pair. Try another country.")
        if (p.cost > p.price) {
            p.price = p.cost + p.cost / 5
            return err(502, "PRICE_CHANGED", "The price changed. Please check it and buy again.")
        }
        if (user.balance < p.price) return Reply(402, JSONObject().put("error", "INSUFFICIENT_BALANCE")
            .put("message", "Not enough balance.").put("price", p.price).put("balance", user.balance))
        user.balance -= p.price
        p.count--
        val now = System.currentTimeMillis()
        val phone = countries[p.countryId]!!.second + (1..10).joinToString("") { random.nextInt(10).toString() }
        val o = Order(orders.size + 1L, user.email, phone, p.service, p.countryId, p.price, now, now + 20 * 60_000)
        orders += o
        // SMS provider stand-in: one message arrives after smsSeconds.
        sms.schedule({
            synchronized(lock) {
                expire(o)
                if (o.status == "waiting") {
                    val code = sixDigits()
                    o.codes.add(0, Code(code, "Your ${services[o.service]} code is $code", System.currentTimeMillis()))
                    o.status = "received"
                }
            }
        }, smsSeconds, TimeUnit.SECONDS)
        return ok(JSONObject().put("order", json(o)), 201)
    }

    private fun setStatus(user: User, o: Order, status: Int): Reply {
        if (o.status != "waiting" && o.status != "received") return err(409, "ORDER_NOT_ACTIVE", "This order is no longer active.")
        when (status) {
            6 -> o.status = "confirmed"
            8 -> o.status = "reported"
            1 -> {
                if (o.codes.isNotEmpty()) return err(409, "OTP_ALREADY_RECEIVED", "The code already arrived; the order can't be cancelled.")
                o.status = "cancelled"
                user.balance += o.price
            }
            else -> return err(400, "INVALID_STATUS", "Unknown status.")
        }
        return ok(JSONObject().put("order", json(o)))
    }

    /** A waiting order past its expiry with no code is expired and its price refunded. */
    private fun expire(o: Order) {
        if (o.status == "waiting" && o.codes.isEmpty() && System.currentTimeMillis() > o.expiresAt) {
            o.status = "expired"
            users[o.email]!!.balance += o.price
        }
    }

    private fun json(o: Order): JSONObject {
        val latest = o.codes.firstOrNull()
        return JSONObject().put("id", o.id).put("phone", o.phone).put("service", o.service)
            .put("serviceName", services[o.service]).put("country", o.countryId)
            .put("countryName", countries[o.countryId]?.first).put("price", o.price).put("status", o.status)
            .put("createdAt", time(o.createdAt)).put("expiresAt", time(o.expiresAt))
            .put("code", latest?.code ?: JSONObject.NULL).put("smsText", latest?.text ?: JSONObject.NULL)
            .put("codeAt", latest?.let { time(it.at) } ?: JSONObject.NULL)
            .put("codes", JSONArray(o.codes.map {
                JSONObject().put("code", it.code).put("text", it.text).put("receivedAt", time(it.at))
            }))
            .put("codeCount", o.codes.size)
    }

    private fun time(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
}

/** Standalone: serves on 127.0.0.1, port from -Dstub.port (8080), SMS delay from -Dstub.smsSeconds (10). */
fun main() {
    val server = StubServer(
        System.getProperty("stub.port", "8080").toInt(),
        System.getProperty("stub.smsSeconds", "10").toLong(),
    ).start()
    println("Server stand-in on ${server.url}")
    Thread.currentThread().join()
}
