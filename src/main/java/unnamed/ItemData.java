package unnamed;

/**
 * Class that store item data.
 *
 */
public final class ItemData {

    /**
     * Only names and table can be reassigned after construction; the other fields are fixed once
     * the constructor runs.
     */
    public String[] names;

    public final String label;

    public final Markers owner;

    public final Integer index;

    public final String url;

    /**
     * The constructor always assigns table, so it is null only when the caller passes null.
     */
    public String[][] table = null;

    public ItemData(
            final String[] names,
            final Markers owner,
            final String label,
            final Integer index,
            final String url,
            final String[][] table) {
        this.names = names;
        this.owner = owner;
        this.label = label;
        this.index = index;
        this.url = url;
        this.table = table;
    }

}
