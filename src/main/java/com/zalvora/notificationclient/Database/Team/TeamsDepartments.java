/*
 * Describes a department as an ORMLite row with its name, head and contact details. Its key is
 * generated on insert, and server_id holds a value supplied by the caller. The teams field yields
 * the Teams rows whose department column points at this row. It is filled only for objects read or
 * refreshed through ORMLite, not for ones built with the constructor.
 */
package com.zalvora.notificationclient.Database.Team;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

// Team departments with their "chef" and contact details
public class TeamsDepartments {
    public static final String SERVERID_FIELD = "server_id";
    private static final String ID_FIELD = "id";
    private static final String DEFAULTNAME_FIELD = "department_name";
    private static final String CHEFNAME_FIELD = "chef_name";
    private static final String CONTACTEMAIL_FIELD = "contact_email";
    private static final String PHONE_FIELD = "phone";
    private static final String TEAMS_FIELD = "teams";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;
    /**
     * Not eager, so ORMLite queries the Teams table when the collection is iterated; teams arrive
     * sorted by server_id from highest to lowest. transient keeps it out of Java serialization.
     */
    @ForeignCollectionField(orderColumnName = SERVERID_FIELD, orderAscending = false, columnName = TEAMS_FIELD)
    public transient ForeignCollection<Teams> teams;

    @DatabaseField(columnName = SERVERID_FIELD, canBeNull = false)
    public int server_id;
    @DatabaseField(columnName = DEFAULTNAME_FIELD, canBeNull = false)
    public String department_name;
    @DatabaseField(columnName = CHEFNAME_FIELD, canBeNull = false)
    private String chef_name;
    @DatabaseField(columnName = CONTACTEMAIL_FIELD, canBeNull = false)
    public String contact_email;
    @DatabaseField(columnName = PHONE_FIELD, canBeNull = false)
    private String phone;

    public TeamsDepartments() {}

    /**
     * Sets every column except the generated id; teams stays null until ORMLite populates it.
     */
    public TeamsDepartments(int server_id, String department_name, String chef_name,
                            String contact_email, String phone)
    {
        this.department_name = department_name;
        this.server_id = server_id;
        this.chef_name = chef_name;
        this.contact_email = contact_email;
        this.phone = phone;
    }

}
