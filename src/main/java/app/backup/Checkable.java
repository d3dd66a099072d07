/*
 * Declares one method, isReady, reporting whether an implementer is ready.
 */
package app.backup;

public interface Checkable {
    boolean isReady();
}
