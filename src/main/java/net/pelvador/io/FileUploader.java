/*
 * Uploads the files behind a list of URIs as one multipart/form-data POST and reports the outcome
 * to a Handler, meant to be run on a worker thread. The constructor picks the endpoint from the
 * upload type. run writes the ID and hashed password fields, has appendFiles stream each non-null
 * URI as a file part, then parses the JSON reply. A RESULT of 0 goes to onSuccess. Any other
 * outcome ends as an ERROR string in the Bundle, and a message is sent either way.
 */
package net.pelvador.io;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsObject;

import org.json.JSONObject;

public class FileUploader extends TomsObject implements Runnable {
	public static final int TYPE_PROFILE = 1;
	public static final int TYPE_BANNER = 2;
	public static final int TYPE_MSG_IMAGE = 3;
	public static final int TYPE_MSG_VIDEO = 4;
	public static final int TYPE_PROFILE_VIDEO = 5;
	public static final int TYPE_BOARD_ATTACH= 6;
					
	/**
	 * Every part starts with two hyphens plus this boundary, and the body ends with it followed by
	 * two hyphens, so it must match the Content-Type header set in run.
	 */
	private final String boundary =  "***232404jkg4220957934FW**";
	private final String lineEnd = "\r\n";
	private final String twoHyphens = "--";	
	/**
	 * Default endpoint, kept for TYPE_PROFILE and for any type value the constructor does not
	 * match.
	 */
	private String request_url = TomsManager.UPLOAD_SERVER+"/upload.php";
		
	private Uri[] imageUris;
	private String id;	
	private String password;
	private Handler handler;
	private Context context;
	/**
	 * One Message per uploader, sent once at the end of run; onSuccess may set its obj before
	 * that.
	 */
	private Message msg = new Message();
	private int type;
	
	public FileUploader(Context context, String id, String password, int type, Uri[] imageUris, Handler handler) {
		this.id = id;
		this.password = password;
		this.imageUris = imageUris;
		this.handler = handler;
		this.context = context;
		this.type = type;
		// For example, TYPE_BANNER (2) posts to upload_banner.php, while TYPE_BOARD_ATTACH uses a
		// separate server base as the whole URL.
		if(type == TYPE_BANNER) 
			request_url = TomsManager.UPLOAD_SERVER+"/upload_banner.php";
		else if(type == TYPE_MSG_IMAGE)
			request_url = TomsManager.UPLOAD_SERVER+"/upload_msg.php";
		else if(type == TYPE_MSG_VIDEO) 
			request_url = TomsManager.UPLOAD_SERVER+"/upload_media.php";
		else if(type == TYPE_PROFILE_VIDEO) 
			request_url = TomsManager.UPLOAD_SERVER+"/upload_movie_profile.php";
		else if(type == TYPE_BOARD_ATTACH)
			request_url = TomsManager.BOARD_UPLOAD_SERVER;
	}
	
