/*
 * A model whose rows are archived (hidden) rather than deleted; EBirdModel.getNotArchivedCondition
 * selects the rows still in use.
 */
package edu.nornedor.birds.ebirdcore.models;

public abstract class ArchivableModel extends EBirdModel {

    public boolean archived;
}
