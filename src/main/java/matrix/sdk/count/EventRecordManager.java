/*
 * Writes device and app fields onto event maps, queues them in the database, and posts queued rows
 * to the statistics server on a single background thread. An upload first reads the largest rowid,
 * collects the rows up to it, and wraps them as one JSON object keyed by kind name. On HTTP 200 it
 * deletes exactly those rows. Only one post can be queued or running at a time; a request made
 * while one is pending is dropped, and its rows stay for a later upload.
 */
package matrix.sdk.count;

import android.util.Log;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

class EventRecordManager {
    private static DataBaseManager dbManager;
    private static volatile EventRecordManager instance;
    private WeimiCountConfiguration configuration;
    private ExecutorService pool;
    private Thread mThread = null;
    private Future<?> mTask = null;

    /**
     * Only the first call uses the configuration; arguments to later calls are ignored.
     */
    public static EventRecordManager getInstance(WeimiCountConfiguration configuration) {
        if (instance == null) {
            synchronized (EventRecordManager.class) {
                if (instance == null) {
                    instance = new EventRecordManager(configuration);
                }
            }
        }
        return instance;
    }

    private EventRecordManager(WeimiCountConfiguration configuration) {
        dbManager = DataBaseManager.getInstance(configuration.context);
        // The pool has one worker thread, so posts run one at a time and off the caller's thread.
        pool = Executors.newSingleThreadExecutor();
        this.configuration = configuration;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                // shutdown accepts no new tasks but lets an already submitted post run.
                pool.shutdown();
            }
        }));
    }

    /**
     * Queues the event, then uploads its type at once.
     */
    public void recordEvent(EventDataType type, Map<String, String> map) {
        // The insert comes first so that the immediate upload includes this event.
        recordEventDelay(type, map);
        uploadEvent(type);
    }

    /**
     * Writes the shared fields into the caller's map, which must therefore be mutable, and only
     * stores the event; a later upload sends it.
     */
    public void recordEventDelay(EventDataType type, Map<String, String> map) {
        map.put(Constant.APPID, configuration.appid);
        map.put(Constant.APPVERSION, configuration.appversion);
        map.put(Constant.DEVICEID, configuration.deviceid);
        map.put(Constant.OS, configuration.os);
        map.put(Constant.CHANNELID, configuration.channelid);
        dbManager.addEventSlice(type.get(), map);
    }

    public int size(EventDataType type) {
        return dbManager.getDataSliceCountByType(type.get());
    }


    /**
     * Builds one JSON object keyed by type name from every non-empty type and sends nothing if all
     * types are empty. The lock covers only building and queuing; the post itself runs later on
     * the pool. On success the rows that were read are deleted; rows queued since then stay.
     */
    void uploadEvent() {
        synchronized (EventRecordManager.class) {
            Util.sendLogToDemo("", "开始向服务器发送Log日志");
            Log.d("tong","开始向服务器发送Log日志");
            JSONObject jsonObject = new JSONObject();
            // Taken once before reading, so rows inserted during or after the loop get larger
            // rowids and survive the delete below.
            final long lastRowid = dbManager.getLastRowid();
            for (EventDataType type : EventDataType.values()) {
                List<Map<String, String>> list = dbManager.getDataSlice(type.get(), lastRowid);
                try {
                    if (!list.isEmpty()) {
                        // The value is the list's JSON as a string, not a nested object.
                        jsonObject.put(type.name(), JsonUtil.jsonEnclose(list).toString());
                    }
                } catch (JSONException e) {
                }
            }
            if (jsonObject.length() == 0) {
                return;
            } else {
                Util.sendLogToDemo("", jsonObject.toString());
            }
            uploadEventData(jsonObject.toString(), new HttpCallBack() {
                @Override
                public void onSuccess() {
                    // Runs on the pool thread after the post, and -1 removes rows of every kind up
                    // to the snapshot.
                    dbManager.deleteEventSlice(-1, lastRowid);
                }

                @Override
                public void onFailure() {
                    Log.d("tong","上传失败");
                }
            });
        }
    }

    /**
     * Uploads one type. Only the rows of that type that were read are deleted on success.
     */
    void uploadEvent(final EventDataType type) {
        // Runs without the class lock that uploadEvent() takes.
        final long lastRowid = dbManager.getLastRowid();
        List<Map<String, String>> list = dbManager.getDataSlice(type.get(), lastRowid);
        if (list.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(type.name(), JsonUtil.jsonEnclose(list).toString());
        } catch (JSONException e) {
        }
        uploadEventData(jsonObject.toString(), new HttpCallBack() {
            @Override
            public void onSuccess() {
                dbManager.deleteEventSlice(type.get(), lastRowid);
            }

            @Override
            public void onFailure() {
                Log.d("tong","上传失败");
            }
        });
    }


    private synchronized void uploadEventData(final String data, final HttpCallBack callBack) {
        // A skipped call never invokes the callback.
        if (mTask != null && !mTask.isDone()) {
            return;
        }
        // This Thread is only used as a Runnable and is run by the single-thread pool. While an
        // upload is queued or running, a new one is skipped and its rows wait for the next.
        mThread = new Thread() {
            @Override
            public void run() {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    final HttpPost httpRequest = new HttpPost(Constant.SERVER_HOST_BI);
                    // The whole JSON text is URL-encoded before sending, so for example { is sent
                    // as %7B.
                    httpRequest.setEntity(new StringEntity(URLEncoder.encode(data, "UTF-8"), "UTF-8"));
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    // Any status other than 200, including other 2xx codes, counts as failure and
                    // keeps the rows.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        callBack.onSuccess();
                        Log.d("tong",data);
                    } else {
                        callBack.onFailure();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure();
                    Log.d("tong","上传失败");
                } finally {
                    // Each post builds and shuts down its own client, so no connection is reused
                    // between posts.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        // Kept so the next call can see whether this post is still queued or running.
        mTask = pool.submit(mThread);
    }

    interface HttpCallBack {
        void onSuccess();

        void onFailure();
    }
}
