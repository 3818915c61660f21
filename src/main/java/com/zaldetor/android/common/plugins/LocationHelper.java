/*
 * Exposes Baidu single-shot location lookups to the Cordova web layer through the actions get,
 * gps, reg and stop. execute checks the GPS provider for gps and throttles reg. It then creates a
 * client on the UI thread that asks for bd09ll coordinates, picks network-only or device-sensor
 * mode, checks runtime permissions and starts it. The registered listener builds JSON from the
 * fix, forwards reg results through sendLocationReg and answers the JavaScript callback. The
 * latest client is kept in a field that stop and onDestroy use, and locationRegDate carries the
 * last reg time across calls.
 */
package com.zaldetor.android.common.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zaldetor.android.common.ConstApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地理定位助手类
 */
public class LocationHelper extends CordovaPlugin {
    /**
     * Holds the context of the most recent execute call. The listener answers through the
     * callbackContext parameter it captured, not through this field.
     */
    private CallbackContext callbackContext;

    // 声明LocationClient类对象
    private LocationClient mLocationClient = null;

    // 最近一次地理位置登记操作的时间
    private Date locationRegDate;

    /**
     * Returns before any fix arrives. The answer comes later from the listener, and the trailing
     * keep-callback NO_RESULT keeps the JavaScript callback open until then.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.i("BaiduMap", "百度定位帮手开始执行。");
        setCallbackContext(callbackContext);


        // 判断GPS模块是否已经开启，如果没有则返回错误
        if (action.equals("gps") && !isGpsAvailable(webView.getContext())) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "请先开启移动设备上的GPS定位功能"));
            Log.i("BaiduMap", "未开启GPS定位功能。");

            // Only gps with the GPS provider off returns false, after an error result has already
            // been sent.
            return false;
        }

        // 本次操作的是定位登记操作，判断是否达到了定位间隔30分钟以上
        if (action.equals("reg")) {
            // This is a 30-minute throttle of 1,800,000 ms. A reg 31 minutes after the last one
            // (1,860,000 ms) proceeds and resets the mark; one within the window returns true with
            // no result sent.
            if (locationRegDate != null && new Date().getTime() - locationRegDate.getTime() <= 30 * 60 * 1000) {
                Log.i("BaiduMap", "距上次地理位置登记时间不到30分钟，跳过本次操作！");
                return true;
            }
            // The mark is set before the fix is requested, so a failed or permission-denied reg
            // still starts a new window.
            locationRegDate = new Date();
            Log.i("BaiduMap", "地理位置登记操作开始！");
        }

        // 定位查询模式
        if (action.equals("get") || action.equals("gps") || action.equals("reg")) {
            // 读取超时时长参数（其值未被使用）
            args.getInt(0);

            // A new client is built on every call and stored in the shared field that "stop" uses.
            // The listener stops the client of its own call.
            cordova.getActivity().runOnUiThread(new Runnable() {

                // Creation, option setup and start run on the UI thread. Each call replaces
                // mLocationClient, so stop reaches only the newest client.
                @Override
                public void run() {
                    // 创建LocationClient类对象
                    mLocationClient = new LocationClient(cordova.getActivity());
                    // Captures this call's client so the listener stops its own instance even
                    // after a later call has replaced the field.
                    final LocationClient client = mLocationClient;

                    // 定位初始化
                    LocationClientOption option = new LocationClientOption();

                    // bd09ll makes the SDK return BD-09 coordinates directly, so unlike the AMap
                    // path, no conversion is done.
                    option.setCoorType("bd09ll");// 设置成百度经纬度坐标
                    option.setEnableSimulateGps(false);// 是否允许模拟软件Mock位置结果，为false时，仅允许设备真实GPS
                    option.setIgnoreKillProcess(false);// 设置杀死进程后定位是否终止
                    option.setIsNeedAddress(true);
                    option.setIsNeedLocationDescribe(true);// 可选，设置是否需要地址描述
                    option.setIsNeedLocationPoiList(false);// 可选，设置是否需要设备周围POI信息
                    option.setLocationNotify(false);// 可选，当GPS有效时按照1S1次频率输出GPS结果
                    option.setNeedDeviceDirect(false);// 可选，设置是否需要设备方向结果
                    option.setNeedNewVersionRgc(false);
                    option.setProdName("BaiduLoc");// 设置产品线名称

                    option.disableCache(true);// 禁止启用缓存定位
                    // GPS stays off here; only the gps branch below turns it on.
                    option.setOpenGps(false);


                    option.setWifiCacheTimeOut(10 * 1000);// 可选，设置WiFi缓存的有效期

                    // A span of 0 asks for a single fix rather than repeating requests, so the
                    // listener is expected once per start.
                    option.setScanSpan(0);// 可选，设置发起定位请求的间隔，int类型，单位ms

                    // get and reg use battery-saving network location with a 30 s network timeout.
                    // gps opens the GPS device with a 600,000 ms (10-minute) timeout and no
                    // address.
                    if (action.equals("get") || action.equals("reg")) {
                        // 设置为节省电池模式，只使用网络定位，不开启GPS
                        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                        option.setIsNeedAddress(true);// 设置需要地址信息
                        option.setTimeOut(30 * 1000);// 可选，设置网络请求超时时间（这个时间不是定位时间）
                        // 设置定位优先级
                        option.setPriority(2);
                    } else {
                        option.setOpenGps(true);
                        // 设置GPS设备
                        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
                        option.setIsNeedAddress(false);// 设置不需要地址信息
                        option.setTimeOut(600000);// 可选，设置网络请求超时时间（这个时间不是定位时间）
                    }

                    mLocationClient.setLocOption(option);

                    // The listener builds the reply, sends reg data onward, answers the callback
                    // and stops this call's client.
                    mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation location) {
                            // A null fix stops the client and sends no result, so the JavaScript
                            // side hears nothing for this call.
                            if (location == null) {
                                // 此时定位失败，也有可能是设备服务有问题，此处要关闭定位，避免耗电
                                client.stop();
                                return;
                            }
                            try {
                                // 3:生成Json字符串且响应成功
                                System.out.println(action);
                                JSONObject jsonObj = new JSONObject();
                                // Coordinates, locType and radius are written for every fix
                                // whatever its type, and there is no error-code field. Callers
                                // tell failures apart by locType.
                                jsonObj.put("latitude", location.getLatitude());
                                jsonObj.put("longitude", location.getLongitude());
                                jsonObj.put("locType", location.getLocType());
                                jsonObj.put("radius", location.getRadius());

                                Log.d("BaiduMap", "" + location.getLocType());
                                // addrStr is written only for GPS and network fixes. For any other
                                // locType it is absent, and a reg then throws at
                                // getString("addrStr") inside sendLocationReg, which catches it,
                                // so nothing is sent.
                                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                                    jsonObj.put("speed", location.getSpeed());
                                    jsonObj.put("satelliteNumber", location.getSatelliteNumber());
                                    jsonObj.put("addrStr", location.getAddrStr());
                                    Log.i("BaiduMap", "GPS定位成功。");
                                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                                    //当前为网络定位结果
                                    Log.d("BaiduMap", "" + location.getAddrStr());
                                    jsonObj.put("addrStr", location.getAddrStr());
                                }

                                Log.d("BaiduMaps", "run success" + jsonObj.toString());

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
                                client.stop();

                            } catch (JSONException e) {

                                // 3:失败返回错误信息
                                callbackContext.error(e.getMessage());
                                // 此处要关闭定位，避免耗电
                                client.stop();
                            }
                        }

                        public void onReceivePoi(BDLocation poiLocation) {

                        }

                        @Override
                        public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
                            // Diagnostic messages are printed, logged, handed to the base class
                            // and shown to the user as a short Toast.
                            System.out.println("onLocDiagnosticMessage:" + diagnosticMessage);

                            Log.i("BaiduMap", "onLocDiagnosticMessage:" + diagnosticMessage);
                            super.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
                            Toast.makeText(cordova.getActivity(), diagnosticMessage, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // android 6.0以上需动态获取权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Both coarse and fine location must be granted. If either is missing, the
                        // permission dialog is requested and the call is answered at once with an
                        // object holding only locType 162. The client is not started, so the
                        // listener does not fire for this call.
                        if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                            Log.d("BaiduMap", "弹出授权提示");
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("locType", 162);
                            } catch (JSONException e) {
                            }
                            callbackContext.success(jsonObj);
                        } else {
                            // 启动定位
                            mLocationClient.start();
                        }
                    } else {
                        // 启动定位
                        mLocationClient.start();
                    }
                }
            });

        }
        // 停止定位模式
        else if (action.equals("stop")) {
            // Stops the newest client only. With no client yet, it still replies 200.
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
            callbackContext.success(200);
        }
        // 其他模式
        else {
            // Unknown actions get an error result but still fall through to the keep-callback step
            // and return true.
            callbackContext.error(PluginResult.Status.INVALID_ACTION.toString());
        }

        // 等待回调模式
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeps the JavaScript callback registered so the listener's later success or error can
        // reach it.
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
            // missing addrStr ends in the outer catch with only a log line.
            ConstApp constApp = (ConstApp) webView.getContext().getApplicationContext();

            // 生成新的URL，并且加入JESSONID；要在其中加入当前定位的用户和经纬度和方位名称
            String jsessionId = constApp.getJsessionId();
            String userName = URLEncoder.encode(constApp.getUserName(), "utf-8");
            final StringBuffer urlBuff = new StringBuffer(constApp.getServerUrl());
            String addrStr = jsonObj.getString("addrStr");
            addrStr = URLEncoder.encode(addrStr, "utf-8");
            // The session id is placed in the path as a ;jsessionid= parameter before the query.
            // lat and lng are read as strings from the JSON in bd09ll form.
            urlBuff.append("/mobile/mobileAction!locationReg.action;jsessionid=" + jsessionId
                    + "?userName=" + userName
                    + "&addrStr=" + addrStr
                    + "&lat=" + jsonObj.getString("latitude")
                    + "&lng=" + jsonObj.getString("longitude"));
            // 日志中隐藏会话ID
            Log.i("BaiduMaps", "发送地理位置到服务器:" + urlBuff.toString().replace(";jsessionid=" + jsessionId, ";jsessionid=***"));

            // A separate thread keeps network I/O off the listener. There is no retry, and an
            // IOException is only logged.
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
                        // The body is drained in 4096-byte chunks and discarded; only sending the
                        // request matters.
                        while (is.read(buffer) > 0) {
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("BaiduMap", e.getMessage());
                    } finally {
                        if (ucon != null) {
                            ucon.disconnect();
                        }
                    }

                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BaiduMap", e.getMessage());
        }

    }

    /**
     * 判断GPS定位是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isGpsAvailable(Context context) {
        // Reports only whether the GPS provider is enabled in settings, not permission or fix
        // availability.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onDestroy() {
        // Only a started client is stopped and the field cleared. A client that is not started
        // stays referenced.
        if (null != mLocationClient && mLocationClient.isStarted()) {
            // 停止定位
            mLocationClient.stop();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the context stored by the latest execute call, or null before the first one.
     */
    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    /**
     * Called at the start of every execute, so each call overwrites the previous value.
     */
    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
}
