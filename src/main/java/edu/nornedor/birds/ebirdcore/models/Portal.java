/*
 * A portal: the eBird site or one of its partner projects a checklist is submitted to, stored in
 * the Portal table.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.sql.language.SQLite;

/**
 * portalID is the server's project id (e.g. "EBIRD") and is unique in the table, so saving a
 * portal that is already stored replaces the old row. A portal the server no longer lists is
 * archived. newSubmissionEnabled is null for portals stored before version 42.
 */
public class Portal extends ArchivableModel {

    /**
     * The id of the portal every checklist uses unless the user picks another.
     */
    private static final String DEFAULT_PORTAL_ID = "EBIRD";

    public String portalID;

    public String name;

    public Boolean newSubmissionEnabled;

    /**
     * The stored portal with the given id, archived or not, or null when there is none.
     */
    public static Portal getPortal(String portalID) {
        return SQLite.select().from(Portal.class)
                .where(Portal$Table.portalID.eq(portalID))
                .querySingle();
    }

    /**
     * The eBird portal; null only before the portals have been seeded.
     */
    public static Portal getDefaultPortal() {
        return getPortal(DEFAULT_PORTAL_ID);
    }

    public String getPortalID() {
        return portalID;
    }

    public void setPortalID(String portalID) {
        this.portalID = portalID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
