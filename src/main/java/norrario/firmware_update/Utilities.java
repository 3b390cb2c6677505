package norrario.firmware_update;

public final class Utilities {
    private Utilities() {}

    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep early and is kept set.
     */
    public static void trySleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
