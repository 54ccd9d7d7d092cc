/*
 * Wraps one string, fixed at construction because the field is final.
 */
package app.douyin;

public class OpenKeyHolder {
    private final String key;
    public OpenKeyHolder(String key) {
        this.key = key;
    }
}
