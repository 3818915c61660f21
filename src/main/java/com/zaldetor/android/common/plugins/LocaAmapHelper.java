/*
 * Exposes AMap single-shot location lookups to the Cordova web layer through the actions get, gps,
 * reg and stop. execute checks the GPS provider for gps and throttles reg. It then builds a fresh
 * client on the UI thread, picks network-only or device-sensor mode, checks runtime permissions
 * and starts the client. The listener turns the fix into JSON, converts the coordinates to BD-09
 * with gcj02_To_Bd09, forwards reg results to the server through sendLocationReg and answers the
 * JavaScript callback. The latest client is kept in a field that stop and onDestroy use, and
 * locationRegDate carries the last reg time across calls.
 */
package com.zaldetor.android.common.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.DPoint;
import com.zaldetor.android.common.ConstApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高德定位的帮手类
 */
public class LocaAmapHelper extends CordovaPlugin {

    // 声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient = null;

    // 最近一次地理位置登记操作的时间
    private Date locationRegDate;

    /**
     * Returns before any fix arrives. The real answer is delivered later by the listener through
     * the captured callbackContext, and the trailing keep-callback NO_RESULT holds the JavaScript
     * callback open for it. Returns false only for gps with the GPS provider off, after an error
     * result has already been sent.
     */
    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        Log.i("GaodeMap", "高德定位帮手开始执行。");

