package com.garrobex.mobileorder;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of ZoomButtonsController skips the constructor, which leaves the zoom
 * controls that Scroll (every GridMagic) sets up null. This empty shadow replaces it, so the
 * platform class runs as on a device. Named in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController {
}
