/*
 * Drives a species picker for a shared audio recording. `init` loads a submission session's
 * checklist taxa, its full taxon list and display preferences. Each UI event then either
 * re-filters that list, starts a database search or emits a one-shot effect. Screen data lives in
 * a `StateFlow` of `UiState`, while navigation and dialogs go out through a `SharedFlow` of
 * `UiEffect`. Species outside the checklist take two steps: selecting one stores it and shows an
 * alert, and `ConfirmRareBird` emits the stored choice.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import edu.nornedor.birds.android.commons.util.StringUtils
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareTaxonomyPreferences
import edu.nornedor.birds.ebirdcore.comparators.LikelyTaxonRareComparator
import edu.nornedor.birds.ebirdcore.database.SearchEntireDatabaseTask
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon
import edu.nornedor.birds.ebirdcore.models.SubmissionSession
import edu.nornedor.birds.ebirdcore.util.EBirdUtils
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SpeciesSelectionViewModel @Inject constructor(
    private val taxonomyPreferences: AudioShareTaxonomyPreferences
) : ViewModel() {

    /**
     * Checklist species and search results are separate lists; `showSearchEntireDbRow` becomes
     * true only after a non-blank query while not using the full taxonomy.
     */
    data class UiState(
        val audioFileName: String = "",
        val audioMetadata: String = "",
        val searchQuery: String = "",
        val checklistSpecies: List<SpeciesItem> = emptyList(),
        val searchResults: List<SpeciesItem> = emptyList(),
        val showSearchEntireDbRow: Boolean = false,
        val isSearchingFullDb: Boolean = false
    )

    /**
     * `notInChecklist` decides whether selecting the item shows the rare-bird alert first;
     * `isOnChecklist` is true when the source taxon has a non-null count.
     */
    data class SpeciesItem(
        val speciesCode: String,
        val speciesName: String,
        val notInChecklist: Boolean = false,
        val isOnChecklist: Boolean = false,
        val bin: Int = 0,
        val rare: Boolean = false,
        val category: String = ""
    )

    sealed interface UiEvent {
        data class SearchQueryChanged(val query: String) : UiEvent
        data class SpeciesSelected(val item: SpeciesItem) : UiEvent
        data object DontKnowSpecies : UiEvent
        data object SearchEntireDatabase : UiEvent
        data object ConfirmSearchEntireDatabase : UiEvent
        data object InfoClicked : UiEvent
        data object ConfirmRareBird : UiEvent
        data object Back : UiEvent
        data object Close : UiEvent
    }

    sealed interface UiEffect {
        data class SpeciesChosen(val speciesCode: String, val speciesName: String) : UiEffect
        data object GoBack : UiEffect
        data object Dismissed : UiEffect
        data object ShowSearchEntireDbConfirmation : UiEffect
        data object ShowInfo : UiEffect
        data class ShowRareBirdAlert(val item: SpeciesItem) : UiEffect
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * No replay is configured, so an effect emitted while nothing collects is dropped; each emit
     * is launched in `viewModelScope` because `emit` is a suspending call.
     */
    private val _effects = MutableSharedFlow<UiEffect>()
    val effects: SharedFlow<UiEffect> = _effects.asSharedFlow()

    /**
     * Passed to `SearchEntireDatabaseTask`; it stays null until `init` runs.
     */
    private var submissionSession: SubmissionSession? = null
    /**
     * Empty until `init`, so filtering before then matches nothing.
     */
    private var taxaToFilter: List<ObservationTaxon> = emptyList()
    private var isFullTaxonomy = false
    private var displaySciName = false
    private var locale = "en"
    private var showSubSpecies = true
    /**
     * Set when a non-checklist item is selected, then read and cleared by `ConfirmRareBird`.
     */
    private var pendingRareBirdItem: SpeciesItem? = null

    /**
     * Changes only the header fields, unlike `init`, which replaces the whole state.
     */
    fun setHeaderInfo(audioFileName: String, audioMetadata: String) {
        _uiState.update {
            it.copy(
                audioFileName = audioFileName,
                audioMetadata = audioMetadata
            )
        }
    }

    fun init(
        session: SubmissionSession,
        audioFileName: String,
        audioMetadata: String
    ) {
        submissionSession = session
        val mediaSession = session
        // Full taxonomy turns off sorting of filter results and hides the search-entire-database
        // row.
        isFullTaxonomy = mediaSession.isUsingFullTaxonomy
        displaySciName = taxonomyPreferences.isDisplayNameScientific()
        locale = taxonomyPreferences.taxonomyLocale()
        showSubSpecies = taxonomyPreferences.isSubSpeciesShowing()

        // Master list for filtering
        taxaToFilter = mediaSession.allTaxa ?: emptyList()
        
        // A null list of checked taxa gives an empty checklist section rather than failing.
        val checklistTaxa = mediaSession.checkedTaxa ?: emptyList()
        // Checklist items always have `notInChecklist` false, so picking one emits `SpeciesChosen`
        // directly.
        val checklistItems = checklistTaxa.map { taxon ->
            SpeciesItem(
                speciesCode = taxon.speciesCode,
                speciesName = taxon.speciesName,
                notInChecklist = false,
                isOnChecklist = taxon.count != null,
                bin = taxon.bin,
                rare = taxon.rare,
                category = taxon.category ?: ""
            )
        }

        // Assigning a fresh `UiState` also clears any earlier query, search results and
        // search-in-progress flag.
        _uiState.value = UiState(
            audioFileName = audioFileName,
            audioMetadata = audioMetadata,
            checklistSpecies = checklistItems
        )
    }

    fun onEvent(event: UiEvent) {
        when (event) {
            is UiEvent.SearchQueryChanged -> filterSpecies(event.query)
            is UiEvent.SpeciesSelected -> {
                handleSpeciesSelected(event.item)
            }
            UiEvent.DontKnowSpecies -> {
                // Unknown species is reported as the generic "bird1" / "bird sp." entry
                viewModelScope.launch {
                    _effects.emit(UiEffect.SpeciesChosen("bird1", "bird sp."))
                }
            }
            UiEvent.SearchEntireDatabase -> {
                viewModelScope.launch {
                    _effects.emit(UiEffect.ShowSearchEntireDbConfirmation)
                }
            }
            UiEvent.ConfirmSearchEntireDatabase -> {
                // The confirmation dialog comes from the `SearchEntireDatabase` effect; this event
                // runs the search itself.
                searchEntireDatabase()
            }
            UiEvent.InfoClicked -> {
                viewModelScope.launch {
                    _effects.emit(UiEffect.ShowInfo)
                }
            }
            UiEvent.ConfirmRareBird -> {
                // If nothing is pending, no effect is emitted; the item is captured before
                // clearing, so the launched emit still has it.
                pendingRareBirdItem?.let {
                    viewModelScope.launch {
                        _effects.emit(UiEffect.SpeciesChosen(it.speciesCode, it.speciesName))
                    }
                }
                // Cleared in every case, so a repeated confirm emits nothing.
                pendingRareBirdItem = null
            }
            UiEvent.Back -> {
                viewModelScope.launch {
                    _effects.emit(UiEffect.GoBack)
                }
            }
            UiEvent.Close -> {
                viewModelScope.launch {
                    _effects.emit(UiEffect.Dismissed)
                }
            }
        }
    }

    private fun handleSpeciesSelected(item: SpeciesItem) {
        // Filter results carry the taxon's own flag, while full-database results are always marked
        // `notInChecklist`.
        if (item.notInChecklist) {
            pendingRareBirdItem = item
            viewModelScope.launch {
                _effects.emit(UiEffect.ShowRareBirdAlert(item))
            }
        } else {
            viewModelScope.launch {
                _effects.emit(UiEffect.SpeciesChosen(item.speciesCode, item.speciesName))
            }
        }
    }

    private fun filterSpecies(query: String) {
        // The raw query is stored even when blank, because `searchEntireDatabase` reads it from
        // state.
        _uiState.update { it.copy(searchQuery = query) }

        // A blank query clears the results and hides the database row without scanning any taxa.
        if (query.isBlank()) {
            _uiState.update { it.copy(searchResults = emptyList(), showSearchEntireDbRow = false) }
            return
        }

        val filteredTaxa = ArrayList<ObservationTaxon>()
        // Names are compared in this normalized form, and the taxon codes are matched against it
        // with a plain prefix check.
        val filterableQuery = EBirdUtils.getFilterableString(query)
        
        for (taxon in taxaToFilter) {
            var matched = false
            // Match on the start of any word of the name, then on the taxon codes
            if (StringUtils.anyWordStartsWith(filterableQuery, taxon.filterableSpeciesName)) {
                matched = true
            } else if (taxon.taxonCodeList != null) {
                for (code in taxon.taxonCodeList) {
                    if (code.startsWith(filterableQuery)) {
                        matched = true
                        break
                    }
                }
            }

            if (matched) {
                filteredTaxa.add(taxon)
            }
        }

        // Drop sub-species entries when they are hidden
        if (!showSubSpecies) {
            val taxaToRemove = ArrayList<ObservationTaxon>()
            for (taxon in filteredTaxa) {
                // Only taxa without a count are dropped: issf and intergrade entries, and forms
                // with a non-empty `reportAs`. For example, an issf taxon with a null count is
                // removed, while the same taxon with a count stays.
                if (taxon.count == null && (
                    "issf" == taxon.category ||
                    "intergrade" == taxon.category ||
                    ("form" == taxon.category && taxon.reportAs.isNotEmpty())
                )) {
                    taxaToRemove.add(taxon)
                }
            }
            // Removal is collected first because the list cannot be changed while it is being
            // iterated.
            filteredTaxa.removeAll(taxaToRemove)
        }

        if (!isFullTaxonomy) {
            // With the full taxonomy the matches keep the order of `taxaToFilter`; otherwise
            // `LikelyTaxonRareComparator` reorders them.
            filteredTaxa.sortWith(LikelyTaxonRareComparator())
        }

        val resultItems = filteredTaxa.map { taxon ->
            SpeciesItem(
                speciesCode = taxon.speciesCode,
                speciesName = taxon.speciesName,
                notInChecklist = taxon.notInChecklist,
                isOnChecklist = taxon.count != null,
                bin = taxon.bin,
                rare = taxon.rare,
                category = taxon.category ?: ""
            )
        }

        // The row is offered for any non-blank query outside full taxonomy, even when nothing
        // matched.
        _uiState.update {
            it.copy(
                searchResults = resultItems,
                showSearchEntireDbRow = !isFullTaxonomy
            )
        }
    }

    private fun searchEntireDatabase() {
        // A blank stored query returns before the searching flag is set, so no spinner is left on.
        val query = EBirdUtils.getFilterableString(_uiState.value.searchQuery)
        if (query.isBlank()) return

        _uiState.update { it.copy(isSearchingFullDb = true) }

        // The results arrive through the callback; `isSearchingFullDb` stays true until it runs.
        SearchEntireDatabaseTask(
            query,
            submissionSession,
            displaySciName,
            locale,
            { taxaResults ->
                _uiState.update { state ->
                    val newResults = state.searchResults.toMutableList()
                    // Database results are appended after the current filter results without
                    // removing duplicates, and all are marked `notInChecklist`, so choosing one
                    // goes through the rare-bird alert.
                    newResults.addAll(taxaResults.map { taxon ->
                        SpeciesItem(
                            speciesCode = taxon.speciesCode,
                            speciesName = taxon.speciesName,
                            notInChecklist = true,
                            isOnChecklist = false,
                            bin = taxon.bin,
                            rare = taxon.rare,
                            category = taxon.category ?: ""
                        )
                    })
                    // Hiding the row leaves one database search per query; the next filter call
                    // shows the row again.
                    state.copy(
                        searchResults = newResults,
                        showSearchEntireDbRow = false,
                        isSearchingFullDb = false
                    )
                }
            },
            showSubSpecies
        )
    }
}
