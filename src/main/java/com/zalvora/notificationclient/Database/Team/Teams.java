/*
 * Describes a team as an ORMLite row holding its name, flags, password settings and the department
 * it belongs to. The key is generated on insert, and server_id holds a value supplied by the
 * caller. The department is a foreign reference, stored in its column as that department's id.
 */
package com.zalvora.notificationclient.Database.Team;

import com.j256.ormlite.field.DatabaseField;

// Teams, each belonging to a department
public class Teams {
    public static final String SERVERID_FIELD = "server_id";
    private static final String NAME_FIELD = "name";
    public static final String ENABLED_FIELD = "enabled";
    private static final String AUTOSUBSCRIBE_FIELD = "autosubscribe";
    private static final String DEPARTMENT_FIELD = "department";

    private static final String ISPRIVATE_FIELD = "isPrivate";
    private static final String PASSWORD_FIELD = "password";
    private static final String FORCE_VALID_FIELD = "force_valid";

    private static final String ID_FIELD = "id";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;
    @DatabaseField(columnName = NAME_FIELD, canBeNull = false)
    public String name;
    @DatabaseField(columnName = ENABLED_FIELD, canBeNull = false)
    public boolean enabled;
    @DatabaseField(columnName = AUTOSUBSCRIBE_FIELD, canBeNull = false)
    public boolean autosubscribe;
    @DatabaseField(columnName = SERVERID_FIELD, canBeNull = false)
    public int server_id;

    /**
     * foreignAutoRefresh makes ORMLite load the full department row whenever a team is read, at
     * the cost of an extra query per team. canBeNull=false means a team cannot be saved without
     * one. TeamsDepartments.teams is the reverse side of this link.
     */
    @DatabaseField(columnName = DEPARTMENT_FIELD, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private TeamsDepartments department;

    @DatabaseField(columnName = PASSWORD_FIELD, canBeNull = false)
    public String password;
    @DatabaseField(columnName = ISPRIVATE_FIELD, canBeNull = false)
    public boolean isPrivate;
    @DatabaseField(columnName = FORCE_VALID_FIELD, canBeNull = false)
    public boolean forceValidPassw;

    public Teams() {}

    /**
     * Leaves id at 0 until the insert. The department passed in needs its generated id already
     * set, since only that id is written to the column.
     */
    public Teams(int server_id, String name, boolean enabled, boolean autosubscribe, TeamsDepartments department, boolean isPrivate, boolean forceValidPassw,
                 String password)
    {
        this.name = name;
        this.enabled = enabled;
        this.autosubscribe = autosubscribe;
        this.server_id = server_id;
        this.department = department;

        this.password = password;
        this.isPrivate = isPrivate;
        this.forceValidPassw = forceValidPassw;
    }
}
