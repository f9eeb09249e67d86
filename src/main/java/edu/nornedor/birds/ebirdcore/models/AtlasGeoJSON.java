/*
 * The atlas block GeoJSON of one portal, stored in the AtlasGeoJSON table.
 */
package edu.nornedor.birds.ebirdcore.models;

/**
 * geoJSON holds the path of the file the GeoJSON was saved to (older rows hold the text itself);
 * latestVersion is the boundary version it was downloaded at.
 */
public class AtlasGeoJSON extends EBirdModel {

    public String portalID;

    public String geoJSON;

    public int latestVersion;
}
