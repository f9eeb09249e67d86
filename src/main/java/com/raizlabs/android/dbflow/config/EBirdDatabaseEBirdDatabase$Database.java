/*
 * Registers every table adapter, one query adapter and the schema migrations of the EBird SQLite
 * database with DBFlow, and reports the fixed settings DBFlow reads when it opens that database.
 * All registration happens in the constructor, so a holder must build this object before any table
 * of the database can be used. The shared holder receives each adapter, which lets the library map
 * a model class back to this database. On an upgrade, DBFlow compares the installed version with
 * getDatabaseVersion and runs only the migrations keyed to the versions in between.
 */
package com.raizlabs.android.dbflow.config;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyList$Table;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation$Table;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats$Table;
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
import edu.nornedor.birds.ebirdcore.migrations.M46AddElevationToLocationTrackMigration;
import edu.nornedor.birds.ebirdcore.migrations.M47AddProjectsListToSubmissionMigration;
import edu.nornedor.birds.ebirdcore.migrations.M49AddAreaToSubmissionMigration;
import edu.nornedor.birds.ebirdcore.migrations.M4AddUsersToUserTableMigration;
import edu.nornedor.birds.ebirdcore.migrations.M50AddObsAuxToProtocolMigration;
import edu.nornedor.birds.ebirdcore.migrations.M51AddFlightCountsToObservationMigration;
import edu.nornedor.birds.ebirdcore.migrations.M53AddProjectLocToBirdingLocationMigration;
import edu.nornedor.birds.ebirdcore.migrations.M54AddFieldsToProjectMigration;
import edu.nornedor.birds.ebirdcore.migrations.M55AddProjectTypesToProjectMigration;
import edu.nornedor.birds.ebirdcore.migrations.M56AddPersLocsAllowedToProjectMigration;
import edu.nornedor.birds.ebirdcore.migrations.M57AddGridTypeToProjectMigration;
import edu.nornedor.birds.ebirdcore.migrations.M58CreateSharedAudioEntryMigration;
import edu.nornedor.birds.ebirdcore.migrations.M59CreateMediaUploadEntryMigration;
import edu.nornedor.birds.ebirdcore.migrations.M5SetUserIDOfBirdingLocationsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M60RemoveSharedAudioUniqueConstraintMigration;
import edu.nornedor.birds.ebirdcore.migrations.M6AddOfflineColumnToSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M7SetOfflineColumnOnSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.migrations.M9AddPortalIDToSubmissionsMigration;
import edu.nornedor.birds.ebirdcore.models.AtlasGeoJSON$Table;
import edu.nornedor.birds.ebirdcore.models.Behavior$Table;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.Boundary$Table;
import edu.nornedor.birds.ebirdcore.models.BreedingCode$Table;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon$Table;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit$Table;
import edu.nornedor.birds.ebirdcore.models.CommonNames$Table;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission$QueryTable;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Table;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry$Table;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.Pack$Table;
import edu.nornedor.birds.ebirdcore.models.Portal$Table;
import edu.nornedor.birds.ebirdcore.models.Project$Table;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.SharedAudioEntry$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Table;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;
import edu.nornedor.birds.ebirdcore.models.TaxonCode$Table;
import edu.nornedor.birds.ebirdcore.models.TaxonFamilies$Table;
import edu.nornedor.birds.ebirdcore.models.Taxonomy$Table;
import edu.nornedor.birds.ebirdcore.models.User$Table;

/**
 * This is generated code. Please do not modify
 */
public final class EBirdDatabaseEBirdDatabase$Database extends DatabaseDefinition {

