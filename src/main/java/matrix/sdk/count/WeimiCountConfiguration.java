/*
 * Holds app and device facts that WeimiCount attaches to events, and is created only through
 * Builder. The builder keeps the application context, app id, device id and channel id. build()
 * fills an empty device id from UniqueID before the constructor runs. The constructor then reads
 * app version, model, OS version, screen size, carrier and network type once, so these values
 * reflect the moment of build and do not track later changes.
 */
package matrix.sdk.count;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

/**
 * WeimiCount configuration 是WeimiCount的配置类
 */
public final class WeimiCountConfiguration
{

    /**
     * The fields are package-private so that WeimiCount can read them directly.
     */
    final Context context;
    final String appid;
    final String appversion;
    final String deviceid;
    final String channelid;
    final String device;
    final String os;
    final String os_version;
    final String resolution;
    final String carrier;
    final String network;

    private WeimiCountConfiguration(Builder builder)
    {
        context = builder.context;
        appid = builder.appid;
        // Read from the package manager rather than taken from the builder.
        appversion = appVersion(context);
        deviceid = builder.deviceid;
        channelid = builder.channelid;
        device = getDevice();
        os = getOS();
        os_version = getOSVersion();
        resolution = getResolution(context);
        carrier = getCarrier(context);
        network = getNetworkType(context);
    }

    private String getOS()
    {
        return "Android";
    }

    private String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    private String getDevice()
    {
        return Build.MODEL;
    }

    /**
     * 获取屏幕分辨率
     * @param context 上下文
     */
    private String getResolution(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Formatted as width by height in pixels of the default display, for example "1080x1920".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * 获取手机运营商信息
     * @param context 上下文
     */
    private String getCarrier(Context context)
    {
        String providersName = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Left as "" when the service or call throws.
            providersName = telephonyManager.getNetworkOperatorName();
        }
        catch (Exception e)
        {

        }

        return providersName;
    }

    private String appVersion(Context context)
    {
        // Returned when the package lookup fails.
        String appversion = "1.0";
        try
        {
            appversion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return appversion;
    }

    /**
     * 获取当前网络类型
     * @param context 上下文
     */
    private String getNetworkType(Context context)
    {
        // Stays "none" when there is no active connected network. Otherwise it is the lowercased
        // type name, such as "wifi" or "mobile".
        String strNetworkType = "none";
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            strNetworkType = networkInfo.getTypeName().toLowerCase(Locale.US);
        }

        return strNetworkType;
    }

    /**
     * {@link WeimiCountConfiguration} 的构建类
     * 
     */
    public static class Builder
    {

        private Context context;
        private String appid;
        private String deviceid;
        private String channelid;

        /**
         * @param context
         *            上下文.
         */
        public Builder(Context context)
        {
            // Keeping the application context avoids holding a reference to an Activity passed in.
            this.context = context.getApplicationContext();
        }

        /**
         * 给WeimiCount设置应用的appid
         * @param appid
         *             appid是唯一标示应用程序
         */
        public Builder setAppId(String appid)
        {
            this.appid = appid;
            return this;
        }

        /** 
         * 给WeimiCount设置手机的deviceid
         * @param deviceId
         */
        public Builder setDeviceId(String deviceId)
        {
            this.deviceid = deviceId;
            return this;
        }

        /**
         * 给WeimiCount设置应用的channelid
         * @param channelid
         */
        public Builder setChannelId(String channelid)
        {
            this.channelid = channelid;
            return this;
        }

        /** 构建一个 {@link WeimiCountConfiguration} object的构造方法. */
        public WeimiCountConfiguration build()
        {
            initEmptyFieldsWithDefaultValues();
            return new WeimiCountConfiguration(this);
        }

        private void initEmptyFieldsWithDefaultValues()
        {
            // TextUtils.isEmpty covers both null and "". Only then is the stored or generated
            // device ID fetched, which may touch preferences and files.
            if (TextUtils.isEmpty(deviceid))
            {
                deviceid = UniqueID.getNDeviceID(context);
            }
        }
    }
}
