/*
 * Maps one store record to an ORMLite table: each public field is a NOT NULL column named by the
 * constants, and the database generates the id on insert. The public constructor fills every
 * column and reformats the phone number, while the package-private one lets ORMLite build the rows
 * it reads back. equals and hashCode look only at the name, so two rows with the same name but
 * different ids or addresses compare equal.
 */
package com.zalvora.notificationclient.Database;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

/**
 * No table name is given, so ORMLite derives it from the class name.
 */
@DatabaseTable
public class SiteLocation {
	
    /**
     * Public because StoreLocationsProcessor builds its lookup-by-id query on this column name.
     */
    public static final String ID_FIELD           = "id";
	private static final String NAME_FIELD        = "store_name";
	private static final String ADDRESS_FIELD     = "store_address";
	private static final String CITY_FIELD        = "store_city";
	private static final String STATE_FIELD       = "store_state";
	private static final String ZIP_FIELD         = "store_zip";
	private static final String LAT_FIELD         = "latitude";
	private static final String LON_FIELD         = "longitude";
	private static final String PHONE_FIELD       = "store_phone";
	private static final String MON_FIELD = "monday_hours";
	private static final String TUE_FIELD = "tuesday_hours";
	private static final String WED_FIELD = "wednesday_hours";
	private static final String THR_FIELD = "thursday_hours";
	private static final String FRI_FIELD = "friday_hours";
	private static final String SAT_FIELD = "saturday_hours";
	private static final String SUN_FIELD = "sunday_hours";
	  
	/**
	 * Set by the database when the row is created; ORMLite writes the generated value back into
	 * the object after create.
	 */
	@DatabaseField(generatedId = true, columnName = ID_FIELD)
	public int id;
	
	/**
	 * canBeNull false makes each column NOT NULL, so creating a row with any null string field
	 * fails in the database.
	 */
	@DatabaseField(canBeNull = false, columnName = LAT_FIELD)
    public double latitude;
	
	@DatabaseField(canBeNull = false, columnName = LON_FIELD)
    public double longitude;
	
	@DatabaseField(canBeNull = false, columnName = NAME_FIELD)
    public String name;
	
	@DatabaseField(canBeNull = false, columnName = ADDRESS_FIELD)
    public String address;
	
	@DatabaseField(canBeNull = false, columnName = CITY_FIELD)
    public String city;
	
	@DatabaseField(canBeNull = false, columnName = STATE_FIELD)
    public String state;
	
	@DatabaseField(canBeNull = false, columnName = ZIP_FIELD)
    public String zip;
	
	@DatabaseField(canBeNull = false, columnName = PHONE_FIELD)
    public String phone;
	
    @DatabaseField(canBeNull = false, columnName = MON_FIELD)
    public String monhours;

    @DatabaseField(canBeNull = false, columnName = TUE_FIELD)
    public String tuehours;

    @DatabaseField(canBeNull = false, columnName = WED_FIELD)
    public String wedhours;

    @DatabaseField(canBeNull = false, columnName = THR_FIELD)
    public String thrhours;

    @DatabaseField(canBeNull = false, columnName = FRI_FIELD)
    public String frihours;

    @DatabaseField(canBeNull = false, columnName = SAT_FIELD)
    public String sathours;

    @DatabaseField(canBeNull = false, columnName = SUN_FIELD)
    public String sunhours;


	/**
	 * Lets ORMLite create instances when it reads rows back.
	 */
	SiteLocation() {
	}
	
	/**
	 * Create a new site location object.  All fields are required, since none of the columns
	 * may be null.  The phone number is formatted for the default locale.
	 */
	public SiteLocation(double latitude, double longitude, String name, 
			String address, String city, String state, String zip, String phone, String monhours, String tuehours, String wedhours, String thrhours, String frihours, String sathours, String sunhours){
        
        this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zip = zip;

		// The country-aware overload needs API 21; older devices fall back to the single-argument
		// form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.phone = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
		} else {
			this.phone = PhoneNumberUtils.formatNumber(phone);
		}
		// formatNumber returns null when it cannot format the input, for example a string of
		// letters, so the raw value is stored instead.
		if (this.phone == null) {
			this.phone = phone;
		}
		this.monhours = monhours;
	    this.tuehours = tuehours;
        this.wedhours = wedhours;
        this.thrhours = thrhours;
		this.frihours = frihours;
		this.sathours = sathours;
		this.sunhours = sunhours;
			
	}
	
	/**
	 * Matches hashCode, since both depend only on name; the getClass check means a subclass
	 * instance never equals a SiteLocation.
	 */
	@Override
	public boolean equals(Object o) {
		/* Locations are compared on the name field only */
		return ((o != null) &&
				(o.getClass() == this.getClass()) &&
				(this.name.equals(((SiteLocation)o).name)));
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0.
		return (name != null) ? name.hashCode() : 0;
	}
}
