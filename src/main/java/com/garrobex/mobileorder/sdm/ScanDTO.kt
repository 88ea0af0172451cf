/*
 * Immutable data class grouping a scan string with btAddr, antenna and rssi; equality compares all
 * four.
 */
package com.garrobex.mobileorder.sdm

data class ScanDTO(
    val scan:String,
    val btAddr:String,
    val antenna:Int,
    val rssi:Int
)
