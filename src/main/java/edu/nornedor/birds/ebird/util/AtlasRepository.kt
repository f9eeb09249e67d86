/*
 * Stores one GeoJSON atlas per project: the raw text goes to a file in a private app directory,
 * and a database row keyed by project ID records that file's path and a version number. Reading
 * looks up the row, loads the file and parses it into a map layer. Deleting removes both the file
 * and the row.
 */
package edu.nornedor.birds.ebird.util

import android.content.Context
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.raizlabs.android.dbflow.sql.language.SQLite
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON
import edu.nornedor.birds.ebirdcore.models.`AtlasGeoJSON$Table`
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object AtlasRepository {

  private const val ATLAS_DIR = "atlases"

  fun saveAtlas(
    context: Context,
    projectId: String,
    latestVersion: Int,
    geoJson: String
  ) {
    val atlasDir = context.getDir(ATLAS_DIR, Context.MODE_PRIVATE)
    val filename = getAtlasFilename(projectId)
    val atlasFile = File(atlasDir, filename)
    try {
      atlasFile.writeText(
        text = geoJson,
        charset = Charsets.UTF_8
      )
    } catch (ioe: IOException) {
      ioe.printStackTrace()
      // On a failed write no row is saved, so the database never records a file that was not
      // written.
      return
    }
    val atlas = AtlasGeoJSON()
    atlas.portalID = projectId
    atlas.geoJSON = atlasFile.path
    atlas.latestVersion = latestVersion
    atlas.save()
  }

  fun getAtlas(projectId: String) : GeoJsonLayer? {
    val atlas = SQLite.select().from(AtlasGeoJSON::class.java)
      .where(`AtlasGeoJSON$Table`.portalID.eq(projectId)).querySingle()
    if (atlas == null) return null
    val atlasFile = File(atlas.geoJSON)
    // The row can outlive its file, for example after the file is removed outside deleteAtlas.
    if (!atlasFile.exists()) return null
    val geoJsonString = atlasFile.bufferedReader().use { it.readText() }
    return try {
      // The layer is built with a null map, and malformed JSON gives null instead of throwing.
      GeoJsonLayer(
        null,
        JSONObject(geoJsonString)
      )
    } catch (jse: JSONException) {
      jse.printStackTrace()
      null
    }
  }

  fun deleteAtlas(projectId: String) {
    val atlas = SQLite.select().from(AtlasGeoJSON::class.java)
      .where(`AtlasGeoJSON$Table`.portalID.eq(projectId)).querySingle() ?: return
    val atlasFile = File(atlas.geoJSON)
    if (atlasFile.exists()) atlasFile.delete()
    atlas.delete()
  }

  /**
   * For example, "abc" gives "abc_atlas.geojson", so saving the same project again overwrites one
   * file.
   */
  private fun getAtlasFilename(projectId: String) = "${projectId}_atlas.geojson"

}
