/*
 * Performs one HTTP request per object on a worker thread started by ConnectionManager, and
 * reports to an Android Handler. A request method such as get or post records the kind, URL and
 * body, then queues the object. run sends DID_START and executes the request with the configured
 * timeout. It then sends DID_SUCCEED with text, a Bitmap or the URL, or DID_ERROR with an
 * exception or error string. Finally it shuts the client down and calls didComplete so the next
 * queued request can start.
 */
package kr.co.priretec.remonsdk.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import kr.co.priretec.remonsdk.common.AdConstant;
import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class RemonHttpConnection implements Runnable {

	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private static final int TYPE_GET = 0;
	private static final int TYPE_POST = 1;
	private static final int TYPE_PUT = 2;
	private static final int TYPE_DELETE = 3;
	private static final int TYPE_BITMAP = 4;
	private static final int TYPE_DOWNLOAD_BITMAP = 5;
	private static final int DEFAULT_TIMEOUT = 5;

	private String url = null;
	private int requestType = TYPE_GET;
	private Handler handler = null;
	private String body = null;
	private int timeout = DEFAULT_TIMEOUT;
	private HttpClient httpClient = null;
	private Bitmap bitmap = null;
	private String logTag = "RemonHttpConnection";

	/**
	 * Every progress and result message goes to this handler and is handled on that handler's
	 * thread.
	 */
	public RemonHttpConnection(Handler headerhandler) {
		handler = headerhandler;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must be called on a
	 * thread that has one, such as the main thread.
	 */
	public RemonHttpConnection() {
		this(new Handler());
	}

	@Override
	protected void finalize() throws Throwable {
		Log.getInstance().i(logTag, "---------- RemonHttpConnection finalize ----------");
		if (bitmap != null) {
			bitmap = null;
		}
		url = null;
		handler = null;
		body = null;
		httpClient = null;
		super.finalize();
	}

	/**
	 * The fields are set before push, because push may start run on another thread at once, and
	 * run reads them.
	 */
	public void create(int type, String reqUrl, String requestBody) {
		requestType = type;
		url = reqUrl;
		body = requestBody;
		ConnectionManager.getInstance().push(this);
	}

	public void get(String toUrl) {
		create(TYPE_GET, toUrl, null);
	}

	public void post(String toUrl, String requestBody) {
		create(TYPE_POST, toUrl, requestBody);
	}

	public void put(String toUrl, String requestBody) {
		create(TYPE_PUT, toUrl, requestBody);
	}

	public void delete(String toUrl) {
		create(TYPE_DELETE, toUrl, null);
	}

	public void bitmap(String toUrl) {
		create(TYPE_BITMAP, toUrl, null);
	}

	public void downloadBitmap(String fromUrl) {
		create(TYPE_DOWNLOAD_BITMAP, fromUrl, null);
	}

	/**
	 * After this, handler is null, so a request that is already running finishes without sending
	 * any message.
	 */
	public void cancel() {
		ConnectionManager.getInstance().cancel(this);
		handler = null;
	}

	@Override
	public void run() {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, DID_START));
		}
		httpClient = new DefaultHttpClient();
		HttpResponse response = null;

		// Timeout 설정, 기본값은 5초
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout * 1000);
		// Both timeouts are in milliseconds, so the default of 5 becomes 5000 ms for connecting
		// and for each socket read.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout * 1000);
		try {
			switch (requestType) {
			case TYPE_GET:
				HttpGet httpGet = new HttpGet(url);
				response = httpClient.execute(httpGet);
				break;
			case TYPE_POST:
				HttpPost httpPost = new HttpPost(url);
				// body must be non-null for POST and PUT; otherwise building the entity fails and
				// the request ends as DID_ERROR.
				StringEntity strEntity = new StringEntity(body);
				httpPost.setEntity(strEntity);
				response = httpClient.execute(httpPost);
				break;
			case TYPE_PUT:
				HttpPut httpPut = new HttpPut(url);
				StringEntity strEntity2 = new StringEntity(body);
				httpPut.setEntity(strEntity2);
				response = httpClient.execute(httpPut);
				break;
			case TYPE_DELETE:
				HttpDelete httpDel = new HttpDelete(url);
				response = httpClient.execute(httpDel);
				break;
			case TYPE_BITMAP:
				HttpGet httpBitmapGet = new HttpGet(url);
				response = httpClient.execute(httpBitmapGet);
				// The status is checked before decoding, so a non-2xx response goes to the catch
				// block as DID_ERROR instead of being decoded.
				checkStatus(response);
				HttpEntity entity = response.getEntity();
				// BufferedHttpEntity reads the whole body into memory first, so the decoder works
				// on complete bytes.
				bitmap = BitmapFactory.decodeStream((new BufferedHttpEntity(entity)).getContent());

				// A null bitmap means the bytes could not be decoded, but it is still sent as
				// DID_SUCCEED with a null obj.
				if (bitmap == null) {
					Log.getInstance().e(logTag, "bm is null");
				}
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bitmap));
				} else {
					Log.getInstance().e(logTag, "Bitmap handler is Null=====================================");
				}

				break;
			case TYPE_DOWNLOAD_BITMAP:
				HttpGet downHttpBitmapGet = new HttpGet(url);
				response = httpClient.execute(downHttpBitmapGet);
				// Success for this type depends only on the boolean from RemonUtil.downloadImage
				// for the same URL; the response status is not checked.
				boolean success = RemonUtil.downloadImage(url);
				if (handler == null) {
					Log.getInstance().e(logTag, "download handler is Null=====================================");
				} else if (success) {
					handler.sendMessage(Message.obtain(handler, DID_SUCCEED, url));
				} else {
					handler.sendMessage(Message.obtain(handler, DID_ERROR, RemonUtil
							.AdErrorCodeToString(AdConstant.ADErrorCode.NETWORK_ERROR)));
				}
				break;
			}
			// text와 image 구분, image는 타입이 4과 5일때 입니다.
			if (requestType < TYPE_BITMAP) {
				// Only types 0 to 3 reach this point. Types 4 and 5 have already sent their result
				// inside the switch, so requestType 4 skips it.
				checkStatus(response);
				readTextResponse(response.getEntity());
			}
		} catch (Exception e) {
			// Connection, timeout, status and decoding failures all end here, and the exception
			// itself is the message obj.
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			}
		} finally {
			// Runs on both success and failure, so the client's connections are released either
			// way.
			httpClient.getConnectionManager().shutdown();
		}
		// Reached after success or a caught exception; without it the slot stays taken, and after
		// five such requests nothing queued would start.
		ConnectionManager.getInstance().didComplete(this);
	}

	/**
	 * Joins the lines with no separator, so line breaks are lost: "<a>" and "<b>" on two lines
	 * arrive as "<a><b>". Decoding uses the platform's default charset.
	 */
	private void readTextResponse(HttpEntity entity) throws IllegalStateException, IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
		String xmlData = "";
		String line;
		try {
			while ((line = in.readLine()) != null) {
				xmlData += line;
			}
		} finally {
			in.close();
		}
		Log.getInstance().e(logTag, "---------- result ----------");
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, DID_SUCCEED, xmlData));
		} else {
			Log.getInstance().e(logTag, "result handler is Null=====================================");
		}
	}

	/**
	 * Accepts only 200 to 299. For example, 204 passes, while 304 or 404 throws "HTTP status 404".
	 */
	private void checkStatus(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new IOException("HTTP status " + status);
		}
	}

	/**
	 * Decodes the entity into bitmap and sends it the same way as the TYPE_BITMAP case in run.
	 */
	private void decodeBitmapResponse(HttpEntity entity) throws IOException {
		bitmap = BitmapFactory.decodeStream((new BufferedHttpEntity(entity)).getContent());
		// 확인용
		if (bitmap == null) {
			Log.getInstance().e(logTag, "bm is null");
		}
		// Handler로 보냅니다.
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bitmap));
		} else {
			Log.getInstance().e(logTag, "Bitmap handler is Null=====================================");
		}
	}

	/**
	 * 네트워크 타임아웃 설정을 위한 Getter & Setter
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * The value is in seconds and is read in run, so set it before calling a request method.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
