/*
 * Holds one booking record as an immutable value, with price and duration kept as label strings.
 */
package com.cytabex.mobile

data class BookingHistoryItem(
    val id: Int,
    val status: String,
    val shopName: String,
    val serviceName: String,
    val bookingDate: String,
    val startTime: String,
    val barberName: String,
    val city: String,
    val state: String,
    val notes: String,
    val priceLabel: String,
    val durationLabel: String
) {
    /**
     * Compares case-insensitively, so "CANCELLED" also counts; any other status gives false.
     */
    val isCancelled: Boolean
        get() = status.lowercase() == "cancelled"
}
