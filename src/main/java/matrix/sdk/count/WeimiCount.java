/*
 * Collects analytics events as string maps and passes them to EventRecordManager: client start,
 * register, login, logout, page transitions and custom events. The lazily created singleton
 * ignores every record call until init. init sets a batch limit for each event type and starts a
 * background fetch of server settings, whose finally block starts a daemon timer that uploads
 * every timeCell seconds. recordEvent uploads a type at once when its count reaches that type's
 * limit, and otherwise queues the event. Events carry both device time and server-adjusted time
 * via offsetTime. A logout reports the session length and per-type counts since the previous
 * logout, and it can be deferred 30 seconds so that a quick re-login cancels it.
 */
package matrix.sdk.count;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 微觅运营数据分析接口
 * 
 */
public class WeimiCount
{

    /**
     * 以空配置初始化 {@link WeimiCount} 时的错误信息.
     */
    private final static String ERROR_INIT_CONFIG_WITH_NULL = "WeimiCount configuration can not be initialized with null";

    /**
     * Null until init. isInitialized tests it, and every public record method returns early while
     * it is null.
     */
    private WeimiCountConfiguration configuration;
    /**
     * The upload timer, replaced each time a server settings fetch finishes.
     */
    private Timer timer;

    /** 内部类延迟加载单例实例
     *  当第一次加载Singleton类时并不会初始化instance，只有在第一次调用Singleton的getInstance方法时
     *  才会导致instance被初始化。因此第一次调用getInstance方法会导致虚拟机加载Singleton类，
     *  这种方法不仅能确保线程安全，也能保证单例的唯一性，同时也延迟了单例实例化
     **/
    private static class SingletonInstance {
        private static final WeimiCount instance = new WeimiCount();
    }

    public static WeimiCount getInstance()
    {
        return SingletonInstance.instance;
    }

    /**
     * eventConfig is static but created here, so it exists before init fills it.
     */
    private WeimiCount(){
        eventConfig = new HashMap<EventDataType, EventData>();
        logoutTimer = new Timer();
    }


    /**
     * 初始化 WeimiCount configuration
     * 
     * @param configuration  {@link WeimiCountConfiguration} 包含各种配置信息.
     */
    public synchronized void init(WeimiCountConfiguration configuration)
    {
        if (configuration == null)
        {
            throw new IllegalStateException(ERROR_INIT_CONFIG_WITH_NULL);
        }
        // configuration is assigned after the manager exists; isInitialized tests configuration,
        // so record methods stay no-ops until this point.
        eventRecordManager = EventRecordManager.getInstance(configuration);
        this.configuration = configuration;

        // A limit of 1 makes login, logout, client start and register upload immediately, while
        // page paths and custom events batch by 10. Each count starts from eventRecordManager.size
        // for its type, so events already held by the manager count toward the first batch.
        eventConfig.put(EventDataType.login,new EventData(EventDataType.login, eventRecordManager.size(EventDataType.login), 1));
        eventConfig.put(EventDataType.logout,new EventData(EventDataType.logout,eventRecordManager.size(EventDataType.logout), 1));
        eventConfig.put(EventDataType.client_start,new EventData(EventDataType.client_start,eventRecordManager.size(EventDataType.client_start), 1));
        eventConfig.put(EventDataType.register,new EventData(EventDataType.register,eventRecordManager.size(EventDataType.register), 1));
        eventConfig.put(EventDataType.pagepath,new EventData(EventDataType.pagepath,eventRecordManager.size(EventDataType.pagepath), 10));
        eventConfig.put(EventDataType.client_event,new EventData(EventDataType.client_event,eventRecordManager.size(EventDataType.client_event),10));

        // Runs on its own thread, so init returns before the limits or timeCell can change.
        getConfigFromServer();
    }

    private boolean isInitialized()
    {
        return this.configuration != null;
    }

    /**
     * Seconds between timer uploads. The default is 60, and a non-zero "time" value from the
     * server replaces it.
     */
    private int timeCell = 60;
    /**
     * Server clock minus device clock, in ms, and 0 until the server sends a timestamp. For
     * example, server 1000500 and device 1000000 give 500, so the events' TIME values are device
     * time plus 500 ms.
     */
    private static long offsetTime = 0;

    long getOffsetTime()
    {
        return offsetTime;
    }

