package app.resource;

/**
 * Resource types looked up by name. The constant's name is the type string that
 * Resources.getIdentifier expects.
 */
public enum ResourceType {
    id
}
