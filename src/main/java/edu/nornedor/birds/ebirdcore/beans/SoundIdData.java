/*
 * Jackson bean for sound-identification metadata; every field starts with a fixed default value.
 */
package edu.nornedor.birds.ebirdcore.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SoundIdData {
    @JsonProperty("aiType")
    String aiType = "sound";
    @JsonProperty("method")
    String method = "concurrent";
    @JsonProperty("source")
    String source = "merlin";
    @JsonProperty("eventId")
    int eventId=0;
}
