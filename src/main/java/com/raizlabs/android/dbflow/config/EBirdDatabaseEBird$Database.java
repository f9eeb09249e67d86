/*
 * Describes the single on-device database the app keeps through DBFlow: its name, its schema
 * version, which model classes live in it, and the upgrade steps that carry an older stored schema
 * up to the current one. All wiring happens in the constructor. It takes a DatabaseHolder, records
 * this definition against every model class in that holder, fills the inherited migration map
 * keyed by schema version, and then registers each table's class, table-name string, model adapter
 * and, for most tables, a container adapter. The overridden getters return constants, so the
 * definition holds no state beyond what the constructor puts into the inherited collections. The
 * highest migration key equals the version returned by getDatabaseVersion.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.sql.migration.Migration;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList$Adapter;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList$Container;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation$Adapter;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation$Container;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats$Adapter;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats$Container;
import edu.nornedor.birds.ebirdcore.migrations.M10SetPortalIDOfSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M11ImportPortalsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M12AddLastEditedDateToChecklistsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M13AddBreedingCodeToObservationMigration;
import edu.nornedor.birds.ebirdcore.migrations.M14ImportBreedingCodesMigration;
import edu.nornedor.birds.ebirdcore.migrations.M15AddDisplayOrderToBreedingCodeMigration;
import edu.nornedor.birds.ebirdcore.migrations.M16ImportBreedingCodesMigration;
import edu.nornedor.birds.ebirdcore.migrations.M17ImportProtocolsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M18UpdateExistingProtocolsInSubmissionMigration;
import edu.nornedor.birds.ebirdcore.migrations.M19UpdateExistingProtocolsInSubmissionMigration;
import edu.nornedor.birds.ebirdcore.migrations.M20AddTimezoneToSubmission;
import edu.nornedor.birds.ebirdcore.migrations.M22AddValidToLocationTrack;
import edu.nornedor.birds.ebirdcore.migrations.M23TaxonomyVersionFix;
import edu.nornedor.birds.ebirdcore.migrations.M24AddIdentifierToFrequencyList;
import edu.nornedor.birds.ebirdcore.migrations.M25AddReportAsToTaxon;
import edu.nornedor.birds.ebirdcore.migrations.M26ImportTaxonFamilies;
import edu.nornedor.birds.ebirdcore.migrations.M27AddFreqChacheKeyToCheckList;
import edu.nornedor.birds.ebirdcore.migrations.M28AddFreqCacheKeyToFrequencyObjects;
import edu.nornedor.birds.ebirdcore.migrations.M29AddBuddiesToSubmission;
import edu.nornedor.birds.ebirdcore.migrations.M30AddFreqCacheKeyToBirdingLocation;
import edu.nornedor.birds.ebirdcore.migrations.M32AddFieldsToPackObject;
import edu.nornedor.birds.ebirdcore.migrations.M33AddCoreDataToCentroid;
import edu.nornedor.birds.ebirdcore.migrations.M35AddOriginalGPSToSubmission;
import edu.nornedor.birds.ebirdcore.migrations.M36AddDistanceBandsToObservationMigration;
import edu.nornedor.birds.ebirdcore.migrations.M37AddSubAuxToProtocol;
import edu.nornedor.birds.ebirdcore.migrations.M38ImportCommonNames;
import edu.nornedor.birds.ebirdcore.migrations.M39AddSoundIdBooleanToSubmission;
import edu.nornedor.birds.ebirdcore.migrations.M3AddUserIDToBirdingLocationsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M3AddUserIDToSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M40AddExtraFieldsToLocation;
import edu.nornedor.birds.ebirdcore.migrations.M41AddMediaCountsToObservationMigration;
import edu.nornedor.birds.ebirdcore.migrations.M42AddNewSubmissionEnabledToPortalMigration;
import edu.nornedor.birds.ebirdcore.migrations.M43AddNewSubmissionEnabledToProtocolMigration;
import edu.nornedor.birds.ebirdcore.migrations.M44AddNumSpeciesIntToSubmissionMigration;
import edu.nornedor.birds.ebirdcore.migrations.M45AddUserDisplayNameToSubmissionMigration;
import edu.nornedor.birds.ebirdcore.migrations.M4AddUsersToUserTableMigration;
import edu.nornedor.birds.ebirdcore.migrations.M5SetUserIDOfBirdingLocationsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M6AddOfflineColumnToSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M7SetOfflineColumnOnSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M9AddPortalIDToSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Adapter;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Container;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Adapter;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Container;
import edu.nornedor.birds.ebirdcore.models.Boundary;
import edu.nornedor.birds.ebirdcore.models.Boundary$Adapter;
import edu.nornedor.birds.ebirdcore.models.Boundary$Container;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;
import edu.nornedor.birds.ebirdcore.models.BreedingCode$Adapter;
import edu.nornedor.birds.ebirdcore.models.BreedingCode$Container;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Adapter;
import edu.nornedor.birds.ebirdcore.models.Centroid$Container;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Adapter;
import edu.nornedor.birds.ebirdcore.models.Checklist$Container;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon$Adapter;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon$Container;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit$Adapter;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit$Container;
import edu.nornedor.birds.ebirdcore.models.CommonNames;
import edu.nornedor.birds.ebirdcore.models.CommonNames$Adapter;
import edu.nornedor.birds.ebirdcore.models.CommonNames$Container;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission$QueryModelAdapter;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Adapter;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Adapter;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Container;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Adapter;
import edu.nornedor.birds.ebirdcore.models.Pack;
import edu.nornedor.birds.ebirdcore.models.Pack$Adapter;
import edu.nornedor.birds.ebirdcore.models.Pack$Container;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Portal$Adapter;
import edu.nornedor.birds.ebirdcore.models.Portal$Container;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Adapter;
import edu.nornedor.birds.ebirdcore.models.Protocol$Container;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Adapter;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Container;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption$Adapter;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption$Container;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange$Adapter;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange$Container;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Adapter;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Container;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Adapter;
import edu.nornedor.birds.ebirdcore.models.Submission$Container;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Adapter;
import edu.nornedor.birds.ebirdcore.models.Taxon$Container;
import edu.nornedor.birds.ebirdcore.models.TaxonCode;
import edu.nornedor.birds.ebirdcore.models.TaxonCode$Adapter;
import edu.nornedor.birds.ebirdcore.models.TaxonFamilies;
import edu.nornedor.birds.ebirdcore.models.TaxonFamilies$Adapter;
import edu.nornedor.birds.ebirdcore.models.TaxonFamilies$Container;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.models.Taxonomy$Adapter;
import edu.nornedor.birds.ebirdcore.models.Taxonomy$Container;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.models.User$Adapter;
import edu.nornedor.birds.ebirdcore.models.User$Container;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared final, so it cannot be subclassed. It extends DBFlow's DatabaseDefinition and only
 * supplies data to the collections and hooks that superclass declares: migrationMap, models,
 * modelTableNames, modelAdapters, modelContainerAdapters and queryModelAdapterMap are all
 * inherited, not declared here.
 */
