package app.storage;

public class MediaInfo {
    /**
     * -1 means duration, latitude, longitude and speed are not known yet. Width and height start
     * at 0 and title at null, so callers test for these values rather than for null.
     */
    private long duration = -1L;
    private double latitude = -1;
    private double longitude = -1;
    private double speed = -1;
    private String title;
    private Integer id;
    private int width;
    private int height;
    public MediaInfo() {
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public long getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
