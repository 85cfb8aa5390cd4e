package tech.belnevex.core.permission;

/**
 * A request waiting while the user is told why the permissions are needed.
 */
public interface Rationale {

    /** Stops the request: the listener hears onFailed. */
    void cancel();

    /** Asks the system for the permissions. */
    void resume();
}
