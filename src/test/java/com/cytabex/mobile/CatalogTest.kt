/*
 * Checks the Explorar screen: the shop list order, the search and city filters with their three
 * ways of reloading, and the details page a row opens. rows() reads only the RecyclerView's
 * laid-out children, so the very tall screen qualifier lets all five rows exist as views at once.
 * The @Before opens the tab and waits for the unfiltered count of five, so every test starts from
 * a loaded catalog.
 */
package com.cytabex.mobile

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h3000dp")
class CatalogTest : AppTest() {

    @Before
    fun openCatalog() {
        click(R.id.menu_catalog)
        waitForText(R.id.textCatalogStatus, "5 opções disponíveis")
    }

    /**
     * Each row's texts are joined with " | ", and index 1 is taken as the shop name, so this
     * depends on the order of TextViews in the row layout.
     */
    private fun names() = rows(R.id.recyclerShops).map { it.split(" | ")[1] }

    @Test
    fun listsTheShopsInRatingOrder() {
        assertEquals(
            listOf("Navalha de Ouro", "Studio Bela Flor", "Barbearia do Bairro", "Clínica Pele Viva", "Esmalteria Unha Linda"),
            names()
        )
    }

    @Test
    fun filtersNarrowTheListAndTheRefreshButtonAndASwipeReloadIt() {
        type(R.id.inputCatalogSearch, "barbearia")
        click(R.id.buttonApplyCatalogFilters)
        waitForText(R.id.textCatalogStatus, "2 opções")
        assertEquals(listOf("Navalha de Ouro", "Barbearia do Bairro"), names())

        // The search still reads "barbearia" when the city is added, so the two filters combine
        // and 2 results become 1.
        type(R.id.inputCatalogCity, "São Paulo")
        // The refresh button must read the typed filters too, not only the apply button.
        click(R.id.buttonRefreshCatalog)
        waitForText(R.id.textCatalogStatus, "1 opções")
        assertEquals(listOf("Barbearia do Bairro"), names())

        type(R.id.inputCatalogSearch, "tatuagem")
        // With the city still São Paulo, "tatuagem" matches nothing, so reloading through the
        // swipe must show the empty message.
        swipeToRefresh()
        waitForText(R.id.textCatalogStatus, "Nenhuma unidade foi encontrada com esses filtros.")
        // The spinner that swipeToRefresh turned on must be switched off by the app once the empty
        // load finishes.
        assertFalse(view<SwipeRefreshLayout>(R.id.swipeCatalog).isRefreshing)
    }

    @Test
    fun detailsShowTheShopAndLeadBackOrToMyBookings() {
        // Uses the row's action button rather than the row itself, which is tapped later on this
        // screen.
        view<RecyclerView>(R.id.recyclerShops).getChildAt(0).findViewById<TextView>(R.id.buttonShopAction).performClick()
        waitForText(R.id.textDetailMeta, "barbearia · ⭐ 4.8 · Excelente reputação")
        assertEquals("Detalhes", title())
        assertEquals("Navalha de Ouro", text(R.id.textDetailTitle))
        assertEquals("Rua da Aurora, 120\nRecife\nPE\n(81) 3222-1000\n(81) 99999-1000", text(R.id.textDetailContact))
        assertEquals("Funcionamento: 09:00 às 18:00", text(R.id.textDetailHours))
        val services = view<LinearLayout>(R.id.layoutServicesContainer)
        assertEquals(5, services.childCount)
        assertEquals("• Corte masculino · R$ 39.90 · 30 min", (services.getChildAt(0) as TextView).text)
        assertEquals("• Barba completa · R$ 35.00 · 30 min", (services.getChildAt(1) as TextView).text)
        val reviews = view<LinearLayout>(R.id.layoutReviewsContainer)
        assertEquals(5, reviews.childCount)
        assertEquals("• João · Melhor degradê da cidade.", (reviews.getChildAt(0) as TextView).text)

        // Going back from details returns to the catalog, and the catalog shows its five results
        // again.
        activity.onBackPressedDispatcher.onBackPressed()
        waitForText(R.id.textCatalogStatus, "5 opções disponíveis")
        assertEquals("Explorar", title())

        // This shop's description and state come as JSON null: each shows its fallback or is left out.
        assertTrue(rows(R.id.recyclerShops)[3], rows(R.id.recyclerShops)[3].contains(" | Recife | "))
        // Index 3 is the fourth row, which is Clínica Pele Viva in the order checked by
        // listsTheShopsInRatingOrder.
        view<RecyclerView>(R.id.recyclerShops).getChildAt(3).performClick()
        waitForText(R.id.textDetailMeta, "clinica_estetica")
        assertEquals("Sem descrição detalhada no momento.", text(R.id.textDetailDescription))
        // The contact skips the state line because that shop's state is null.
        assertEquals("Rua do Sol, 45\nRecife\n(81) 3333-3000\n(81) 97777-3000", text(R.id.textDetailContact))
        click(R.id.buttonDetailMyBookings)
        assertEquals("Meus horários", title())
    }

    /** What a finished swipe does: the spinner shows and the layout calls its refresh listener. */
    private fun swipeToRefresh() {
        val swipe = view<SwipeRefreshLayout>(R.id.swipeCatalog)
        // Setting isRefreshing only shows the spinner and does not call the listener, so the
        // listener is invoked by hand below.
        swipe.isRefreshing = true
        // The listener has no public getter, so the private mListener field is read by reflection,
        // which ties this helper to the library's field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
