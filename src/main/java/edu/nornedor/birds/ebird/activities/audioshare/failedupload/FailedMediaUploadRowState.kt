/*
 * Display-ready text for one failed upload row; every field is non-null.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload

data class FailedMediaUploadRowState(
    val speciesName: String,
    val fileName: String,
    val metadata: String,
    val errorMessage: String,
)
