/*
 * Holds one SharedAudioEntry row as public fields that SharedAudioEntry$Table binds and loads
 * directly; _ID, createdAt, updatedAt and archived are not declared here and come through
 * ArchivableModel.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.Table;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;

@Table(database = EBirdDatabase.class, name = "SharedAudioEntry")
public class SharedAudioEntry extends ArchivableModel {
    @Column
    public long submissionId;

    @Column
    public String speciesCode;

    @Column
    public String speciesName;

    @Column
    public String speciesSciName;

    @Column
    public String fileName;

    @Column
    public long fileSize;

    @Column
    public long durationMs;

    @Column
    public long dateMs;

    @Column
    public String localPath;

    @Column
    public String trimmedPath;

    @Column
    public String mediaNotes;

    @Column
    public String recorder;

    // Strips a leading 8-hex-digit prefix and underscore from the file name, if present.
    public String displayName() {
        // Null and empty names both give an empty string rather than null.
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        // Length over 9 keeps a nonempty remainder: for example, 0a1b2c3d_call.m4a gives call.m4a,
        // but an uppercase-hex prefix is left in place.
        if (fileName.length() > 9 && fileName.charAt(8) == '_' &&
                fileName.substring(0, 8).matches("[0-9a-f]{8}")) {
            return fileName.substring(9);
        }
        return fileName;
    }
}
