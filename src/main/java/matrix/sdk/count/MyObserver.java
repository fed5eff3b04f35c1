/*
 * A namespace only; the nested interface receives one finished string per call.
 */
package matrix.sdk.count;

/**
 * Holds the observer type that {@link Agent} hands each demo log message to.
 */
public class MyObserver {

    public interface MessegeObserver {
        void handle(String msg);
    }
}
