/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM and streams it to a server one chunk at a
 * time over HTTP GET, as a Cordova plugin driven by four actions. "liveqing_init" stores the
 * server URL, sizes the buffers and builds the AudioRecord. "liveqing_start" starts a
 * RecordPlayThread that reads chunks, encodes them and sends each on its own short-lived thread.
 * "liveqing_stop" clears the isRecording flag that the loop polls, and "liveqing_destroy" drops
 * the recorder. The Cordova thread and the recording thread share the volatile isRecording flag
 * and the audioRecord field, so init must run before start.
 */
package com.zaldetor.android.common.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;

@SuppressLint("NewApi")
public class VideoTalkHelper extends CordovaPlugin {
	private static final String TAG = "IPCRtc";
	
	/**
	 * With 16-bit mono samples one second of audio is 16000 bytes, so a 640-byte read holds 20 ms.
	 */
	final static int frequency = 8000;
	final static int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	static int playBufSize;
	/**
	 * Static and set by each init, it sizes both the recorder's internal buffer and the byte array
	 * each recording thread reads into.
	 */
	static int recBufSize;
	
    AudioRecord audioRecord;
    /**
     * Volatile so that a stop written on the Cordova thread is seen by the recording loop on its
     * next pass.
     */
    volatile boolean isRecording = false;
	/**
	 * Used as a prefix to which "&audio=" is appended, so it is expected to already carry a query
	 * string.
	 */
	String serverUrl = "";

	@Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        try {
        	JSONObject obj = new JSONObject();
        	
        	// This check runs before every action, stop and destroy included; without the
        	// permission the system prompt is shown and the call fails, so the caller has to retry
        	// after the user grants it.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){  
	            //1.检查是否有录音权限  
	            if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {    
	            	//不拥有权限 
	            	ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{ Manifest.permission.RECORD_AUDIO }, 1);  
	            	Log.d(TAG, "弹出授权提示");
	        		callbackContext.error("需要授权麦克风权限，请授权后重试！");	
	            	return false;    
	            }    
        	}
        	
        	if(action.equals("liveqing_init")){
				// A missing argument makes getString throw a JSONException, which the catch below
				// reports as an ERROR result; the username and password are read but only the
				// server is kept.
				String server= args.getString(0);
				String username = args.getString(1);
				String password = args.getString(2);
				Log.e(TAG, "liveqing_init, username=" + username + ", server=" + server);
				
				this.serverUrl = server;
				
				recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
				playBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
				// A recorder still recording is released by its thread when that thread stops.
				if (audioRecord != null && !isRecording) audioRecord.release();
		        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
		                channelConfiguration, audioEncoding, recBufSize);
		        
		        isRecording = false;//未开始录音
		        // Switches audio routing to the speakerphone on every init.
		        switchSpeaker(true, this.cordova.getActivity());
        	}else
			if(action.equals("liveqing_start")){
				Log.e(TAG, "liveqing_start");
				
				// A start while recording keeps the one thread that reads the recorder. isRecording
				// is the only stop signal, and the thread stops the recorder itself when it sees
				// false.
				if (!isRecording) {
					isRecording = true;//已经开始录音
					new RecordPlayThread().start();// 开一条线程边录边发送
				}
			}else
			if(action.equals("liveqing_stop")){
				Log.e(TAG, "liveqing_stop");
				
				isRecording = false;//已经停止录音
			}else
			if(action.equals("liveqing_destroy")){
				Log.e(TAG, "liveqing_destroy");
				if (audioRecord != null && !isRecording) audioRecord.release();
				audioRecord = null;
				isRecording = false;//停止录音
			}else{
        		// Any unrecognised action answers INVALID_ACTION and returns false, which skips
        		// the OK result below.
        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        		return false;
        	}
        	
        	// Every recognised action answers OK with an empty JSON object.
        	PluginResult res = new PluginResult(Status.OK, obj);
	        callbackContext.sendPluginResult(res);
	        
	        return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "未知错误", e);
            callbackContext.sendPluginResult(new PluginResult(Status.ERROR, e.getMessage()));
            return false;
        }
    }
	
	/**
	 * Failures are swallowed, so speaker routing is best effort and never fails an action.
	 */
	private void switchSpeaker(boolean isSpeakerphoneOn, Activity activity){
		try{
            AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
		}catch(Exception e){
			
		}
	}
	
	class RecordPlayThread extends Thread {
		// The recorder this thread started; init and destroy may replace the field meanwhile.
		final AudioRecord recorder = audioRecord;

		public void run() {

			try {
				// The size is read once when the thread starts, so a later init does not resize
				// this buffer.
				byte[] buffer = new byte[recBufSize];

				recorder.startRecording();//开始录制
				
				while (isRecording) {
					
				    //--------------------------------
					//录音机的采样频率，录音机的工作速度：  所以  buffer/8000s / (2byte)  便代表了buffer的时长
					        
					         
					//从MIC保存数据到缓冲区
				    int bufferReadResult = recorder.read(buffer, 0, recBufSize); 
				    // read returns the number of bytes filled, and the copy keeps only those
				    // bytes; a negative error code makes this allocation throw, which ends the
				    // loop through the catch below.
				    byte[] tmpBuf = new byte[bufferReadResult];
				    System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
					//base64编码
					final String content = UrlDeal.encodeURIComponent(Base64.encodeToString(tmpBuf, Base64.NO_WRAP));
					//发送语音补丁
					new Thread(new Runnable() {
						// One thread per chunk means the requests run concurrently, are not
						// awaited and may reach the server out of order.
						@Override
						public void run() {
							HttpURLConnection ucon = null;
				        	try {
								// serverUrl is read when the request is built, so an init during
								// recording redirects the chunks that have not yet been sent.
								String link = serverUrl + "&audio=" + content + "&_=1585020763685";
		        	    		URL url = new URL(link);
		        	    		ucon = (HttpURLConnection) url.openConnection();
		        	            ucon.setRequestMethod("GET");
		        	            ucon.connect();
		        	            BufferedReader br = new BufferedReader(new InputStreamReader(ucon.getInputStream(), "UTF-8"));  
		        	            StringBuilder sb = new StringBuilder();  
		        	            String line;  
		        	            // The response body is read to the end and then discarded; a
		        	            // failed request is dropped by the empty catch and that chunk is
		        	            // not sent again.
		        	            while ((line = br.readLine()) != null) {  
		        	                sb.append(line);  
		        	            }  
				            } catch (Exception e) {
							} finally {
								if(ucon != null){
									ucon.disconnect();
								}
							}
						}
					}).start();
				}
				// Reached only after isRecording turns false.
				recorder.stop();
				// Replaced by init or cleared by destroy while recording: nothing else releases it.
				if (recorder != audioRecord) recorder.release();
			} catch (final Throwable t) {
				isRecording = false;// 出错时录音已停止，可以重新开始
				try {
					// Toasts need the UI thread.
					cordova.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(cordova.getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
				}
			}

		}
	};
}
