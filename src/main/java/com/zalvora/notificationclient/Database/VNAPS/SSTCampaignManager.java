/*
 * Reads and writes SST campaigns and their results through two ORMLite DAOs fetched once in the
 * constructor. New campaigns go through createSSTCampaign, which also prunes the table to the ten
 * newest, deleting each older campaign's results first. Results are created with their five child
 * collections attached, later found by getUnuploadedSSTPoints and saved again through
 * updateSSTResult. Every method logs an SQLException rather than throwing it, and the read methods
 * return null on failure.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Log;

import java.sql.SQLException;
import java.util.List;

public class SSTCampaignManager {

    private Dao<SSTCampaign, Integer> camDao;
    private Dao<SSTResult, Integer> SSTResultDao;

    /**
     * Each DAO is fetched in its own try block, so a failure leaves only that field null.
     */
    public SSTCampaignManager(Context context) {
        DatabaseHelper dbhelper;
        dbhelper = DatabaseHelper.getHelper(context);

        try {
            camDao = dbhelper.getSSTCampaignDao();
        } catch (Exception ex) {
            camDao = null;
            Log.d("SSTCampaign", "Exception creating StoreLCampaignProcessor campaignDao: " + ex.toString());
        }

        try {
            SSTResultDao = dbhelper.getSSTResultDao();
        } catch (SQLException ex) {
            Log.d("SSTCampaign", "Exception creating StoreLCampaignProcessor SSTResultDao: " +
                    ex.toString());
            SSTResultDao = null;
        }
    }

    /**
     * queryForFirst returns null when no campaign has this id, so a null result means either no
     * match or a query error.
     */
    public SSTCampaign getCampaignById(int id) {
        try {
            QueryBuilder<SSTCampaign, Integer> camQb = camDao.queryBuilder();
            camQb.where().eq(CampaignBase.ID_FIELD, id);
            PreparedQuery<SSTCampaign> camPq = camQb.prepare();
            return camDao.queryForFirst(camPq);
        } catch (SQLException e) {
            Log.e("SSTCampaign", "Exception getting SSTCampaign by id", e);
            return null;
        }
    }

    /**
     * Ordering by id descending with a limit of 10 returns the ten highest ids, newest first; with
     * fewer rows the list is shorter.
     */
    public List<SSTCampaign> getLastTenCampaigns() {
        QueryBuilder<SSTCampaign, Integer> campaignQb = camDao.queryBuilder();
        campaignQb.limit(10L);
        campaignQb.orderBy(CampaignBase.ID_FIELD, false);
        try {
            return camDao.query(campaignQb.prepare());
        } catch (SQLException ex) {
            Log.e("SSTCampaign", "Cant get last ten records", ex);
            return null;
        }
    }

    /**
     * The row is read again after the update, so the returned object reflects what the database
     * now holds, including auto-refreshed foreign fields. The method returns null if the update
     * fails or the row is gone.
     */
    public SSTCampaign updateCampaign(SSTCampaign campaign) {
        try {
            camDao.update(campaign);
            return getCampaignById(campaign.id);
        } catch (SQLException ex) {
            Log.e("SSTCampaign", "Cannot update SSTCampaign", ex);
            return null;
        }
    }

    public void createSSTCampaign(SSTCampaign newSSTCampaign) {
        try {
            // The empty results collection is attached before create, so the caller's object has a
            // non-null results field once the row exists.
            camDao.assignEmptyForeignCollection(newSSTCampaign, SSTCampaign.RESULT_FIELD);
            camDao.create(newSSTCampaign);

            // Keep only the ten newest campaigns, deleting older ones with their results
            long cam_count = camDao.countOf();
            // For example, with 13 rows, sorting by id descending and skipping the first 10
            // selects the remaining 3, which are the lowest ids, for deletion.
            if (cam_count > 10) {
                QueryBuilder<SSTCampaign, Integer> camqb = camDao.queryBuilder();
                camqb.orderBy(CampaignBase.ID_FIELD, false);
                camqb.limit(cam_count - 10L);
                camqb.offset(10L);
                List<SSTCampaign> campaigns_to_delete = camDao.query(camqb.prepare());
                for (SSTCampaign camp: campaigns_to_delete) {
                    // Results are deleted before their campaign, so no result row is left pointing
                    // at a removed campaign. An SQLException partway through stops the loop and
                    // leaves the remaining older campaigns in place.
                    SSTResultDao.delete(camp.results);
                    camDao.delete(camp);
                }
            }
        } catch (SQLException ex) {
            Log.e("SSTCampaign", "Exception creating records for StoreCampaignProcessor", ex);
        }
    }

    public void createSSTResult(SSTResult sstResult) {
        try {
            // All five child collections are set before create, using the field names from
            // CampaignResultBase.
            SSTResultDao.assignEmptyForeignCollection(sstResult, CampaignResultBase.CDMACELL_FIELD);
            SSTResultDao.assignEmptyForeignCollection(sstResult, CampaignResultBase.WCDMACELL_FIELD);
            SSTResultDao.assignEmptyForeignCollection(sstResult, CampaignResultBase.LTECELL_FIELD);
            SSTResultDao.assignEmptyForeignCollection(sstResult, CampaignResultBase.GSMCELL_FIELD);
            SSTResultDao.assignEmptyForeignCollection(sstResult, CampaignResultBase.WIFIINFO_FIELD);
            SSTResultDao.create(sstResult);
        } catch (SQLException ex) {
            // Only the exception text is logged, appended to the message, without the stack trace.
            Log.e("SSTCampaign", "Exception creating records for StoreCampaignProcessor" + ex.toString());
        }
    }

    public List<SSTResult> getUnuploadedSSTPoints() {
        QueryBuilder<SSTResult, Integer> qb = SSTResultDao.queryBuilder();
        try {
            // Only results not yet uploaded that also have a location. The column name contains a
            // space, so it comes from the constant.
            qb.where().eq(SSTResult.UPLOAD_STATUS, false).and().eq(SSTResult.HASLOCATION_FIELD, true);
            PreparedQuery<SSTResult> pq = qb.prepare();
            // This returns an empty list when every located result has already been uploaded, and
            // null only on a query error.
            return SSTResultDao.query(pq);
        } catch (SQLException e) {
            Log.e("SSTCampaign", "Cannot get unuploaded SST data points");
            return null;
        }

    }

    /**
     * Updates the row with the same id; a failure is only logged, so the caller gets no signal.
     */
    public void updateSSTResult(SSTResult result) {
        try {
            SSTResultDao.update(result);

        } catch (SQLException e) {
            Log.e("SSTCampaign", "Cannot update SSTCampaign result", e);
        }
    }
}
