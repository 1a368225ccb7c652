/*
 * Replaces the stored site locations with the contents of a CSV stream and offers simple lookups
 * over them. The constructor takes the site DAO from the shared DatabaseHelper. parseIncomingCsv
 * deletes every existing row, then turns each record after the header into a SiteLocation and
 * inserts it. Failures are logged and swallowed throughout, so callers see null results or missing
 * rows rather than exceptions.
 */
package com.zalvora.notificationclient.Database;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalvora.notificationclient.NLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StoreLocationsProcessor {
	
	private Dao<SiteLocation, Integer> siteDao;
	private Context context;
	
	public StoreLocationsProcessor(Context c) {
		context = c;
		DatabaseHelper dbhelper = DatabaseHelper.getHelper(context);
        try {
			siteDao = dbhelper.getSiteLocationDao();
		} catch (Exception e) {
			NLog.d(context, "Exception creating StoreLocationsProcessor dao: "+e.toString());
			siteDao = null;
		}
	}

	/**
	 * Returns null, not an empty list, when the query fails.
	 */
	public List<SiteLocation> getLocations() {
		List<SiteLocation> locations = null;
		try {
			locations = siteDao.queryForAll();
		} catch (Exception e) {
			NLog.d(context, "Exception fetching alerts for SiteLocationsProcessor: "+e.toString());
		}
		return locations;
	}
	
	/**
	 * Returns null when no row has that id or when the query fails.
	 */
	public SiteLocation getById(int loc_id) {
		SiteLocation sl = null;
		
		try {
			/* new QueryBuilder */
			QueryBuilder<SiteLocation, Integer> qb = siteDao.queryBuilder();
			qb.where().eq(SiteLocation.ID_FIELD, loc_id); 
			PreparedQuery<SiteLocation> pq = qb.prepare();
			sl = siteDao.queryForFirst(pq);
		 } catch (Exception e) {
			NLog.e(context, "Exception getting location by id: "+e.toString());
		 }
		
		return sl;
	}
	
	/**
	 * Looks the row up again by id and then deletes it by object.
	 */
	private void removeById(int loc_id) {
		SiteLocation sl = getById(loc_id);
		try {
			siteDao.delete(sl);
		} catch (Exception e) {
			NLog.e(context, "Exception deleting location: "+e.toString());
		}
	}
	
	/**
	 * Clear all stored site locations from the DB.
	 */
	private void clearLocations() {
		List<SiteLocation> locations = getLocations();
		if (locations == null)
			return;

		// Deletes one row at a time, with one lookup and one delete per location.
		for (SiteLocation thisLocation: locations) {
			/* Remove this location */
			removeById(thisLocation.id);
		}
	}
	
	private void createLocation(SiteLocation newLocation) {
		try {
			siteDao.create(newLocation);
		} catch (Exception e) {
			NLog.e(context, "Exception creating records for SiteLocationsProcessor: "+e.toString());
		}
	}
	
	public void parseIncomingCsv(InputStream csvStream) {
		
		// InputStreamReader decodes with the platform's default charset. The stored rows are
		// cleared before reading starts, so a stream that fails or holds no valid rows leaves the
		// table empty.
		BufferedReader csvR = new BufferedReader(new InputStreamReader(csvStream));
		CSVReader readerActual = new CSVReader(csvR);
		
		/* First, we clear out the current sites */
		clearLocations();
		
        try {
			readerActual.readNext();  // skip the header row

			String[] nextRecord;
			while ((nextRecord = readerActual.readNext()) != null) {
				// Each record needs at least 15 columns in this order: latitude, longitude, name,
				// address, city, state, zip, phone, then Monday to Sunday hours; extra columns are
				// ignored. A short row throws ArrayIndexOutOfBoundsException and a non-numeric
				// coordinate throws NumberFormatException. Either one is logged, and only that row
				// is skipped.
				try {
                NLog.d(context,"Creating location for '"+nextRecord[2]+"'");
					SiteLocation sl = new SiteLocation(Double.parseDouble(nextRecord[0]), Double.parseDouble(nextRecord[1]), nextRecord[2],
							nextRecord[3], nextRecord[4], nextRecord[5], nextRecord[6], nextRecord[7], nextRecord[8], nextRecord[9], nextRecord[10], nextRecord[11], nextRecord[12], nextRecord[13], nextRecord[14]);
					createLocation(sl);
				} catch (Exception e) {
					NLog.e(context, "Exception parsing site location: "+e.toString());
				}
            }
		} catch (IOException e) {
			// An I/O error stops the import, and rows already inserted stay in the table.
			NLog.e(context, "IOException parsing csv stream: "+e.toString());
		}
	}
}
