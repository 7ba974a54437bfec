// Stand-in for the framework's OmeaException, which no package registry serves: a checked
// exception that carries the failure it wraps.
package torn.omea.framework.errors;

public class OmeaException extends Exception {
    public OmeaException(Throwable cause) {
        super(cause);
    }
}
