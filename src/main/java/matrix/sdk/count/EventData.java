/*
 * A mutable holder: the constructor sets all three fields, none final or private, so other classes
 * of this package may change them later.
 */
package matrix.sdk.count;

/**
 * Per-type report state: events counted since the last immediate upload, and the count at which
 * the type is uploaded at once (the server's report frequency).
 */
class EventData {
    EventDataType type;
    int count;
    int limitCount;

    EventData(EventDataType type, int count, int limitCount) {
        this.type = type;
        this.count = count;
        this.limitCount = limitCount;
    }
}
