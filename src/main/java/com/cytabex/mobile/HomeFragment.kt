/*
 * Home screen that loads featured establishments and summary metrics from the "home" endpoint and
 * lets the user send feedback to the "feedback" endpoint. Both requests run on a plain background
 * Thread and post their results back through activity?.runOnUiThread, so when the fragment has no
 * activity the UI update is skipped. Navigation and user messages go through the Host interface
 * that the hosting activity must implement. SessionStore fills in the feedback name and contact,
 * and it is updated with them after a successful send.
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

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Every call goes through host(), so if the activity does not implement this interface, clicks
     * and messages are silently dropped.
     */
    interface Host {
        fun onOpenBarbershop(item: BarbershopItem)
        fun onExploreCatalog()
        fun onOpenMyBookings()
        fun showMessage(text: String)
    }

    /**
     * All lateinit fields are assigned in onViewCreated, so loadHome and sendFeedback must only
     * run after it.
     */
    private lateinit var sessionStore: SessionStore
    private lateinit var statusText: TextView
    private lateinit var metricTopRated: TextView
    private lateinit var metricRating: TextView
    private lateinit var metricReputation: TextView
    private lateinit var feedbackName: TextInputEditText
    private lateinit var feedbackContact: TextInputEditText
    private lateinit var feedbackMessage: TextInputEditText
    private lateinit var progressHome: ProgressBar
    private lateinit var featuredAdapter: BarbershopAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sessionStore = SessionStore(requireContext())
        statusText = view.findViewById(R.id.textHomeStatus)
        metricTopRated = view.findViewById(R.id.textMetricTopRated)
        metricRating = view.findViewById(R.id.textMetricRating)
        metricReputation = view.findViewById(R.id.textMetricReputation)
        feedbackName = view.findViewById(R.id.inputFeedbackName)
        feedbackContact = view.findViewById(R.id.inputFeedbackContact)
        feedbackMessage = view.findViewById(R.id.inputFeedbackMessage)
        progressHome = view.findViewById(R.id.progressHome)

        // Tapping a featured row hands that BarbershopItem to the host for navigation.
        featuredAdapter = BarbershopAdapter { item -> host()?.onOpenBarbershop(item) }
        view.findViewById<RecyclerView>(R.id.recyclerFeaturedShops).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = featuredAdapter
        }

        view.findViewById<MaterialButton>(R.id.buttonHomeExplore).setOnClickListener {
            host()?.onExploreCatalog()
        }
        view.findViewById<MaterialButton>(R.id.buttonHomeBookings).setOnClickListener {
            host()?.onOpenMyBookings()
        }
        view.findViewById<MaterialButton>(R.id.buttonHomeRefresh).setOnClickListener {
            loadHome()
        }
        view.findViewById<MaterialButton>(R.id.buttonSendFeedback).setOnClickListener {
            sendFeedback()
        }

        // The field is filled in only when blank, so text already present, such as restored input,
        // is not overwritten by the stored profile.
        if (feedbackName.text.isNullOrBlank()) {
            feedbackName.setText(sessionStore.clientName())
        }
        if (feedbackContact.text.isNullOrBlank()) {
            feedbackContact.setText(sessionStore.clientPhone())
        }

        loadHome()
    }

    /**
     * Each refresh click starts its own thread, and whichever request finishes last sets the
     * metrics and list.
     */
    private fun loadHome() {
        progressHome.visibility = View.VISIBLE
        statusText.text = "Carregando destaques e métricas do CytaBex..."
        Thread {
            try {
                val response = ApiClient.get("home")
                // A missing "metrics" object becomes an empty JSONObject, so the opt defaults
                // below show "0", "0,0" and "0%".
                val metrics = response.optJSONObject("metrics") ?: JSONObject()
                val featured = parseBarbershops(response.optJSONArray("featured"))

                activity?.runOnUiThread {
                    progressHome.visibility = View.GONE
                    metricTopRated.text = metrics.optInt("topRatedCount", 0).toString()
                    // String.format uses the default locale, and any '.' becomes a comma:
                    // avgRating 4.56 formats to "4.6" and is shown as "4,6".
                    metricRating.text = String.format("%.1f", metrics.optDouble("avgRating", 0.0)).replace('.', ',')
                    metricReputation.text = metrics.optInt("avgReputation", 0).toString() + "%"
                    featuredAdapter.submitList(featured)
                    statusText.text = if (featured.isEmpty()) {
                        "Ainda não encontramos destaques para exibir agora."
                    } else {
                        "${featured.size} estabelecimentos em destaque para você explorar pelo app."
                    }
                }
            } catch (error: Exception) {
                // Any exception, including a failed parse, shows its message or the fallback text,
                // and the same text is passed to the host.
                activity?.runOnUiThread {
                    progressHome.visibility = View.GONE
                    statusText.text = error.message ?: "Não foi possível carregar a home do app."
                    host()?.showMessage(statusText.text.toString())
                }
            }
        }.start()
    }

    /**
     * All three fields are trimmed and required, and nothing is sent if any one is blank.
     */
    private fun sendFeedback() {
        val name = feedbackName.text?.toString()?.trim().orEmpty()
        val contact = feedbackContact.text?.toString()?.trim().orEmpty()
        val message = feedbackMessage.text?.toString()?.trim().orEmpty()
        if (name.isBlank() || contact.isBlank() || message.isBlank()) {
            statusText.text = "Preencha nome, contato e mensagem para enviar seu feedback."
            return
        }

        progressHome.visibility = View.VISIBLE
        statusText.text = "Enviando seu feedback para a equipe..."
        Thread {
            try {
                // The category is always "opiniao", and only the user's three fields vary.
                val payload = JSONObject()
                    .put("name", name)
                    .put("contact", contact)
                    .put("category", "opiniao")
                    .put("message", message)
                val response = ApiClient.post("feedback", payload)
                // The profile is saved on the background thread, and only after the post returns
                // without throwing, so a failed send leaves the stored name and contact unchanged.
                sessionStore.saveClientProfile(name, contact)
                activity?.runOnUiThread {
                    progressHome.visibility = View.GONE
                    // Only the message is cleared, so name and contact stay ready for another
                    // send.
                    feedbackMessage.setText("")
                    statusText.text = response.optString("message", "Feedback enviado com sucesso.")
                    host()?.showMessage(statusText.text.toString())
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    progressHome.visibility = View.GONE
                    statusText.text = error.message ?: "Não foi possível enviar o feedback agora."
                    host()?.showMessage(statusText.text.toString())
                }
            }
        }.start()
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are skipped rather
     * than failing the whole list. Missing keys take the shown defaults, and prices, ratings and
     * distance are kept as strings.
     */
    private fun parseBarbershops(data: JSONArray?): List<BarbershopItem> {
        if (data == null) return emptyList()
        val items = mutableListOf<BarbershopItem>()
        for (index in 0 until data.length()) {
            val item = data.optJSONObject(index) ?: continue
            items += BarbershopItem(
                id = item.optInt("id"),
                tenantId = item.optInt("tenant_id"),
                name = item.optString("name", "Barbearia"),
                businessType = item.optString("business_type", "barbearia"),
                city = item.optText("city", ""),
                state = item.optText("state", ""),
                minPrice = item.optString("min_price", "0.00"),
                ratingAvg = item.optString("rating_avg", "0.0"),
                reviewHighlight = item.optString("review_highlight", "Sem destaque no momento."),
                description = item.optText("description", ""),
                address = item.optText("address", ""),
                phone = item.optText("phone", ""),
                whatsapp = item.optText("whatsapp", ""),
                reviewsCount = item.optInt("reviews_count", 0),
                distanceKm = item.optString("distance_km", ""),
                tenantPlan = item.optString("tenant_plan", "standard"),
            )
        }
        // The list keeps the server's order, which the adapter then displays.
        return items
    }

    /**
     * Returns null while detached or when the activity does not implement Host.
     */
    private fun host(): Host? = activity as? Host
}
