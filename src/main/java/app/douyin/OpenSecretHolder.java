/*
 * Wraps one string in a final field, set only by the constructor.
 */
package app.douyin;

public class OpenSecretHolder {
    private final String secret;
    public OpenSecretHolder(String secret) {
        this.secret = secret;
    }
}
