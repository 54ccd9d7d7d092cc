package media;

/**
 * Kind of a media file, worked out from its MIME type.
 */
public enum MediaType {
    IMAGE,
    VIDEO,
    AUDIO,
    FILE
}