  /**
   * Builds the full definition in one pass: each adapter is created with the same holder and with
   * this definition as its owner, then passed to both, so the model class can be looked up from
   * the holder and its table is created or opened as part of this database. A model class with no
   * adapter registered here has no table in this database.
   */
  public EBirdDatabaseEBirdDatabase$Database(DatabaseHolder holder) {

    // Each row pairs one model with its generated adapter; adding a new model means adding a row
    // here as well as a migration that creates its table on existing installs, since fresh
    // installs only get tables whose adapters are registered.
    addModelAdapter(new AtlasGeoJSON$Table(holder, this), holder);
    addModelAdapter(new Behavior$Table(holder, this), holder);
    addModelAdapter(new BirdingLocation$Table(holder, this), holder);
    addModelAdapter(new Boundary$Table(holder, this), holder);
    addModelAdapter(new BreedingCode$Table(holder, this), holder);
    addModelAdapter(new Centroid$Table(holder, this), holder);
    addModelAdapter(new Checklist$Table(holder, this), holder);
    addModelAdapter(new ChecklistTaxon$Table(holder, this), holder);
    addModelAdapter(new ChecklistTaxonLimit$Table(holder, this), holder);
    addModelAdapter(new CommonNames$Table(holder, this), holder);
    addModelAdapter(new FrequencyList$Table(holder, this), holder);
    addModelAdapter(new FrequencyListLocation$Table(holder, this), holder);
    addModelAdapter(new FrequencyListStats$Table(holder, this), holder);
    addModelAdapter(new LocalizedTaxon$Table(holder, this), holder);
    addModelAdapter(new LocationTrack$Table(holder, this), holder);
    addModelAdapter(new MediaUploadEntry$Table(holder, this), holder);
    addModelAdapter(new Observation$Table(holder, this), holder);
    addModelAdapter(new Pack$Table(holder, this), holder);
    addModelAdapter(new Portal$Table(holder, this), holder);
    addModelAdapter(new Project$Table(holder, this), holder);
    addModelAdapter(new Protocol$Table(holder, this), holder);
    addModelAdapter(new SharedAudioEntry$Table(holder, this), holder);
    addModelAdapter(new SubMetaData$Table(holder, this), holder);
    addModelAdapter(new SubMetaDataOption$Table(holder, this), holder);
    addModelAdapter(new SubMetaDataOptionRange$Table(holder, this), holder);
    addModelAdapter(new SubMetaDataStore$Table(holder, this), holder);
    addModelAdapter(new Submission$Table(holder, this), holder);
    addModelAdapter(new Taxon$Table(holder, this), holder);
    addModelAdapter(new TaxonCode$Table(holder, this), holder);
    addModelAdapter(new TaxonFamilies$Table(holder, this), holder);
    addModelAdapter(new Taxonomy$Table(holder, this), holder);
    addModelAdapter(new User$Table(holder, this), holder);

    // DisplaySubmission is registered as a query model, so it maps rows returned by a query rather
    // than owning a table, and no table is created for it.
    addQueryModelAdapter(new DisplaySubmission$QueryTable(holder, this), holder);

    // Each migration is stored under the version number it brings the schema up to; the number,
    // not the order of these calls, decides when it runs. For example, an install at version 45
    // upgrading to 60 runs the migrations keyed 46 through 60, so keys 47, 49, 50, 51 and 53 to 60
    // run, and 45 and below are skipped.
    addMigration(60, new M60RemoveSharedAudioUniqueConstraintMigration());
    addMigration(59, new M59CreateMediaUploadEntryMigration());
    addMigration(58, new M58CreateSharedAudioEntryMigration());
    addMigration(57, new M57AddGridTypeToProjectMigration());
    addMigration(56, new M56AddPersLocsAllowedToProjectMigration());
    addMigration(55, new M55AddProjectTypesToProjectMigration());
    addMigration(54, new M54AddFieldsToProjectMigration());
    // Versions with no entry, such as 52 here, are still passed through during an upgrade; nothing
    // runs for them and the upgrade goes on to the next key.
    addMigration(53, new M53AddProjectLocToBirdingLocationMigration());
    addMigration(51, new M51AddFlightCountsToObservationMigration());
    addMigration(50, new M50AddObsAuxToProtocolMigration());
    addMigration(49, new M49AddAreaToSubmissionMigration());
    addMigration(47, new M47AddProjectsListToSubmissionMigration());
    addMigration(46, new M46AddElevationToLocationTrackMigration());
    addMigration(45, new M45AddUserDisplayNameToSubmissionMigration());
    addMigration(44, new M44AddNumSpeciesIntToSubmissionMigration());
    addMigration(43, new M43AddNewSubmissionEnabledToProtocolMigration());
    addMigration(42, new M42AddNewSubmissionEnabledToPortalMigration());
    addMigration(41, new M41AddMediaCountsToObservationMigration());
    addMigration(40, new M40AddExtraFieldsToLocation());
    addMigration(39, new M39AddSoundIdBooleanToSubmission());
    addMigration(38, new M38ImportCommonNames());
    addMigration(37, new M37AddSubAuxToProtocol());
    addMigration(36, new M36AddDistanceBandsToObservationMigration());
    addMigration(35, new M35AddOriginalGPSToSubmission());
    addMigration(33, new M33AddCoreDataToCentroid());
    addMigration(32, new M32AddFieldsToPackObject());
    addMigration(30, new M30AddFreqCacheKeyToBirdingLocation());
    addMigration(29, new M29AddBuddiesToSubmission());
    addMigration(28, new M28AddFreqCacheKeyToFrequencyObjects());
    addMigration(27, new M27AddFreqChacheKeyToCheckList());
    addMigration(26, new M26ImportTaxonFamilies());
    addMigration(25, new M25AddReportAsToTaxon());
    addMigration(24, new M24AddIdentifierToFrequencyList());
    addMigration(23, new M23TaxonomyVersionFix());
    addMigration(22, new M22AddValidToLocationTrack());
    addMigration(20, new M20AddTimezoneToSubmission());
    addMigration(19, new M19UpdateExistingProtocolsInSubmissionMigration());
    addMigration(18, new M18UpdateExistingProtocolsInSubmissionMigration());
    addMigration(17, new M17ImportProtocolsMigration());
    addMigration(16, new M16ImportBreedingCodesMigration());
    addMigration(15, new M15AddDisplayOrderToBreedingCodeMigration());
    addMigration(14, new M14ImportBreedingCodesMigration());
    addMigration(13, new M13AddBreedingCodeToObservationMigration());
    addMigration(12, new M12AddLastEditedDateToChecklistsMigration());
    addMigration(11, new M11ImportPortalsMigration());
    addMigration(10, new M10SetPortalIDOfSubmissionsMigration());
    addMigration(9, new M9AddPortalIDToSubmissionsMigration());
    addMigration(7, new M7SetOfflineColumnOnSubmissionsMigration());
    addMigration(6, new M6AddOfflineColumnToSubmissionsMigration());
    addMigration(5, new M5SetUserIDOfBirdingLocationsMigration());
    addMigration(4, new M4AddUsersToUserTableMigration());
    addMigration(3, new M3AddUserIDToSubmissionsMigration());
    // A second migration under version 3 is kept alongside the one registered just above rather
    // than replacing it, so both run when an install moves past version 2.
    addMigration(3, new M3AddUserIDToBirdingLocationsMigration());
  }

