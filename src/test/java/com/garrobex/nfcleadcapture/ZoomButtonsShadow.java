package com.garrobex.nfcleadcapture;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/** Android builds a ZoomButtonsController with its zoom controls, as the grid's Scroll view uses them; Robolectric's own shadow leaves them out. */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow {
}
