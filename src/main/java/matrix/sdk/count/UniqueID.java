/*
 * Builds and keeps a device identifier made of three '|'-separated parts: IMEI, Wi-Fi MAC and
 * serial number. A part the device cannot report is replaced by a type-prefixed random value.
 * getNDeviceID caches the ID in a static field. On its first call it reads the ID and its check
 * from the default SharedPreferences, then from FileHelper, and generates a new ID only when
 * neither yields one. Every save stores the ID with a check, the MD5 of the ID plus signKey, in
 * both places. A stored ID whose check does not match gets "|hacked" appended and is saved again.
 */
package matrix.sdk.count;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 生成手机唯一标识
 */
public class UniqueID
{

    /**
     * The constant names become the prefix of a generated fallback part, for example "MAC_"
     * followed by hex digits.
     */
    private static enum UniqueIdType {
        IMEI, MAC, SN
    };

    /**
     * This is appended to the ID before hashing the check. Changing it makes every check already
     * stored mismatch, so existing IDs would then be marked "|hacked".
     */
    private static final String signKey = "yousaythatyouloverain,butyouopenyourumbrellawhenitrains."
            + "\uff08\uff1a";

    /**
     * Set lazily inside getNDeviceID. saveNDeviceID dereferences it, so saves only work after that
     * assignment.
     */
    private static SharedPreferences preferences;

    private static String getIMEI(Context context)
    {
        String IMEI = "";
        try
        {
            // A missing service or permission throws, and the exception is swallowed, leaving "".
            TelephonyManager tm = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // A null result is not turned into "" here. getRandom passes null through, and the
            // StringBuilder writes it as "null", which checkUniqueID replaces on a later load.
            IMEI = tm.getDeviceId();
        }
        catch (Exception e)
        {
        }
        return IMEI;
    }

    private static String getLocalMacAddress(Context context)
    {
        String mac = "";
        try
        {
            WifiManager wifi = (WifiManager)context
                    .getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo can return null; the resulting exception is caught and the method
            // returns "".
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
        }
        catch (Exception e)
        {
        }
        return mac;
    }

