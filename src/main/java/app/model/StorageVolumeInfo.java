package app.model;

/**
 * One storage volume as StorageVolumes lists it. state is the volume's mount state, e.g.
 * "mounted" or "mounted_ro"; path is null when the volume has no reachable directory.
 */
public class StorageVolumeInfo {
    private String description;
    private String path;
    private String state;
    private boolean primary;
    private boolean removable;
    private boolean emulated;

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public String getState() {
        return state;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isEmulated() {
        return emulated;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setEmulated(boolean emulated) {
        this.emulated = emulated;
    }
}
