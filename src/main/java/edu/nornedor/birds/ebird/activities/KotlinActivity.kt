/*
 * Shows the taxonomy version and the name of the taxonomy language on a layout-based screen,
 * reading the locale through DBFlow queries. onCreate must set the content view before looking up
 * its text views, and it turns the first stored taxon's locale string into a Locale.
 */
package edu.nornedor.birds.ebird.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.raizlabs.android.dbflow.sql.language.SQLite
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.util.Utils
import edu.nornedor.birds.ebirdcore.models.BreedingCode
import edu.nornedor.birds.ebirdcore.models.`BreedingCode$Table`
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon
import java.util.Locale

class KotlinActivity : AppCompatActivity() {

  var extraText = "\nMore text"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.kotlin_activity)

    extraText = "\nAnother text line"

    findViewById<TextView>(R.id.kotlinVersionText).text =
        Utils.getTaxonomyVersionAndCheckDate(this)

    // With no stored taxon the locale string is empty, so the Locale here is null.
    findViewById<TextView>(R.id.kotlinTaxonomyLocaleText)
        .text = "Taxonomy language: ${getRegionalisedLocale(getTaxonomyLocale())?.displayName}"
  }

  /**
   * Returns only breeding codes whose displayOrder is strictly above 4: 5 is included, 4 is not.
   */
  fun getBreedingCodes(): List<BreedingCode> {
    return SQLite
        .select()
        .from(BreedingCode::class.java)
        .where(`BreedingCode$Table`.displayOrder.greaterThan(4))
        .queryList()
  }

  /**
   * Reads only the first row returned.
   */
  private fun getTaxonomyLocale() : String {
    val taxon = SQLite.select()
        .from(LocalizedTaxon::class.java)
        .querySingle()
    if (taxon != null) {
      return taxon.locale
    }
    return ""
  }

  private fun getRegionalisedLocale(aLocaleString: String) : Locale? {
    if (aLocaleString.isNotEmpty()) {
      // Longer strings are split at the first "_" into language and region: "es_MX" gives language
      // "es" and region "MX".
      return if (aLocaleString.length > 2) {
        val parts = aLocaleString.split('_', limit = 2)
        Locale(parts[0], parts.getOrElse(1) { "" })
      } else {
        // A one- or two-letter string such as "de" becomes a language-only Locale with no region.
        Locale.Builder().setLanguage(getTaxonomyLocale()).build()
      }
    }
    return null
  }
}
