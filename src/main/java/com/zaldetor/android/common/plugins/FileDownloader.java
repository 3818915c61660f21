/*
 * Downloads a URL to a local file on Cordova's thread pool and reports progress to JavaScript
 * through one kept callback. Messages with status 0 carry the byte count so far, and status 100
 * marks completion. The downloadInterupt action only marks a URL in a concurrent map. The download
 * loop checks that map after each read and stops, deleting the partial file. downloadFile clears
 * any mark before starting, and every failure path in downloadUrl sends an ERROR result; the
 * cleanup code removes partial or empty files so that readLocal does not later reuse them.
 */
package com.zaldetor.android.common.plugins;

import android.app.ProgressDialog;
import android.util.Log;

import com.zaldetor.android.common.ConstApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于文件的异步下载
 */
public class FileDownloader extends CordovaPlugin {
	ProgressDialog pd = null;
	//保存下载文件的url，如果需要中断下载的话，则将url put进来，默认为null表示不需要中断下载
	private Map<String, String> interuptedMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * Runs on the caller's thread. For downloadFile it only queues the work and returns true at
	 * once; all results come later from the worker thread.
	 */
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
		if (action.equals("downloadFile")) {
			final String fileUrl = args.getString(0);
			final JSONObject params = args.getJSONObject(1);
			// Clears a mark left by an earlier interrupt of the same URL so that it does not stop
			// this new download. Marks are keyed by URL only, so two running downloads of one URL
			// share a single flag.
			interuptedMap.remove(fileUrl);
			
			Log.d("FileDownloader", "下载文件 所有参数:" + params);
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						ConstApp constApp = (ConstApp)FileDownloader.this.webView.getContext().getApplicationContext();
						String fileName = params.has("fileName") ? params.getString("fileName") : fileUrl.substring(fileUrl.lastIndexOf("/")+1);
						String dirName = params.has("dirName") ? params.getString("dirName") : constApp.getAppDir();
						// Only the string "true", in any case, enables readLocal; any other value
						// or a missing key means false.
						Boolean readLocal = params.has("readLocal") ? "true".equalsIgnoreCase(params.getString("readLocal")) : false;
						//执行具体的下载操作
						FileDownloader.this.downloadUrl(fileUrl, dirName, fileName, readLocal, callbackContext);
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION, e.getMessage()));
					} catch (InterruptedException e) {
						e.printStackTrace();
						callbackContext.sendPluginResult(new PluginResult(Status.ERROR, e.getMessage()));
					} catch (Exception e) {
						// Other exceptions are only printed, and no result reaches the callback.
						e.printStackTrace();
					}
				}
			});
		} else if(action.equals("downloadInterupt")) {
			//中断正在下载的文件，这里只设置中断标志
			String fileUrl = args.getString(0);
			// Only sets the flag and answers OK at once, whether or not a matching download is
			// running; the actual stop happens at that download's next read.
			this.interuptedMap.put(fileUrl, "interupted");
			
			JSONObject obj = new JSONObject();
			PluginResult res = new PluginResult(Status.OK, obj);
			callbackContext.sendPluginResult(res);
		}
		else {
			callbackContext.sendPluginResult(new PluginResult(Status.INVALID_ACTION));
			return false;
		}
		
		return true;
	}
	
	/**
	 * 下载url所指向的文件
	 * @param fileUrl 文件Url
	 * @param dirName 存储的文件夹
	 * @param fileName 下载到本地的文件名
	 * @param readLocal 本地已存在此文件时是否直接使用本地文件
	 * @throws InterruptedException
	 * @throws JSONException
	 */
	private boolean downloadUrl(String fileUrl, String dirName, String fileName, Boolean readLocal, CallbackContext callbackContext) throws InterruptedException, JSONException, Exception {
		InputStream  bis = null;
		HttpURLConnection   ucon = null;
		FileOutputStream fos = null;
		File file = null;
		// Also drives the cleanup in finally: a false value there deletes the target file when the
		// output stream was opened or the file is empty.
		boolean ret = true;//下载结果，出错、中断或未读到数据时为false
		try {
			Log.d("FileDownloader", "下载文件 " + fileUrl + " 至 " + dirName + "/" + fileName);
			File dir = new File(dirName);
			if (!dir.exists()){
				Log.d("FileDownloader", "文件夹 " + dirName + " 被创建！");
				dir.mkdirs();
			}
			
			//在文件存储系统中新建一个文件(如果不存在)
			file = new File(dirName, fileName);
			// Rejects names that resolve outside dirName, such as "../x", before any file is
			// created.
			if (!this.isInsideDir(dir, file)) {
				Log.d("FileDownloader", "文件名无效: " + fileName);
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "文件名无效！"));
				return false;
			}
			// An existing local file is reported straight away as complete (status 100), with
			// totalReaded 0.
			if (readLocal && file.exists()){ //如果已存在此文件就不去下载了
				Log.d("FileDownloader", "文件在本地已存在！");
	    		return this.informProgress(0, 100, dirName, fileName, callbackContext);
			}
	    	// The file is created before connecting. If the connection then fails, it stays empty
	    	// and finally deletes it.
	    	if (!file.exists())
	    		file.createNewFile();
			//下载函数 
			URL url = new URL(fileUrl);
			//建立一个远程连接句柄，此时尚未真正连接
			ucon = (HttpURLConnection) url.openConnection();
			
			ucon.setUseCaches(false); //不走缓存 
			ucon.setInstanceFollowRedirects(true);
			ucon.setRequestProperty("User-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
			ucon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			ucon.setRequestProperty("Accept-Encoding", "*"); // 支持的压缩格式
			ucon.setRequestProperty("Connection", "Close"); //短连接
			ucon.setRequestProperty("Cache-Control", "no-cache");
			// POST is sent with no request body written.
			ucon.setRequestMethod("POST");//设置请求方式（GET/POST)  
			ucon.setConnectTimeout(20*1000);//超时20秒
			ucon.setReadTimeout(20*1000);//超时20秒
			ucon.setDoInput(true);
			ucon.setDoOutput(true);
			// Request properties and the method must be set before this point; they cannot be
			// changed once connected.
			ucon.connect(); //所有请求参数都要在connect之前设置
			//getInputStream函数中会产生一个http连接，将向服务端发送数据
			bis = ucon.getInputStream(); //from
			Log.d("FileDownloader", "开始下载..." + ucon.getContentType());
			
			byte[] buffer = new byte[4096];
			int readed;
			int totalReaded = 0;
			int timeReaded = 0;
			fos = new FileOutputStream(file); //to
			
			//开始读取流并写入至文件
			while((readed=bis.read(buffer)) != -1){
	    		Log.d("FileDownloader", "下载得到字节数:" + readed);
	    		// Checked after a read but before the write, so the chunk just received is
	    		// dropped. The mark is removed so that it does not affect a later download of the
	    		// same URL.
	    		if (this.interuptedMap.get(fileUrl) != null) {
	    			this.interuptedMap.remove(fileUrl);
	    			// The stream is closed here and again in finally, where errors are ignored.
	    			// Because fos is set and ret is false, finally deletes the partial file.
	    			fos.close();
	    			ret = false;
	        		Log.d("FileDownloader", "下载已成功中断:" + fileUrl);
	    			return false;
	    		}
	    		
				fos.write(buffer, 0, readed);//readed是为了防止此次下载数据不满buffer.length时，将buffer中保留着上一轮已经读到的数据也写进去, ex:文件的size是4500，buffer是1024，最后读到452数据
				totalReaded += readed; //累加得到已读取的总长度fileReaded
				timeReaded += readed; //时间范围累加
				//下载过程中，设置读取流，并数据进度写入至前台
				this.informProgress(totalReaded, 0, dirName, fileName, callbackContext);
			}
    		Log.d("FileDownloader", "Download finished，字节数:" + totalReaded);
    		// A stream that ends without bytes counts as a failure; the empty file is then deleted
    		// in finally.
    		if (totalReaded == 0) {
				callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "下载出现未知错误，读取到字节数为0!"));
				ret = false;
    		} else
    			ret = this.informProgress(totalReaded, 100, dirName, fileName, callbackContext);
    		
		} catch(FileNotFoundException e) {
    		Log.d("FileDownloader", "File Not Found: " + e);
			// HttpURLConnection throws FileNotFoundException from getInputStream for a 404
			// response, so 404 is sent as the error message.
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, 404));
			ret = false;
		} catch(IOException e) {
    		Log.d("FileDownloader", "Error: " + e);
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, e.getMessage()));
			ret = false;
    	} catch (Exception e) {
    		//RuntimeException、TimeoutException
    		Log.d("FileDownloader", "Exception: " + e);
			// Any other exception, runtime ones included, is reported to the page with the same
			// timeout message.
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "连接超时，请重试！"));
			ret = false;
		} finally {
			Log.d("FileDownloader", "关闭连接资源！ ");
			if (fos != null)
				try { fos.close(); } catch (Exception ee) {} 
			if (bis != null)
				try { bis.close(); } catch (Exception ee) {} 
			if(ucon != null)
				try { ucon.disconnect(); } catch (Exception ee) {} 
			//下载失败时删除写了一部分或新建的空文件，以免之后被当作已下载的本地文件
			if (!ret && file != null && (fos != null || file.length() == 0))
				file.delete();
		}
		
		return ret;
	}
	
	/**
	 * 判断文件是否位于指定的文件夹内
	 */
	private boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The loop walks up from the file's
		// parent: with dir "/d", "sub/f" reaches "/d" and passes, while "../x" becomes "/x" and
		// fails. A name that resolves to dir itself also fails, because its parent is above dir.
		File base = dir.getCanonicalFile();
		for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return true;
		}
		return false;
	}
	
	/**
	 * 进度通知
	 * @param totalReaded 已经下载的byte，用于显示页面的下载量，非下载百分比
	 * @param status 下载状态，100表示下载完成
	 * @param dirName 文件所在的文件夹
	 * @param fileName 文件名
	 * @param callbackContext js的回调对象
	 * @throws JSONException 
	 * @throws InterruptedException 
	 */
	private boolean informProgress(int totalReaded, int status, String dirName, String fileName, CallbackContext callbackContext) throws InterruptedException, JSONException{
		JSONObject obj = new JSONObject();
		// status 0 means in progress and 100 means finished. totalReaded is a byte count, not a
		// percentage.
		obj.put("status", status);
		obj.put("file", fileName);//文件名
		obj.put("dir", dirName);//文件路径
		obj.put("totalReaded", totalReaded);
    	PluginResult res = new PluginResult(Status.OK, obj);
    	//保留回调，以便多次通知进度
    	res.setKeepCallback(true);
    	// keepCallback is set even on the final message, so the JS callback stays open; the page
    	// must detect completion from status 100.
    	callbackContext.sendPluginResult(res);
		
		// Always returns true, so callers use it only to set a success result.
		return true;
	}
}
