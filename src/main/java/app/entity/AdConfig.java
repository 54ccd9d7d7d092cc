package app.entity;

/**
 * Ad settings held by the application. No setting is read yet.
 */
public class AdConfig {
}
