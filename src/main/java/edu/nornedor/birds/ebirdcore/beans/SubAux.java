/*
 * Jackson bean for one submission aux field, built with either a values array or a single auxCode.
 * NON_EMPTY leaves out whichever of the two was not set, because it stays null.
 */
package edu.nornedor.birds.ebirdcore.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SubAux {
    @JsonProperty("fieldName")
    public String fieldName;
    @JsonProperty("auxCode")
    public Integer auxCode;
    @JsonProperty("values")
    public int[] values;

    public SubAux(String fieldName, int[] values) {
        this.fieldName = fieldName;
        this.values = values;
    }

    public SubAux(String fieldName, Integer auxCode) {
        this.fieldName = fieldName;
        this.auxCode = auxCode;
    }
}
