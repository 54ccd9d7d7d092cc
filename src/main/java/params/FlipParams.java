package params;

import java.util.Date;

import model.CropTask;

/**
 * One file of the flip screen: the source, the output file it is flipped into, and which mirrors
 * to apply (horizontal is ImageMagick's -flop, vertical its -flip). The create time is the time
 * the params were made, which is the record's date once saved.
 */
public class FlipParams extends CropTask {
    private boolean horizontal;
    private boolean vertical;
    private int format;
    private int quality;
    private boolean enabled;
    private boolean dirty;

    public FlipParams() {
        setCreateTime(new Date());
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set once an editor changed the params.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
