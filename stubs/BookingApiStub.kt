// Stand-in for the booking API that the app calls (shared/API.md): that server is outside code, so
// this small HTTP server serves the same calls from stubs/seed.json, with its state in memory for the
// server's life. Sign-in is a plain stand-in: it accepts the seed's account and refuses anything else.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BookingApiStub(seed: JSONObject) {
    private class ApiError(val status: Int, message: String) : Exception(message)

    private val users = seed.getJSONArray("users").objects()
    private val shops = seed.getJSONArray("shops").objects()
    private val bookings = mutableListOf<JSONObject>()
    private val feedback = mutableListOf<JSONObject>()
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 (port 0 takes a free one) and returns the base URL the app is pointed at. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/saas-barbearia/"
    }

    fun stop() {
        server?.stop(0)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (error: ApiError) {
            error.status to JSONObject().put("message", error.message)
        } catch (error: Exception) {
            400 to JSONObject().put("message", "Requisição inválida: ${error.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.rawPath.substringAfter("/api/v1/", "")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = if (exchange.requestMethod == "POST") {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
        } else {
            JSONObject()
        }
        return when ("${exchange.requestMethod} $path") {
            "POST auth/login" -> login(body)
            "GET home" -> home()
            "POST feedback" -> sendFeedback(body)
            "GET barbershops" -> JSONObject().put("data", JSONArray(listing(query["search"], query["city"])))
            "GET availability" -> JSONObject().put("data", availability(query["tenant_id"], query["date"]))
            "POST bookings" -> createBooking(body)
            "GET my-bookings" -> myBookings(query["phone"], query["name"])
            "POST my-bookings/cancel" -> cancel(body)
            "POST my-bookings/reschedule" -> reschedule(body)
            else -> {
                val id = Regex("barbershops/(\\d+)").matchEntire(path)?.groupValues?.get(1)
                if (exchange.requestMethod != "GET" || id == null) throw ApiError(404, "Rota não encontrada.")
                JSONObject().put("data", detail(shopById(id.toInt())))
            }
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull {
            it.getString("email").equals(body.optString("email").trim(), ignoreCase = true) &&
                it.getString("password") == body.optString("password")
        } ?: throw ApiError(401, "E-mail ou senha inválidos.")
        return JSONObject()
            .put("token", UUID.randomUUID().toString())
            .put("user", JSONObject().put("name", user.getString("name")).put("email", user.getString("email")))
            .put("message", "Bem-vindo de volta, ${user.getString("name")}!")
    }

    private fun home(): JSONObject {
        val rows = listing(null, null)
        val ratings = shops.map { rating(it) }
        val average = if (ratings.isEmpty()) 0.0 else ratings.average()
        val metrics = JSONObject()
            .put("topRatedCount", ratings.count { it >= TOP_RATED })
            .put("avgRating", average)
            .put("avgReputation", Math.round(average / 5 * 100).toInt())
        return JSONObject().put("metrics", metrics).put("featured", JSONArray(rows.take(FEATURED)))
    }

    private fun sendFeedback(body: JSONObject): JSONObject {
        if (listOf("name", "contact", "message").any { body.optString(it).isBlank() }) {
            throw ApiError(422, "Preencha nome, contato e mensagem.")
        }
        feedback += body
        return JSONObject().put("message", "Obrigado, ${body.getString("name")}! Recebemos seu feedback.")
    }

    /** Shop rows sorted by rating, best first; search matches name, description or business type. */
    private fun listing(search: String?, city: String?): List<JSONObject> = shops
        .filter { shop ->
            search.isNullOrBlank() || listOf("name", "description", "business_type")
                .any { shop.optString(it).contains(search.trim(), ignoreCase = true) }
        }
        .filter { city.isNullOrBlank() || it.optString("city").equals(city.trim(), ignoreCase = true) }
        .sortedWith(compareByDescending<JSONObject> { rating(it) }.thenBy { it.getString("name") })
        .map { shop ->
            val row = JSONObject()
            ROW_FIELDS.forEach { row.put(it, shop.opt(it)) }
            val best = shop.getJSONArray("reviews").objects().maxByOrNull { it.getInt("rating") }
            row.put("rating_avg", fixed(rating(shop), 1))
                .put("min_price", fixed(shop.getJSONArray("services").objects().minOfOrNull { price(it) } ?: 0.0, 2))
                .put("review_highlight", best?.getString("comment") ?: "")
                .put("reviews_count", shop.getJSONArray("reviews").length())
        }

    private fun detail(shop: JSONObject): JSONObject {
        val data = JSONObject(shop.toString())
        data.remove("reviews")
        return data.put("rating_avg", fixed(rating(shop), 1))
            .put("reputation_label", reputation(rating(shop)))
            .put("reviews", JSONArray(shop.getJSONArray("reviews").objects().map {
                JSONObject().put("client_name", it.getString("client_name")).put("comment", it.getString("comment"))
            }))
    }

    private fun availability(tenantId: String?, date: String?): JSONArray {
        val shop = shopByTenant(tenantId?.toIntOrNull())
        val day = parseDate(date)
        return JSONArray(slots(shop).map { time ->
            JSONObject().put("time", time).put("available", holder(shop, day, time) == null)
        })
    }

    private fun createBooking(body: JSONObject): JSONObject {
        val missing = listOf(
            "tenant_id", "barber_id", "service_id", "booking_date", "start_time", "client_name", "client_whatsapp"
        ).firstOrNull { body.optString(it).isBlank() }
        if (missing != null) throw ApiError(422, "Campo obrigatório ausente: $missing.")
        val shop = shopByTenant(body.optInt("tenant_id"))
        val barber = shop.getJSONArray("barbers").objects().firstOrNull { it.getInt("id") == body.optInt("barber_id") }
            ?: throw ApiError(422, "Profissional não encontrado nesta unidade.")
        val service = shop.getJSONArray("services").objects().firstOrNull { it.getInt("id") == body.optInt("service_id") }
            ?: throw ApiError(422, "Serviço não encontrado nesta unidade.")
        val (date, time) = freeSlot(shop, body.getString("booking_date"), body.getString("start_time"), null)
        val booking = JSONObject()
            .put("id", bookings.size + 1)
            .put("tenant_id", shop.getInt("tenant_id"))
            .put("status", "confirmed")
            .put("barbershop_name", shop.getString("name"))
            .put("service_name", service.getString("name"))
            .put("barber_name", barber.getString("name"))
            .put("booking_date", date)
            .put("start_time", time)
            .put("city", shop.getString("city"))
            .put("state", shop.getString("state"))
            .put("notes", body.optString("notes"))
            .put("price", fixed(price(service), 2))
            .put("duration_minutes", service.getInt("duration_minutes"))
            .put("client_name", body.getString("client_name").trim())
            .put("client_whatsapp", body.getString("client_whatsapp").trim())
        bookings += booking
        return JSONObject()
            .put("message", "Agendamento #${booking.getInt("id")} confirmado para $date às $time.")
            .put("data", booking)
    }

    private fun myBookings(phone: String?, name: String?): JSONObject {
        if (phone.isNullOrBlank()) throw ApiError(422, "Informe o telefone usado no agendamento.")
        val own = bookings.filter { digits(it.getString("client_whatsapp")) == digits(phone) }
            .sortedWith(compareBy({ it.getString("booking_date") }, { it.getString("start_time") }))
        val client = JSONObject()
            .put("name", own.lastOrNull()?.getString("client_name") ?: name.orEmpty())
            .put("phone", own.lastOrNull()?.getString("client_whatsapp") ?: phone.trim())
        return JSONObject()
            .put("client", client)
            .put("message", if (own.isEmpty()) "Nenhum agendamento encontrado para este telefone." else "${own.size} agendamento(s).")
            .put("data", JSONArray(own.map { JSONObject(it.toString()).put("start_time", it.getString("start_time") + ":00") }))
    }

    private fun cancel(body: JSONObject): JSONObject {
        val booking = ownBooking(body)
        booking.put("status", "cancelled")
        return JSONObject().put("message", "Agendamento #${booking.getInt("id")} cancelado.")
    }

    private fun reschedule(body: JSONObject): JSONObject {
        val booking = ownBooking(body)
        val shop = shopByTenant(booking.getInt("tenant_id"))
        val (date, time) = freeSlot(shop, body.optString("new_date"), body.optString("new_time"), booking)
        booking.put("booking_date", date).put("start_time", time)
        return JSONObject().put("message", "Agendamento #${booking.getInt("id")} reagendado para $date às $time.")
    }

    /** A booking of that phone that is not cancelled. */
    private fun ownBooking(body: JSONObject): JSONObject {
        val booking = bookings.firstOrNull {
            it.getInt("id") == body.optInt("booking_id") &&
                digits(it.getString("client_whatsapp")) == digits(body.optString("phone"))
        } ?: throw ApiError(404, "Agendamento não encontrado para este telefone.")
        if (booking.getString("status") == "cancelled") throw ApiError(409, "Este agendamento já foi cancelado.")
        return booking
    }

    /** Checks that date and time name one of the shop's slots that no other booking holds. */
    private fun freeSlot(shop: JSONObject, date: String, time: String, moving: JSONObject?): Pair<String, String> {
        val day = parseDate(date)
        val start = time.trim().take(5)
        if (start !in slots(shop)) throw ApiError(422, "Horário fora do funcionamento desta unidade.")
        val taken = holder(shop, day, start)
        if (taken != null && taken !== moving) throw ApiError(409, "Este horário já está reservado. Escolha outro.")
        return day to start
    }

    private fun holder(shop: JSONObject, day: String, time: String): JSONObject? = bookings.firstOrNull {
        it.getInt("tenant_id") == shop.getInt("tenant_id") && it.getString("booking_date") == day &&
            it.getString("start_time") == time && it.getString("status") != "cancelled"
    }

    /** Half-hour starts from opens_at up to, not including, closes_at. */
    private fun slots(shop: JSONObject): List<String> {
        val closes = LocalTime.parse(shop.getString("closes_at"))
        return generateSequence(LocalTime.parse(shop.getString("opens_at"))) { it.plusMinutes(SLOT_MINUTES) }
            .takeWhile { it.isBefore(closes) }
            .map { it.toString() }
            .toList()
    }

    private fun parseDate(date: String?): String = try {
        LocalDate.parse(date.orEmpty().trim()).toString()
    } catch (error: Exception) {
        throw ApiError(422, "Data inválida: use o formato aaaa-mm-dd.")
    }

    private fun shopById(id: Int) = shops.firstOrNull { it.getInt("id") == id }
        ?: throw ApiError(404, "Estabelecimento não encontrado.")

    private fun shopByTenant(tenantId: Int?) = shops.firstOrNull { it.getInt("tenant_id") == tenantId }
        ?: throw ApiError(404, "Estabelecimento não encontrado.")

    private fun rating(shop: JSONObject): Double =
        shop.getJSONArray("reviews").objects().map { it.getInt("rating") }.average().takeIf { !it.isNaN() } ?: 0.0

    private fun reputation(rating: Double) = when {
        rating >= TOP_RATED -> "Excelente reputação"
        rating >= 4.0 -> "Muito bem avaliado"
        rating >= 3.0 -> "Boa avaliação"
        else -> "Em avaliação"
    }

    private fun price(service: JSONObject): Double =
        service.optString("promotional_price").toDoubleOrNull() ?: service.getString("price").toDouble()

    private fun digits(phone: String) = phone.filter { it.isDigit() }

    private fun fixed(value: Double, decimals: Int) = String.format(Locale.ROOT, "%.${decimals}f", value)

    companion object {
        private const val TOP_RATED = 4.5
        private const val FEATURED = 3
        private const val SLOT_MINUTES = 30L
        private val ROW_FIELDS = listOf(
            "id", "tenant_id", "name", "business_type", "city", "state", "description", "address", "phone",
            "whatsapp", "distance_km", "tenant_plan"
        )

        fun fromFile(path: String = "stubs/seed.json") = BookingApiStub(JSONObject(File(path).readText()))
    }
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BookingApiStubKt -Dstub.port=8080 */
fun main() {
    val baseUrl = BookingApiStub.fromFile().start(System.getProperty("stub.port", "8080").toInt())
    println("Booking API stand-in at $baseUrl (Ctrl+C stops it)")
    Thread.currentThread().join()
}
