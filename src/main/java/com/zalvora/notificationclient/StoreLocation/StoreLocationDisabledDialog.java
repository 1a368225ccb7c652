package com.zalvora.notificationclient.StoreLocation;

import com.zalvora.notificationclient.LocationDisabledDialog;

/**
 * Started by the store and team maps when there is no location fix: the same alert as
 * LocationDisabledDialog.
 */
public class StoreLocationDisabledDialog extends LocationDisabledDialog {
}
