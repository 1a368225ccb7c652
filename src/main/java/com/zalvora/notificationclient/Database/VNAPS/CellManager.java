/*
 * Holds the ORMLite DAOs for four cell types and for Wi-Fi info, and writes new rows through them.
 * The constructor fetches all five DAOs from the shared DatabaseHelper, each in its own try block,
 * so one failure leaves only that field null while the rest still load. Each create method inserts
 * one object and logs an SQLException instead of throwing it, so callers cannot tell whether the
 * row was stored.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Log;

import java.sql.SQLException;

public class CellManager {
    private DatabaseHelper dbhelper;

    private Dao<WifiInfoDatabase, Integer> wifiInfoDao;
    private Dao<CellCdma, Integer> cdmaDao;
    private Dao<CellWcdma, Integer> wcdmaDao;
    private Dao<CellGsm, Integer> gsmDao;
    private Dao<CellLte, Integer> lteDao;

    public CellManager(Context context) {
        dbhelper = DatabaseHelper.getHelper(context);
        initLteDao();
        initGsmDao();
        initWcdmaDao();
        initCdmaDao();
        initWifiInfoDao();
    }

    /**
     * Like the other init methods, a failure sets the field to null and is logged at debug level
     * only, and construction still completes.
     */
    private void initWifiInfoDao() {
        try {
            wifiInfoDao = dbhelper.getWifiInfoDao();
        } catch (SQLException ex) {
            wifiInfoDao = null;
            Log.d("CellManager", "Exception creating CellManager wifiInfoDao: " + ex.toString());
        }
    }

    private void initCdmaDao() {
        try {
            cdmaDao = dbhelper.getCdmaDao();
        } catch (SQLException ex) {
            cdmaDao = null;
            Log.d("CellManager", "Exception creating CellManager cdmaDao: " + ex.toString());
        }
    }

    /**
     * This method catches any Exception, as does initLteDao, while the other three init methods
     * catch only SQLException.
     */
    private void initWcdmaDao() {
        try {
            wcdmaDao = dbhelper.getWcdmaDao();
        } catch (Exception ex) {
            wcdmaDao = null;
            Log.d("CellManager", "Exception creating CellManager wcdmaDao: " + ex.toString());
        }
    }

    private void initGsmDao() {
        try {
            gsmDao = dbhelper.getGsmDao();
        } catch (SQLException ex) {
            gsmDao = null;
            Log.d("CellManager", "Exception creating CellManager gsmDao: " + ex.toString());
        }
    }

    private void initLteDao() {
        try {
            lteDao = dbhelper.getLteDao();
        } catch (Exception ex) {
            lteDao = null;
            Log.d("CellManager", "Exception creating CellManager lteDao: " + ex.toString());
        }
    }

    /**
     * On success ORMLite fills in the generated id of newGsmCell; on failure the error is logged
     * and the object is left unsaved.
     */
    public void createGsmCell(CellGsm newGsmCell) {
        try {
            gsmDao.create(newGsmCell);
        } catch (SQLException ex) {
            Log.e("CellManager", "Exception creating gsm record", ex);
        }
    }

    public void createCdmaCell(CellCdma newCdmaCell) {
        try {
            cdmaDao.create(newCdmaCell);
        } catch (SQLException ex) {
            Log.e("CellManager", "Exception creating cdma record", ex);
        }
    }

    public void createWcdmaCell(CellWcdma newWcdmaCell) {
        try {
            wcdmaDao.create(newWcdmaCell);
        } catch (SQLException ex) {
            Log.e("CellManager", "Exception creating wcdma record", ex);
        }
    }

    public void createLteCell(CellLte newLteCell) {
        try {
            lteDao.create(newLteCell);
        } catch (SQLException ex) {
            Log.e("CellManager", "Exception creating lte record", ex);
        }
    }

    public void createWifiInfo(WifiInfoDatabase newWifiInfo) {
        try {
            // The empty collection is attached before create, so the field named by this constant
            // is non-null once the row exists.
            wifiInfoDao.assignEmptyForeignCollection(newWifiInfo, WifiInfoDatabase.VISIBLESSIDS_FIELD_NEW);
            wifiInfoDao.create(newWifiInfo);
        } catch (SQLException ex) {
            Log.e("CellManager", "Exception creating WIFI INFO record", ex);
        }
    }
}