public final class EBirdDatabaseEBird$Database extends DatabaseDefinition {

  /**
   * Takes the shared holder through which lookups that start from a model class reach this
   * definition. The same holder is passed to every adapter built below, so the adapters and this
   * definition refer to one registry.
   */
  public EBirdDatabaseEBird$Database(DatabaseHolder holder) {
    // The DatabaseDefinition constructor runs first, as Java requires, so the superclass part is
    // built before this body starts filling the inherited collections.
    super();
    // Each putDatabaseForTable call records this definition as the owner of one class, 29 calls in
    // all. Code that begins with a model class can therefore find this database. The list is not
    // in alphabetical order; it matches the order of the adapter registrations below, except that
    // DisplaySubmission comes last.
    holder.putDatabaseForTable(Portal.class, this);
    holder.putDatabaseForTable(BirdingLocation.class, this);
    holder.putDatabaseForTable(SubMetaDataStore.class, this);
    holder.putDatabaseForTable(Observation.class, this);
    holder.putDatabaseForTable(CommonNames.class, this);
    holder.putDatabaseForTable(AtlasGeoJSON.class, this);
    holder.putDatabaseForTable(SubMetaData.class, this);
    holder.putDatabaseForTable(Submission.class, this);
    holder.putDatabaseForTable(Taxon.class, this);
    holder.putDatabaseForTable(Pack.class, this);
    holder.putDatabaseForTable(Centroid.class, this);
    holder.putDatabaseForTable(SubMetaDataOptionRange.class, this);
    holder.putDatabaseForTable(TaxonCode.class, this);
    holder.putDatabaseForTable(ChecklistTaxonLimit.class, this);
    holder.putDatabaseForTable(BreedingCode.class, this);
    holder.putDatabaseForTable(SubMetaDataOption.class, this);
    holder.putDatabaseForTable(FrequencyListLocation.class, this);
    holder.putDatabaseForTable(TaxonFamilies.class, this);
    holder.putDatabaseForTable(Protocol.class, this);
    holder.putDatabaseForTable(FrequencyListStats.class, this);
    holder.putDatabaseForTable(FrequencyList.class, this);
    holder.putDatabaseForTable(Boundary.class, this);
    holder.putDatabaseForTable(ChecklistTaxon.class, this);
    holder.putDatabaseForTable(Taxonomy.class, this);
    holder.putDatabaseForTable(Checklist.class, this);
    holder.putDatabaseForTable(LocationTrack.class, this);
    holder.putDatabaseForTable(LocalizedTaxon.class, this);
    holder.putDatabaseForTable(User.class, this);
    // DisplaySubmission is recorded in the holder like the tables above. Further down, however, it
    // is registered only as a query model, not as a table.
    holder.putDatabaseForTable(DisplaySubmission.class, this);

    // A new ArrayList is created before each put, so every version key gets its own list. Reusing
    // the single variable only saves declarations; no two keys share a list object.
    List<Migration> migrations;
    migrations = new ArrayList<>();
    // Key 3 is the lowest version with steps, so versions 1 and 2 have no entries. Keys 8, 12, 21,
    // 31 and 34 are also absent, which means an upgrade passing through those versions has no
    // migrations listed for them.
    migrationMap.put(3, migrations);
    // Version 3 is one of only two keys that hold more than one migration; the other is 11. An
    // ArrayList keeps insertion order, so M3AddUserIDToSubmissionsMigration sits ahead of
    // M3AddUserIDToBirdingLocationsMigration in this list.
    migrations.add(new M3AddUserIDToSubmissionsMigration());
    migrations.add(new M3AddUserIDToBirdingLocationsMigration());

    migrations = new ArrayList<>();
    // Each version from here on gets exactly one migration, except key 11. Every block follows the
    // same three steps: create a list, put it under the version number, then add the migration.
    migrationMap.put(4, migrations);
    migrations.add(new M4AddUsersToUserTableMigration());

    migrations = new ArrayList<>();
    migrationMap.put(5, migrations);
    migrations.add(new M5SetUserIDOfBirdingLocationsMigration());

    migrations = new ArrayList<>();
    migrationMap.put(6, migrations);
    migrations.add(new M6AddOfflineColumnToSubmissionsMigration());

    migrations = new ArrayList<>();
    migrationMap.put(7, migrations);
    migrations.add(new M7SetOfflineColumnOnSubmissionsMigration());

    migrations = new ArrayList<>();
    // Key 9 follows key 7 directly. There is no list for version 8, so nothing is registered to
    // run for that step.
    migrationMap.put(9, migrations);
    migrations.add(new M9AddPortalIDToSubmissionsMigration());

    migrations = new ArrayList<>();
    migrationMap.put(10, migrations);
    migrations.add(new M10SetPortalIDOfSubmissionsMigration());

    migrations = new ArrayList<>();
    // Version 11 holds two migrations. The one whose class name starts with M12 is added before
    // M11ImportPortalsMigration, so it comes first in list order. No key 12 exists, so
    // M12AddLastEditedDateToChecklistsMigration is reachable only through this version-11 list.
    migrationMap.put(11, migrations);
    migrations.add(new M12AddLastEditedDateToChecklistsMigration());
    migrations.add(new M11ImportPortalsMigration());

    migrations = new ArrayList<>();
    migrationMap.put(13, migrations);
    migrations.add(new M13AddBreedingCodeToObservationMigration());

    migrations = new ArrayList<>();
    migrationMap.put(14, migrations);
    // M14ImportBreedingCodesMigration and M16ImportBreedingCodesMigration further down are
    // separate classes under keys 14 and 16. Each runs at its own version step.
    migrations.add(new M14ImportBreedingCodesMigration());

    migrations = new ArrayList<>();
    migrationMap.put(15, migrations);
    migrations.add(new M15AddDisplayOrderToBreedingCodeMigration());

    migrations = new ArrayList<>();
    migrationMap.put(16, migrations);
    migrations.add(new M16ImportBreedingCodesMigration());

    migrations = new ArrayList<>();
    migrationMap.put(17, migrations);
    migrations.add(new M17ImportProtocolsMigration());

    migrations = new ArrayList<>();
    migrationMap.put(18, migrations);
    // M18UpdateExistingProtocolsInSubmissionMigration and the M19 class below are likewise
    // distinct types registered under consecutive keys 18 and 19.
    migrations.add(new M18UpdateExistingProtocolsInSubmissionMigration());

    migrations = new ArrayList<>();
    migrationMap.put(19, migrations);
    migrations.add(new M19UpdateExistingProtocolsInSubmissionMigration());

    migrations = new ArrayList<>();
    migrationMap.put(20, migrations);
    migrations.add(new M20AddTimezoneToSubmission());

    migrations = new ArrayList<>();
    // Key 22 follows key 20. Version 21 has no list.
    migrationMap.put(22, migrations);
    migrations.add(new M22AddValidToLocationTrack());

    migrations = new ArrayList<>();
    migrationMap.put(23, migrations);
    migrations.add(new M23TaxonomyVersionFix());

    migrations = new ArrayList<>();
    migrationMap.put(24, migrations);
    migrations.add(new M24AddIdentifierToFrequencyList());

    migrations = new ArrayList<>();
    migrationMap.put(25, migrations);
    migrations.add(new M25AddReportAsToTaxon());

    migrations = new ArrayList<>();
    migrationMap.put(26, migrations);
    migrations.add(new M26ImportTaxonFamilies());

    migrations = new ArrayList<>();
    migrationMap.put(27, migrations);
    migrations.add(new M27AddFreqChacheKeyToCheckList());

    migrations = new ArrayList<>();
    migrationMap.put(28, migrations);
    migrations.add(new M28AddFreqCacheKeyToFrequencyObjects());

    migrations = new ArrayList<>();
    migrationMap.put(29, migrations);
    migrations.add(new M29AddBuddiesToSubmission());

    migrations = new ArrayList<>();
    migrationMap.put(30, migrations);
    migrations.add(new M30AddFreqCacheKeyToBirdingLocation());

    migrations = new ArrayList<>();
    // Key 32 follows key 30, and version 31 has no list. In the same way, key 35 further down
    // follows key 33 with no entry for 34.
    migrationMap.put(32, migrations);
    migrations.add(new M32AddFieldsToPackObject());

    migrations = new ArrayList<>();
    migrationMap.put(33, migrations);
    migrations.add(new M33AddCoreDataToCentroid());

    migrations = new ArrayList<>();
    migrationMap.put(35, migrations);
    migrations.add(new M35AddOriginalGPSToSubmission());

    migrations = new ArrayList<>();
    migrationMap.put(36, migrations);
    migrations.add(new M36AddDistanceBandsToObservationMigration());

    migrations = new ArrayList<>();
    migrationMap.put(37, migrations);
    migrations.add(new M37AddSubAuxToProtocol());

    migrations = new ArrayList<>();
    migrationMap.put(38, migrations);
    migrations.add(new M38ImportCommonNames());

    migrations = new ArrayList<>();
    migrationMap.put(39, migrations);
    migrations.add(new M39AddSoundIdBooleanToSubmission());

    migrations = new ArrayList<>();
    migrationMap.put(40, migrations);
    migrations.add(new M40AddExtraFieldsToLocation());

    migrations = new ArrayList<>();
    migrationMap.put(41, migrations);
    migrations.add(new M41AddMediaCountsToObservationMigration());

    migrations = new ArrayList<>();
    migrationMap.put(42, migrations);
    migrations.add(new M42AddNewSubmissionEnabledToPortalMigration());

    migrations = new ArrayList<>();
    migrationMap.put(43, migrations);
    migrations.add(new M43AddNewSubmissionEnabledToProtocolMigration());

    migrations = new ArrayList<>();
    migrationMap.put(44, migrations);
    migrations.add(new M44AddNumSpeciesIntToSubmissionMigration());

    migrations = new ArrayList<>();
    // Key 45 is the highest migration key and equals the value returned by getDatabaseVersion. It
    // is therefore the last step of any upgrade to the current schema.
    migrationMap.put(45, migrations);
    migrations.add(new M45AddUserDisplayNameToSubmissionMigration());

    // Each table is registered by the same pattern. The class is added to models, its table-name
    // string is mapped to the class in modelTableNames, and a model adapter and usually a
    // container adapter are stored keyed by the class. Every table-name string here equals the
    // class's simple name, so a lookup by the name "Portal" yields Portal.class.
    models.add(Portal.class);
    modelTableNames.put("Portal", Portal.class);
    // Each adapter receives both the holder and this definition. The adapters are built after the
    // holder registrations at the top of the constructor, so the holder already maps their model
    // class to this definition when they get it.
    modelAdapters.put(Portal.class, new Portal$Adapter(holder, this));
    // The container adapter sits in a map separate from the model adapter. A class can therefore
    // have a model adapter without a container adapter, as Observation, TaxonCode and
    // LocalizedTaxon show.
    modelContainerAdapters.put(Portal.class, new Portal$Container(holder, this));
    models.add(BirdingLocation.class);
    modelTableNames.put("BirdingLocation", BirdingLocation.class);
    modelAdapters.put(BirdingLocation.class, new BirdingLocation$Adapter(holder, this));
    modelContainerAdapters.put(BirdingLocation.class, new BirdingLocation$Container(holder, this));
    models.add(SubMetaDataStore.class);
    modelTableNames.put("SubMetaDataStore", SubMetaDataStore.class);
    modelAdapters.put(SubMetaDataStore.class, new SubMetaDataStore$Adapter(holder, this));
    modelContainerAdapters.put(SubMetaDataStore.class, new SubMetaDataStore$Container(holder, this));
    models.add(Observation.class);
    modelTableNames.put("Observation", Observation.class);
    // Observation gets a model adapter but no container adapter, so modelContainerAdapters has no
    // entry keyed by Observation.class.
    modelAdapters.put(Observation.class, new Observation$Adapter(holder, this));
    models.add(CommonNames.class);
    modelTableNames.put("CommonNames", CommonNames.class);
    modelAdapters.put(CommonNames.class, new CommonNames$Adapter(holder, this));
    modelContainerAdapters.put(CommonNames.class, new CommonNames$Container(holder, this));
    models.add(AtlasGeoJSON.class);
    modelTableNames.put("AtlasGeoJSON", AtlasGeoJSON.class);
    modelAdapters.put(AtlasGeoJSON.class, new AtlasGeoJSON$Adapter(holder, this));
    modelContainerAdapters.put(AtlasGeoJSON.class, new AtlasGeoJSON$Container(holder, this));
    models.add(SubMetaData.class);
    modelTableNames.put("SubMetaData", SubMetaData.class);
    modelAdapters.put(SubMetaData.class, new SubMetaData$Adapter(holder, this));
    modelContainerAdapters.put(SubMetaData.class, new SubMetaData$Container(holder, this));
    // Submission is registered like the other tables. DisplaySubmission, which is not a table
    // here, is handled separately at the end.
    models.add(Submission.class);
    modelTableNames.put("Submission", Submission.class);
    modelAdapters.put(Submission.class, new Submission$Adapter(holder, this));
    modelContainerAdapters.put(Submission.class, new Submission$Container(holder, this));
    models.add(Taxon.class);
    modelTableNames.put("Taxon", Taxon.class);
    modelAdapters.put(Taxon.class, new Taxon$Adapter(holder, this));
    modelContainerAdapters.put(Taxon.class, new Taxon$Container(holder, this));
    models.add(Pack.class);
    modelTableNames.put("Pack", Pack.class);
    modelAdapters.put(Pack.class, new Pack$Adapter(holder, this));
    modelContainerAdapters.put(Pack.class, new Pack$Container(holder, this));
    models.add(Centroid.class);
    modelTableNames.put("Centroid", Centroid.class);
    modelAdapters.put(Centroid.class, new Centroid$Adapter(holder, this));
    modelContainerAdapters.put(Centroid.class, new Centroid$Container(holder, this));
    models.add(SubMetaDataOptionRange.class);
    modelTableNames.put("SubMetaDataOptionRange", SubMetaDataOptionRange.class);
    modelAdapters.put(SubMetaDataOptionRange.class, new SubMetaDataOptionRange$Adapter(holder, this));
    modelContainerAdapters.put(SubMetaDataOptionRange.class, new SubMetaDataOptionRange$Container(holder, this));
    models.add(TaxonCode.class);
    modelTableNames.put("TaxonCode", TaxonCode.class);
    // TaxonCode, like Observation, is registered without a container adapter.
    modelAdapters.put(TaxonCode.class, new TaxonCode$Adapter(holder, this));
    models.add(ChecklistTaxonLimit.class);
    modelTableNames.put("ChecklistTaxonLimit", ChecklistTaxonLimit.class);
    modelAdapters.put(ChecklistTaxonLimit.class, new ChecklistTaxonLimit$Adapter(holder, this));
    modelContainerAdapters.put(ChecklistTaxonLimit.class, new ChecklistTaxonLimit$Container(holder, this));
    models.add(BreedingCode.class);
    modelTableNames.put("BreedingCode", BreedingCode.class);
    modelAdapters.put(BreedingCode.class, new BreedingCode$Adapter(holder, this));
    modelContainerAdapters.put(BreedingCode.class, new BreedingCode$Container(holder, this));
    models.add(SubMetaDataOption.class);
    modelTableNames.put("SubMetaDataOption", SubMetaDataOption.class);
    modelAdapters.put(SubMetaDataOption.class, new SubMetaDataOption$Adapter(holder, this));
    modelContainerAdapters.put(SubMetaDataOption.class, new SubMetaDataOption$Container(holder, this));
    models.add(FrequencyListLocation.class);
    modelTableNames.put("FrequencyListLocation", FrequencyListLocation.class);
    modelAdapters.put(FrequencyListLocation.class, new FrequencyListLocation$Adapter(holder, this));
    modelContainerAdapters.put(FrequencyListLocation.class, new FrequencyListLocation$Container(holder, this));
    models.add(TaxonFamilies.class);
    modelTableNames.put("TaxonFamilies", TaxonFamilies.class);
    modelAdapters.put(TaxonFamilies.class, new TaxonFamilies$Adapter(holder, this));
    modelContainerAdapters.put(TaxonFamilies.class, new TaxonFamilies$Container(holder, this));
    models.add(Protocol.class);
    modelTableNames.put("Protocol", Protocol.class);
    modelAdapters.put(Protocol.class, new Protocol$Adapter(holder, this));
    modelContainerAdapters.put(Protocol.class, new Protocol$Container(holder, this));
    models.add(FrequencyListStats.class);
    modelTableNames.put("FrequencyListStats", FrequencyListStats.class);
    modelAdapters.put(FrequencyListStats.class, new FrequencyListStats$Adapter(holder, this));
    modelContainerAdapters.put(FrequencyListStats.class, new FrequencyListStats$Container(holder, this));
    // FrequencyList, FrequencyListLocation and FrequencyListStats come from the frequencies
    // package but are registered in this database just like the models package classes.
    models.add(FrequencyList.class);
    modelTableNames.put("FrequencyList", FrequencyList.class);
    modelAdapters.put(FrequencyList.class, new FrequencyList$Adapter(holder, this));
    modelContainerAdapters.put(FrequencyList.class, new FrequencyList$Container(holder, this));
    models.add(Boundary.class);
    modelTableNames.put("Boundary", Boundary.class);
    modelAdapters.put(Boundary.class, new Boundary$Adapter(holder, this));
    modelContainerAdapters.put(Boundary.class, new Boundary$Container(holder, this));
    models.add(ChecklistTaxon.class);
    modelTableNames.put("ChecklistTaxon", ChecklistTaxon.class);
    modelAdapters.put(ChecklistTaxon.class, new ChecklistTaxon$Adapter(holder, this));
    modelContainerAdapters.put(ChecklistTaxon.class, new ChecklistTaxon$Container(holder, this));
    models.add(Taxonomy.class);
    modelTableNames.put("Taxonomy", Taxonomy.class);
    modelAdapters.put(Taxonomy.class, new Taxonomy$Adapter(holder, this));
    modelContainerAdapters.put(Taxonomy.class, new Taxonomy$Container(holder, this));
    models.add(Checklist.class);
    modelTableNames.put("Checklist", Checklist.class);
    modelAdapters.put(Checklist.class, new Checklist$Adapter(holder, this));
    modelContainerAdapters.put(Checklist.class, new Checklist$Container(holder, this));
    models.add(LocationTrack.class);
    modelTableNames.put("LocationTrack", LocationTrack.class);
    modelAdapters.put(LocationTrack.class, new LocationTrack$Adapter(holder, this));
    modelContainerAdapters.put(LocationTrack.class, new LocationTrack$Container(holder, this));
    models.add(LocalizedTaxon.class);
    modelTableNames.put("LocalizedTaxon", LocalizedTaxon.class);
    // LocalizedTaxon has only a model adapter. It is the third and last table with no container
    // adapter entry.
    modelAdapters.put(LocalizedTaxon.class, new LocalizedTaxon$Adapter(holder, this));
    models.add(User.class);
    modelTableNames.put("User", User.class);
    modelAdapters.put(User.class, new User$Adapter(holder, this));
    // User is the last table added to models, giving 28 table classes in total: every class
    // recorded in the holder except DisplaySubmission.
    modelContainerAdapters.put(User.class, new User$Container(holder, this));
    // DisplaySubmission is not added to models, modelTableNames, modelAdapters or
    // modelContainerAdapters. It is mapped only to a query model adapter, so this definition knows
    // it as a shape for query results, not as a table it creates or migrates.
    queryModelAdapterMap.put(DisplaySubmission.class, new DisplaySubmission$QueryModelAdapter(holder, this));
  }

