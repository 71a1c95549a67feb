/*
 * Lets a client look up, cancel and reschedule their bookings by phone number through ApiClient,
 * and shows them in a RecyclerView through MyBookingsAdapter. onViewCreated binds the views, fills
 * name and phone from SessionStore, and starts a lookup at once when a phone is present. Each
 * network call runs on a plain background Thread and posts its result back with
 * activity?.runOnUiThread. Cancel and reschedule both end by calling loadBookings, so the list is
 * refreshed after every change. A successful lookup writes the server's client name and phone back
 * into SessionStore for the next visit.
 */
package com.cytabex.mobile

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class MyBookingsFragment : Fragment(R.layout.fragment_my_bookings) {
    /**
     * Callbacks to the hosting activity; host() gives null when the activity does not implement
     * this, and the calls are then skipped.
     */
    interface Host {
        fun onExploreCatalog()
        fun showMessage(text: String)
    }

    private lateinit var sessionStore: SessionStore
    private lateinit var nameInput: TextInputEditText
    private lateinit var phoneInput: TextInputEditText
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Built in onViewCreated; its cancel and reschedule callbacks route back to this fragment's
     * methods.
     */
    private lateinit var adapter: MyBookingsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sessionStore = SessionStore(requireContext())

        nameInput = view.findViewById(R.id.inputLookupName)
        phoneInput = view.findViewById(R.id.inputLookupPhone)
        statusText = view.findViewById(R.id.textLookupStatus)
        progressBar = view.findViewById(R.id.progressLookup)

        adapter = MyBookingsAdapter(
            onCancel = { booking -> cancelBooking(booking) },
            onReschedule = { booking, newDate, newTime -> rescheduleBooking(booking, newDate, newTime) },
        )

        view.findViewById<RecyclerView>(R.id.recyclerMyBookings).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The qualified this is needed because inside apply, a bare adapter would mean the
            // RecyclerView's own property.
            adapter = this@MyBookingsFragment.adapter
        }

        nameInput.setText(sessionStore.clientName())
        phoneInput.setText(sessionStore.clientPhone())

        view.findViewById<MaterialButton>(R.id.buttonLookupBookings).setOnClickListener {
            loadBookings()
        }
        view.findViewById<MaterialButton>(R.id.buttonExploreFromBookings).setOnClickListener {
            host()?.onExploreCatalog()
        }

        // Only a stored phone triggers the automatic lookup, since loadBookings refuses to run
        // without one; a stored name alone is not enough.
        if (phoneInput.text.isNullOrBlank().not()) {
            loadBookings()
        }
    }

    private fun loadBookings() {
        val name = nameInput.text?.toString()?.trim().orEmpty()
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        if (phone.isBlank()) {
            statusText.text = "Informe seu telefone ou WhatsApp para localizar os agendamentos."
            return
        }

        progressBar.visibility = View.VISIBLE
        statusText.text = "Buscando seus agendamentos pelo telefone informado..."

        Thread {
            try {
                // A blank name is sent as "Cliente do app" and is also the fallback name saved to
                // the profile.
                val safeName = name.ifBlank { "Cliente do app" }
                // Both values are URL-encoded so spaces and symbols survive the query string, e.g.
                // "Ana Maria" becomes "Ana+Maria".
                val response = ApiClient.get("my-bookings?phone=${encode(phone)}&name=${encode(safeName)}")
                // A missing client object becomes an empty JSONObject, so the optString fallbacks
                // below save the values typed by the user.
                val client = response.optJSONObject("client") ?: JSONObject()
                val bookings = parseBookings(response.optJSONArray("data"))

                // This runs on the background thread, before the UI is updated.
                sessionStore.saveClientProfile(
                    name = client.optString("name", safeName),
                    phone = client.optString("phone", phone),
                )

                // When the fragment is no longer attached, activity is null and the whole UI
                // update is dropped.
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    adapter.submitList(bookings)
                    statusText.text = if (bookings.isEmpty()) {
                        // With no bookings, the server's message is preferred over the default
                        // text.
                        response.optString("message", "Nenhum agendamento encontrado para este número.")
                    } else {
                        "${bookings.size} agendamento(s) encontrado(s). Você pode cancelar ou reagendar por aqui."
                    }
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    // The exception's own message is shown as-is; the default text is used only
                    // when it is null.
                    statusText.text = error.message ?: "Não foi possível consultar os agendamentos."
                    host()?.showMessage(statusText.text.toString())
                }
            }
        }.start()
    }

    private fun cancelBooking(booking: BookingHistoryItem) {
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        if (phone.isBlank()) {
            statusText.text = "Informe o telefone para cancelar o agendamento."
            return
        }

        progressBar.visibility = View.VISIBLE
        statusText.text = "Cancelando o agendamento #${booking.id}..."

        Thread {
            try {
                val payload = JSONObject()
                    .put("phone", phone)
                    .put("booking_id", booking.id)
                val response = ApiClient.post("my-bookings/cancel", payload)
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    statusText.text = response.optString("message", "Agendamento cancelado com sucesso.")
                    host()?.showMessage(statusText.text.toString())
                    // The refresh reads the phone field again, so it uses whatever the field holds
                    // when the cancel completes.
                    loadBookings()
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    statusText.text = error.message ?: "Não foi possível cancelar este agendamento."
                    host()?.showMessage(statusText.text.toString())
                }
            }
        }.start()
    }

    private fun rescheduleBooking(booking: BookingHistoryItem, newDate: String, newTime: String) {
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        // Rescheduling needs all three values; the date and time strings come from the adapter
        // unchecked.
        if (phone.isBlank() || newDate.isBlank() || newTime.isBlank()) {
            statusText.text = "Informe telefone, nova data e novo horário para reagendar."
            return
        }

        progressBar.visibility = View.VISIBLE
        statusText.text = "Reagendando o horário #${booking.id}..."

        Thread {
            try {
                val payload = JSONObject()
                    .put("phone", phone)
                    .put("booking_id", booking.id)
                    .put("new_date", newDate)
                    .put("new_time", newTime)
                val response = ApiClient.post("my-bookings/reschedule", payload)
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    statusText.text = response.optString("message", "Agendamento reagendado com sucesso.")
                    host()?.showMessage(statusText.text.toString())
                    loadBookings()
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    statusText.text = error.message ?: "Não foi possível reagendar este horário."
                    host()?.showMessage(statusText.text.toString())
                }
            }
        }.start()
    }

    /**
     * Turns the response array into BookingHistoryItem values, filling each absent field with a
     * display default; a null array gives an empty list.
     */
    private fun parseBookings(data: JSONArray?): List<BookingHistoryItem> {
        if (data == null) return emptyList()
        val items = mutableListOf<BookingHistoryItem>()
        for (index in 0 until data.length()) {
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            val item = data.optJSONObject(index) ?: continue
            items.add(
                BookingHistoryItem(
                    id = item.optInt("id"),
                    status = item.optString("status", "confirmed"),
                    shopName = item.optString("barbershop_name", "Estabelecimento"),
                    serviceName = item.optString("service_name", "Serviço"),
                    bookingDate = item.optString("booking_date", ""),
                    startTime = item.optString("start_time", "").take(5),
                    barberName = item.optString("barber_name", ""),
                    city = item.optString("city", ""),
                    state = item.optString("state", ""),
                    notes = item.optString("notes", ""),
                    priceLabel = item.optString("price", "").ifBlank { "Valor sob consulta" },
                    durationLabel = item.optString("duration_minutes", "").let { if (it.isBlank()) "" else "$it min" },
                )
            )
        }
        return items
    }

    /**
     * Form encoding in UTF-8, which turns spaces into "+".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    /**
     * The safe cast gives null both when the fragment is detached and when the activity is not a
     * Host.
     */
    private fun host(): Host? = activity as? Host
}
