/*
 * Links a team id to a team member id as one ORMLite row with its own generated key. Equality
 * compares that key only, so two saved rows for the same pair are not equal.
 */
package com.zalvora.notificationclient.Database.Team;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// Teammates mapping to teams
@DatabaseTable
public class TeamMemberTeamMapping {
    public static final String TEAM_ID_FIELD = "team_id";
    public static final String TEAMMEMBER_ID_FIELD = "teamMember_id";
    private static final String ID_FIELD = "id";

    @DatabaseField(columnName = TEAM_ID_FIELD, canBeNull = false)
    public int teamId;
    @DatabaseField(columnName = TEAMMEMBER_ID_FIELD, canBeNull = false)
    public int teamMemberId;

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    private int id;

    TeamMemberTeamMapping() {}

    /**
     * id stays 0 until ORMLite assigns it on insert.
     */
    public TeamMemberTeamMapping(int teamId, int teamMemberId) {
        this.teamId = teamId;
        this.teamMemberId = teamMemberId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((TeamMemberTeamMapping)obj).id == this.id;
    }

}
