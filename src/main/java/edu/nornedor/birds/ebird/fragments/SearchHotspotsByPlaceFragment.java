/*
 * Declares an empty class with no members and no superclass.
 */
package edu.nornedor.birds.ebird.fragments;

public class SearchHotspotsByPlaceFragment {}
