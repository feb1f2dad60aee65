/*
 * Carries one result set between screens in public fields: item names, a label, result markers,
 * the current record id, the next record id and a string table. Only names and table can be
 * reassigned after construction.
 */
package unnamed;

/**
 * Class that store item data.
 *
 */
public final class ItemData {

    public String[] names;

    public final String label;

    public final Markers results;

    public final Integer nextRecordId;

    public final String recordId;

    public String[][] table = null;

    public ItemData(
            final String[] names,
            final Markers results,
            final String label,
            final Integer nextRecordId,
            final String recordId,
            final String[][] table) {
        this.names = names;
        this.results = results;
        this.label = label;
        this.nextRecordId = nextRecordId;
        this.recordId = recordId;
        this.table = table;
    }

}
