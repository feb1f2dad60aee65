/*
 * Holds one bookmark: category, record id, display name and a count. serialize joins the four
 * fields with CommaList's separator, and the byte constructor reads them back by position in the
 * same order, so the two must stay in step. The field constructor strips separator characters from
 * the name so that it cannot split into extra fields when read back.
 */
package unnamed;

public class StoredRecord {

    private String category;

    private String recordId;

    private String name;

    private int count;

    public int getCount() {
        return count;
    }

    public StoredRecord(final byte[] bytes) {
        final CommaList list = new CommaList(new String(bytes));
        category = list.getString(0);
        recordId = list.getString(1);
        name = list.getString(2);
        count = list.getInt(3);
    }

    /**
     * Removes separator characters.
     * @param str string to clean
     * @return result string
     */
    private static String removeSeparators(final String str) {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != CommaList.separator()) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    public StoredRecord(final String category,
            final String recordId,
            final String name,
            final int count) {
        this.category = category;
        this.recordId = recordId;
        this.name = removeSeparators(name);
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getRecordId() {
        return recordId;
    }

    public byte[] serialize() {
        final StringBuffer sb = new StringBuffer(category);
        sb.append(CommaList.separator());
        sb.append(recordId);
        sb.append(CommaList.separator());
        sb.append(name);
        sb.append(CommaList.separator());
        sb.append(count);
        // getBytes and new String(bytes) both use the platform default encoding, so stored records
        // are read back with the same one.
        return sb.toString().getBytes();
    }

}
