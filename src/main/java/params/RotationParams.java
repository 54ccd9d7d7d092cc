package params;

import java.util.Date;

import model.CropTask;

/**
 * One file of the rotation screen: the source, the output file it is rotated into, and the
 * clockwise angle in degrees (0..359). The create time is the time the params were made, which is
 * the record's date once saved.
 */
public class RotationParams extends CropTask {
    private int rotation;
    private boolean dirty;

    public RotationParams() {
        setCreateTime(new Date());
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Set once an editor changed the params.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
