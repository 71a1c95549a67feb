/*
 * Shows the details of one shop. The shop id, tenant id and name come from the arguments that
 * newInstance puts in a Bundle, and onViewCreated reads them back. It binds the views, then
 * fetches the shop from ApiClient on a background thread and renders the result on the UI thread.
 * Rendering fills the text fields and rebuilds two capped lists of plain TextViews, one for
 * services and one for reviews. Button taps and error messages go to the hosting activity through
 * Host.
 */
package com.cytabex.mobile

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.json.JSONObject

class BarbershopDetailFragment : Fragment(R.layout.fragment_barbershop_detail) {

    private lateinit var titleText: TextView
    private lateinit var metaText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var contactText: TextView
    private lateinit var hoursText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var servicesContainer: LinearLayout
    private lateinit var reviewsContainer: LinearLayout

    /**
     * A value of 0 means no shop was given, and loadDetails then stops before making any request.
     */
    private var shopId: Int = 0
    private var tenantId: Int = 0
    private var shopName: String = "Barbearia"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the arguments Bundle is missing, both ids fall back to 0.
        shopId = arguments?.getInt(ARG_SHOP_ID, 0) ?: 0
        tenantId = arguments?.getInt(ARG_TENANT_ID, 0) ?: 0
        shopName = arguments?.getString(ARG_SHOP_NAME, "Barbearia") ?: "Barbearia"

        titleText = view.findViewById(R.id.textDetailTitle)
        metaText = view.findViewById(R.id.textDetailMeta)
        descriptionText = view.findViewById(R.id.textDetailDescription)
        contactText = view.findViewById(R.id.textDetailContact)
        hoursText = view.findViewById(R.id.textDetailHours)
        progressBar = view.findViewById(R.id.progressDetail)
        servicesContainer = view.findViewById(R.id.layoutServicesContainer)
        reviewsContainer = view.findViewById(R.id.layoutReviewsContainer)

        view.findViewById<MaterialButton>(R.id.buttonDetailBook).setOnClickListener {
            host()?.onStartBookingFromDetails(shopId, tenantId, shopName)
        }
        view.findViewById<MaterialButton>(R.id.buttonDetailMyBookings).setOnClickListener {
            host()?.onOpenMyBookings()
        }

        // This runs after every lateinit view is bound, because loadDetails and its UI callbacks
        // write to those views.
        loadDetails()
    }

    private fun loadDetails() {
        // Ids of zero or below only show a message; no request is made.
        if (shopId <= 0) {
            metaText.text = "Estabelecimento não identificado. Volte ao catálogo para escolher uma unidade."
            return
        }

        progressBar.visibility = View.VISIBLE
        titleText.text = shopName
        metaText.text = "Carregando serviços, avaliações e detalhes do estabelecimento..."

        // The network call runs off the main thread, and its results are posted back through
        // activity?.runOnUiThread. If the fragment has no activity by then, the result is dropped.
        Thread {
            try {
                val response = ApiClient.get("barbershops/$shopId")
                // If the response has no "data" object, an empty one is rendered, so every field
                // shows its default.
                val data = response.optJSONObject("data") ?: JSONObject()
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    renderDetails(data)
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    // The exception message is shown in metaText and sent to the host.
                    metaText.text = error.message ?: "Não foi possível carregar os detalhes desta unidade."
                    host()?.showMessage(metaText.text.toString())
                }
            }
        }.start()
    }

    private fun renderDetails(data: JSONObject) {
        // Values from the server replace the argument values. When a key is absent, the current
        // value is kept. A later tap on the book button uses the updated tenantId.
        shopName = data.optString("name", shopName)
        tenantId = data.optInt("tenant_id", tenantId)

        titleText.text = shopName
        metaText.text =
            "${data.optString("business_type", "barbearia")} · ⭐ ${data.optString("rating_avg", "0.0")} · ${data.optString("reputation_label", "Boa avaliação")}"
        descriptionText.text = data.optText("description", "Sem descrição detalhada no momento.")
        // Each non-blank contact part goes on its own line. If all of them are blank, the text is
        // empty.
        contactText.text = listOf(
            data.optText("address", ""),
            data.optText("city", ""),
            data.optText("state", ""),
            data.optText("phone", ""),
            data.optText("whatsapp", "")
        ).filter { it.isNotBlank() }.joinToString("\n")
        hoursText.text = "Funcionamento: ${data.optString("opens_at", "09:00")} às ${data.optString("closes_at", "18:00")}"

        // The promotional price wins over the regular price. For example, price "40.00" alone
        // gives "R$ 40.00", and adding promotional_price "35.00" gives "R$ 35.00".
        populateList(
            servicesContainer,
            data.optJSONArray("services"),
            emptyText = "Os serviços deste estabelecimento aparecerão aqui assim que forem publicados."
        ) { item ->
            "• ${item.optString("name", "Serviço")} · R$ ${item.optString("promotional_price", item.optString("price", "0.00"))} · ${item.optString("duration_minutes", "0")} min"
        }

        populateList(
            reviewsContainer,
            data.optJSONArray("reviews"),
            emptyText = "As primeiras avaliações deste espaço aparecerão aqui em breve."
        ) { item ->
            "• ${item.optString("client_name", "Cliente")} · ${item.optString("comment", "Sem comentário")}"
        }
    }

    private fun populateList(
        container: LinearLayout,
        data: JSONArray?,
        emptyText: String,
        mapper: (JSONObject) -> String
    ) {
        // Old rows are cleared first, so rendering again does not duplicate entries.
        container.removeAllViews()

        // A null or empty array shows a single grey placeholder row.
        if (data == null || data.length() == 0) {
            container.addView(makeInfoText(emptyText, "#6B7280"))
            return
        }

        // Show at most the first five entries
        val limit = minOf(data.length(), 5)
        for (index in 0 until limit) {
            // Entries that are not objects are skipped but still count toward the limit. For
            // example, seven entries with a string at index 1 show four rows.
            val item = data.optJSONObject(index) ?: continue
            container.addView(makeInfoText(mapper(item), "#111827"))
        }
    }

    /**
     * requireContext throws if the fragment is not attached.
     */
    private fun makeInfoText(text: String, colorHex: String): TextView {
        return TextView(requireContext()).apply {
            this.text = text
            setTextColor(Color.parseColor(colorHex))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
    }

    /**
     * This returns null when the activity is missing or does not implement Host, and every
     * callback is then skipped silently.
     */
    private fun host(): Host? = activity as? Host

    interface Host {
        fun onStartBookingFromDetails(shopId: Int, tenantId: Int, shopName: String)
        fun onOpenMyBookings()
        fun showMessage(text: String)
    }

    companion object {
        private const val ARG_SHOP_ID = "shop_id"
        private const val ARG_TENANT_ID = "tenant_id"
        private const val ARG_SHOP_NAME = "shop_name"

        /**
         * Use this factory so that onViewCreated finds the three argument keys.
         */
        fun newInstance(shopId: Int, tenantId: Int, shopName: String): BarbershopDetailFragment {
            return BarbershopDetailFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SHOP_ID, shopId)
                    putInt(ARG_TENANT_ID, tenantId)
                    putString(ARG_SHOP_NAME, shopName)
                }
            }
        }
    }
}