    @SuppressLint("NewApi")
    private static String getSerialNumber()
    {
        String serialNumber = "";
        // From GINGERBREAD on, Build.SERIAL is read directly. Older releases read the
        // "ro.serialno" system property through reflection, and a failure there leaves "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            serialNumber = Build.SERIAL;
        }
        else
        {
            try
            {
                Class<?> c= Class.forName("android.os.SystemProperties");
                Method get =c.getMethod("get", String.class);
                // get is a static method, so the receiver passed to invoke is ignored.
                serialNumber =(String)(get.invoke(c, "ro.serialno"));
            }
            catch (Exception e)
            {
            }
        }
        return serialNumber;
    }

    @SuppressLint("TrulyRandom")
    private static String getRandom(String target, UniqueIdType type)
    {
        // A value is kept unless it is empty, "null" or "unknown", ignoring case. Otherwise a
        // random 64-bit value in hex is used, and because leading zeros are dropped its length
        // varies up to 16 digits, as in "SN_3fa9c0...".
        if (!"".equals(target) && !"null".equalsIgnoreCase(target)
                && !"unknown".equalsIgnoreCase(target)) { return target; }
        return type.name() + "_"
                + new BigInteger(64, new SecureRandom()).toString(16);
    }

    private static String checkUniqueID(Context context, String id)
    {
        if (id == null) return id;
        // The test matches substrings, and only these exact casings. The regex-escaped split
        // breaks on literal pipes. With at least three parts, only the first three are rebuilt, so
        // a trailing "|hacked" part is dropped and the new ID is saved with a fresh check.
        if (id.contains("null") || id.contains("unknown")
                || id.contains("NULL") || id.contains("UNKNOWN"))
        {
            String[] tempId = id.split("\\|");
            if (tempId != null && tempId.length > 2)
            {
                StringBuilder idBuilder = new StringBuilder();
                idBuilder.append(getRandom(tempId[0], UniqueIdType.IMEI))
                        .append("|").append(
                                getRandom(tempId[1], UniqueIdType.MAC))
                        .append("|")
                        .append(getRandom(tempId[2], UniqueIdType.SN));
                id = idBuilder.toString();
                saveNDeviceID(id);
            }
        }
        return id;
    }

    private static String checkValidity(String id, String check)
    {
        String hacked = "";
        // Returns "" when either value is missing, which getNDeviceID treats as nothing being
        // stored.
        if (id != null && !"".equals(id) && check != null
                && !"".equals(check))
        {
            try
            {
                // If hashing throws, the ID is marked as tampered as well.
                String checkId = md5Sign(id + signKey);
                if (checkId.equals(check))
                {
                    hacked = id;
                }
                else
                {
                    hacked = id + "|hacked";
                    saveNDeviceID(hacked);
                }
            }
            catch (Exception e)
            {
                hacked = id + "|hacked";
                saveNDeviceID(hacked);
            }
        }
        return hacked;
    }

    private static String md5Sign(String s)
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(s.getBytes("utf-8"));
        return bytesToString(md.digest());

    }

    private static String bytesToString(byte[] bytes)
    {
        // Each byte becomes two lowercase hex digits: -1 becomes 255 and then "ff", and 10 becomes
        // "0a". An MD5 digest therefore yields 32 characters.
        if (null == bytes || bytes.length == 0) { return null; }
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < bytes.length; i++)
        {
            int val = bytes[i];
            if (val < 0) val += 256;
            if (val < 16) buf.append("0");
            buf.append(Integer.toHexString(val));
        }
        return buf.toString();
    }

    private static String generateNDeviceID(Context context)
    {
        StringBuilder nDeviceID = new StringBuilder();
        // The IMEI|MAC|SN order must match the indexes that checkUniqueID reads back.
        nDeviceID.append(getRandom(getIMEI(context), UniqueIdType.IMEI))
                .append("|").append(
                        getRandom(getLocalMacAddress(context),
                                UniqueIdType.MAC)).append("|").append(
                        getRandom(getSerialNumber(), UniqueIdType.SN));

        return nDeviceID.toString();
    }

    private static void saveNDeviceID(String nDeviceID)
    {
        // If hashing fails, an empty check is stored. On the next load checkValidity returns ""
        // for it, so a new ID is generated.
        String check = "";
        try
        {
            check = md5Sign(nDeviceID + signKey);
        }
        catch (Exception e)
        {

        }
        // The ID and its check are committed in two separate edits and are also written through
        // FileHelper.
        preferences.edit().putString("ndeviceid", nDeviceID).commit();
        preferences.edit().putString("check_deviceid", check).commit();
        FileHelper.setUniqueIDToFile(nDeviceID, check);
    }

    /**
     * An empty value means not yet loaded. Once it is non-empty, later calls return it without
     * touching storage.
     */
    private static String nDeviceID = "";
    public static String getNDeviceID(Context context)
    {
        if (nDeviceID == null || "".equals(nDeviceID))
        {
            try
            {
                if (preferences == null)
                {
                    preferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                }
                // The preferences are tried first. An empty result means that no ID or check was
                // stored there.
                nDeviceID = checkValidity(preferences.getString("ndeviceid", ""),
                        preferences.getString("check_deviceid", ""));
                if ("".equals(nDeviceID))
                {
                    // The file is consulted only when the preferences gave nothing. An empty
                    // string from it means no saved ID.
                    String tempIdFromFile = FileHelper.getUniqueIDFromFile();
                    if ("".equals(tempIdFromFile))
                    {
                        nDeviceID = generateNDeviceID(context);
                        saveNDeviceID(nDeviceID);
                    }
                    else
                    {
                        // The file holds the ID and its check on two lines separated by CRLF. With
                        // fewer lines, or an empty ID or check, a new ID is made and saved.
                        String[] strings = tempIdFromFile.split("\r\n");
                        if (strings != null && strings.length > 1)
                        {
                            nDeviceID = checkValidity(strings[0], strings[1]);
                        }
                        if ("".equals(nDeviceID))
                        {
                            nDeviceID = generateNDeviceID(context);
                            saveNDeviceID(nDeviceID);
                        }
                    }
                }
                else
                {
                    // Only an ID that passed the check is scanned for "null" or "unknown" parts to
                    // replace.
                    nDeviceID = checkUniqueID(context, nDeviceID);
                }
            }
            catch (Exception e)
            {

            }
        }
        return nDeviceID;
    }
}
