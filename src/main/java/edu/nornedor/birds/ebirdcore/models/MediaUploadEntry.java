/*
 * Holds one media upload record stored as a row in the MediaUploadEntry table, with the key and
 * timestamp fields coming from the EBirdModel base class. The status field holds one of the
 * integer codes below, and attemptCount and errorMessage sit alongside it in the same row.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.Table;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;

@Table(database = EBirdDatabase.class)
public class MediaUploadEntry extends EBirdModel {

    @Column
    public String subId;

    @Column
    public String obsId;

    @Column
    public String speciesCode;

    @Column
    public String fileName;

    @Column
    public String localFilePath;

    @Column
    public String contentType;

    @Column
    public String md5sum;

    @Column
    public long fileSize;

    @Column
    public String recorder;

    @Column
    public String mediaNotes;

    @Column
    public String assetId;

    @Column
    public String uploadUrl;

    @Column
    public String policyJson;

    /**
     * Codes for the status column; STATUS_FAILED is the only negative one, and a new object starts
     * at 0, equal to STATUS_PENDING.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_AUTHORIZED = 1;
    public static final int STATUS_UPLOADED = 2;
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_FAILED = -1;

    @Column
    public int status;

    @Column
    public int attemptCount;

    @Column
    public String errorMessage;

    @Column
    public long submissionId;
}
