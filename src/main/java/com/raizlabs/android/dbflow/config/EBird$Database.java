/*
 * Defines the DBFlow database "EBird" at schema version 7 by filling the lookup maps of its
 * BaseDatabaseDefinition parent, all inside one constructor. The constructor first registers this
 * object in the DatabaseHolder for each of twelve model classes, so the holder can route any of
 * them to this database. It then records migration steps per version, the table-name,
 * model-adapter and container-adapter maps, and one query-model adapter. The overridden getters
 * return fixed settings: the name, the version and three disabled options.
 */
package com.raizlabs.android.dbflow.config;

import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Adapter;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Container;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Adapter;
import edu.nornedor.birds.ebirdcore.models.Checklist$Container;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon$Adapter;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon$Container;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit$Adapter;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxonLimit$Container;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission$QueryModelAdapter;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon$Adapter;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Adapter;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Adapter;
import edu.nornedor.birds.ebirdcore.models.Submission$Container;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Adapter;
import edu.nornedor.birds.ebirdcore.models.Taxon$Container;
import edu.nornedor.birds.ebirdcore.models.TaxonCode;
import edu.nornedor.birds.ebirdcore.models.TaxonCode$Adapter;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.models.Taxonomy$Adapter;
import edu.nornedor.birds.ebirdcore.models.Taxonomy$Container;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.models.User$Adapter;
import edu.nornedor.birds.ebirdcore.models.User$Container;

public final class EBird$Database extends com.raizlabs.android.dbflow.config.BaseDatabaseDefinition {

