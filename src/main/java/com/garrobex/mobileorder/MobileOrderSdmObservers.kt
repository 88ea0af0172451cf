package com.garrobex.mobileorder

import com.garrobex.mobileorder.sdm.SDMRepository
import kotlinx.coroutines.flow.distinctUntilChanged

// The collectors that startSdmListeners launches in MobileOrder's lifecycle scope; each runs until
// that scope ends.

/** The connected scanners: their number in the main screen, the first one's serial for uploads. */
suspend fun observeSdmStatus(order: MobileOrder) {
    SDMRepository.getConnectedDevices().collect { devices ->
        order.setScanners(devices.size, devices.firstOrNull()?.getDeviceSN() ?: "")
    }
}

/** Each scan goes into the order (or into the browser's page) as a typed item code would. */
suspend fun observeSdmOrders(order: MobileOrder) {
    SDMRepository.getScansFlow().collect { scan -> order.onScan(scan.scan) }
}

/** Scanners connecting and disconnecting are logged. */
suspend fun observeSdmEvents() {
    SDMRepository.getConnectedDevicesCount().distinctUntilChanged().collect { count ->
        MobileOrderApp.gLogger.putt("SDM: %d scanner(s) connected\n", count ?: 0)
    }
}
