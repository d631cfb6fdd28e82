/*
 * Stand-in for InvalidEncrypterException of android-lockpattern
 * (haibison.android.lockpattern.utils): the configured Encrypter class cannot be made.
 * Written for this project from its callers; only the members the app uses.
 */
package haibison.android.lockpattern.utils;

public class InvalidEncrypterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidEncrypterException() {
        super("Invalid encrypter class");
    }
}