  /**
   * Links this definition back to the EBirdDatabase class, which is the key DBFlow uses to find
   * the definition when code names the database by that class.
   */
  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return EBirdDatabase.class;
  }

  /**
   * The schema version written to SQLite on create and compared with the stored version on open.
   * It must equal the highest migration key, here 60; if a migration 61 is added without raising
   * this to 61, that migration never runs, and raising it without a migration moves installs to 61
   * with no schema change.
   */
  @Override
  public final int getDatabaseVersion() {
    return 60;
  }

  /**
   * Returning false means DBFlow does not switch on SQLite foreign key enforcement when it opens
   * the connection, so rows that refer to other tables are not checked by the database itself.
   */
  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  /**
   * With this false, DBFlow skips its integrity check of the database file when it opens it, so a
   * damaged file is not detected at this stage.
   */
  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  /**
   * With this false, DBFlow keeps no backup copy of the database file to restore from, so a failed
   * open or migration has no copy to fall back on.
   */
  @Override
  public final boolean backupEnabled() {
    return false;
  }

  /**
   * The name DBFlow uses to build the database file name on disk. Changing it makes the app open a
   * new, empty file rather than rename the existing one, so data saved under the old name would no
   * longer be read.
   */
  @Override
  public final String getDatabaseName() {
    return "EBird";
  }
}
