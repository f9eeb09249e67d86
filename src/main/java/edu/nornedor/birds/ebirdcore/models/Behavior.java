/*
 * The behaviour counts recorded for one observation (raptor and seabird protocols), stored in the
 * Behavior table.
 */
package edu.nornedor.birds.ebirdcore.models;

import java.util.ArrayList;

/**
 * Tied to its observation by obsId, with at most one row per observation. Each count is the
 * number of birds seen doing that behaviour, 0 when none.
 */
public class Behavior extends EBirdModel {

    public long obsId;

    public int searching;

    public int feeding;

    public int resting;

    public int kleptoparasitism;

    public int associatedVessel;

    public int associatedCetaceans;

    /**
     * The six counts in the order of the behaviour fields on screen and of the auxCodes sent to the
     * server: searching, feeding, resting, kleptoparasitism, associated vessel, associated
     * cetaceans. Never null.
     */
    public ArrayList<Integer> getAllBehaviours() {
        ArrayList<Integer> counts = new ArrayList<>();
        counts.add(searching);
        counts.add(feeding);
        counts.add(resting);
        counts.add(kleptoparasitism);
        counts.add(associatedVessel);
        counts.add(associatedCetaceans);
        return counts;
    }
}
