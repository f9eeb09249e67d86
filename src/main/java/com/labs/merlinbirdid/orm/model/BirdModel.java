/*
 * Holds one bird species and can be passed between Android components as a Parcelable. The common
 * name, description and scores start null and are fetched through BirdDao or ScoreDao the first
 * time their getters run, then cached in the fields. Only the scalar fields cross a parcel, so
 * scores are dropped and fetched again on demand.
 */
package com.labs.merlinbirdid.orm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.labs.merlinbirdid.orm.dao.BirdDao;
import com.labs.merlinbirdid.orm.dao.ScoreDao;

import java.io.Serializable;
import java.util.List;

public class BirdModel implements Parcelable, Serializable {

    //region Parcelable members
    public static final Creator<BirdModel> CREATOR = new Creator<BirdModel>() {
        @Override
        public BirdModel createFromParcel(Parcel in) {
            return new BirdModel(in);
        }

        @Override
        public BirdModel[] newArray(int size) {
            return new BirdModel[size];
        }
    };
    //endregion

    protected String speciesCode;
    protected String commonName;
    protected String description;
    protected List<ScoreModel> scores;
    /**
     * Stays 0 when BirdDao finds no species-group row for this species.
     */
    protected int groupId;
    protected String scientificName;
    protected double order;

    public BirdModel() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: code, common name,
     * description, scientific name, group id, order.
     */
    protected BirdModel(Parcel in) {
        speciesCode = in.readString();
        commonName = in.readString();
        description = in.readString();
        scientificName = in.readString();
        groupId = in.readInt();
        order = in.readDouble();
    }

    //region Getters & Setters
    public String getSpeciesCode() {
        return speciesCode;
    }

    public void setSpeciesCode(String speciesCode) {
        this.speciesCode = speciesCode;
    }

    /**
     * The locale matters only on a call that finds commonName null, and later calls return the
     * cached name whatever locale they pass. A null lookup result is not cached, so the query runs
     * again on the next call.
     */
    public String getCommonName(String locale) {
        if (commonName == null) {
            commonName = new BirdDao().getCommonName(speciesCode, locale);
        }
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * Cached the same way as the common name, so the first locale that yields a result fixes the
     * description.
     */
    public String getDescription(String locale) {
        if (description == null) {
            description = new BirdDao().getBirdDescription(speciesCode, locale);
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ScoreModel> getScores() {
        if (scores == null) {
            scores = new ScoreDao().getPlumageScores(speciesCode);
        }
        return scores;
    }

    public void setScores(List<ScoreModel> scores) {
        this.scores = scores;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getScientificName() {
        return scientificName;
    }

    public void setScientificName(String scientificName) {
        this.scientificName = scientificName;
    }

    public double getOrder() {
        return order;
    }

    public void setOrder(double order) {
        this.order = order;
    }
    //endregion

    //region Parcelable implementation members

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(speciesCode);
        dest.writeString(commonName);
        dest.writeString(description);
        dest.writeString(scientificName);
        dest.writeInt(groupId);
        dest.writeDouble(order);
    }
    //endregion
}
