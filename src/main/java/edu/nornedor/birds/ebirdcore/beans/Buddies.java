/*
 * Jackson bean that holds a list of buddy strings, serialized under the key "buddies".
 */
package edu.nornedor.birds.ebirdcore.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Buddies {
    @JsonProperty("buddies")
    List<String> buddies;

    public void setBuddies(List<String> buddies) {
        this.buddies = buddies;
    }
}
