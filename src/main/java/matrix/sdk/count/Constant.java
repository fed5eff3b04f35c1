/*
 * Holds the shared string keys and endpoints used by the event statistics code. The key values
 * name fields in the maps that are stored per event and sent to the server, so changing one
 * changes the uploaded field names.
 */
package matrix.sdk.count;

class Constant {

    /**
     * Every post made by EventRecordManager.uploadEventData goes to this endpoint.
     */
    public static final String SERVER_HOST_BI = "http://stats-server.example/bi";
    public static final String SERVER_HOST_GETAPI = "http://stats-server.example/getApi";

    public static final String VERSION = "1.3.0";
    public static final String TIME = "time";
    public static final String TIME_A = "timeA";
    public static final String TIME_B = "timeB";

    public static final String TIMESTAMP = "timestamp";
    /**
     * appid, appversion, deviceid, os and channelid are written onto each event by
     * recordEventDelay, replacing any caller value stored under the same key.
     */
    public static final String APPID = "appid";
    public static final String APPVERSION = "appversion";
    public static final String DEVICEID = "deviceid";
    public static final String CHANNELID = "channelid";
    public static final String DEVICE = "device";
    public static final String OS = "os";
    public static final String OS_VERSION = "os_version";
    public static final String RESOLUTION = "resolution";
    public static final String NETWORK = "network";
    public static final String CARRIER = "carrier";
    public static final String LON = "lon";
    public static final String LAT = "lat";
    public static final String EVENTID = "eventid";
    public static final String EXPAND = "expand";
    public static final String UID = "uid";
    public static final String TYPE = "type";
    public static final String SID = "sid";
    public static final String VC_A = "vcA";
    public static final String VC_B = "vcB";
    public static final String SESSION = "session";
    public static final String LOCALTIME = "timeClient";
    public static final String LOCALTIMEA= "timeClientA";
    public static final String LOCALTIMEB = "timeClientB";
    public static final String SDKVERSION = "sdkVersion";
    /**
     * Not final, so it can be switched at runtime.
     */
    public static boolean ISTESTDEMO = false;

}
