/*
 * Keeps a local copy of teams, departments, team mate locations and team-to-member mappings in
 * four ORMLite tables, rebuilds each table from server JSON, and answers list and distance queries
 * from them. parseDepartments, parseTeams and parseTeamMateJson each clear what they replace
 * before writing new rows, and the clear and parse steps call reinitialize on the shared
 * TeamsSubscriptionManager so its subscription view follows the tables. Teams are linked to
 * departments by department id while teams are parsed, and mates are linked to teams only through
 * mapping rows. So departments are looked up before teams are created, and a team's mates are
 * reached through its mappings. Subscription state lives in the manager; this class forwards calls
 * to it and adds side effects, such as unsubscribing a team whose row has vanished. Mate lists are
 * ordered nearest first, using the distance stored when the mate was parsed.
 */
package com.zalvora.notificationclient.Database.Team;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.util.Pair;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.LocationHandler;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NLog;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.Team.TeamBrowserFragment;
import com.zalvora.notificationclient.Team.TeamMapLocations;
import com.zalvora.notificationclient.Team.TeamsSubscriptionManager;
import com.zalvora.notificationclient.VNAPS.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsProcessor {
    /**
     * Each DAO is keyed by Integer, but the by-id lookups here filter on the server id column
     * instead of querying by primary key.
     */
    private Dao<TeamsDepartments, Integer> departmentsDao;
    private Dao<Teams, Integer> teamsDao;
    private Dao<TeamMateLocation, Integer> teamMatesDao;
    private Dao<TeamMemberTeamMapping, Integer> teamMembersDao;
    private Context context;
    private TeamsSubscriptionManager teamsSubscriptionManager;

    public TeamsProcessor(Context c) {
        context = c;
        DatabaseHelper dbhelper = DatabaseHelper.getHelper(context);
        try {
            teamsDao = dbhelper.getTeamsDao();
            departmentsDao = dbhelper.getTeamDepartmentsDao();
            teamMatesDao = dbhelper.getTeamMateLocationDao();
            teamMembersDao = dbhelper.getTeamMemberTeamMappingDao();
        } catch (Exception e) {
            NLog.d(context, "Exception creating StoreLocationsProcessor dao: " + e.toString());
            // All four DAOs are set to null together, so a failure on any one of them leaves none
            // usable; calls that reach a DAO inside a try block then only log the resulting
            // exception.
            teamsDao = null;
            departmentsDao = null;
            teamMatesDao = null;
            teamMembersDao = null;
        }

        if (teamsSubscriptionManager == null) {
            teamsSubscriptionManager = new TeamsSubscriptionManager(c, this);
        }

        // The manager receives this processor both through its constructor argument and through
        // this field.
        teamsSubscriptionManager.teamsProcessor = this;

    }

    /**
     * Looks the mate up by server id first, because the DAO deletes by entity; a delete failure is
     * only logged.
     */
    public void removeTeamMateById(int teamMateId) {
        TeamMateLocation tl = getTeamMateById(teamMateId);
        try {
            teamMatesDao.delete(tl);
        } catch (Exception e) {
            NLog.e(context, "Exception deleting location: " + e.toString());
        }
    }

    /**
     * Deletes every stored mate location row one by one. When getAllTeamMates returns null the
     * loop is skipped and reinitialize still runs; a failed delete skips reinitialize, because it
     * sits in the same try.
     */
    private void clearTeamMates() {
        try {
            List<TeamMateLocation> teamMates = getAllTeamMates();
            if (teamMates != null) {
                if (teamMates.size() > 0) {
                    for (TeamMateLocation teamMate : teamMates) {
                        teamMatesDao.delete(teamMate);
                    }
                }
            }
            teamsSubscriptionManager.reinitialize();
        } catch (Exception e) {
            NLog.d(context, "Exception clearing team mate locations: " + e.toString());
        }
    }

    private void createTeamMate(TeamMateLocation newTeamMate) {
        try {
            teamMatesDao.create(newTeamMate);
        } catch (Exception e) {
            NLog.e(context, "Exception creating records for TeamLocationsProcessor: " + e.toString());
        }
    }

    /**
     * Returns one radius from the subscribed mates sorted nearest first: the fifth distance when
     * there are at least five mates, otherwise the furthest one, and 0 when the list is empty or
     * null. For distances 1, 2, 3, 4, 5, 6 the result is 5; for 1, 2, 3 it is 3.
     */
    public double getDistanceFromTeamMates() {
        // getSubscribedTeamMates may start the sync service for stale teams, but the distances
        // used here are the ones already stored.
        List<TeamMateLocation> sortedList = sortTeamMatesByDistance(getSubscribedTeamMates());
        double distance = 0;
        if (sortedList != null && sortedList.size() >= 5) {
            /* Simple and not fancy distance algorithm
                - since all locations are already sorted by distance from closest to furthermost
                  and it does not really matter which exact location is being used for distance
                  calculation we just pick the 5th closest location's distance
             */
            distance = sortedList.get(4).distance;
        } else {
            if (sortedList != null && sortedList.size() > 0) {
                //just pick the most furthermost one
                distance = sortedList.get(sortedList.size() - 1).distance;
            }
        }
        return (distance);
    }

    /**
     * Filters on the team's server id column and returns the first match, or null when no row has
     * that id or the query throws.
     */
    private Teams getTeamById(int teamId) {
        Teams teams = null;
        try {
            QueryBuilder<Teams, Integer> qb;
            qb = teamsDao.queryBuilder();
            qb.where().eq(Teams.SERVERID_FIELD, teamId);
            PreparedQuery<Teams> pq = qb.prepare();
            teams = teamsDao.queryForFirst(pq);
        } catch (Exception e) {
            NLog.e(context, "Exception getting location by id: " + e.toString());
        }
        return (teams);
    }

    /**
     * Resolves the server id to a row before deleting, because the DAO deletes by entity; any
     * exception from the delete is only logged.
     */
    private void removeTeamById(int teamId) {
        Teams team = getTeamById(teamId);
        try {
            teamsDao.delete(team);
        } catch (Exception e) {
            NLog.e(context, "Exception deleting Team: " + e.toString());
        }

    }

    /**
     * Maps server id to team for enabled teams only, since it builds on getTeams, and returns an
     * empty map rather than null when the query fails. If a server id repeats, the last row read
     * wins.
     */
    public HashMap<Integer, Teams> getAllTeamsMap() {
        HashMap<Integer, Teams> ret = new HashMap<Integer, Teams>();
        List<Teams> list = getTeams();
        if (list != null) {
            for (Teams team : list) {
                ret.put(team.server_id, team);
            }
        }
        return (ret);
    }

    /**
     * Every stored team row is removed, disabled ones included. reinitialize runs even
     * when nothing was removed.
     */
    private void clearTeams() {
        List<Teams> teams = null;
        try {
            teams = teamsDao.queryForAll();
        } catch (Exception e) {
            NLog.d(context, "Exception fetching teams for TeamsProcessor: " + e.toString());
        }
        if (teams != null) {
            if (teams.size() > 0) {
                for (Teams team : teams) {
                    removeTeamById(team.server_id);
                }
            }
        }
        teamsSubscriptionManager.reinitialize();
    }

    /**
     * Exceptions are logged and swallowed, so callers cannot tell whether the row was written.
     */
    private void createTeam(Teams newTeam) {
        try {
            teamsDao.create(newTeam);
        } catch (Exception e) {
            NLog.e(context, "Exception creating records for TeamLocationsProcessor: " + e.toString());
        }
    }

    public void createDepartment(TeamsDepartments department) {
        try {
            departmentsDao.create(department);
        } catch (Exception e) {
            NLog.e(context, "Exception creating records for TeamLocationsProcessor: " + e.toString());
        }
    }

    private void createTeamMemberTeamMapping(TeamMemberTeamMapping teamMemberTeamMapping) {
        try {
            teamMembersDao.create(teamMemberTeamMapping);
        } catch (Exception e) {
            NLog.e(context, "Exception creating records for TeamLocationsProcessor: " + e.toString());
        }
    }

    /**
     * Returns every department row, or null when the query throws; an empty table gives an empty
     * list.
     */
    public List<TeamsDepartments> getDepartments() {
        List<TeamsDepartments> list = null;
        try {
            list = departmentsDao.queryForAll();
        } catch (Exception e) {
            NLog.d(context, "Exception fetching departments for TeamsProcessor: " + e.toString());
            list = null;
        }
        return (list);
    }

    /**
     * Returns null both when no department has this server id and when the query throws, so
     * callers cannot tell the two apart.
     */
    private TeamsDepartments getDepartmentById(int departementId) {
        TeamsDepartments departments = null;
        try {
            QueryBuilder<TeamsDepartments, Integer> f_qb = departmentsDao.queryBuilder();
            f_qb.where().eq(TeamsDepartments.SERVERID_FIELD, departementId);
            PreparedQuery<TeamsDepartments> f_pq = f_qb.prepare();
            departments = departmentsDao.queryForFirst(f_pq);
        } catch (Exception e) {
            NLog.d(context, "Exception getting department by id: " + String.valueOf(departementId));
            departments = null;
        }
        return (departments);
    }

    /**
     * Returns the same mates ordered nearest first, or null if anything throws, including a null
     * input list. Entries that share a server id are all ranked by the smallest distance among
     * them: mates with id 7 at 5.0 and 3.0 both sort as 3.0.
     */
    private List<TeamMateLocation> sortTeamMatesByDistance(List<TeamMateLocation> theseTeamMates) {
        ArrayList<TeamMateWithDistance> sortedSubscribedTeamMates;
        ArrayList<TeamMateLocation> teamMatesActual = null;
        try {
            sortedSubscribedTeamMates = new ArrayList<TeamMateWithDistance>();
            teamMatesActual = new ArrayList<TeamMateLocation>();
            HashMap<Integer, Double> teams_distance_map = new HashMap<Integer, Double>();
            //first populate our map of team members ids and their distance from us
            for (TeamMateLocation m : theseTeamMates) {
                if (!teams_distance_map.containsKey(m.server_id)) {
                    teams_distance_map.put(m.server_id, m.distance);
                } else {
                    // Keeps the minimum: if 5.0 is stored and 3.0 arrives, 3.0 replaces it, while
                    // 8.0 would not.
                    Double curdist = teams_distance_map.get(m.server_id);
                    if (curdist > m.distance) {
                        teams_distance_map.put(m.server_id, m.distance);
                    }
                }
            }
            for (TeamMateLocation teamMate : theseTeamMates) {
                Double distance = 10000.0;
                if (teams_distance_map.containsKey(teamMate.server_id)) {
                    distance = teams_distance_map.get(teamMate.server_id);
                }
                TeamMateWithDistance fwd = new TeamMateWithDistance(teamMate, distance);
                sortedSubscribedTeamMates.add(fwd);

            }
            // TeamsMembersComparator orders by distance, then by login ignoring case; a null login
            // on a distance tie throws, and the whole result becomes null.
            Collections.sort(sortedSubscribedTeamMates, new TeamsMembersComparator());
            for (TeamMateWithDistance f : sortedSubscribedTeamMates) {
                teamMatesActual.add(f.location);
            }
        } catch (Exception e) {
            NLog.d(context, "Exception sorting teamMates by distance: " + e.toString());
            teamMatesActual = null;
        }
        return (teamMatesActual);
    }

    /**
     * Returns null rather than an empty list when the query throws, so callers that loop over the
     * result need a null check.
     */
    public List<Teams> getTeams() {
        List<Teams> list = null;
        try {
            QueryBuilder<Teams, Integer> f_qb = teamsDao.queryBuilder();
            Where<Teams, Integer> where = f_qb.where();
            where.eq(Teams.ENABLED_FIELD, true); //dont get disabled teams at all!
            PreparedQuery<Teams> f_pq = f_qb.prepare();
            list = teamsDao.query(f_pq);
        } catch (Exception e) {
            NLog.d(context, "Exception fetching teams for TeamsProcessor: " + e.toString());
            list = null;
        }
        return (list);
    }

    /**
     * Returns every mate row regardless of team or enabled flag, or null when the query throws.
     */
    private List<TeamMateLocation> getAllTeamMates() {
        List<TeamMateLocation> list = null;
        try {
            list = teamMatesDao.queryForAll();
        } catch (Exception e) {
            Log.d("VCAP", "Exception all teamMates: " + e.toString());
            android.util.Log.getStackTraceString(e);
            list = null;
        }
        return (list);
    }

    /**
     * Returns a new list of the department's enabled teams. An unknown department id makes
     * department null, which is caught and returns null.
     */
    public List<Teams> getTeamsByDepartments(int departementId) {
        List<Teams> list;

        try {
            TeamsDepartments department = getDepartmentById(departementId);
            list = new ArrayList<Teams>();
            // The teams are read from the department row itself, so the mapping table plays no
            // part here.
            for (Teams team : department.teams) {
                if (team.enabled) { //dont get disabled teams at all!
                    list.add(team);
                }
            }
        } catch (Exception e) {
            NLog.d(context, "Exception getting Teams by Departments: " + e.toString());
            list = null;
        }

        return (list);
    }

    /**
     * Walks the mapping rows for this team id and keeps a mate only if its team is enabled and its
     * location row still exists, then sorts the result nearest first. Every mapping here has the
     * same team id, so the enabled check gives the same answer for each one.
     */
    public List<TeamMateLocation> getTeamMatesByTeam(int teamId) {
        List<TeamMateLocation> list = null;
        try {
            QueryBuilder<TeamMemberTeamMapping, Integer> qb = teamMembersDao.queryBuilder();
            qb.where().eq(TeamMemberTeamMapping.TEAM_ID_FIELD, teamId);
            PreparedQuery<TeamMemberTeamMapping> pq = qb.prepare();
            List<TeamMemberTeamMapping> teamMap = teamMembersDao.query(pq);
            ArrayList<TeamMateLocation> teamMates = new ArrayList<TeamMateLocation>();
            for (TeamMemberTeamMapping thisMap : teamMap) {
                //to make sure we only show enabled teams...
                Teams team = getTeamById(thisMap.teamId);
                // A mapping whose team row is gone makes team null; the exception this throws is
                // caught below, and the method returns null for the whole team.
                if (team.enabled) {
                    TeamMateLocation thisMate = getTeamMateById(thisMap.teamMemberId);
                    // Mappings can outlive their mate rows, because cleanRemovedTeamMates removes
                    // only mappings and removeTeamMateById removes only mates; such mappings are
                    // skipped here.
                    if (thisMate != null) {
                        teamMates.add(thisMate);
                    }
                }
            }
            list = sortTeamMatesByDistance(teamMates);
        } catch (Exception e) {
            NLog.d(context, "Exception getting TeamMates by Team: " + e.toString());
            list = null;
        }
        return (list);
    }

    private List<TeamMemberTeamMapping> getTeamMemberTeamMapping() {
        List<TeamMemberTeamMapping> list = null;
        try {
            list = teamMembersDao.queryForAll();
        } catch (Exception e) {
            NLog.d(context, "Exception fetching teamMember team mapping for TeamsProcessor: " + e.toString());
            list = null;
        }
        return (list);
    }

    /**
     * Returns one team's mappings, or null on failure; cleanRemovedTeamMates does nothing when it
     * gets null.
     */
    private List<TeamMemberTeamMapping> getTeamMemberTeamMappingByTeamId(int teamId) {
        List<TeamMemberTeamMapping> list = null;
        try {
            QueryBuilder<TeamMemberTeamMapping, Integer> f_qb = teamMembersDao.queryBuilder();
            f_qb.where().eq(TeamMemberTeamMapping.TEAM_ID_FIELD, teamId);
            PreparedQuery<TeamMemberTeamMapping> f_pq = f_qb.prepare();
            list = teamMembersDao.query(f_pq);
        } catch (Exception e) {
            NLog.d(context, "Exception getting teamMember team mapping by team id: " + String.valueOf(teamId));
            list = null;
        }
        return (list);
    }

    private void removeMapping(TeamMemberTeamMapping map) {
        try {
            teamMembersDao.delete(map);
        } catch (Exception e) {
            NLog.e(context, "Exception deleting TeamMember team mapping: " + e.toString());
        }
    }

    public void subscribeTeamWithPasswordValidation(int teamId, ToggleButton toggleButton) {
        teamsSubscriptionManager.subscribeTeamWithPasswordValidation(teamId, toggleButton);
    }

    private void subscribeTeam(int teamId) {
        teamsSubscriptionManager.subscribeTeam(teamId);
    }

    private void unsubscribeTeam(int teamId) {
        teamsSubscriptionManager.unsubscribeTeam(teamId);
    }

    /**
     * Unsubscribes first, then refreshes the team browser if it is showing. The refresh goes
     * through runOnUiThread, so the fragment is touched on the UI thread whatever thread this
     * method runs on.
     */
    private void autoUnsubscribeTeam(int teamId) {
        unsubscribeTeam(teamId);
        if (MainActivity.singleton != null) {
            //update display for TeamBrowserFragment if it's active right now
            MainActivity.singleton.runOnUiThread(new Runnable() {
                public void run() {
                    // getRunningTasks(1) returns the top task. The refresh happens only when that
                    // task's top activity is MainActivity and its content frame holds a
                    // TeamBrowserFragment.
                    List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) MainActivity.singleton.getSystemService(MainActivity.ACTIVITY_SERVICE)).getRunningTasks(1);
                    Fragment frag = MainActivity.singleton.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    String topActivityClass = "" + taskInfo.get(0).topActivity.getClassName();
                    if (topActivityClass.equals("com.zalvora.notificationclient.MainActivity")) {
                        if (frag instanceof TeamBrowserFragment) {
                            ((TeamBrowserFragment) frag).populateDisplay();
                        }
                    }
                }
            });
        }
    }

    public boolean isSubscribed(int teamId) {
        return (teamsSubscriptionManager.isSubscribed(teamId));
    }

    /**
     * Merges the mates of every subscribed team into one list, with no two entries sharing a
     * login; the first team in subscription order wins. The result follows HashMap order, not
     * distance, which is why getDistanceFromTeamMates sorts it again.
     */
    public List<TeamMateLocation> getSubscribedTeamMates() {
        HashMap<String, TeamMateLocation> hashMapMate = new HashMap<String, TeamMateLocation>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int id : getSubscribedTeamsId()) {
            // The team's mates are fetched from the router if that has not been done within the last hour
            if (prefs.getLong("team_" + id + "_lastfetch", 0) < System.currentTimeMillis() - 3600000L) {
                Intent serviceIntent = new Intent(context, NotificationSyncService.class);
                serviceIntent.putExtra("teamId", id);
                context.startService(serviceIntent);
            }
            // A null from getTeamMatesByTeam, for example when the team row is gone, adds nothing
            // for that id.
            List<TeamMateLocation> currentLoc = getTeamMatesByTeam(id);
            if (currentLoc != null) {
                for (TeamMateLocation mate : currentLoc) {
                    if (!hashMapMate.containsKey(mate.login)) {
                        hashMapMate.put(mate.login, mate);
                    }
                }
            }
        }
        return (new ArrayList<TeamMateLocation>(hashMapMate.values()));
    }

    /**
     * Returns the names of subscribed teams that are stored and enabled. A subscribed id with no
     * team row is unsubscribed as a side effect, while a disabled team stays subscribed and is
     * only left out of the names.
     */
    public List<String> getSubscribedTeamsName() {
        List<Integer> teamIds = getSubscribedTeamsId();
        ArrayList<String> nameList = new ArrayList<String>();
        for (int thisTeamId : teamIds) {
            Teams rqTeam = getTeamById(thisTeamId);
            if (rqTeam == null) {
                unsubscribeTeam(thisTeamId);
            } else {
                if (rqTeam.enabled) {
                    nameList.add(rqTeam.name);
                }
            }
        }
        return (nameList);
    }

    /**
     * Built from getTeams, so it covers enabled teams only. A null from getTeams makes the loop
     * throw; parseTeams catches that and keeps its empty map.
     */
    private HashMap<Integer, Boolean> getTeamAutoSubscribeMapping() {
        HashMap<Integer, Boolean> ret = new HashMap<Integer, Boolean>();
        List<Teams> list = getTeams();
        for (Teams team : list) {
            ret.put(team.server_id, team.autosubscribe);
        }
        return (ret);
    }

    public List<Integer> getSubscribedTeamsId() {
        return (teamsSubscriptionManager.getSubscribedTeamsId());
    }

    /**
     * Selects every stored team whose server id is not subscribed, disabled teams included, since
     * no enabled filter is added. For subscribed ids 3 and 8 the condition is server_id <> 3 AND
     * server_id <> 8; with no subscriptions no where clause is built and all teams are returned.
     */
    public List<Teams> getSavedUnsubscribedTeams() {
        List<Teams> list = null;
        try {
            List<Integer> subscribedTeams = getSubscribedTeamsId();
            QueryBuilder<Teams, Integer> qb = teamsDao.queryBuilder();
            if (subscribedTeams.size() > 0) {
                Where<Teams, Integer> where = qb.where();
                for (int idx = 0; idx < subscribedTeams.size(); idx++) {
                    where.ne(Teams.SERVERID_FIELD, subscribedTeams.get(idx));
                    // and() is added only between terms, so the clause never ends with a dangling
                    // AND.
                    if (idx + 1 < subscribedTeams.size()) {
                        where.and();
                    }
                }
            }
            PreparedQuery<Teams> pq = qb.prepare();
            list = teamsDao.query(pq);
        } catch (Exception e) {
            NLog.d(context, "Exception getting unsubscribe teams: " + e.toString());
            list = null;
        }
        return (list);
    }

    /**
     * Finds the mate by its server id column and returns null when none matches or the query
     * throws.
     */
    public TeamMateLocation getTeamMateById(int thisId) {
        TeamMateLocation location = null;
        try {
            QueryBuilder<TeamMateLocation, Integer> f_qb = teamMatesDao.queryBuilder();
            f_qb.where().eq(TeamMateLocation.SERVERID_FIELD, thisId);
            PreparedQuery<TeamMateLocation> f_pq = f_qb.prepare();
            location = teamMatesDao.queryForFirst(f_pq);
        } catch (Exception e) {
            NLog.d(context, "Exception getting team mate by id: " + String.valueOf(thisId));
            location = null;
        }
        return (location);
    }

    /**
     * Works like removeTeamMateById, except that the lookup sits inside the try and a failure logs
     * only the id.
     */
    public void removeTeamMemberById(int thisId) {
        try {
            TeamMateLocation teamMateById = getTeamMateById(thisId);
            teamMatesDao.delete(teamMateById);
        } catch (Exception e) {
            NLog.d(context, "Exception deleting teamMember item by id: " + String.valueOf(thisId));
        }
    }

    /**
     * A null from getDepartments makes the loop throw. The exception is caught, and reinitialize
     * is skipped, because it sits in the same try.
     */
    private void clearDepartments() {
        try {
            List<TeamsDepartments> departments = getDepartments();
            for (TeamsDepartments thisDepartment : departments) {
                departmentsDao.delete(thisDepartment);
            }
            teamsSubscriptionManager.reinitialize();
        } catch (Exception e) {
            NLog.d(context, "Exception clearing TeamsDepartments: " + e.toString());
        }
    }

    /**
     * reinitialize runs only when the mapping list was read and all deletes succeeded.
     */
    private void clearMappings() {
        List<TeamMemberTeamMapping> teamMemberTeamMappings = getTeamMemberTeamMapping();
        if (teamMemberTeamMappings != null) {
            try {
                for (TeamMemberTeamMapping mapping : teamMemberTeamMappings) {
                    teamMembersDao.delete(mapping);
                }
                teamsSubscriptionManager.reinitialize();
            } catch (Exception e) {
                NLog.d(context, "Exception clearing mappings: " + e.toString());
            }
        }
    }

    /**
     * Returns the mate's stored last_update, or null when no mate has this server id;
     * parseTeamMateJson only checks the result against null to choose between create and update.
     */
    private String teamMemberExists(int serverId) {
        TeamMateLocation mate = getTeamMateById(serverId);
        String retval = null;
        if (mate == null) {
            retval = null;
        } else {
            retval = mate.last_update;
        }
        return (retval);
    }

    /**
     * A SQLException is swallowed and reported as false, so parseTeamMateJson then goes on to
     * create the mapping.
     */
    private boolean TeamMemberTeamMappingExists(int teamId, int teamMemberId) {
        try {
            QueryBuilder<TeamMemberTeamMapping, Integer> f_qb = teamMembersDao.queryBuilder();
            f_qb.where().eq(TeamMemberTeamMapping.TEAM_ID_FIELD, teamId).and().eq(TeamMemberTeamMapping.TEAMMEMBER_ID_FIELD, teamMemberId);
            PreparedQuery<TeamMemberTeamMapping> f_pq = f_qb.prepare();

            TeamMemberTeamMapping mapping = teamMembersDao.queryForFirst(f_pq);
            if (mapping != null) {
                return (true);
            }
        } catch (SQLException e) {
        }
        return (false);
    }

    /**
     * ORMLite's update writes the row that matches the object's id column, so the object passed in
     * should be one read from teamMatesDao.
     */
    public void updateTeamMember(TeamMateLocation teamMateLocation) {
        try {
            teamMatesDao.update(teamMateLocation);
        } catch (SQLException e) {
            NLog.d(context, "Exception updating teamMate " + e.toString());
        }
    }

    /**
     * Overwrites every field of an existing mate and saves it. Phone formatting uses the device
     * locale's country from Lollipop on. A number formatNumber cannot format is kept as given.
     */
    private void updateTeamMateValues(TeamMateLocation mate, int server_id, float latitude, float longitude, String login, String fname, String lname, String subscriber_id, String email, String last_update, boolean enabled, String phone, double distance) {
        mate.latitude = latitude;
        mate.longitude = longitude;
        // The overload that takes a country code requires Lollipop; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mate.phone = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        } else {
            mate.phone = PhoneNumberUtils.formatNumber(phone);
        }
        if (mate.phone == null) {
            mate.phone = phone;
        }
        mate.login = login;
        mate.lname = lname;
        mate.fname = fname;
        mate.subscriber_id = subscriber_id;
        mate.email = email;
        mate.last_update = last_update;
        mate.enabled = enabled;
        mate.distance = distance;
        mate.server_id = server_id;
        updateTeamMember(mate);
    }

    /**
     * Deletes this team's mappings whose member id is not in the received list, and leaves the
     * mate rows alone. With stored mappings to 4, 5 and 6 and received ids 4 and 6, only the
     * mapping to 5 is removed.
     */
    private void cleanRemovedTeamMates(List<Integer> teamMemberIds, int teamId) {
        List<TeamMemberTeamMapping> mappings = getTeamMemberTeamMappingByTeamId(teamId);
        if (mappings != null) {
            for (TeamMemberTeamMapping map : mappings) {
                if (!teamMemberIds.contains(map.teamMemberId)) {
                    removeMapping(map);
                }
            }
        }
    }

    /**
     * Stores one team's mates from a JSON object holding team_id and a teammates array. It creates
     * or updates each mate row and adds missing mappings, then unsubscribes the team if this
     * device's subscriber id is not listed, drops mappings for mates no longer listed and
     * refreshes the map screen. Returns true once any entry is stored, whether it was new or
     * updated.
     */
    public boolean parseTeamMateJson(JSONObject ja) {
        boolean hasNew = false;
        List<String> subscribedIds = new ArrayList<String>();
        List<Integer> serverIds = new ArrayList<Integer>();
        LocationHandler locHandler = new LocationHandler(context);
        try {
            JSONArray teamMates = ja.getJSONArray("teammates");
            Log.d("VNE-TEAM", "JSON for teammates:" + teamMates);
            int teamId = ja.getInt("team_id");
            int numOfTeamMates = teamMates.length();
            for (int idx = 0; idx < numOfTeamMates; idx++) {
                Log.d("VNE-TEAM", "starting to process JSON for teammate " + idx);
                JSONObject thisItem = teamMates.getJSONObject(idx);
                boolean enabled;
                // A missing key or an unparsable number in any entry ends the whole try. Rows
                // already written stay, and the unsubscribe check, the mapping cleanup and the
                // screen refresh are skipped.
                int server_id = thisItem.getInt("teammate_id");
                String login = thisItem.getString("login");
                String fname = thisItem.getString("first_name");
                String lname = thisItem.getString("last_name");
                String subscriber_id = thisItem.getString("subscriber_id");
                String phone = thisItem.getString("phone");
                String email = thisItem.getString("email");
                // Coordinates arrive as strings and are parsed to float; a non-numeric value
                // throws NumberFormatException, which the outer catch logs.
                float latitude = Float.parseFloat(thisItem.getString("latitude"));
                float longitude = Float.parseFloat(thisItem.getString("longitude"));
                String last_update = thisItem.getString("last_update");

                if (thisItem.getInt("enabled") == 1) {
                    enabled = true;
                } else {
                    enabled = false;
                }

                // The distance is the first element of the pair, computed once here and stored on
                // the row; later sorting uses this stored value and does not recompute it.
                Pair geo = locHandler.getHeadingAndDistance(latitude, longitude);
                double distance = (Double) geo.first;
                String existingItem = teamMemberExists(server_id);
                subscribedIds.add(subscriber_id);
                serverIds.add(server_id);
                if (existingItem == null) {
                    TeamMateLocation mate = new TeamMateLocation(server_id, latitude, longitude, login, fname, lname, subscriber_id, email, last_update, enabled, phone, distance);
                    createTeamMate(mate);
                } else {
                    //update the existing record with the received values
                    TeamMateLocation mate = getTeamMateById(server_id);
                    updateTeamMateValues(mate, server_id, latitude, longitude, login, fname, lname, subscriber_id, email, last_update, enabled, phone, distance);
                }
                // The check is per team and member pair, so one mate can map to several teams, and
                // a repeated entry adds no second mapping.
                boolean teamMemberMappingExists = TeamMemberTeamMappingExists(teamId, server_id);
                if (!teamMemberMappingExists) {
                    TeamMemberTeamMapping teamMemberTeamMapping = new TeamMemberTeamMapping(teamId, server_id);
                    createTeamMemberTeamMapping(teamMemberTeamMapping);
                }
                hasNew = true;
            }
            //check if user's subscriber_id matches any returned teammates. If not unsubscribe from team
            String mySubscriberId = Utils.getSubscriberId(context);
            // With an empty teammates array this list is empty, so the team is unsubscribed and
            // the cleanup below removes all of its mappings.
            if (!subscribedIds.contains(mySubscriberId)) {
                autoUnsubscribeTeam(teamId);
            }

            // Runs after the loop, so serverIds holds every id received in this call.
            cleanRemovedTeamMates(serverIds, teamId);

            // The map fragment is refreshed only when MainActivity is the top activity and its
            // content frame holds TeamMapLocations; changeLocations runs on whatever thread called
            // this method.
            if (MainActivity.singleton != null) {
                //update display for TeamMapLocations fragment if it's active right now
                List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) MainActivity.singleton.getSystemService(MainActivity.ACTIVITY_SERVICE)).getRunningTasks(1);
                FragmentManager fm = MainActivity.singleton.getSupportFragmentManager();
                Fragment frag = fm.findFragmentById(R.id.content_frame);
                String topActivityClass = "" + taskInfo.get(0).topActivity.getClassName();
                if (topActivityClass.equals("com.zalvora.notificationclient.MainActivity")) {
                    if (frag instanceof TeamMapLocations) {
                        ((TeamMapLocations) frag).changeLocations();
                    }
                }
            }
        } catch (Exception e) {
            NLog.d(context, "Exception parsing json for teamMember items " + e.toString());
        }
        return (hasNew);
    }

    /**
     * Rebuilds the team table from server JSON. The old autosubscribe flags must be read before
     * clearTeams deletes the rows they come from. Mates and mappings are wiped too, with their
     * last-fetch marks, so the next read of the mates fetches them again for each team.
     */
    public void parseTeams(JSONObject jo) {
        // The map is filled before any clearing. If reading it fails, the map stays empty, and
        // every enabled autosubscribe team in the JSON is subscribed again.
        HashMap<Integer, Boolean> autosubscribe_mapping = new HashMap<Integer, Boolean>();
        try {
            autosubscribe_mapping = getTeamAutoSubscribeMapping();
        } catch (Exception e) {
            android.util.Log.d("VTeams", "Exception loading existing autosubscribe mapping");
        }
        // Mates, mappings and teams are all cleared before the JSON is read, so a payload without
        // a teams array leaves all three tables empty.
        clearTeamMates();
        clearMappings();
        SharedPreferences.Editor marks = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only keys such as team_7_lastfetch are removed, and all other preference keys stay; the
        // removals go through one editor with a single apply.
        for (String key : PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet()) {
            if (key.startsWith("team_") && key.endsWith("_lastfetch")) {
                marks.remove(key);
            }
        }
        marks.apply();
        clearTeams();
        try {
            JSONArray teams = jo.getJSONArray("teams");
            for (int idx = 0; idx < teams.length(); idx++) {
                JSONObject thisTeam = teams.getJSONObject(idx);
                boolean enabled;
                boolean autosubscribe;
                int server_id = thisTeam.getInt("team_id");
                int department_id = thisTeam.getInt("department_id");
                String name = thisTeam.getString("team_name");
                if (thisTeam.getInt("autosubscribe") == 1) {
                    autosubscribe = true;
                } else {
                    autosubscribe = false;
                }
                if (thisTeam.getInt("enabled") == 1) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                // The password is empty when the key is absent, JSON null or the text null;
                // getString turns a JSON null into the string null, so both of the last two cases
                // end up the same.
                String password = "";
                if (thisTeam.has("password")) {
                    if (thisTeam.get("password") != null && !"null".equals(thisTeam.getString("password"))) {
                        password = thisTeam.getString("password");
                    }
                }

                // force_valid_password and private both default to false when absent.
                boolean unsubscribe_on_invalid_password = false;
                if (thisTeam.has("force_valid_password")) {
                    if (thisTeam.getInt("force_valid_password") == 1) {
                        unsubscribe_on_invalid_password = true;
                    } else {
                        unsubscribe_on_invalid_password = false;
                    }
                }

                boolean is_private = false;
                if (thisTeam.has("private")) {
                    if (thisTeam.getInt("private") == 1) {
                        is_private = true;
                    } else {
                        is_private = false;
                    }
                }

                // Departments are resolved by server id, so they need to be stored by
                // parseDepartments beforehand; an unknown id stores the team with a null
                // department.
                TeamsDepartments department = getDepartmentById(department_id);

                Teams newTeam = new Teams(server_id, name, enabled, autosubscribe, department, is_private, unsubscribe_on_invalid_password, password);
                NLog.d(context, "Creating team: " + newTeam.name);
                createTeam(newTeam);
                // Subscribes only when the team is enabled and has autosubscribe set now, and its
                // earlier enabled row did not. If team 12 turns autosubscribe on, it is subscribed
                // once; on later parses its old flag is true, so a user who unsubscribed is not
                // subscribed again.
                if (autosubscribe && enabled) {
                    if (autosubscribe_mapping.containsKey(server_id) && autosubscribe_mapping.get(server_id) == true) {
                        android.util.Log.d("VTeam", "Ignoring autosubscribe rule (team was already on auto-subscribe): " + newTeam.name);
                    } else {
                        android.util.Log.d("VTeem", "Automatically subscribing to: " + newTeam.name);
                        subscribeTeam(server_id);
                    }
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // For team 12 the saved password is read from subscribedTeamPassword-12; a missing
                // value reads as empty, which matches a team with no password.
                if (unsubscribe_on_invalid_password && isSubscribed(server_id)) {
                    if (!prefs.getString("subscribedTeamPassword-" + server_id, "").equals(password)) {
                        android.util.Log.d("VTeam", "Unsubscribing user from " + newTeam.name + " as the password for this team has changed");
                        unsubscribeTeam(server_id);
                    }
                }

            }
            // Reached only when every team has been parsed; an exception skips it, leaving the
            // manager as the clear helpers last reinitialized it.
            teamsSubscriptionManager.reinitialize(true);
        } catch (Exception e) {
            android.util.Log.d("NotificationClient", "Exception parsing the json structure: " + e.toString());
        }
    }

    /**
     * Clears the departments first, then inserts one row for each entry of the departments array.
     * departmentsDao.create is called directly here, so a write failure ends the rest of the loop
     * and skips reinitialize.
     */
    public void parseDepartments(JSONObject jo) {
        clearDepartments();
        try {
            JSONArray teamsDepartments = jo.getJSONArray("departments");
            for (int idx = 0; idx < teamsDepartments.length(); idx++) {
                JSONObject thisDepartment = teamsDepartments.getJSONObject(idx);
                int server_id = thisDepartment.getInt("department_id");
                String chef_name = thisDepartment.getString("chief_name");
                String department_name = thisDepartment.getString("department_name");
                String contact_email = thisDepartment.getString("contact_email");
                String contact_phone = thisDepartment.getString("contact_phone");
                TeamsDepartments newDepartment = new TeamsDepartments(server_id, department_name, chef_name, contact_email,
                        contact_phone);
                NLog.d(context, "Creating department: " + newDepartment.contact_email);
                departmentsDao.create(newDepartment);
            }
            teamsSubscriptionManager.reinitialize(true);
        } catch (Exception e) {
            android.util.Log.d("NotificationClient", "Exception parsing the json structure: " + e.toString());
        }
    }


    /**
     * Pairs a mate with the distance used for sorting, which is the minimum for its server id and
     * not necessarily the mate's own distance.
     */
    class TeamMateWithDistance {
        public TeamMateLocation location;
        double distance;

        TeamMateWithDistance(TeamMateLocation location, double distance) {
            this.location = location;
            this.distance = distance;
        }
    }

    private class TeamsMembersComparator implements Comparator<TeamMateWithDistance> {

        /**
         * Orders by distance ascending and breaks ties by login ignoring case: at 2.0 each, Alice
         * sorts before bob.
         */
        @Override
        public int compare(TeamMateWithDistance o1, TeamMateWithDistance o2) {
            int ret = Double.compare(o1.distance, o2.distance);
            //if distance to teammates is the same, we just sort them by their names (which should not normally
            //happen...)
            if (ret == 0) {
                ret = o1.location.login.compareToIgnoreCase(o2.location.login);
            }
            return (ret);
        }

    }

}
