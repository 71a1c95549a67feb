/*
 * Hosts every screen in one fragment container and serves as the Host for each fragment. Bottom
 * navigation swaps the top-level sections after emptying the back stack, while the login screen
 * and shop details are pushed onto the back stack so Back returns to the section beneath. The
 * toolbar title and subtitle follow whichever fragment fills the container, set directly after
 * navigation and again by a back stack listener whenever entries are pushed or popped.
 */
package com.cytabex.mobile

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

class MainActivity : AppCompatActivity(),
    HomeFragment.Host,
    CatalogFragment.Host,
    BarbershopDetailFragment.Host,
    MyBookingsFragment.Host,
    BookingFragment.Host,
    LoginFragment.Host {

    private lateinit var topToolbar: MaterialToolbar

    private lateinit var bottomNavigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        topToolbar = findViewById(R.id.topToolbar)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        // Redraws the toolbar after Back pops an entry or after a pushed transaction commits.
        supportFragmentManager.addOnBackStackChangedListener {
            syncToolbarForCurrentFragment()
        }

        // The login screen opens from the toolbar, on the back stack like the shop details.
        topToolbar.menu.add("Entrar").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragmentContainer, LoginFragment())
                .addToBackStack("login")
                .commit()
            // Returning true marks the menu click as handled.
            true
        }

        bottomNavigation.setOnItemSelectedListener { item ->
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            showSection(item.itemId)
            true
        }

        // On a fresh start, selecting home runs the listener above to show it; after recreation
        // the FragmentManager has already restored the container, so only the toolbar is redrawn.
        if (savedInstanceState == null) {
            bottomNavigation.selectedItemId = R.id.menu_home
        } else {
            syncToolbarForCurrentFragment()
        }
    }

    private fun showSection(itemId: Int) {
        val fragment = when (itemId) {
            R.id.menu_catalog -> CatalogFragment()
            R.id.menu_booking -> BookingFragment()
            R.id.menu_my_bookings -> MyBookingsFragment()
            else -> HomeFragment()
        }

        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.fragmentContainer, fragment)
            .commit()

        // Passes the new fragment explicitly because commit only schedules the transaction, and
        // findFragmentById would still return the previous fragment at this point.
        syncToolbarForCurrentFragment(fragment)
    }

    /**
     * Any other fragment type, or null, leaves title and subtitle unchanged.
     */
    private fun syncToolbarForCurrentFragment(fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentContainer)) {
        when (fragment) {
            is HomeFragment -> {
                topToolbar.title = "Início"
                topToolbar.subtitle = "Veja destaques, métricas e novidades da plataforma"
            }
            is CatalogFragment -> {
                topToolbar.title = "Explorar"
                topToolbar.subtitle = "Descubra serviços e estabelecimentos perto de você"
            }
            is MyBookingsFragment -> {
                topToolbar.title = "Meus horários"
                topToolbar.subtitle = "Consulte, cancele ou reagende com seu telefone"
            }
            is BookingFragment -> {
                topToolbar.title = "Agendar"
                topToolbar.subtitle = "Escolha o serviço e finalize em poucos toques"
            }
            is BarbershopDetailFragment -> {
                topToolbar.title = "Detalhes"
                topToolbar.subtitle = "Serviços, avaliações e informações do estabelecimento"
            }
            is LoginFragment -> {
                topToolbar.title = "Entrar"
                topToolbar.subtitle = "Acesse sua conta ou use a demonstração"
            }
        }
    }

    /**
     * Goes through the bottom navigation listener, so the back stack is cleared and the
     * highlighted tab matches the screen.
     */
    override fun onExploreCatalog() {
        bottomNavigation.selectedItemId = R.id.menu_catalog
    }

    override fun onOpenMyBookings() {
        bottomNavigation.selectedItemId = R.id.menu_my_bookings
    }

    override fun onOpenBarbershop(item: BarbershopItem) {
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(
                R.id.fragmentContainer,
                BarbershopDetailFragment.newInstance(item.id, item.tenantId, item.name)
            )
            .addToBackStack("shop_detail")
            .commit()

        // Called without an argument, so it reads the container as it is now; the back stack
        // listener redraws the toolbar once the shop_detail entry is committed.
        syncToolbarForCurrentFragment()
    }

    override fun onStartBookingFromDetails(shopId: Int, tenantId: Int, shopName: String) {
        // Set before switching tabs, so FragmentManager holds the result until a listener for
        // RESULT_PREFILL is registered and started.
        supportFragmentManager.setFragmentResult(
            BookingFragment.RESULT_PREFILL,
            bundleOf(
                "shopId" to shopId,
                "tenantId" to tenantId,
                "shopName" to shopName
            )
        )
        // Switching tabs here runs the listener that clears the back stack, which removes the
        // detail screen the request came from.
        bottomNavigation.selectedItemId = R.id.menu_booking
        showMessage("$shopName selecionada para o seu agendamento.")
    }

    override fun onLoginSuccess(message: String) {
        showMessage(message)
    }

    override fun showMessage(text: String) {
        // Anchored to the activity's content root view, which is shared by every screen shown in
        // the container.
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show()
    }
}