    /**
     * Session time in ms accumulated for the next logout event. lastTime_ is the device time of
     * the last login or custom event, with 0 meaning none since the last logout.
     */
    private double unsentSessionLength_;
    private double lastTime_;

    /**
     * Times captured by recordLogout. logoutClienttime is reset to 0 once an immediate logout is
     * sent or a quick re-login cancels a pending one.
     */
    private long logoutServertime = 0;
    private long logoutClienttime = 0;
    private Timer logoutTimer;
    /**
     * Allows exactly one retry when the server reply lacks a timestamp.
     */
    private boolean isSecondGetServer = true; // 如果是第一次没从服务器得到时间则重新获取一次
    private void getConfigFromServer()
    {
        new Thread(){
            @Override
            public void run()
            {
                HttpClient httpClient = new DefaultHttpClient();
                try
                {
                    JSONObject jsonRoot = new JSONObject();
                    // The request body is {"api":"getReportFreq", appid key: configuration.appid},
                    // posted as JSON text.
                    jsonRoot.put("api", "getReportFreq");
                    jsonRoot.put(Constant.APPID, configuration.appid);

                    HttpPost httpRequest = new HttpPost(
                            Constant.SERVER_HOST_GETAPI);
                    StringEntity se = new StringEntity(jsonRoot.toString());
                    httpRequest
                            .setEntity(se);
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    {
                        String result = EntityUtils.toString(
                                httpResponse.getEntity(), "utf-8");

                        jsonRoot = new JSONObject(result);
                        Log.e("nora", jsonRoot.toString());
                        // A missing or zero value keeps the current limit. The same rule applies
                        // to every key below.
                        int registerCount = jsonRoot.optInt("register", 0);
                        if (registerCount != 0)
                        {
                            eventConfig.get(EventDataType.register).limitCount = registerCount;
                        }

                        int client_startCount = jsonRoot.optInt("client_start", 0);
                        if (client_startCount != 0)
                        {
                            eventConfig.get(EventDataType.client_start).limitCount = client_startCount;
                        }

                        int logoutCount = jsonRoot.optInt("logout", 0);
                        if (logoutCount != 0)
                        {
                            eventConfig.get(EventDataType.logout).limitCount = logoutCount;
                        }

                        int pagepathCount = jsonRoot.optInt("pagepath", 0);
                        if (pagepathCount != 0)
                        {
                            eventConfig.get(EventDataType.pagepath).limitCount = pagepathCount;
                        }

                        int loginCount = jsonRoot.optInt("login", 0);
                        if (loginCount != 0)
                        {
                            eventConfig.get(EventDataType.login).limitCount = loginCount;
                        }
                        int clientEventCount = jsonRoot.optInt("client_event", 0);
                        if(clientEventCount != 0)
                        {
                            eventConfig.get(EventDataType.client_event).limitCount = clientEventCount;
                        }
                        // A non-zero "time" replaces timeCell, which the finally block uses to
                        // schedule uploads.
                        int time = jsonRoot.optInt("time", 0);
                        if (time != 0)
                        {
                            timeCell = time;
                        }

                        long timestamp= jsonRoot.optLong(Constant.TIMESTAMP, 0);
                        if (timestamp != 0)
                        {
                            Log.d("milo", "getserver1");
                            // Fixes offsetTime from the server timestamp. For example, server 5000
                            // and device 4000 give 1000.
                            offsetTime = timestamp - System.currentTimeMillis();
                        }
                        else
                        {
                            // The retry starts another thread. This thread's finally still
                            // schedules a timer, which the retry's finally cancels and replaces.
                            if (isSecondGetServer)
                            {
                                Log.d("milo", "getserver2");
                                isSecondGetServer = false;
                                getConfigFromServer();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs after failures and non-200 replies too, so uploads are always
                    // scheduled. Cancelling first keeps a single timer. With timeCell 60, the
                    // first upload comes after 60000 ms and repeats every 60000 ms.
                    httpClient.getConnectionManager().shutdown();
                    if (timer != null) timer.cancel();
                    timer = new Timer(true);
                    timer.scheduleAtFixedRate(new TimerTask(){
                        public void run()
                        {
                            onTimer();
                        }
                    }, timeCell * 1000, timeCell * 1000);
                }
            }
        }.start();
    }

    /**
     * 应用程序启动时调用<br>
     * @param lon 经度
     * @param lat 纬度
     */
    public void recordClientStart(double lon, double lat)
    {
        if (!isInitialized()) return;
        Map<String, String> map = new HashMap<String, String>();
        // Device fields come from the configuration, so they reflect the moment it was built.
        map.put(Constant.DEVICE, configuration.device);
        map.put(Constant.OS, configuration.os);
        map.put(Constant.OS_VERSION, configuration.os_version);
        map.put(Constant.RESOLUTION, configuration.resolution);
        map.put(Constant.NETWORK, configuration.network);
        map.put(Constant.CARRIER, configuration.carrier);
        map.put(Constant.LON, String.valueOf(lon));
        map.put(Constant.LAT, String.valueOf(lat));
        try
        {
            // TIME is server-adjusted and LOCALTIME is the device clock. A ParseException from the
            // first call also skips the second.
            map.put(Constant.TIME, Util.formatDate(new Date(
                    System.currentTimeMillis() + offsetTime)));
            map.put(Constant.LOCALTIME, Util.formatDate(new Date(
                    System.currentTimeMillis())));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        map.put(Constant.SDKVERSION, Constant.VERSION);
        recordEvent(EventDataType.client_start, map);
        // These counters hold events since the last logout, and logout reports them in
        // "event_count".
        countClientStart.incrementAndGet();
    }
    private AtomicInteger countClientStart = new AtomicInteger();
    /**
     * 记录注册
     * @param uid 用户ID，字符串格式
     * @param type 注册类型，字符串格式
     * @param lon 经度
     * @param lat 纬度
     */
    public void recordRegister(String uid,  String type, double lon, double lat)
    {
        if (!isInitialized()) return;
        Map<String, String> map = new HashMap<String, String>();
        map.put(Constant.UID, uid);
        map.put(Constant.TYPE, type);
        map.put(Constant.LON, String.valueOf(lon));
        map.put(Constant.LAT, String.valueOf(lat));
        try
        {
            map.put(Constant.TIME, Util.formatDate(new Date(System.currentTimeMillis() + offsetTime)));
            map.put(Constant.LOCALTIME, Util.formatDate(new Date(System.currentTimeMillis())));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        map.put(Constant.SDKVERSION, Constant.VERSION);
        recordEvent(EventDataType.register, map);
        countRegister.incrementAndGet();
    }
    private AtomicInteger countRegister = new AtomicInteger();
    /**
     * 记录用户登录；距上次logout不足30秒时取消延时的logout，不再记录登录
     * @param uid
     *            用户ID，字符串格式
     * */
    public void recordLogin(String uid)
    {
        if (!isInitialized()) return;
        // For example, a logout at device time 100000 ms and a login at 115000 ms give 115 - 100 =
        // 15, which is under 30. The pending logout is cancelled, and no login event is sent. When
        // logoutClienttime is 0, the difference is the full epoch seconds, so the login is
        // recorded.
        if ((System.currentTimeMillis() / 1000) - (logoutClienttime / 1000) < 30)
        {
            if (logoutTimer != null)
            {
                logoutTimer.cancel();
            }
            logoutClienttime = 0;
            return;
        }
        // Marks the start of the session time that logout adds to unsentSessionLength_.
        lastTime_ = System.currentTimeMillis();
        Map<String, String> map = new HashMap<String, String>();
        map.put(Constant.UID, uid);
        try
        {
            map.put(Constant.TIME, Util.formatDate(new Date(System.currentTimeMillis() + offsetTime)));
            map.put(Constant.LOCALTIME, Util.formatDate(new Date(System.currentTimeMillis())));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        map.put(Constant.SDKVERSION, Constant.VERSION);
        recordEvent(EventDataType.login, map);
        countLogin.incrementAndGet();
    }
    private AtomicInteger countLogin = new AtomicInteger();
    /**
     * @param uid
     *            用户ID，字符串格式
     * @param isDelay
     *                是否延时发送logout消息，为true则延时发送，为false则立即发送
     * */
    public void recordLogout(final String uid, boolean isDelay)
    {
        if (!isInitialized()) return;
        // Captured at the call, so a delayed logout still reports when the user logged out, not
        // when the timer fired.
        logoutServertime = System.currentTimeMillis() + offsetTime;
        logoutClienttime = System.currentTimeMillis();
        if (isDelay)
        {
            new Thread(){
                public void run()
                {
                    // Only the newest delayed logout stays pending.
                    if (logoutTimer != null) logoutTimer.cancel();
                    logoutTimer = new Timer();
                    logoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run()
                        {
                            // The task reads these fields when it fires, so a later recordLogout
                            // call's times are the ones sent.
                            logout(uid, logoutServertime, logoutClienttime);
                            logoutTimer.cancel();
                        }
                    }, 30*1000);
                }
            }.start();
        }
        else
        {
            logout(uid, logoutServertime, logoutClienttime);
            // Clearing this stops the next recordLogin from treating the immediate logout as one
            // that is still pending.
            logoutClienttime = 0;
        }
    }

    /**
     * Closes the open page with "END", adds this session to the unsent length and sends per-type
     * counts as JSON. Length is logout time minus lastTime_ (also set by recordClientEvent), in
     * seconds: 90500 ms gives "90.5"; with no login or custom event since the last logout it is 0.
     */
    private void logout(String uid, long logoutServertime, long logoutClienttime)
    {
        // Sends the last open page's transition to "END" using the logout times. If no page is
        // open, nothing is sent, and vcA is reset below.
        recordPagepath(uid, "END");
        countLogout.incrementAndGet();

        // For example, a login at 10000 ms and a logout at 100500 ms add 90500 ms, reported as
        // "90.5".
        if (lastTime_ != 0) unsentSessionLength_ += (logoutClienttime - lastTime_);
        Map<String, String> map = new HashMap<String, String>();
        map.put(Constant.UID, uid);
        map.put(Constant.SESSION, String.valueOf(unsentSessionLength_ / 1000.0));
        
        Map<String, String> mapCount = new HashMap<String, String>();
        // Only non-zero counts are included. logout is always at least 1 here, and pagepath
        // includes the "END" transition just recorded, as in
        // {"login":"1","logout":"1","pagepath":"3"}.
        if (countClientStart.get() > 0) mapCount.put(EventDataType.client_start.name(), String.valueOf(countClientStart.get()));
        if (countRegister.get() > 0) mapCount.put(EventDataType.register.name(), String.valueOf(countRegister.get()));
        if (countLogin.get() > 0) mapCount.put(EventDataType.login.name(), String.valueOf(countLogin.get()));
        if (countLogout.get() > 0) mapCount.put(EventDataType.logout.name(), String.valueOf(countLogout.get()));
        if (countPagepath.get() > 0) mapCount.put(EventDataType.pagepath.name(), String.valueOf(countPagepath.get()));
        if (countClientEvent.get() > 0) mapCount.put(EventDataType.client_event.name(), String.valueOf(countClientEvent.get()));

        JSONObject jo = new JSONObject(mapCount);
        map.put("event_count", jo.toString());
        try
        {
            map.put(Constant.TIME, Util.formatDate(new Date(logoutServertime)));
            map.put(Constant.LOCALTIME, Util.formatDate(new Date(logoutClienttime)));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        map.put(Constant.SDKVERSION, Constant.VERSION);
        recordEvent(EventDataType.logout, map);
        // Clearing vcA means the next recordPagepath opens a fresh page instead of closing the old
        // one.
        timeA = "";
        vcA = "";

        // Resets the session and counters so the next logout covers only new activity.
        unsentSessionLength_ = 0;
        lastTime_ = 0;
        countClientStart.set(0);
        countLogin.set(0);
        countLogout.set(0);
        countPagepath.set(0);
        countRegister.set(0);
        countClientEvent.set(0);
    }
    private AtomicInteger countLogout = new AtomicInteger();

    /**
     * 记录应用中的自定义事件.<br>
     * 
     * @param uid 用户ID    
     * @param eventid 自定义的eventid
     * @param expand 扩展字段，用户自定义
     */
    public void recordClientEvent(String uid, String eventid, String expand)
    {
        if (!isInitialized()) return;
        // A custom event also restarts the session timing used by logout.
        lastTime_ = System.currentTimeMillis();
        Map<String, String> map = new HashMap<String, String>();
        map.put(Constant.UID, uid);
        map.put(Constant.EVENTID, eventid);
        map.put(Constant.EXPAND, expand);
        try
        {
            map.put(Constant.TIME, Util.formatDate(new Date(System.currentTimeMillis() + offsetTime)));
            map.put(Constant.LOCALTIME, Util.formatDate(new Date(System.currentTimeMillis())));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        map.put(Constant.SDKVERSION, Constant.VERSION);
        recordEvent(EventDataType.client_event, map);
        countClientEvent.incrementAndGet();
    }
    private AtomicInteger countClientEvent = new AtomicInteger();

    /**
     * 进入一个新的页面时调用<br>
     * 
     * @param uid 用户ID    
     * @param currentVc 当前的虚拟路径，比如/A/B/C
     */
    public void recordPagepath(String uid, String currentVc)
    {
        if (!isInitialized()) return;
        if (TextUtils.isEmpty(currentVc)) return;
        // The first page only records its entry times, and nothing is sent until the user leaves
        // it. For example, "/A" followed by "/B" sends one /A to /B event with /A's entry times
        // and the times now, and /B becomes the open page.
        if ("".equals(vcA))
        {
            vcA = currentVc;
            try
            {
                // 每次计算进入新的虚拟路径时的时间戳
                timeA = Util.formatDate(new Date(System.currentTimeMillis() + offsetTime));
                timeClientA = Util.formatDate(new Date(System.currentTimeMillis()));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Repeating the current path sends nothing and keeps its entry time.
            if (!currentVc.equals(vcA))
            {
                String timetemp = "";
                try
                {
                    // 每次计算退出虚拟路径时的时间戳
                    timetemp = Util.formatDate(new Date(System.currentTimeMillis() + offsetTime));
                    timeClientB = Util.formatDate(new Date(System.currentTimeMillis()));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // "END" comes from logout and uses the captured logout times rather than now.
                if (currentVc.equals("END"))
                {
                    try
                    {
                        timetemp = Util.formatDate(new Date(logoutServertime));
                        timeClientB = Util.formatDate(new Date(logoutClienttime));
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                pagepath(uid, timeA, timeClientA, timetemp, timeClientB, vcA, currentVc);
                vcA = currentVc;
                timeA = timetemp;
                timeClientA = timeClientB;
            }
        }
    }

    /**
     * Page state shared across calls. It is static, so it belongs to the process rather than to
     * the instance.
     */
    private static String vcA = "";
    private static String timeA = "";
    private static String timeClientA = "";
    private static String timeClientB = "";
    private void pagepath(String uid, String timeA, String timeClientA, String timeB, String timeClientB,
            String vcA, String vcB)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put(Constant.UID, uid);
        map.put(Constant.TIME_A, timeA);
        map.put(Constant.LOCALTIMEA, timeClientA);
        map.put(Constant.TIME_B, timeB);
        map.put(Constant.LOCALTIMEB, timeClientB);
        map.put(Constant.VC_A, vcA);
        map.put(Constant.VC_B, vcB);
        map.put(Constant.SDKVERSION, Constant.VERSION);
        recordEvent(EventDataType.pagepath, map);
        countPagepath.incrementAndGet();
    }
    private AtomicInteger countPagepath = new AtomicInteger();


    /**
     * Filled by init and read under the class lock in recordEvent. The server fetch thread changes
     * limitCount values without that lock.
     */
    private static Map<EventDataType, EventData> eventConfig;

    private static EventRecordManager eventRecordManager;

    private void onTimer()
    {
       // Called from the daemon timer thread every timeCell seconds.
       eventRecordManager.uploadEvent();
    }

    private void recordEvent(EventDataType eventType, Map<String,String> mapMessage)
    {
        synchronized (WeimiCount.class)
        {
            // A type whose count reaches its limit is uploaded at once; below it the event waits
            // for the timer.
            EventData eventData = eventConfig.get(eventType);
            // For example, with limit 10 and count 9 the event is the tenth, so it uploads now and
            // the count returns to 0. With limit 1, every event uploads at once.
            if (++eventData.count >= eventData.limitCount)
            {
                eventRecordManager.recordEvent(eventType, mapMessage);
                eventData.count = 0;
            }
            else
            {
                eventRecordManager.recordEventDelay(eventType, mapMessage);
            }
            // Also passes the type and the map's text to Util.sendLogToDemo.
            Util.sendLogToDemo(EventDataType.valueOf(eventType.get()), mapMessage.toString());
        }
    }


    /**
     * 设置测试模式，用于测试时打印日志
     * @param isTestDemo 是否为测试模式
     */
    public void setPrintLog(boolean isTestDemo)
    {
        // Sets a static flag, so it affects the whole process regardless of init.
        Constant.ISTESTDEMO = isTestDemo;
    }
}
