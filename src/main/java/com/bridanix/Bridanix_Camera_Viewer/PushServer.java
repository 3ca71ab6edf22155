/*
 * Builds HTTP GET URLs for the push server's register, push query and date query endpoints,
 * identifying the device by its UUID with dashes removed. getPush picks a URL by api code, fetches
 * it with UrlUtil.getString and parses the reply as JSON. It returns the "data" array only when
 * "ok" is true. A null response, a parse error or a false status all yield null. Node, date and
 * limit filters are appended onto shared base URLs, so each variant adds to the parameters of the
 * one it builds on.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import com.obnonor.lib.utils.UidUtil;
import com.obnonor.lib.utils.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push Server related APIs.
 */
public class PushServer {

    /** Host (and port) of the push server; the system property "pushserver.ip" points it elsewhere. */
    private static final String IP = System.getProperty("pushserver.ip", "203.0.113.10");

    /* Push Server APIs */
    private static final String REGISTER_API = "push/device_register.php";
    private static final String PUSH_QUERY_API = "push/v2/push_query.php";
    private static final String DATE_QUERY_API = "push/v2/date_query.php";

    /* Common APIs */
    private static final String COMMON_API_STATUS = "ok"; // Status String
    private static final String COMMON_API_PAYLOAD = "data"; // Payload String
    private static final String COMMON_API_DEVICE = "device"; // Device Id

    /* Register APIs */
    private static final String REGISTER_API_I_OS = "os"; // Operation System
    private static final String REGISTER_API_I_PUSH_ID = "push"; // Push Id

    /* IPCAMERA, DVR */
    private static final String COMMON_API_NODE = "node"; // node String
    private static final String COMMON_API_IPCAM = "ipcam"; // node String
    private static final String COMMON_API_DVR = "dvr"; // node String
    public static final String COMMON_API_DATE_RECENT = "recent"; // date String
    private static final String COMMON_API_DATE = "date"; // date String

    private static final String COMMON_API_LIMIT = "limit"; // limit String
    /**
     * This limit is appended to every push query, including the per-day ones, because they start
     * from getPushQueryApi.
     */
    private static final int PUSH_QUERY_LIMIT = 50;
    
    /* Parameters of jSon Api */
    public static final int GET_PUSH_QUERY_API = 0;
    public static final int GET_DATE_QUERY_API = 1;
    public static final int GET_DATE_IPCAM_QUERY_API = 2;
    public static final int GET_DATE_DVR_QUERY_API = 3;
    public static final int GET_DAY_PUSH_QUERY_API = 4;
    public static final int GET_DAY_IPCAM_PUSH_QUERY_API = 5;
    public static final int GET_DAY_DVR_PUSH_QUERY_API = 6;
    
    /**
     * Removing the dashes sends the device UUID as one unbroken token in the device parameter.
     */
    private static String getUuid() {
        return UidUtil.getDeviceUuid().toString().replace("-", "");
    }

    /* Register Api */
    public static String getRegisterApi(String pushId) {
        UidUtil.getDeviceUuid().toString().replace("-", "");
        return "http://" + IP + "/" + REGISTER_API + "?" + REGISTER_API_I_OS + "="
                        + "android" + "&" + COMMON_API_DEVICE + "=" + getUuid() + "&"
                        + REGISTER_API_I_PUSH_ID + "=" + pushId;
    }

    /* Push Query Api */
    public static String getPushQueryApi() {
        return "http://" + IP + "/" + PUSH_QUERY_API + "?" + COMMON_API_DEVICE + "=" + getUuid()
                        + "&" + COMMON_API_LIMIT + "=" + PUSH_QUERY_LIMIT;
    }
    /* Date Query Api */
    public static String getDateQueryApi() {
        return "http://" + IP + "/" + DATE_QUERY_API + "?" + COMMON_API_DEVICE + "=" + getUuid();
    }
    public static String getDateIpcamQueryApi() {
        // Adds a node filter, giving date_query.php?device=<uuid>&node=ipcam; the DVR variant
        // below uses node=dvr.
        return getDateQueryApi() + "&" + COMMON_API_NODE + "=" + COMMON_API_IPCAM;
    }
    public static String getDateDvrQueryApi() {
        return getDateQueryApi() + "&" + COMMON_API_NODE + "=" + COMMON_API_DVR;
    }
    public static String getDayPushQueryApi(String date) {
        // Result shape: push_query.php?device=<uuid>&limit=50&date=<date>; the two node variants
        // below append &node=ipcam or &node=dvr after it.
        return getPushQueryApi() + "&" + COMMON_API_DATE + "=" + date;
    }
    public static String getDayIpcamPushQueryApi(String date) {
        return getDayPushQueryApi(date) + "&" + COMMON_API_NODE + "=" + COMMON_API_IPCAM;
    }
    public static String getDayDvrPushQueryApi(String date) {
        return getDayPushQueryApi(date) + "&" + COMMON_API_NODE + "=" + COMMON_API_DVR;
    }
    
    public static JSONArray getPush(int api) {
        String urlStr = null;
        // Any code outside 0 to 3 matches no case and leaves urlStr null.
        switch (api) {
            case GET_PUSH_QUERY_API:
                urlStr = getPushQueryApi();
                break;
            case GET_DATE_QUERY_API:
                urlStr = getDateQueryApi();
                break;
            case GET_DATE_IPCAM_QUERY_API:
                urlStr = getDateIpcamQueryApi();
                break;
            case GET_DATE_DVR_QUERY_API:
                urlStr = getDateDvrQueryApi();
                break;
        }
        String outcome = UrlUtil.getString(urlStr);
        if (outcome != null) {
            try {
                JSONObject outcomeInJson = new JSONObject(outcome);
                // getBoolean throws JSONException when "ok" is missing or not a boolean, and the
                // catch below turns that into a null return.
                if (outcomeInJson.getBoolean(COMMON_API_STATUS)) {
                    return outcomeInJson.getJSONArray(COMMON_API_PAYLOAD);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public static JSONArray getPush(int api, String date) {
        String urlStr = null;
        // Any code outside 4 to 6 matches no case and leaves urlStr null.
        switch (api) {
            case GET_DAY_PUSH_QUERY_API:
                urlStr = getDayPushQueryApi(date);
                break;
            case GET_DAY_IPCAM_PUSH_QUERY_API:
                urlStr = getDayIpcamPushQueryApi(date);
                break;
            case GET_DAY_DVR_PUSH_QUERY_API:
                urlStr = getDayDvrPushQueryApi(date);
                break;
        }
        String outcome = UrlUtil.getString(urlStr);
        if (outcome != null) {
            try {
                JSONObject outcomeInJson = new JSONObject(outcome);
                if (outcomeInJson.getBoolean(COMMON_API_STATUS)) {
                    return outcomeInJson.getJSONArray(COMMON_API_PAYLOAD);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
