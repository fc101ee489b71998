package unnamed;

/**
 * One category (group) change of a received record: the group name and, through setStatus, whether
 * the item was added to it or removed from it ("deleted").
 */
public class GroupEntry extends SyncItem {
    public final String name;

    public GroupEntry(String name) {
        this.name = name;
    }
}