        // 判断GPS模块是否已经开启，如果没有则返回错误
        if (action.equals("gps") && !isGpsAvailable(webView.getContext())) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "请先开启移动设备上的GPS定位功能"));
            Log.i("GaodeMap", "未开启GPS定位功能。");
            return false;
        }

        // 本次操作的是定位登记操作，判断是否达到了定位间隔30分钟以上
        if (action.equals("reg")) {
            // A reg is skipped when the previous one started at most 1,800,000 ms (30 × 60 × 1000)
            // ago. For example, a call 20 minutes later gives 1,200,000 ≤ 1,800,000, so it returns
            // true without sending any result. The first reg, with locationRegDate still null,
            // always passes.
            if (locationRegDate != null && new Date().getTime() - locationRegDate.getTime() <= 30 * 60 * 1000) {
                Log.i("GaodeMap", "距上次地理位置登记时间不到30分钟，跳过本次操作！");
                return true;
            }
            // The mark is set before the fix is requested, so a reg whose location later fails or
            // is denied still opens a new 30-minute window.
            locationRegDate = new Date();
            Log.i("GaodeMap", "地理位置登记操作开始！");
        }

        /***************
         * 定位查询模式
         ***************/
        if (action.equals("get") || action.equals("gps") || action.equals("reg")) {

            // 读取超时时长参数（其值未被使用）
            args.getInt(0);

            // A new client is built on every call and stored in the shared field, which the "stop"
            // action acts on. The listener stops and destroys the client of its own call.
            cordova.getActivity().runOnUiThread(new Runnable() {
                // Creation, option setup and start all run on the UI thread. mLocationClient is
                // overwritten here, so after two overlapping calls, stop reaches only the newer
                // client.
                @Override
                public void run() {
                    // 创建AMapLocationClient类对象
                    mLocationClient = new AMapLocationClient(cordova.getActivity());
                    // Captures this call's own client so the listener shuts down the right
                    // instance even after a later call has replaced mLocationClient.
                    final AMapLocationClient client = mLocationClient;

                    // 声明AmapLocationClientOption对象
                    AMapLocationClientOption option = new AMapLocationClientOption();

                    // 1,设置缓存：默认true
                    option.setLocationCacheEnable(false);
                    // 2,禁止使用Mock定位
                    option.setMockEnable(false);
                    // 3,设置单次定位
                    option.setOnceLocation(true);
                    // 4,强制回复最新数据，但它会耗电
                    option.setOnceLocationLatest(true);

                    // 设置定位模式
                    if (action.equals("get") || action.equals("reg")) {
                        // 5,设置为节电模式:只使用网络定位，不开启GPS
                        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                        // 6,设置需要获取地址
                        option.setNeedAddress(true);
                        // 7,设置超时时长
                        option.setHttpTimeOut(30000);
                    } else {
                        // 5,设置GPS设备：仅使用GPS定位
                        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                        // 6,设置不需要获取地址
                        option.setNeedAddress(false);
                        // 7,设置超时时长
                        option.setHttpTimeOut(600000);
                    }


                    // 配置设置好的option给AMapLocationClient对象
                    mLocationClient.setLocationOption(option);

                    // 监听定位的结果
                    mLocationClient.setLocationListener(new AMapLocationListener() {

                        // With once-location set, this is expected once per start. Every path that
                        // has a fix ends by stopping and destroying this call's client. Any
                        // exception while building the JSON goes to the catch, which reports
                        // e.getMessage() through error.
                        @Override
                        public void onLocationChanged(AMapLocation location) {
                            try {
                                // A null fix only releases the client and sends no result, so the
                                // JavaScript side hears nothing for this call.
                                if (location == null) {
                                    // 此时定位失败，也有可能是设备服务有问题，此处要关闭定位，避免耗电
                                    client.stopLocation();
                                    client.onDestroy();
                                    return;
                                }

                                // 3:生成Json字符串且响应成功
                                JSONObject jsonObj = new JSONObject();
                                // The SDK status is written first so it is present even for a
                                // failed fix, which carries only these two keys.
                                jsonObj.put("errorCode", location.getErrorCode());
                                jsonObj.put("errorInfo", location.getErrorInfo());
                                if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                                    // 经纬度
                                    double lat = location.getLatitude();
                                    double lng = location.getLongitude();

                                    // 转换为百度的经纬度
                                    try {
                                        // AMap reports GCJ-02. The pair is converted to BD-09, and
                                        // if the conversion throws, the GCJ-02 values are kept
                                        // unchanged.
                                        DPoint center = gcj02_To_Bd09(lat, lng);
                                        lat = center.getLatitude();
                                        lng = center.getLongitude();
                                    } catch (Exception e) {
                                    }

                                    jsonObj.put("latitude", lat);
                                    jsonObj.put("longitude", lng);
                                    jsonObj.put("locType", location.getLocationType());

                                    // radius取定位精度的相反数
                                    jsonObj.put("radius", -location.getAccuracy());

                                    // 定位类型5为WIFI，6为基站
                                    boolean isWifi = false;
                                    boolean isCell = false;

                                    // Only the wifi and cell location types count as network fixes
                                    // for the get check below.
                                    if (location.getLocationType() == AMapLocation.LOCATION_TYPE_WIFI) {
                                        isWifi = true;
                                    }
                                    if (location.getLocationType() == AMapLocation.LOCATION_TYPE_CELL) {
                                        isCell = true;
                                    }
                                    // For get, a successful fix from neither wifi nor cell keeps
                                    // its coordinates, but errorCode is overwritten with -996.
                                    // Callers must therefore check errorCode before using the
                                    // position. gps and reg are left untouched.
                                    if (action.equals("get") && !isWifi && !isCell) {
                                        jsonObj.put("errorCode", -996);
                                        jsonObj.put("errorInfo", "返回的定位类型不是WIFI或基站类型");
                                    }

                                    // addrStr is put for every successful fix, so sendLocationReg
                                    // finds it for network fixes too.
                                    jsonObj.put("addrStr", location.getAddress());

                                    // 定位类型为GPS定位
                                    if (location.getLocationType() == AMapLocation.LOCATION_TYPE_GPS) {
                                        // Speed and satellite count are added only when the fix
                                        // type is GPS.
                                        jsonObj.put("speed", location.getSpeed());
                                        jsonObj.put("satelliteNumber", location.getSatellites());
                                        Log.i("GaodeMap", "GPS定位成功。");
                                    }
                                } else {
                                    // A failed fix is still returned through success below, not
                                    // error, with the SDK code in errorCode.
                                    Log.e("GaodeMap", "location Error, ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo());
                                }
                                // 其他操作
                                if (action.equals("reg")) {
                                    // 发送到服务器
                                    sendLocationReg(jsonObj);
                                } else if (action.equals("get")) {
                                    // 什么都不做
                                }

                                // 成功返回
                                callbackContext.success(jsonObj);

                                // 此处要关闭定位，避免耗电
                                client.stopLocation();
                                // Releases this call's client after replying. mLocationClient is
                                // not cleared here, so it can still refer to this instance.
                                client.onDestroy();
                            } catch (Exception e) {
                                // 3:失败返回错误信息
                                callbackContext.error(e.getMessage());
                                // 此处要关闭定位，避免耗电
                                client.stopLocation();
                                client.onDestroy();
                            }
                        }
                    });

                    // android 6.0以上需动态获取权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Both coarse and fine location must be granted. If either is missing, the
                        // permission dialog is requested and the call is answered at once with
                        // errorCode -995, so the page has to call again after the user grants it.
                        if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                            Log.d("GaodeMap", "弹出授权提示");
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("errorCode", -995);
                                jsonObj.put("errorInfo", "定位需要授权，请授权后重试！");
                            } catch (JSONException e) {
                            }
                            callbackContext.success(jsonObj);
                            // The client was never started, so it is only destroyed, and the
                            // listener does not fire for this call.
                            client.onDestroy();
                        } else {
                            // 启动定位
                            mLocationClient.startLocation();
                        }
                    } else {
                        // 启动定位
                        mLocationClient.startLocation();
                    }
                }
            });
        }
        /***************
         * 停止定位模式
         ***************/
        else if (action.equals("stop")) {
            // Stops the most recently created client without destroying it. With no client yet, it
            // still replies 200.
            if (mLocationClient != null) {
                mLocationClient.stopLocation();
            }
            callbackContext.success(200);
        }
        /***************
         * 其他模式
         ***************/
        else {
            // Unknown actions get an error result but still reach the keep-callback step below and
            // return true.
            callbackContext.error(PluginResult.Status.INVALID_ACTION.toString());
        }

        // 等待回调模式
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keep-callback NO_RESULT leaves the JavaScript callback registered, so the listener's
        // later success or error can still reach it.
        pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);
        return true;
    }

    /**
     * 把定位数据发送到服务器
     *
     * @param jsonObj
     */
    private void sendLocationReg(JSONObject jsonObj) {
        try {
            // Requires the Application to be ConstApp. A failed cast, a null user name or a
            // missing addrStr lands in the outer catch, and the location is only logged, not sent.
            ConstApp constApp = (ConstApp) webView.getContext().getApplicationContext();

            // 生成新的URL，并且加入JESSONID；要在其中加入当前定位的用户和经纬度和方位名称
            String jsessionId = constApp.getJsessionId();
            String userName = URLEncoder.encode(constApp.getUserName(), "utf-8");
            final StringBuffer urlBuff = new StringBuffer(constApp.getServerUrl());
            String addrStr = jsonObj.getString("addrStr");
            addrStr = URLEncoder.encode(addrStr, "utf-8");
            // The session id goes into the path as a ;jsessionid= parameter ahead of the query
            // string. lat and lng are read back from the JSON as strings, so they carry the BD-09
            // values converted in the listener.
            urlBuff.append("/mobile/mobileAction!locationReg.action;jsessionid=" + jsessionId
                    + "?userName=" + userName
                    + "&addrStr=" + addrStr
                    + "&lat=" + jsonObj.getString("latitude")
                    + "&lng=" + jsonObj.getString("longitude"));
            // 日志中隐藏会话ID
            Log.i("GaodeMap", "发送地理位置到服务器:" + urlBuff.toString().replace(";jsessionid=" + jsessionId, ";jsessionid=***"));

            // The request runs on its own thread so the listener is not held up by network I/O.
            // There is no retry, and an IOException is only logged.
            new Thread() {
                public void run() {
                    HttpURLConnection ucon = null;
                    try {
                        URL url = new URL(urlBuff.toString());
                        ucon = (HttpURLConnection) url.openConnection();
                        ucon.setRequestMethod("GET");
                        ucon.connect();

                        // 读取
                        InputStream is = ucon.getInputStream();
                        byte[] buffer = new byte[4096];
                        // The body is read to the end in 4096-byte chunks and thrown away; only
                        // the request having been made matters.
                        while (is.read(buffer) > 0) {
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("GaodeMap", e.getMessage());
                    } finally {
                        if (ucon != null) {
                            // Disconnect runs whether or not reading succeeded, once a connection
                            // object exists.
                            ucon.disconnect();
                        }
                    }

                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GaodeMap", e.getMessage());
        }

    }

    /**
     * 判断GPS定位是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isGpsAvailable(Context context) {
        // Reports only whether the GPS provider is enabled in system settings, not whether
        // permission is granted or a fix is possible.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onDestroy() {
        // Only a client that is still started is stopped, destroyed and cleared. One that has
        // already finished its single fix is left in the field.
        if (null != mLocationClient && mLocationClient.isStarted()) {
            // 停止定位
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    /**
     * 火星坐标系 (GCJ-02) 转百度坐标系 (BD-09)
     *
     * @param gg_lat
     * @param gg_lon
     * @return
     */
    public static DPoint gcj02_To_Bd09(double gg_lat, double gg_lon) {
        // x_pi is π × 3000 / 180, about 52.36, and scales the small sine and cosine corrections.
        // The point is taken to polar form (z, theta), nudged by those terms, then shifted by
        // 0.0065 in longitude and 0.006 in latitude. For input (0, 0): z = 0 and theta = 0.000003,
        // so the result is lat 0.006, lng 0.0065.
        double x_pi = Math.PI * 3000.0 / 180.0;
        double x = gg_lon, y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        // DPoint takes latitude first, matching how the listener reads getLatitude and
        // getLongitude back.
        return new DPoint(bd_lat, bd_lon);
    }
}
