/*
 * Immutable value pairing a name with an isVip flag; data class equality compares both fields.
 */
package com.brinelin.vidLight.model

data class FilterModel(val name: String, val isVip: Boolean)
