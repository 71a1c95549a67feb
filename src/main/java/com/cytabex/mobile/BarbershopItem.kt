/*
 * Holds one shop listing as an immutable value, keeping price, rating and distance as strings.
 */
package com.cytabex.mobile

/**
 * The first nine fields are required; the rest have defaults, and tenantPlan defaults to
 * "standard".
 */
data class BarbershopItem(
    val id: Int,
    val tenantId: Int,
    val name: String,
    val businessType: String,
    val city: String,
    val state: String,
    val minPrice: String,
    val ratingAvg: String,
    val reviewHighlight: String,
    val description: String = "",
    val address: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val reviewsCount: Int = 0,
    val distanceKm: String = "",
    val tenantPlan: String = "standard"
)
