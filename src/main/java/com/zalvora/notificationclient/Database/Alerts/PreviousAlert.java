/*
 * Row recording the item id of an alert removed from the Alert table; MessageProcessor adds one on
 * each removal and trims the table to the newest 20 by descending id.
 */
package com.zalvora.notificationclient.Database.Alerts;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Representation for previous alerts which were removed
 * from the Alert table.
 */
@DatabaseTable
public class PreviousAlert {
	
	/**
	 * Public so MessageProcessor can order by it.
	 */
	public static final String ID_FIELD = "id";
	public static final String ITEMID_FIELD = "itemid";
	
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;
	
	@DatabaseField(columnName = ITEMID_FIELD, canBeNull = false)
	public String itemid;
	
	PreviousAlert() {
		// Needed by ORMLite
	}
	
	public PreviousAlert(String itemid) {
		this.itemid = itemid;
	}
	
	@Override
	public boolean equals(Object o) {
		// Matches on item id only, ignoring the generated id, consistent with hashCode below.
		return o != null && o.getClass() == this.getClass() && itemid.equals(((PreviousAlert)o).itemid);
	}
	
	@Override
	public int hashCode() {
		return itemid.hashCode();
	}
}
