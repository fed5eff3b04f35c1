/*
 * Supplies one shared instance, created when getInstance first loads the nested holder class,
 * which the JVM does once and in a thread-safe way.
 */
package matrix.sdk.count;

class ErrorRecordManager {

    public static ErrorRecordManager getInstance() {
        return SingletonInstance.instance;
    }

    private static class SingletonInstance {
        private static final ErrorRecordManager instance = new ErrorRecordManager();
    }

    private ErrorRecordManager() {

    }

    public void recordError(String key, int count) {

    }

    public void updateError() {

    }
}
