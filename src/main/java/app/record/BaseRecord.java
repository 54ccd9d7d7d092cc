package app.record;

/**
 * Base of the stored records: the row id, null until the record is saved or read back.
 */
public class BaseRecord {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
