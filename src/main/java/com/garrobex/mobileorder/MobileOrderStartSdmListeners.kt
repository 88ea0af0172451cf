package com.garrobex.mobileorder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs inside the lifecycle-bound scope and starts one collector per SDM stream.
internal fun CoroutineScope.startSdmListeners(order: MobileOrder) {
    // Separate launches let each stream run concurrently instead of waiting in turn.
    launch { observeSdmStatus(order) }
    launch { observeSdmOrders(order) }
    launch { observeSdmEvents() }
}
