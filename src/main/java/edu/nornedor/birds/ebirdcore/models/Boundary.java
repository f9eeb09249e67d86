/*
 * The latest version of the boundary GeoJSON the server has for one portal, stored in the
 * Boundary table.
 */
package edu.nornedor.birds.ebirdcore.models;

/**
 * portal is the portal (project) id; a stored AtlasGeoJSON older than latestVersion is replaced
 * by a download of this version.
 */
public class Boundary extends EBirdModel {

    public String portal;

    public int latestVersion;
}
