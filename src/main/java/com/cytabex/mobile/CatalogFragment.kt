/*
 * Shows a rating-sorted list of establishments from the API, optionally narrowed by a search term
 * and a city. The initial view setup, both buttons and pull-to-refresh all call loadCatalog. It
 * reads the two inputs, calls ApiClient on a background thread, parses the "data" array and posts
 * the list and a status line back to the UI thread. Errors put the exception message in the status
 * text and also pass it to the hosting activity. Messages and item taps reach the activity only
 * when it implements Host.
 */
package com.cytabex.mobile

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import java.net.URLEncoder

class CatalogFragment : Fragment(R.layout.fragment_catalog) {
    interface Host {
        fun showMessage(text: String)
        fun onOpenBarbershop(item: BarbershopItem)
    }

    private lateinit var adapter: BarbershopAdapter
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var searchInput: TextInputEditText
    private lateinit var cityInput: TextInputEditText

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        statusText = view.findViewById(R.id.textCatalogStatus)
        progressBar = view.findViewById(R.id.progressCatalog)
        swipeRefresh = view.findViewById(R.id.swipeCatalog)
        searchInput = view.findViewById(R.id.inputCatalogSearch)
        cityInput = view.findViewById(R.id.inputCatalogCity)
        // Taps are forwarded through host(), so they do nothing when the activity is not a Host.
        adapter = BarbershopAdapter { item -> host()?.onOpenBarbershop(item) }

        view.findViewById<RecyclerView>(R.id.recyclerShops).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@CatalogFragment.adapter
        }

        view.findViewById<MaterialButton>(R.id.buttonRefreshCatalog).setOnClickListener { loadCatalog() }
        view.findViewById<MaterialButton>(R.id.buttonApplyCatalogFilters).setOnClickListener { loadCatalog() }
        // Swipe loads pass fromSwipe so the progress bar is not shown on top of the swipe spinner.
        swipeRefresh.setOnRefreshListener { loadCatalog(fromSwipe = true) }
        // Loads once each time the view is created, before the user touches any filter.
        loadCatalog()
    }

    private fun loadCatalog(fromSwipe: Boolean = false) {
        if (!fromSwipe) progressBar.visibility = View.VISIBLE
        statusText.text = "Buscando estabelecimentos, avaliações e destaques..."
        // Each call starts its own thread with no cancellation, so overlapping loads each post
        // their result and the one that finishes last stays on screen.
        Thread {
            try {
                val search = searchInput.text?.toString().orEmpty().trim()
                val city = cityInput.text?.toString().orEmpty().trim()
                // Blank inputs leave their parameter out. For example, search "corte" and city
                // "São Paulo" give barbershops?sort=rating&search=corte&city=S%C3%A3o+Paulo.
                val path = buildString {
                    append("barbershops?sort=rating")
                    if (search.isNotBlank()) append("&search=${search.encode()}")
                    if (city.isNotBlank()) append("&city=${city.encode()}")
                }
                val response = ApiClient.get(path)
                // A missing or non-array "data" yields an empty list, which shows the "no results"
                // message rather than an error.
                val shops = parseBarbershops(response.optJSONArray("data"))
                // If the fragment is no longer attached to an activity, the result is dropped
                // without touching the views.
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    // Clears the swipe spinner for every load, whichever way it started.
                    swipeRefresh.isRefreshing = false
                    adapter.submitList(shops)
                    statusText.text = if (shops.isEmpty()) {
                        "Nenhuma unidade foi encontrada com esses filtros. Ajuste a busca e tente novamente."
                    } else {
                        "${shops.size} opções disponíveis. Toque em uma unidade para ver serviços, avaliações e agendar."
                    }
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    // Falls back to a generic message when the exception has none, and the host
                    // receives this same text.
                    statusText.text = error.message ?: "Não foi possível carregar o catálogo."
                    host()?.showMessage(statusText.text.toString())
                }
            }
        }.start()
    }

    /**
     * Entries that are not JSON objects are skipped. Missing fields take the defaults below, with
     * ids becoming 0, and price, rating and distance stay as strings.
     */
    private fun parseBarbershops(data: JSONArray?): List<BarbershopItem> {
        if (data == null) return emptyList()
        val items = mutableListOf<BarbershopItem>()
        for (index in 0 until data.length()) {
            val item = data.optJSONObject(index) ?: continue
            items.add(
                BarbershopItem(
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
                    tenantPlan = item.optString("tenant_plan", "standard")
                )
            )
        }
        return items
    }

    /**
     * Uses form encoding in UTF-8, so spaces become "+" and non-ASCII characters become
     * percent-encoded bytes.
     */
    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
    /**
     * The safe cast returns null both when the fragment is detached and when the activity does not
     * implement Host.
     */
    private fun host(): Host? = activity as? Host
}