  public EBird$Database(com.raizlabs.android.dbflow.config.DatabaseHolder holder) {
    holder.putDatabaseForTable(Taxonomy.class, this);
    holder.putDatabaseForTable(User.class, this);
    holder.putDatabaseForTable(BirdingLocation.class, this);
    holder.putDatabaseForTable(ChecklistTaxon.class, this);
    holder.putDatabaseForTable(Observation.class, this);
    holder.putDatabaseForTable(LocalizedTaxon.class, this);
    holder.putDatabaseForTable(Taxon.class, this);
    holder.putDatabaseForTable(Submission.class, this);
    holder.putDatabaseForTable(ChecklistTaxonLimit.class, this);
    holder.putDatabaseForTable(TaxonCode.class, this);
    holder.putDatabaseForTable(Checklist.class, this);
    holder.putDatabaseForTable(DisplaySubmission.class, this);

    // One local variable is reused for every version: each new list goes into migrationMap before
    // any step is added to it. This works because the map keeps the list reference, so the later
    // add calls land in the stored list.
    java.util.List<com.raizlabs.android.dbflow.sql.migration.Migration> migrations;
    migrations = new java.util.ArrayList<>();
    // Keys are schema versions, and entries exist only for 3 through 7, none for 1 or 2. Within a
    // version the steps sit in the order they are added, e.g. version 3 holds the BirdingLocation
    // step, then the Submission step.
    migrationMap.put(3, migrations);
    migrations.add(new edu.nornedor.birds.ebirdcore.migrations.M3AddUserIDToBirdingLocationsMigration());
    migrations.add(new edu.nornedor.birds.ebirdcore.migrations.M3AddUserIDToSubmissionsMigration());
    migrations = new java.util.ArrayList<>();
    migrationMap.put(4, migrations);
    migrations.add(new edu.nornedor.birds.ebirdcore.migrations.M4AddUsersToUserTableMigration());
    migrations = new java.util.ArrayList<>();
    migrationMap.put(5, migrations);
    migrations.add(new edu.nornedor.birds.ebirdcore.migrations.M5SetUserIDOfBirdingLocationsMigration());
    migrations.add(new edu.nornedor.birds.ebirdcore.migrations.M5SetUserIDOfSubmissionsMigration());
    migrations = new java.util.ArrayList<>();
    migrationMap.put(6, migrations);
    migrations.add(new edu.nornedor.birds.ebirdcore.migrations.M6AddOfflineColumnToSubmissionsMigration());
    migrations = new java.util.ArrayList<>();
    migrationMap.put(7, migrations);
    migrations.add(new edu.nornedor.birds.ebirdcore.migrations.M7SetOfflineColumnOnSubmissionsMigration());

    // Eleven table models are registered, each under its plain class name as the table name and
    // with a new adapter. DisplaySubmission is not among them.
    models.add(Taxonomy.class);
    modelTableNames.put("Taxonomy", Taxonomy.class);
    modelAdapters.put(Taxonomy.class, new Taxonomy$Adapter());

    models.add(User.class);
    modelTableNames.put("User", User.class);
    modelAdapters.put(User.class, new User$Adapter());

    models.add(BirdingLocation.class);
    modelTableNames.put("BirdingLocation", BirdingLocation.class);
    modelAdapters.put(BirdingLocation.class, new BirdingLocation$Adapter());

    models.add(ChecklistTaxon.class);
    modelTableNames.put("ChecklistTaxon", ChecklistTaxon.class);
    modelAdapters.put(ChecklistTaxon.class, new ChecklistTaxon$Adapter());

    models.add(Observation.class);
    modelTableNames.put("Observation", Observation.class);
    modelAdapters.put(Observation.class, new Observation$Adapter());

    models.add(LocalizedTaxon.class);
    modelTableNames.put("LocalizedTaxon", LocalizedTaxon.class);
    modelAdapters.put(LocalizedTaxon.class, new LocalizedTaxon$Adapter());

    models.add(Taxon.class);
    modelTableNames.put("Taxon", Taxon.class);
    modelAdapters.put(Taxon.class, new Taxon$Adapter());

    models.add(Submission.class);
    modelTableNames.put("Submission", Submission.class);
    modelAdapters.put(Submission.class, new Submission$Adapter());

    models.add(ChecklistTaxonLimit.class);
    modelTableNames.put("ChecklistTaxonLimit", ChecklistTaxonLimit.class);
    modelAdapters.put(ChecklistTaxonLimit.class, new ChecklistTaxonLimit$Adapter());

    models.add(TaxonCode.class);
    modelTableNames.put("TaxonCode", TaxonCode.class);
    modelAdapters.put(TaxonCode.class, new TaxonCode$Adapter());

    models.add(Checklist.class);
    modelTableNames.put("Checklist", Checklist.class);
    modelAdapters.put(Checklist.class, new Checklist$Adapter());

    // Container adapters exist for only eight of the eleven tables. Observation, LocalizedTaxon
    // and TaxonCode have no entry in this map.
    modelContainerAdapters.put(Taxon.class, new Taxon$Container());
    modelContainerAdapters.put(User.class, new User$Container());
    modelContainerAdapters.put(ChecklistTaxon.class, new ChecklistTaxon$Container());
    modelContainerAdapters.put(Taxonomy.class, new Taxonomy$Container());
    modelContainerAdapters.put(Checklist.class, new Checklist$Container());
    modelContainerAdapters.put(Submission.class, new Submission$Container());
    modelContainerAdapters.put(BirdingLocation.class, new BirdingLocation$Container());
    modelContainerAdapters.put(ChecklistTaxonLimit.class, new ChecklistTaxonLimit$Container());

    // DisplaySubmission is registered with the holder above but kept out of models and
    // modelTableNames, so it is mapped only as a query model and not as a table.
    queryModelAdapterMap.put(DisplaySubmission.class, new DisplaySubmission$QueryModelAdapter());
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  /**
   * Matches the highest migrationMap key, 7. A new migration version needs both a higher number
   * here and a new map entry.
   */
  @Override
  public final int getDatabaseVersion() {
    return 7;
  }

  @Override
  public final String getDatabaseName() {
    return "EBird";
  }

}
