/*
 * Checked throwable for the phone code; it extends Throwable directly, so catch (Exception e)
 * clauses do not catch it.
 */
package quarivia;

public class PhoneException extends Throwable {

    public PhoneException() {
        super();
    }
    public PhoneException(String message) {
        super(message);
    }
    public PhoneException(String message, Throwable cause) {
        super(message, cause);
    }
    public PhoneException(Throwable cause) {
        super(cause);
    }
}
