package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import com.raizlabs.android.dbflow.sql.language.SQLite
import dagger.hilt.android.qualifiers.ApplicationContext
import edu.nornedor.birds.ebirdcore.models.SharedAudioEntry
import edu.nornedor.birds.ebirdcore.models.`SharedAudioEntry$Table`
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reads, saves and removes shared audio entries together with their audio files.
 */
@Singleton
class SharedAudioListManager @Inject constructor(
  @ApplicationContext private val context: Context
) {
  /**
   * Returns all shared audio entries across all submissions.
   */
  fun getAll(): List<SharedAudioEntry> = SQLite.select()
      .from(SharedAudioEntry::class.java)
      .queryList()

  /**
   * Returns all entries for the given submission.
   */
  fun getForSubmission(submissionId: Long): List<SharedAudioEntry> = SQLite.select()
      .from(SharedAudioEntry::class.java)
      .where(`SharedAudioEntry$Table`.submissionId.eq(submissionId))
      .queryList()

  /**
   * Returns all entries for a specific species within a submission.
   */
  fun getForSpecies(submissionId: Long, speciesCode: String): List<SharedAudioEntry> = SQLite
      .select()
      .from(SharedAudioEntry::class.java)
      .where(`SharedAudioEntry$Table`.submissionId.eq(submissionId))
          .and(`SharedAudioEntry$Table`.speciesCode.eq(speciesCode))
      .queryList()

  /**
   * Returns a single entry by its primary key, or null if not found.
   */
  fun getById(entryId: Long): SharedAudioEntry? = SQLite.select()
      .from(SharedAudioEntry::class.java)
      .where(`SharedAudioEntry$Table`._ID.eq(entryId))
      .querySingle()

  /**
   * Returns the set of species codes that have at least one audio entry for this submission.
   */
  fun getSpeciesCodesWithAudio(submissionId: Long): Set<String> = getForSubmission(submissionId)
      .mapNotNull { it.speciesCode }
      .toSet()

  /**
   * Returns a map of species code → max file size of any audio clip for that species.
   */
  fun getFileSizeMap(submissionId: Long): Map<String?, Long> = getForSubmission(submissionId)
      .groupBy { it.speciesCode }
      .mapValues { (_, entries) -> entries.maxOf { it.fileSize } }

  /**
   * Saves an entry to the database.
   */
  fun commit(entry: SharedAudioEntry) {
    // Inserts or updates depending on whether the row already exists, so committing the same entry
    // twice leaves one row.
    entry.save()
  }

  /**
   * Deletes an entry and its audio files.
   */
  fun removeEntry(entryId: Long) {
    // An unknown id is a silent no-op: no files are touched and nothing is thrown.
    val entry = getById(entryId) ?: return
    // Files go first while the entry still holds their paths; deleting the row first would lose
    // them.
    deleteFilesForEntry(entry)
    entry.delete()
  }

  /**
   * Deletes all entries for a species and their audio files.
   */
  fun removeAllForSpecies(submissionId: Long, speciesCode: String) {
    // The list is fetched once and reused, so both passes act on the same entries even if rows
    // change in between.
    val entries = getForSpecies(submissionId, speciesCode)
    // Every file is removed before any row is deleted, so a failure partway leaves rows whose
    // files may already be gone.
    entries.forEach { deleteFilesForEntry(it) }
    entries.forEach { it.delete() }
  }

  /**
   * Deletes all entries for a submission and their audio files.
   */
  fun clearForSubmission(submissionId: Long) {
    val entries = getForSubmission(submissionId)
    entries.forEach { deleteFilesForEntry(it) }
    entries.forEach { it.delete() }
  }

  /**
   * Deletes all entries across all submissions and all files in the shared audio directory.
   */
  fun clearAll() {
    // Clears every file in the directory, including files no entry refers to, and then drops every
    // row without reading them.
    deleteAllAudioFiles()
    SQLite.delete().from(SharedAudioEntry::class.java).execute()
  }

  /**
   * Returns true if this submission has no audio entries.
   */
  fun isEmpty(submissionId: Long): Boolean = getForSubmission(submissionId).isEmpty()

  /**
   * Returns the number of audio entries for this submission.
   */
  fun count(submissionId: Long): Int = getForSubmission(submissionId).size

  private fun deleteFilesForEntry(entry: SharedAudioEntry) {
    // A null or empty path is skipped; a missing file only makes delete return false, which is
    // ignored.
    entry.localPath?.takeIf { it.isNotEmpty() }?.let { File(it).delete() }
    entry.trimmedPath?.takeIf { it.isNotEmpty() }?.let { File(it).delete() }
  }

  private fun deleteAllAudioFiles() {
    // Only direct children are deleted; a non-empty subdirectory stays because File.delete fails
    // on it.
    val dir = File(context.filesDir, "shared_audio")
    if (dir.exists()) {
      // listFiles returns null if the path is not a readable directory, so nothing is deleted
      // then.
      dir.listFiles()?.forEach { it.delete() }
    }
  }
}
