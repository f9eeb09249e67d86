/*
 * One name language offered for common names (code such as "en_US" or "es_MX", and its display
 * name), read from the language_codes resource and the taxa-locales request.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonNames extends ArchivableModel {

    /** Taxonomy locale code. */
    public String code;

    /** Name of the language as shown to the user. */
    public String name;

    @Override
    public String toString() {
        return String.format("CommonNames code: %s / name: %s", code, name);
    }
}
