package adapter;

/**
 * An item shown by BaseRecyclerAdapter. The item type selects the layout registered for it.
 */
public interface AdapterItem {
    public int getItemType();
}