	public void run() {
		Bundle data = new Bundle();
		String err = "";
		
		try {
			// Throwing here skips the connection, so the handler still receives a message carrying
			// ERROR.
			if(imageUris == null) throw new Exception( "URI is null" ); 

			HttpURLConnection conn = null;
			DataOutputStream dos = null;
			BufferedReader in = null;
			try {
				URL connectUrl = new URL(request_url);
				conn = (HttpURLConnection) connectUrl.openConnection();

				conn.setRequestMethod("POST");
				conn.setConnectTimeout(3000);
				conn.setDoOutput(true); // Allow Outputs
				conn.setUseCaches(false); // Don't use a cached copy.
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				dos = new DataOutputStream(conn.getOutputStream());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"ID\"" + lineEnd + lineEnd);
				dos.writeBytes(id + lineEnd);
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"PASSWD\"" + lineEnd + lineEnd);
				// The password is sent as its MD5 digest.
				dos.writeBytes(TomsUtil.MD5(password) + lineEnd);

				// The body is finished and closed before the status is read, so the server has the
				// full request.
				appendFiles(dos);
				dos.flush();
				dos.close();

				// Only status 200 is parsed; any other code becomes err and is thrown after the
				// finally block cleans up.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
					String inLine;
					StringBuilder builder = new StringBuilder();
					while((inLine = in.readLine()) != null) builder.append( inLine );
					in.close();
					JSONObject responseObject = new JSONObject( builder.toString() );
					final int RESULT = responseObject.getInt("RESULT");
					// Any RESULT other than 0 stores the raw reply body as the error.
					if( RESULT == 0 ) {
						onSuccess(responseObject, data);
					} else err = " SERVER_ERR="+builder.toString();				
				} else err = " Response Error while uploading a photo (" + conn.getResponseCode() + ")";
			} catch( Exception e ) {
				// Rethrown so the finally block closes the streams and disconnects before the
				// outer catch records the error.
				throw new Exception(e);
			} finally {
				if(dos != null) try { dos.close(); } catch( Exception ignored ) {}
				if(in != null) try { in.close(); } catch( Exception ignored ) {}
				if(conn != null) conn.disconnect();
			}
			// Server-side failures are reported the same way as exceptions.
			if(!TomsUtil.isNullOrEmpty(err)) throw new Exception(err);
		} catch( Exception e ) {
			log( ": PHOTO UPLOAD ERROR " + e );
			data.putString( "ERROR", e.toString() );
		} finally {
			// Runs on success and failure alike, so the caller is always notified; both video
			// types get their own result code.
			msg.what = ImageManager.RES_CODE_PHOTO_UPLOAD;
			if(type==TYPE_MSG_VIDEO||type==TYPE_PROFILE_VIDEO) msg.what = ImageManager.RES_CODE_VIDEO_UPLOAD;
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
	
	private void appendFiles(DataOutputStream dos) throws Exception {
		InputStream is = null;
		boolean fileAdded = false;
		// URIs whose string begins with the DCIM canonical path are opened as plain files, and all
		// others go through the ContentResolver.
		final String canonPath = ImageManager.DIRECTORY_DCIM.getCanonicalPath();
		for( int i = 0 ; i < imageUris.length; ++i ) {
			if(imageUris[i] != null) {
				if( imageUris[i].toString().indexOf(canonPath) == 0 ) {
					is = new FileInputStream( new File(imageUris[i].toString()) );
				} else {
					is = context.getContentResolver().openInputStream(imageUris[i]);
				}
				try {

				// The extension also picks the part's MIME type through MimeTypeMap below.
				String ext = ImageManager.PHOTO_EXTENTION;
				if(type==TYPE_MSG_VIDEO||type==TYPE_PROFILE_VIDEO) ext = "mp4";
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				// Banner and board parts put the index in the filename, so the third URI becomes
				// banner2 or attach.2; profile and message types use one fixed name. An unmatched
				// type throws before any file bytes are written.
				if(type == TYPE_BANNER) dos.writeBytes("Content-Disposition: form-data; name=\"FILES[]\"; filename=\"banner" + i + "." + ext + "\"" + lineEnd);
				else if(type == TYPE_PROFILE || type == TYPE_PROFILE_VIDEO) dos.writeBytes("Content-Disposition: form-data; name=\"FILE\"; filename=\"profile." + ext + "\"" + lineEnd);
				else if(type == TYPE_MSG_IMAGE) dos.writeBytes("Content-Disposition: form-data; name=\"FILE\"; filename=\"msg." + ext + "\"" + lineEnd);
				else if(type == TYPE_MSG_VIDEO) dos.writeBytes("Content-Disposition: form-data; name=\"FILE\"; filename=\"msg." + ext + "\"" + lineEnd);
				else if(type == TYPE_BOARD_ATTACH) dos.writeBytes("Content-Disposition: form-data; name=\"FILES\"; filename=\"attach." + i + "." + ext + "\"" + lineEnd);
				else throw new Exception();
				
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String file_mime = mime.getMimeTypeFromExtension(ext);
				dos.writeBytes("Content-Type: " + file_mime + lineEnd);
				dos.writeBytes(lineEnd);

				int bytesAvailable = 0;
				byte[] buffer = new byte[1024];
				// Copies in 1024-byte chunks until read returns 0 or -1.
				while ((bytesAvailable = is.read(buffer)) > 0) {
					dos.write(buffer, 0, bytesAvailable);
				}
				dos.writeBytes(lineEnd);
				fileAdded = true;
				log( ".appendFiles : " + imageUris[i].getPath() );
				} finally {
					// Closes each input even if writing its part fails.
					is.close();
				}
			}
		}
		// The closing boundary is written only if at least one part was added, so with no files
		// the body ends after the PASSWD field.
		if(fileAdded) {
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		}
	}

	private void onSuccess(JSONObject responseObject, Bundle data) throws Exception {
		// Profile uploads copy only the returned FILE value into the Bundle, and other types pass
		// the whole JSON object through msg.obj.
		if(type == TYPE_PROFILE) {
			data.putString("FILE", responseObject.getString("FILE"));
		} else msg.obj = responseObject;
	}

}
