/*
 * Lets a client book a barbershop appointment: it picks a shop, fills the barber and service
 * lists, shows the free times for a date and posts the booking. onViewCreated binds the views and
 * seeds the form, then a shop arrives either through the RESULT_PREFILL fragment result or from
 * loadSuggestedShop. Either path calls loadShopDetails, which fills both dropdowns and then calls
 * loadAvailability; a successful createBooking calls loadAvailability again. Each request runs on
 * a new Thread and posts its result back through activity?.runOnUiThread, so the UI update is
 * skipped while the fragment has no activity. The selected ids and the option lists are state
 * shared by these steps.
 */
package com.cytabex.mobile

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BookingFragment : Fragment(R.layout.fragment_booking) {

    /**
     * Implemented by the hosting activity; host() casts the activity, so when the activity does
     * not implement it, messages are skipped without error.
     */
    interface Host {
        fun showMessage(text: String)
    }

    companion object {
        /**
         * Fragment result key whose bundle carries shopId and tenantId as ints and shopName as a
         * string; a missing or non-positive id ends up as null.
         */
        const val RESULT_PREFILL = "booking_prefill"
    }

    private lateinit var sessionStore: SessionStore
    private lateinit var clientNameInput: TextInputEditText
    private lateinit var phoneInput: TextInputEditText
    private lateinit var dateInput: TextInputEditText
    private lateinit var timeInput: TextInputEditText
    private lateinit var notesInput: TextInputEditText
    private lateinit var barberDropdown: MaterialAutoCompleteTextView
    private lateinit var serviceDropdown: MaterialAutoCompleteTextView
    private lateinit var availabilityText: TextView
    private lateinit var bookingStatusText: TextView
    private lateinit var shopSummaryText: TextView
    private lateinit var bookingProgress: ProgressBar

    /**
     * A null id means nothing is chosen yet; availability and booking need only the tenant id,
     * while the shop id is used only to load details.
     */
    private var selectedShopId: Int? = null
    private var selectedTenantId: Int? = null
    private var selectedBarberId: Int? = null
    private var selectedServiceId: Int? = null
    /**
     * Placeholder label, replaced by the prefill, the suggested shop or the details response.
     */
    private var selectedShopName: String = "Escolha uma unidade no catálogo"

    /**
     * Each pair holds a server id and its display label; a pair's index matches its position in
     * the dropdown adapter, which the click listeners in setupDropdowns rely on.
     */
    private var barberOptions: List<Pair<Int, String>> = emptyList()
    private var serviceOptions: List<Pair<Int, String>> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sessionStore = SessionStore(requireContext())

        clientNameInput = view.findViewById(R.id.inputClientName)
        phoneInput = view.findViewById(R.id.inputClientPhone)
        dateInput = view.findViewById(R.id.inputBookingDate)
        timeInput = view.findViewById(R.id.inputStartTime)
        notesInput = view.findViewById(R.id.inputBookingNotes)
        barberDropdown = view.findViewById(R.id.inputBarberName)
        serviceDropdown = view.findViewById(R.id.inputServiceName)
        availabilityText = view.findViewById(R.id.textAvailability)
        bookingStatusText = view.findViewById(R.id.textBookingStatus)
        shopSummaryText = view.findViewById(R.id.textSelectedShopSummary)
        bookingProgress = view.findViewById(R.id.progressBooking)

        seedDefaultValues()
        setupDropdowns()
        updateSessionStatus()

        view.findViewById<MaterialButton>(R.id.buttonLoadAvailability).setOnClickListener {
            loadAvailability()
        }
        view.findViewById<MaterialButton>(R.id.buttonCreateBooking).setOnClickListener {
            createBooking()
        }

        // A shop picked elsewhere in the app is handed over through this fragment result.
        parentFragmentManager.setFragmentResultListener(RESULT_PREFILL, viewLifecycleOwner) { _, bundle ->
            val shopId = bundle.getInt("shopId", 0)
            // getInt falls back to 0 for a missing key, and takeIf turns 0 into null; with shopId
            // 0, loadShopDetails returns without loading anything.
            val tenantId = bundle.getInt("tenantId", 0)
            val shopName = bundle.getString("shopName", "Barbearia") ?: "Barbearia"
            selectedShopId = shopId.takeIf { it > 0 }
            selectedTenantId = tenantId.takeIf { it > 0 }
            selectedShopName = shopName
            notesInput.setText("Agendamento iniciado pelo app para $shopName")
            shopSummaryText.text = "$shopName selecionada. Agora escolha o serviço, o profissional e o melhor horário."
            loadShopDetails()
        }

        // These fields live on the fragment instance, not the view, so a shop chosen before the
        // view was recreated skips the suggestion lookup.
        if (selectedShopId == null) {
            loadSuggestedShop()
        }
    }

    /**
     * Fills only blank fields. The date is tomorrow in yyyy-MM-dd; Calendar.add rolls over, so on
     * a month's last day it gives the first of the next month.
     */
    private fun seedDefaultValues() {
        if (clientNameInput.text.isNullOrBlank()) {
            clientNameInput.setText(sessionStore.clientName())
        }
        if (phoneInput.text.isNullOrBlank()) {
            phoneInput.setText(sessionStore.clientPhone())
        }
        if (dateInput.text.isNullOrBlank()) {
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
            dateInput.setText(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(tomorrow.time))
        }
        if (timeInput.text.isNullOrBlank()) {
            timeInput.setText("09:00")
        }
        if (notesInput.text.isNullOrBlank()) {
            notesInput.setText("Agendamento solicitado pelo aplicativo CytaBex.")
        }
    }

    /**
     * Maps the clicked position back to an id; getOrNull leaves the id null if the position is
     * outside the current list.
     */
    private fun setupDropdowns() {
        barberDropdown.setOnItemClickListener { _, _, position, _ ->
            selectedBarberId = barberOptions.getOrNull(position)?.first
        }
        serviceDropdown.setOnItemClickListener { _, _, position, _ ->
            selectedServiceId = serviceOptions.getOrNull(position)?.first
        }
    }

    /**
     * The hint depends only on whether SessionStore already holds a non-blank phone.
     */
    private fun updateSessionStatus() {
        val phone = sessionStore.clientPhone()
        bookingStatusText.text = if (phone.isNotBlank()) {
            "Seu último telefone já foi identificado. Revise o serviço e confirme o horário."
        } else {
            "Não é preciso login: informe nome e WhatsApp para confirmar o agendamento."
        }
    }

    private fun loadSuggestedShop() {
        bookingProgress.visibility = View.VISIBLE
        shopSummaryText.text = "Buscando um estabelecimento em destaque para agilizar seu agendamento..."
        Thread {
            try {
                // A missing or empty data array leaves first null, which shows the same fallback
                // text as a failed request.
                val data = ApiClient.get("barbershops?sort=rating").optJSONArray("data")
                val first = data?.optJSONObject(0)
                activity?.runOnUiThread {
                    if (first != null && selectedShopId == null) {
                        // The listing is requested sorted by rating, and its first entry becomes the
                        // suggested shop, unless a shop arrived through RESULT_PREFILL meanwhile; both
                        // are set on the main thread, so the check and the choice cannot interleave.
                        selectedShopId = first.optInt("id").takeIf { it > 0 }
                        // optInt returns 0 for a missing key, and takeIf turns it into null.
                        selectedTenantId = first.optInt("tenant_id").takeIf { it > 0 }
                        selectedShopName = first.optString("name", "Barbearia")
                    }
                    bookingProgress.visibility = View.GONE
                    // Runs whether the id came from this response or from a prefill received
                    // earlier.
                    if (selectedShopId != null) {
                        shopSummaryText.text = "$selectedShopName pronta para receber seu atendimento."
                        loadShopDetails()
                    } else {
                        shopSummaryText.text = "Escolha um espaço na aba Explorar para continuar o agendamento."
                    }
                }
            } catch (error: Exception) {
                // Any exception, including a parse failure, hides the progress bar and shows the
                // fallback text.
                activity?.runOnUiThread {
                    bookingProgress.visibility = View.GONE
                    shopSummaryText.text = "Escolha um espaço na aba Explorar para continuar o agendamento."
                }
            }
        }.start()
    }

    private fun loadShopDetails() {
        // Without a shop there is nothing to load, and the progress bar is left unchanged.
        val shopId = selectedShopId ?: return
        bookingProgress.visibility = View.VISIBLE
        bookingStatusText.text = "Carregando serviços e profissionais disponíveis..."
        Thread {
            try {
                val detail = ApiClient.get("barbershops/$shopId").optJSONObject("data") ?: JSONObject()
                // The tenant id from the details wins only when positive; with no tenant_id in the
                // response and selectedTenantId 7, resolvedTenant is 7 and nothing changes.
                val resolvedTenant = detail.optInt("tenant_id", selectedTenantId ?: 0)
                if (resolvedTenant > 0) selectedTenantId = resolvedTenant
                selectedShopName = detail.optString("name", selectedShopName)
                // Blank parts are dropped before joining, so address "A", blank city and state "B"
                // give "A · B".
                val address = listOf(
                    detail.optText("address", ""),
                    detail.optText("city", ""),
                    detail.optText("state", "")
                ).filter { it.isNotBlank() }.joinToString(" · ")
                // A barber's suffix is the specialty, or else the role.
                barberOptions = parseOptions(
                    data = detail.optJSONArray("barbers"),
                    labelKey = "name",
                    suffixBuilder = { it.optString("specialty", it.optString("role", "")) }
                )
                // A promotional price is preferred over the regular one; price "35" and duration
                // "30" give a label such as "Corte · R$ 35 · 30 min".
                serviceOptions = parseOptions(
                    data = detail.optJSONArray("services"),
                    labelKey = "name",
                    suffixBuilder = {
                        val pieces = mutableListOf<String>()
                        val price = it.optString("promotional_price", it.optString("price", ""))
                        val duration = it.optString("duration_minutes", "")
                        if (price.isNotBlank()) pieces += "R$ $price"
                        if (duration.isNotBlank()) pieces += "$duration min"
                        pieces.joinToString(" · ")
                    }
                )
                activity?.runOnUiThread {
                    bookingProgress.visibility = View.GONE
                    bindDropdown(barberDropdown, barberOptions)
                    bindDropdown(serviceDropdown, serviceOptions)
                    // The first barber and service are preselected so a booking can be sent
                    // without opening either dropdown; an empty list clears the previous shop's
                    // choice. Passing false to setText keeps the list from being filtered to that text.
                    barberOptions.firstOrNull().let {
                        selectedBarberId = it?.first
                        barberDropdown.setText(it?.second, false)
                    }
                    serviceOptions.firstOrNull().let {
                        selectedServiceId = it?.first
                        serviceDropdown.setText(it?.second, false)
                    }
                    shopSummaryText.text = if (address.isBlank()) {
                        "$selectedShopName selecionada para o seu atendimento."
                    } else {
                        "$selectedShopName\n$address"
                    }
                    bookingStatusText.text = "Selecione serviço, profissional, data e horário para confirmar seu atendimento."
                    // Refreshes the free times for the tenant that was just resolved.
                    loadAvailability()
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    bookingProgress.visibility = View.GONE
                    // The exception message is shown as is when present, otherwise a fixed text,
                    // and the same text goes to the host.
                    bookingStatusText.text = error.message ?: "Não foi possível carregar as opções desta unidade."
                    host()?.showMessage(bookingStatusText.text.toString())
                }
            }
        }.start()
    }

    /**
     * Only the tenant and the date are sent, so the chosen barber and service do not filter the
     * slots.
     */
    private fun loadAvailability() {
        val tenantId = selectedTenantId ?: 0
        val date = dateInput.text?.toString()?.trim().orEmpty()
        // Validation happens before any thread starts; each failed check only writes a hint into
        // availabilityText.
        if (tenantId <= 0) {
            availabilityText.text = "Escolha um estabelecimento na aba Explorar para consultar horários disponíveis."
            return
        }
        if (date.isBlank()) {
            availabilityText.text = "Informe a data desejada para consultar a disponibilidade."
            return
        }
        bookingProgress.visibility = View.VISIBLE
        availabilityText.text = "Buscando os melhores horários para você..."
        Thread {
            try {
                // URL-encoding keeps characters such as spaces or & in the typed date from
                // breaking the query string.
                val encodedDate = date.encode()
                val data = ApiClient.get("availability?tenant_id=$tenantId&date=$encodedDate").optJSONArray("data") ?: JSONArray()
                val availableSlots = mutableListOf<String>()
                // Entries that are not objects or lack available true are skipped; the kept times
                // stay in response order.
                for (index in 0 until data.length()) {
                    val slot = data.optJSONObject(index) ?: continue
                    if (slot.optBoolean("available")) {
                        availableSlots += slot.optString("time")
                    }
                }
                activity?.runOnUiThread {
                    bookingProgress.visibility = View.GONE
                    availabilityText.text = if (availableSlots.isEmpty()) {
                        "Não encontramos horários livres em $date. Tente outra data ou outro profissional."
                    } else {
                        "Horários disponíveis em $date: ${availableSlots.joinToString(", ")}"
                    }
                    if (availableSlots.isNotEmpty()) {
                        // Overwrites whatever time was typed with the first free slot; when none
                        // is free, the field is left as it was.
                        timeInput.setText(availableSlots.first())
                    }
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    bookingProgress.visibility = View.GONE
                    availabilityText.text = error.message ?: "Erro ao consultar disponibilidade."
                    host()?.showMessage(availabilityText.text.toString())
                }
            }
        }.start()
    }

    /**
     * All inputs are read on the main thread before the worker starts, so the request uses a
     * snapshot of the form.
     */
    private fun createBooking() {
        val tenantId = selectedTenantId ?: 0
        val barberId = selectedBarberId
        val serviceId = selectedServiceId
        val clientName = clientNameInput.text?.toString()?.trim().orEmpty()
        val clientPhone = phoneInput.text?.toString()?.trim().orEmpty()
        val bookingDate = dateInput.text?.toString()?.trim().orEmpty()
        val startTime = timeInput.text?.toString()?.trim().orEmpty()
        val notes = notesInput.text?.toString()?.trim().orEmpty()

        if (tenantId <= 0) {
            bookingStatusText.text = "Selecione primeiro um estabelecimento válido para continuar."
            return
        }
        // Blank name, phone, date or time, or an unset barber or service, stops the booking before
        // any request.
        if (barberId == null || serviceId == null || clientName.isBlank() || clientPhone.isBlank() || bookingDate.isBlank() || startTime.isBlank()) {
            bookingStatusText.text = "Preencha nome, WhatsApp, serviço, profissional, data e horário para continuar."
            return
        }

        bookingProgress.visibility = View.VISIBLE
        bookingStatusText.text = "Enviando seu agendamento para a API..."
        Thread {
            try {
                // Notes fall back to a fixed text when blank, so the request never carries empty
                // notes.
                val response = ApiClient.post(
                    "bookings",
                    JSONObject()
                        .put("tenant_id", tenantId)
                        .put("barber_id", barberId)
                        .put("service_id", serviceId)
                        .put("booking_date", bookingDate)
                        .put("start_time", startTime)
                        .put("client_name", clientName)
                        .put("client_whatsapp", clientPhone)
                        .put("notes", notes.ifBlank { "Agendamento solicitado pelo app CytaBex." })
                )
                // Reached only when post returns without throwing; the stored name and phone later
                // feed seedDefaultValues and updateSessionStatus.
                sessionStore.saveClientProfile(clientName, clientPhone)
                activity?.runOnUiThread {
                    bookingProgress.visibility = View.GONE
                    // Shows the response message, or a default text if the response has no message
                    // key.
                    bookingStatusText.text = response.optString("message", "Agendamento criado com sucesso.")
                    host()?.showMessage(bookingStatusText.text.toString())
                    // Queries the slots again for the same tenant and date, which also resets the
                    // time field to the first free slot.
                    loadAvailability()
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    bookingProgress.visibility = View.GONE
                    bookingStatusText.text = error.message ?: "Falha ao criar o agendamento."
                    host()?.showMessage(bookingStatusText.text.toString())
                }
            }
        }.start()
    }

    /**
     * Turns a JSON array into id and label pairs. Entries that are not objects, or whose id is
     * missing or not positive, are skipped. A missing label becomes "Opção", and a non-blank
     * trimmed suffix is appended after " · ". For example,
     * {"id":3,"name":"Corte","specialty":"Barba"} gives (3, "Corte · Barba"). A null array gives
     * an empty list.
     */
    private fun parseOptions(
        data: JSONArray?,
        labelKey: String,
        suffixBuilder: (JSONObject) -> String = { "" }
    ): List<Pair<Int, String>> {
        if (data == null) return emptyList()
        val output = mutableListOf<Pair<Int, String>>()
        for (index in 0 until data.length()) {
            val item = data.optJSONObject(index) ?: continue
            val id = item.optInt("id")
            if (id <= 0) continue
            val label = item.optString(labelKey, "Opção")
            val suffix = suffixBuilder(item).trim()
            output += id to if (suffix.isBlank()) label else "$label · $suffix"
        }
        return output
    }

    private fun bindDropdown(view: MaterialAutoCompleteTextView, items: List<Pair<Int, String>>) {
        // The adapter holds only the labels, in list order, so a position maps back to the same
        // pair's id.
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_1,
            items.map { it.second }
        )
        view.setAdapter(adapter)
    }

    /**
     * Uses form encoding in UTF-8, where a space becomes +.
     */
    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
    /**
     * Null when the fragment is detached or the activity does not implement Host.
     */
    private fun host(): Host? = activity as? Host
}