  @Override
  public final boolean isInMemory() {
    // Returning false keeps the database in storage under the name from getDatabaseName, not only
    // in memory. Data therefore survives between runs, and that is why the migrations above are
    // needed.
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    // Returning false tells DBFlow not to keep a backup copy of this database.
    return false;
  }

  @Override
  public final String getDatabaseName() {
    // This is the name under which DBFlow opens the database. It is separate from the class name
    // and from the table names registered in the constructor.
    return "EBird";
  }

  @Override
  public final int getDatabaseVersion() {
    // The value 45 matches the highest key in migrationMap. When the stored version is lower,
    // DBFlow applies the lists registered for the versions above it, up to this number. For
    // example, a stored version of 43 leads to the key-44 and key-45 lists. A migration under a
    // key above 45 would not be reached until this number is raised to match.
    return 45;
  }

  @Override
  public final Class getAssociatedDatabaseClassFile() {
    // Returns EBirdDatabase.class, the class this definition is bound to, so DBFlow can map that
    // class to this definition.
    return EBirdDatabase.class;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    // Returning false means DBFlow does not turn on SQLite foreign key enforcement for this
    // database. Any links between the tables above are therefore not checked by the database
    // itself.
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    // Returning false leaves DBFlow's consistency checks off for this database.
    return false;
  }
}
