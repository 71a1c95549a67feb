/*
 * Shows a list of businesses in a RecyclerView, one row per BarbershopItem inflated from
 * item_barbershop. submitList swaps in a new list and redraws every row. Each view holder looks up
 * its views once and refills them on every bind. Taps on the row and on its button both call the
 * same onSelect callback with that row's item.
 */
package com.cytabex.mobile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class BarbershopAdapter(
    private val onSelect: (BarbershopItem) -> Unit
) : RecyclerView.Adapter<BarbershopAdapter.BarbershopViewHolder>() {
    private var items: List<BarbershopItem> = emptyList()

    /**
     * notifyDataSetChanged rebinds all rows with no diffing or animation, even if only one item
     * changed.
     */
    fun submitList(newItems: List<BarbershopItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarbershopViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_barbershop, parent, false)
        return BarbershopViewHolder(view)
    }

    override fun onBindViewHolder(holder: BarbershopViewHolder, position: Int) {
        holder.bind(items[position], onSelect)
    }

    override fun getItemCount(): Int = items.size

    class BarbershopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: TextView = itemView.findViewById(R.id.textShopAvatar)
        private val title: TextView = itemView.findViewById(R.id.textShopTitle)
        private val category: TextView = itemView.findViewById(R.id.textShopCategory)
        private val location: TextView = itemView.findViewById(R.id.textShopLocation)
        private val price: TextView = itemView.findViewById(R.id.textShopPrice)
        private val rating: TextView = itemView.findViewById(R.id.textShopRating)
        private val highlight: TextView = itemView.findViewById(R.id.textShopHighlight)
        private val action: MaterialButton = itemView.findViewById(R.id.buttonShopAction)

        /**
         * Called again each time a holder is recycled, so every view and both listeners are set
         * anew to clear the previous item's values.
         */
        fun bind(item: BarbershopItem, onSelect: (BarbershopItem) -> Unit) {
            avatar.text = businessEmoji(item.businessType)
            title.text = item.name
            category.text = businessLabel(item.businessType)
            // For example, city "Recife" with a blank state gives "Recife"; if both are blank, the
            // placeholder text is shown.
            location.text = listOf(item.city, item.state)
                .filter { it.isNotBlank() }
                .joinToString(" / ")
                .ifBlank { "Localização informada em breve" }
            // minPrice is inserted exactly as stored, with no number or currency formatting.
            price.text = "A partir de R$ ${item.minPrice}"
            rating.text = item.ratingAvg.ifBlank { "Novo" }
            highlight.text = item.reviewHighlight.ifBlank { "Boa opção para quem busca praticidade e ótimo atendimento." }
            action.text = "Agendar nesta unidade"
            // Each listener captures this item and replaces the earlier one, so a recycled row
            // never reports the item it showed before.
            itemView.setOnClickListener { onSelect(item) }
            action.setOnClickListener { onSelect(item) }
        }

        /**
         * Matching is done on the lowercased type; any other value, including a blank one, is
         * labelled "Barbearia".
         */
        private fun businessLabel(type: String): String {
            return when (type.lowercase()) {
                "salao_beleza" -> "Salão de beleza"
                "clinica_estetica" -> "Clínica estética"
                "manicure_pedicure" -> "Manicure & pedicure"
                else -> "Barbearia"
            }
        }

        private fun businessEmoji(type: String): String {
            return when (type.lowercase()) {
                "salao_beleza" -> ""
                "clinica_estetica" -> ""
                "manicure_pedicure" -> ""
                else -> ""
            }
        }
    }
}
