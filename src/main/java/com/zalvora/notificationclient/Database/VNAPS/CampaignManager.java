/*
 * Wraps two ORMLite DAOs, one for campaigns and one for their results, behind methods that catch
 * SQLException, log it and return null, zero or nothing instead. Both DAOs come from
 * DatabaseHelper once, in the constructor, and every method shares them. Creating a campaign keeps
 * only the ten newest campaign rows and deletes the results of older ones first. Creating a result
 * may delete one result once its campaign holds more than MAX_SHOWN_RESULTS. Reads return
 * newest-first lists, single rows by key, counts and the results whose upload flag is still false.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CampaignManager
{
    private Dao<Campaign, Integer>       camDao;
    private Dao<CampaignResult, Integer> campaignResultDao;

    /**
     * Threshold checked in createCampaignResult: when a campaign's result count goes above this,
     * one result is deleted.
     */
    private static int MAX_SHOWN_RESULTS = 2500;

    /**
     * Obtains both DAOs. If either lookup throws, that DAO field is set to null and the failure is
     * only logged. The first catch takes any Exception, the second only SQLException.
     */
    public CampaignManager(Context context) {
        DatabaseHelper dbhelper = DatabaseHelper.getHelper(context);

        try {
            camDao = dbhelper.getCampaignDao();
        }
        catch (Exception e) {
            Log.d("Campaign", "Exception creating StoreLCampaignProcessor campaignDao: " + e.toString());
            camDao = null;
        }

        try {
            campaignResultDao = dbhelper.getCampaignResultDao();
        }
        catch (java.sql.SQLException e) {
            Log.d("Campaign", "Exception creating StoreLCampaignProcessor campaignResultDao: " + e.toString());
            campaignResultDao = null;
        }
    }


    /**
     * Returns the campaign whose generated id matches. It returns null both when no row matches
     * and when the query fails, so callers cannot tell the two cases apart.
     */
    public Campaign getCampaignById(int id) {
        Campaign campaign;

        try {
            QueryBuilder<Campaign, Integer> queryBuilder = camDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq(CampaignBase.ID_FIELD, id);
            PreparedQuery<Campaign> preparedQuery = queryBuilder.prepare();
            campaign = camDao.queryForFirst(preparedQuery);
        }
        catch (SQLException e) {
            Log.e("Campaign", "Exception getting campaign by id", e);
            campaign = null;
        }
        return campaign;
    }

    /**
     * Returns at most ten campaigns sorted by id descending, newest first, or null if the query
     * fails. With three rows stored, the list holds all three.
     */
    public List<Campaign> getLastTenCampaigns()
    {
        QueryBuilder<Campaign, Integer> queryBuilder = camDao.queryBuilder();
        queryBuilder.limit(Long.valueOf(10));
        queryBuilder.orderBy(CampaignBase.ID_FIELD, false);
        List<Campaign> campaignList;

        try {
            PreparedQuery<Campaign> preparedQuery = queryBuilder.prepare();
            campaignList = camDao.query(preparedQuery);
        }
        catch (SQLException e) {
            Log.e("Campaign", "Cant get last ten records", e);
            campaignList = null;
        }
        return campaignList;
    }

    /**
     * Runs a COUNT query over the campaign table. It returns 0 on failure, the same value as for
     * an empty table.
     */
    public long count()
    {
        long result = 0;
        try {
            QueryBuilder<Campaign, Integer> qb;
            qb = camDao.queryBuilder();
            qb.setCountOf(true);
            PreparedQuery<Campaign> preparedQuery;
            preparedQuery = qb.prepare();
            result = camDao.countOf(preparedQuery);
        }
        catch (SQLException e) {
            Log.e("Campaign", "Cannot get number of items from database", e);
        }

        return  result;
    }


    /**
     * Writes the campaign only if isCampaignValid passes, then re-reads it by id so the caller
     * gets the stored state. It returns null if validation or the update fails.
     */
    public Campaign updateCampaign(Campaign campaign)
    {
        Campaign outCampaign = null;
        try {
            if(isCampaignValid(campaign)) {
                camDao.update(campaign);
                outCampaign = getCampaignById(campaign.id);
            }
        }
        catch (SQLException e)
        {
            Log.e("Campaign", "Cannot update campaign", e);
        }

        return outCampaign;
    }

    public void createCampaign(Campaign newCampaign) {
        try {
            if(isCampaignValid(newCampaign)) {
                // Gives the new campaign an empty results collection before the insert, so results
                // can be used afterwards without a refresh.
                camDao.assignEmptyForeignCollection(newCampaign, Campaign.RESULT_FIELD);
                camDao.create(newCampaign);

                // Keeps only the ten newest campaigns. Sorting by id descending and skipping ten
                // leaves the oldest rows: with 13 rows, offset 10 and limit 3 select the three
                // lowest ids.
                long countRecords = camDao.countOf();
                if(countRecords > 10) {
                    QueryBuilder<Campaign, Integer> queryBuilder = camDao.queryBuilder();
                    queryBuilder.orderBy(CampaignBase.ID_FIELD, false);
                    queryBuilder.limit(countRecords-10);
                    queryBuilder.offset(10L);
                    PreparedQuery<Campaign> preparedQuery = queryBuilder.prepare();
                    List<Campaign> campaignList = camDao.query(preparedQuery);
                    for(Campaign c: campaignList) {
                        // Deletes the campaign's results before the campaign row itself, since
                        // each result row points at its campaign.
                        campaignResultDao.delete(c.results);
                        camDao.delete(c);
                    }
                }
            }
        }
		catch (SQLException e) {
        Log.e("Campaign", "Exception creating records for StoreCampaignProcessor", e);
		}
    }

    /**
     * Checks for a null campaign, then a null label, then a null status, and logs only the first
     * failure. Primitive columns need no check.
     */
    private boolean isCampaignValid(Campaign campaign)
    {
        boolean res = false;
        if(campaign == null) {
            Log.e("Campaign", "Saving campaign is null");
        }
        else if(campaign.label == null) {
            Log.e("Campaign", "Campaign label is null");
        }
        else if(campaign.status == null) {
            Log.e("Campaign", "Campaign status is null");
        }
        else {
            res = true;
        }
        return res;
    }

    public void createCampaignResult(CampaignResult campaignResult)
    {
        try {
            // Attaches empty collections for all five child tables before the insert, so they are
            // non-null on the stored object.
            campaignResultDao.assignEmptyForeignCollection(campaignResult, CampaignResult.CDMACELL_FIELD);
            campaignResultDao.assignEmptyForeignCollection(campaignResult, CampaignResult.WCDMACELL_FIELD);
            campaignResultDao.assignEmptyForeignCollection(campaignResult, CampaignResult.LTECELL_FIELD);
            campaignResultDao.assignEmptyForeignCollection(campaignResult, CampaignResult.GSMCELL_FIELD);
            campaignResultDao.assignEmptyForeignCollection(campaignResult, CampaignResult.WIFIINFO_FIELD);
            campaignResultDao.create(campaignResult);

            // Requires campaignResult.campaign to be set. Copying its results collection into a
            // list reads every result row of that campaign just to count them.
            Campaign camp = campaignResult.campaign;
            ArrayList<CampaignResult> cr = new ArrayList<CampaignResult>(camp.results);

            //if all results cnt > 2500 remove the first one
            if (cr.size() > MAX_SHOWN_RESULTS) {
                // At 2501 results one row is removed, which brings the count back to 2500. Each
                // call deletes at most one row: the element at index 0 in the collection's
                // iteration order.
                deleteResult(cr.get(0).id);
            }
        }
        catch (java.sql.SQLException e) {
            Log.e("Campaign", "Exception creating records for StoreCampaignProcessor" + e.toString());
        }
    }


    /**
     * Deletes the result row with the given generated id. A missing id deletes nothing, and
     * failures are only logged.
     */
    private void deleteResult(int id)
    {
        DeleteBuilder<CampaignResult, Integer> deleteBuilder = campaignResultDao.deleteBuilder();
        try {
            Where<CampaignResult, Integer> where = deleteBuilder.where();
            where.eq(CampaignResultBase.ID_FIELD, id);
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            Log.e("Campaign", "Exception while removing campaign result", e);
        }
    }

    /**
     * Counts a campaign's results by loading the campaign and copying its whole results
     * collection. It returns 0 when the id is unknown or the lookup fails.
     */
    public long resultCount(int campaignId)
    {
        long size = 0;
        Campaign camp = getCampaignById(campaignId);
        if (camp != null)  {
            ArrayList<CampaignResult> cr = new ArrayList<CampaignResult>(camp.results);
            size = cr.size();
        }

        return size;
    }

    /**
     * Writes every column of the given result, matched by its id. A failure is only logged.
     */
    public void updateCampaignResult(CampaignResult campaignResult)
    {
        try {
            campaignResultDao.update(campaignResult);
        }
        catch (java.sql.SQLException e) {
            Log.e("Campaign", "Cannot update campaign result", e);
        }
    }

    /**
     * Returns the results of all campaigns whose upload status column is false, or null if the
     * query fails.
     */
    public List<CampaignResult> getUnuploadedFTPoints() {
        QueryBuilder<CampaignResult, Integer> queryBuilder = campaignResultDao.queryBuilder();
        List<CampaignResult> campaignResultList;

        try {
            Where where = queryBuilder.where();
            where.eq(CampaignResult.UPLOAD_STATUS, false);
            PreparedQuery<CampaignResult> preparedQuery = queryBuilder.prepare();
            campaignResultList = campaignResultDao.query(preparedQuery);
        }
        catch (SQLException e) {
            Log.e("Campaign", "Cannot get unuploaded FT data points");
            campaignResultList = null;
        }
        return campaignResultList;
    }


}
