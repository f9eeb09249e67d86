/*
 * One breeding evidence code (e.g. "NY Nest with Young"), stored in the BreedingCode table.
 */
package edu.nornedor.birds.ebirdcore.models;

/**
 * breedCodeID is the short code the server uses and is unique in the table, so saving a code that
 * is already stored replaces the old row. name is the text shown to the user, which starts with
 * the code; displayOrder orders the codes in the picker.
 */
public class BreedingCode extends EBirdModel {

    String breedCodeID;

    String name;

    int displayOrder;

    public String getBreedCodeID() {
        return breedCodeID;
    }

    public void setBreedCodeID(String breedCodeID) {
        this.breedCodeID = breedCodeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
