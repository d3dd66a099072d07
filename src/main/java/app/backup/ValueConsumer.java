package app.backup;

/**
 * Takes one value; BackgroundTask takes its progress values this way on the main thread.
 */
public interface ValueConsumer {
    /**
     * Takes Object, so each consumer casts the value to its own type.
     */
    void accept(Object value);
}
