/*
 * Opens the app's single SQLite database through ORMLite, builds the entity tables when the file
 * has no schema yet, migrates older schema versions on upgrade, and hands out one lazily built DAO
 * per entity. Callers get the one shared instance from getHelper and then ask it for the DAO of
 * the entity they need. Each getter builds its DAO on first use and returns the cached one after
 * that. onUpgrade drops or alters tables according to the stored version and finishes by calling
 * onCreate, so onCreate has to cope with tables that still exist from before.
 */
package com.zalvora.notificationclient.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalvora.notificationclient.Database.Alerts.Alert;
import com.zalvora.notificationclient.Database.Alerts.PreviousAlert;
import com.zalvora.notificationclient.Database.Community.Communities;
import com.zalvora.notificationclient.Database.Community.CommunityCategories;
import com.zalvora.notificationclient.Database.Community.CommunityFeedItems;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.Database.Community.FeedCategoryMapping;
import com.zalvora.notificationclient.Database.Community.FeedCommunityMapping;
import com.zalvora.notificationclient.Database.Team.TeamMateLocation;
import com.zalvora.notificationclient.Database.Team.TeamMemberTeamMapping;
import com.zalvora.notificationclient.Database.Team.Teams;
import com.zalvora.notificationclient.Database.Team.TeamsDepartments;
import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Database.VNAPS.CellCdma;
import com.zalvora.notificationclient.Database.VNAPS.CellGsm;
import com.zalvora.notificationclient.Database.VNAPS.CellLte;
import com.zalvora.notificationclient.Database.VNAPS.CellWcdma;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTResult;
import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.NLog;
import com.zalvora.notificationclient.NotificationSyncService;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Name of the SQLite file the platform opens or creates; changing it makes the app start on a
	 * new, empty database.
	 */
	private static final String DATABASE_FILE = "NotificationClient.db";
	/**
	 * Schema version written into the database; when a device holds a lower number, the platform
	 * calls onUpgrade with the old value and this one, and every threshold tested there is at or
	 * below 16.
	 */
	private static final int DATABASE_VERSION = 16;
	/**
	 * Cached DAOs, each null until its getter first calls getDao; the VNAPS fields below start
	 * null by field default.
	 */
	private Dao<Alert, Integer> alertDao = null;
	private Dao<PreviousAlert,Integer> prevAlertDao = null;
	private Dao<SiteLocation,Integer> siteLocDao = null;
    private Dao<TeamMateLocation,Integer> teammateLocDao = null;
    private Dao<Teams,Integer> teamsDao = null;
    private Dao<TeamMemberTeamMapping,Integer> teamMemberTeamMappingDao = null;
    private Dao<TeamsDepartments,Integer> departmentsDao = null;
	private Dao<Stats, Integer> statsDao = null;

    private Dao<Communities,Integer> communitiesDao = null;
    private Dao<CommunityFeeds,Integer> feedsDao = null;
    private Dao<CommunityCategories,Integer> categoriesDao = null;
    private Dao<FeedCommunityMapping,Integer> feedCommunityDao = null;
    private Dao<FeedCategoryMapping,Integer> feedCategoryDao = null;
    private Dao<CommunityFeedItems,Integer> feedItemsDao = null;
    private Dao<Campaign,Integer> campaignDao = null;
    private Dao<CampaignResult,Integer> campaignResultDao = null;

    // VNAPS
    private Dao<CellLte, Integer> lteCellDao;
    private Dao<CellGsm, Integer> gsmCellDao;
    private Dao<CellWcdma, Integer> wcdmaCellDao;
    private Dao<CellCdma, Integer> cdmaCellDao;
    private Dao<SSTCampaign, Integer> sstCampaignDao;
    private Dao<SSTResult, Integer> SSTResultDao;
    private Dao<WifiInfoDatabase, Integer> wifiInfoDao;

	/* Singleton instance */
	private static DatabaseHelper instance;

	
	/**
	 * Private so every caller goes through getHelper and shares one open database.
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_FILE, null, DATABASE_VERSION);
	}

	/**
	 * Returns the db adapter singleton object.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		// Synchronized so two threads asking at once cannot both build a helper; the context from
		// the first call is the one kept, and contexts passed later are ignored.
		if (instance == null)
			instance = new DatabaseHelper(context);

		return instance;
	}

	/**
	 * Runs when the file has no schema yet, and again at the end of every onUpgrade. The first
	 * four tables use createTable, which fails if the table already exists, so onUpgrade drops
	 * those four on every upgrade. The rest use createTableIfNotExists, so tables that onUpgrade
	 * kept or altered are left as they are, while dropped ones are rebuilt from their current
	 * class definitions.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			NLog.d(NotificationSyncService.getContext(), "Database onCreate");
			TableUtils.createTable(connectionSource, Alert.class);
			TableUtils.createTable(connectionSource, PreviousAlert.class);
			TableUtils.createTable(connectionSource, SiteLocation.class);
			TableUtils.createTable(connectionSource, Stats.class);
            TableUtils.createTableIfNotExists(connectionSource, TeamsDepartments.class);
            TableUtils.createTableIfNotExists(connectionSource, TeamMateLocation.class);
            TableUtils.createTableIfNotExists(connectionSource, TeamMemberTeamMapping.class);
            TableUtils.createTableIfNotExists(connectionSource, Teams.class);
            TableUtils.createTableIfNotExists(connectionSource, Campaign.class);
            TableUtils.createTableIfNotExists(connectionSource, CampaignResult.class);
            // VNAPS
            TableUtils.createTableIfNotExists(connectionSource, SSTCampaign.class);
            TableUtils.createTableIfNotExists(connectionSource, SSTResult.class);
            TableUtils.createTableIfNotExists(connectionSource, CellCdma.class);
            TableUtils.createTableIfNotExists(connectionSource, CellWcdma.class);
            TableUtils.createTableIfNotExists(connectionSource, CellGsm.class);
            TableUtils.createTableIfNotExists(connectionSource, CellLte.class);
            TableUtils.createTableIfNotExists(connectionSource, Communities.class);
            TableUtils.createTableIfNotExists(connectionSource, CommunityFeeds.class);
            TableUtils.createTableIfNotExists(connectionSource, CommunityCategories.class);
            TableUtils.createTableIfNotExists(connectionSource, FeedCommunityMapping.class);
            TableUtils.createTableIfNotExists(connectionSource, FeedCategoryMapping.class);
            TableUtils.createTableIfNotExists(connectionSource, CommunityFeedItems.class);
            TableUtils.createTableIfNotExists(connectionSource, WifiInfoDatabase.class);

		} catch (SQLException e) {
			// onCreate cannot declare SQLException, so the error is wrapped and rethrown; the open
			// then fails and the platform's surrounding transaction is not committed.
			NLog.e(NotificationSyncService.getContext(), "Can't create database: "+e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Migrates in steps: each block covers stored versions below a threshold, so a device several
	 * versions behind runs every block that applies. Example with oldVersion 9: the four base
	 * tables are dropped and the below-8 block is skipped. Four columns are added to
	 * communityfeeditems, private_feed is added, and the campaign, cell and team tables are
	 * dropped. Then required is added and WifiInfoDatabase is created. The blocks bounded at 15
	 * and 16 are skipped, and onCreate rebuilds everything that was dropped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {

            Log.d("NotificationClient-DBUpgrade", "Database upgrade from "+oldVersion + " to " + newVersion);

            // Alerts, previous alerts, site locations and stats are discarded on any upgrade
            // because onCreate recreates them with createTable, which would fail if they were
            // still there; the true flag ignores errors such as a table that is already missing.
            TableUtils.dropTable(connectionSource, Alert.class, true);
            TableUtils.dropTable(connectionSource, PreviousAlert.class, true);
            TableUtils.dropTable(connectionSource, SiteLocation.class, true);
            TableUtils.dropTable(connectionSource, Stats.class, true);

            // A stored version of 1 skips every per-version step, so its remaining tables are kept
            // as they are and onCreate only adds the missing ones.
            if (oldVersion > 1) {
                if (oldVersion < 8) {
                    // Below 8 the community tables are dropped outright and rebuilt by onCreate,
                    // which is why the later column additions to communityfeeds require oldVersion
                    // 8 or more.
                    TableUtils.dropTable(connectionSource, Communities.class, true);
                    TableUtils.dropTable(connectionSource, CommunityFeeds.class, true);
                    TableUtils.dropTable(connectionSource, CommunityCategories.class, true);
                    TableUtils.dropTable(connectionSource, FeedCommunityMapping.class, true);
                    TableUtils.dropTable(connectionSource, FeedCategoryMapping.class, true);
                }
                if (oldVersion < 10) {
                    Log.d("NotificationClient-DBUpgrade", "Upgrading communityfeeditems, adding twitter information");
                    // SQLite's ALTER TABLE adds a single column per statement, hence four separate
                    // calls.
                    db.execSQL("ALTER TABLE communityfeeditems ADD twitter_screen_name VARCHAR NULL DEFAULT NULL;");
                    db.execSQL("ALTER TABLE communityfeeditems ADD twitter_name VARCHAR NULL DEFAULT NULL;");
                    db.execSQL("ALTER TABLE communityfeeditems ADD twitter_icon VARCHAR NULL DEFAULT NULL;");
                    db.execSQL("ALTER TABLE communityfeeditems ADD uid VARCHAR NULL DEFAULT NULL;");
                }

                if (oldVersion < 11) {
                    Log.d("NotificationClient-DBUpgrade", "Upgrading communityfeeds, adding private_feed information");
                    // Versions 2 to 7 lost communityfeeds above and get it back from onCreate with
                    // this column already present, so altering it here would hit a duplicate
                    // column.
                    if (oldVersion >= 8) {
                        db.execSQL("ALTER TABLE communityfeeds ADD private_feed boolean NOT NULL DEFAULT FALSE;");
                    }

                    // Campaign, SST, cell and team tables from before version 11 are discarded
                    // here and recreated empty by onCreate.
                    TableUtils.dropTable(connectionSource, Campaign.class, true);
                    TableUtils.dropTable(connectionSource, CampaignResult.class, true);
                    TableUtils.dropTable(connectionSource, SSTCampaign.class, true);
                    TableUtils.dropTable(connectionSource, SSTResult.class, true);
                    TableUtils.dropTable(connectionSource, CellLte.class, true);
                    TableUtils.dropTable(connectionSource, CellWcdma.class, true);
                    TableUtils.dropTable(connectionSource, CellCdma.class, true);
                    TableUtils.dropTable(connectionSource, CellGsm.class, true);
                    TableUtils.dropTable(connectionSource, Teams.class, true);
                    TableUtils.dropTable(connectionSource, TeamMateLocation.class, true);
                    TableUtils.dropTable(connectionSource, TeamMemberTeamMapping.class, true);
                    TableUtils.dropTable(connectionSource, TeamsDepartments.class, true);
                }

                // Same reasoning as private_feed: below 8 the table is rebuilt with this column,
                // so only versions 8 to 12 need it added. SQLite needs the non-null default here
                // because existing rows get a value for the new NOT NULL column.
                if (oldVersion < 13 && oldVersion >= 8) {
                    db.execSQL("ALTER TABLE communityfeeds ADD COLUMN required VARCHAR NOT NULL DEFAULT '0';");
                }
                if (oldVersion < 14){
                    // Creates the table from its current class definition for versions below 14,
                    // which is why the belong_to step below applies only from 14 up.
                    TableUtils.createTableIfNotExists(connectionSource, WifiInfoDatabase.class);
                }

                // Below 11 these tables were dropped and come back with the column, so only
                // versions 11 to 14 alter them. Example: oldVersion 12 adds tcp_up_speed to
                // sstresult and campaignresult, while oldVersion 10 skips this block.
                if (oldVersion < 15 && oldVersion >= 11) {
                    // add additional columns
                    db.execSQL("ALTER TABLE sstresult ADD COLUMN tcp_up_speed LONG NULL DEFAULT '-1'");
                    db.execSQL("ALTER TABLE campaignresult ADD COLUMN tcp_up_speed LONG NULL DEFAULT '-1'");
                }

                // Versions 14 and 15 already hold WifiInfoDatabase from an earlier definition, so
                // belong_to is added here; below 14 the table was just created above with its
                // current columns.
                if (oldVersion < 16 && oldVersion >= 14){
                    db.execSQL("ALTER TABLE WifiInfoDatabase ADD COLUMN belong_to INT NULL");
                }

            }

			// Recreates every table dropped above and creates any table that is still missing.
			onCreate(db, connectionSource);
		} catch (SQLException e) {
            Log.e("NotificationClient-DBUpgrade", e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lazy getter: getDao is called only the first time, and the result is cached on the helper.
	 * The getters below follow the same pattern.
	 */
	public Dao<Alert, Integer> getAlertDao() throws SQLException {
		if (alertDao == null) {
			alertDao = getDao(Alert.class);
		}
		return alertDao;
	}
	
	public Dao<PreviousAlert, Integer> getPrevAlertDao() throws SQLException {
		if (prevAlertDao == null) {
			prevAlertDao = getDao(PreviousAlert.class);
		}
		return prevAlertDao;
	}
	
	/**
	 * Package-private, so only code in this package, such as StoreLocationsProcessor, gets the
	 * site-location DAO.
	 */
	Dao<SiteLocation, Integer> getSiteLocationDao() throws SQLException {
		if (siteLocDao == null) {
			siteLocDao = getDao(SiteLocation.class);
		}
		return siteLocDao;
	}

    public Dao<TeamMateLocation, Integer> getTeamMateLocationDao() throws SQLException {
        if (teammateLocDao == null) {
            teammateLocDao = getDao(TeamMateLocation.class);
        }
        return teammateLocDao;
    }

    public Dao<Teams, Integer> getTeamsDao() throws SQLException {
        if (teamsDao == null) {
            teamsDao = getDao(Teams.class);
        }
        return teamsDao;
    }

    public Dao<TeamMemberTeamMapping, Integer> getTeamMemberTeamMappingDao() throws SQLException {
        if (teamMemberTeamMappingDao == null) {
            teamMemberTeamMappingDao = getDao(TeamMemberTeamMapping.class);
        }
        return teamMemberTeamMappingDao;
    }

    public Dao<TeamsDepartments, Integer> getTeamDepartmentsDao() throws SQLException {
        if (departmentsDao == null) {
            departmentsDao = getDao(TeamsDepartments.class);
        }
        return departmentsDao;
    }
	
	public Dao<Stats, Integer> getStatsDao() throws SQLException {
		if (statsDao == null) {
			statsDao = getDao(Stats.class);
		}
		return statsDao;
	}

    public Dao<Communities, Integer> getCommunitiesDao() throws SQLException {
        if (communitiesDao == null) {
            communitiesDao = getDao(Communities.class);
        }
        return communitiesDao;
    }

    public Dao<CommunityFeeds, Integer> getCommunityFeedsDao() throws SQLException {
        if (feedsDao == null) {
            feedsDao = getDao(CommunityFeeds.class);
        }
        return feedsDao;
    }

    public Dao<CommunityCategories, Integer> getCommunityCategoriesDao() throws SQLException {
        if (categoriesDao == null) {
            categoriesDao = getDao(CommunityCategories.class);
        }
        return categoriesDao;
    }

    public Dao<FeedCommunityMapping, Integer> getFeedCommunityMappingDao() throws SQLException {
        if (feedCommunityDao == null) {
            feedCommunityDao = getDao(FeedCommunityMapping.class);
        }
        return feedCommunityDao;
    }

    public Dao<FeedCategoryMapping, Integer> getFeedCategoryMappingDao() throws SQLException {
        if (feedCategoryDao == null) {
            feedCategoryDao = getDao(FeedCategoryMapping.class);
        }
        return feedCategoryDao;
    }

    public Dao<CommunityFeedItems, Integer> getCommunityFeedItemsDao() throws SQLException {
        if (feedItemsDao == null) {
            feedItemsDao = getDao(CommunityFeedItems.class);
        }
        return feedItemsDao;
    }

    public Dao<Campaign, Integer> getCampaignDao() throws SQLException {
        if (campaignDao == null) {
            campaignDao = getDao(Campaign.class);
        }
        return campaignDao;
    }

    public Dao<CampaignResult, Integer> getCampaignResultDao() throws SQLException {
        if (campaignResultDao == null) {
            campaignResultDao = getDao(CampaignResult.class);
        }
        return campaignResultDao;
    }

	/**
	 * Closes the helper's connection source and clears the cached alert DAO, so a later
	 * getAlertDao call asks getDao again.
	 */
	@Override
	public void close() {
		super.close();
		alertDao = null;
	}

	public Dao<CellLte, Integer> getLteDao() throws SQLException{
		if (lteCellDao == null){
			lteCellDao = getDao(CellLte.class);
		}
		return lteCellDao;
	}

	public Dao<CellGsm, Integer> getGsmDao() throws SQLException{
		if (gsmCellDao == null){
			gsmCellDao = getDao(CellGsm.class);
		}
		return gsmCellDao;
	}

	public Dao<CellWcdma, Integer> getWcdmaDao() throws SQLException{
		if (wcdmaCellDao == null){
			wcdmaCellDao = getDao(CellWcdma.class);
		}
		return wcdmaCellDao;
	}

	public Dao<CellCdma, Integer> getCdmaDao() throws SQLException{
		if (cdmaCellDao == null){
			cdmaCellDao = getDao(CellCdma.class);
		}
		return cdmaCellDao;
	}

	public Dao<SSTCampaign, Integer> getSSTCampaignDao() throws SQLException{
		if (sstCampaignDao == null){
			sstCampaignDao = getDao(SSTCampaign.class);
		}
		return sstCampaignDao;
	}

	public Dao<SSTResult, Integer> getSSTResultDao() throws SQLException{
		if (SSTResultDao == null){
			SSTResultDao = getDao(SSTResult.class);
		}
		return SSTResultDao;
	}

	public Dao<WifiInfoDatabase, Integer> getWifiInfoDao() throws SQLException{
		if (wifiInfoDao == null){
			wifiInfoDao = getDao(WifiInfoDatabase.class);
		}
		return wifiInfoDao;
	}
}
