/*
 * Shows a list of booking history entries, each row with controls to cancel or reschedule the
 * booking. `submitList` swaps in the whole list, and `onBindViewHolder` hands each item and both
 * callbacks to the holder's `bind`. That method fills the text fields, prefills the date and time
 * inputs and wires the buttons. The adapter never changes a booking itself. It passes the item,
 * plus the trimmed date and time text for a reschedule, to the lambdas given at construction.
 */
package com.cytabex.mobile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class MyBookingsAdapter(
    private val onCancel: (BookingHistoryItem) -> Unit,
    private val onReschedule: (BookingHistoryItem, String, String) -> Unit
) : RecyclerView.Adapter<MyBookingsAdapter.MyBookingViewHolder>() {

    private var items: List<BookingHistoryItem> = emptyList()

    /**
     * Stores the caller's list reference and redraws every row, since no diff is computed between
     * old and new items.
     */
    fun submitList(newItems: List<BookingHistoryItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyBookingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_booking, parent, false)
        return MyBookingViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyBookingViewHolder, position: Int) {
        holder.bind(items[position], onCancel, onReschedule)
    }

    override fun getItemCount(): Int = items.size

    class MyBookingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.textBookingTitle)
        private val meta: TextView = itemView.findViewById(R.id.textBookingMeta)
        private val status: TextView = itemView.findViewById(R.id.textBookingStatusItem)
        private val location: TextView = itemView.findViewById(R.id.textBookingLocation)
        private val notes: TextView = itemView.findViewById(R.id.textBookingNotes)
        private val dateInput: TextInputEditText = itemView.findViewById(R.id.inputRescheduleDate)
        private val timeInput: TextInputEditText = itemView.findViewById(R.id.inputRescheduleTime)
        private val cancelButton: MaterialButton = itemView.findViewById(R.id.buttonCancelBooking)
        private val rescheduleButton: MaterialButton = itemView.findViewById(R.id.buttonRescheduleBooking)

        fun bind(
            item: BookingHistoryItem,
            onCancel: (BookingHistoryItem) -> Unit,
            onReschedule: (BookingHistoryItem, String, String) -> Unit
        ) {
            title.text = "#${item.id} · ${item.shopName}"
            meta.text = "${item.serviceName} · ${item.bookingDate} às ${item.startTime}" +
                if (item.barberName.isNotBlank()) " · ${item.barberName}" else ""
            status.text = "Status: ${formatStatus(item.status)} · ${item.priceLabel}" + if (item.durationLabel.isNotBlank()) " · ${item.durationLabel}" else ""
            // Blank parts are dropped before joining: city "Recife" with a blank state gives
            // "Recife", and both blank gives the fallback text.
            location.text = listOf(item.city, item.state).filter { it.isNotBlank() }.joinToString(" / ")
                .ifBlank { "Local informado no agendamento" }
            notes.text = item.notes.ifBlank { "Sem observações adicionais." }
            // The inputs start with the booking's current date and time, so pressing reschedule
            // without edits sends the unchanged values.
            dateInput.setText(item.bookingDate)
            timeInput.setText(item.startTime)

            // Visibility is set in both directions because holders are reused, so a row bound
            // after a cancelled one gets its controls back.
            val editable = !item.isCancelled
            cancelButton.visibility = if (editable) View.VISIBLE else View.GONE
            rescheduleButton.visibility = if (editable) View.VISIBLE else View.GONE
            dateInput.visibility = if (editable) View.VISIBLE else View.GONE
            timeInput.visibility = if (editable) View.VISIBLE else View.GONE

            // Listeners are replaced on every bind so a recycled holder's buttons act on the
            // current item, not on a previously bound one.
            cancelButton.setOnClickListener { onCancel(item) }
            rescheduleButton.setOnClickListener {
                // The inputs are read when clicked, not when bound. Null text becomes "", so the
                // callback gets trimmed strings and must do its own checks.
                onReschedule(item, dateInput.text?.toString()?.trim().orEmpty(), timeInput.text?.toString()?.trim().orEmpty())
            }
        }

        /**
         * Known codes match case-insensitively to Portuguese labels. Any other value only gets its
         * first letter capitalized, so "no_show" becomes "No_show".
         */
        private fun formatStatus(status: String): String = when (status.lowercase()) {
            "pending" -> "Pendente"
            "confirmed" -> "Confirmado"
            "completed" -> "Concluído"
            "cancelled" -> "Cancelado"
            else -> status.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
        }
    }
}
