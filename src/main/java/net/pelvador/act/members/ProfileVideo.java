/*
 * Plays a member's profile video in a VideoView with a MediaController. onCreateView reads the
 * "member" argument and finishes the fragment if the argument is missing or setup throws. onResume
 * then calls playVideo2, which builds a Uri from ImageManager.getProfileVideoPath and starts
 * playback. download fetches a file in an AsyncTask, points uri at the local copy and plays it
 * through playVideo; on failure it toasts an error and finishes. mc also marks that playback has
 * been set up, so neither play method restarts it.
 */
package net.pelvador.act.members;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import net.pelvador.R;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.TomsFragment;

public class ProfileVideo extends TomsFragment {
	private VideoView video;
	private TomsMember member;
	private MediaController mc;
	private Uri uri;
	
	private View.OnTouchListener touch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View sender, MotionEvent event) {
			// A touch on the video shows the controls once they exist. The touch is consumed by
			// returning true, so performClick is called to still report a click.
			if(sender.getId() == R.id.profile_video && mc != null) {
				mc.show();
			}
			
			sender.performClick();
			
			return true;
		}
	};
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.profile_video, container, true);
		
		try {
			video = view.findViewById(R.id.profile_video);
			video.setOnTouchListener(touch);
			
			Bundle b = getArguments();
			
			if(b != null && b.containsKey("member")) {
				member = b.getParcelable("member");
				setTitle(member.nickname);
				// Returning here skips the finish below, which is reached only when the argument
				// is absent or setup threw.
				return;
			}
		} catch(Exception e) {
			log(".onCreate : ", e);
		}
		
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		playVideo2();
	}
	
	private void playVideo() {
		try {
			// Here uri holds the canonical local path set in download's onPostExecute, so getPath
			// yields that file.
			File file = new File(uri.getPath());
			
			log(".playVideo : " + file.getCanonicalPath());
			
			if(!file.exists()) {
				throw new Exception("File doesn't exist.");
			}
			
			video.setVideoPath(file.getCanonicalPath());
			
			// The controller is created and playback started only on the first successful call;
			// later calls just change the path.
			if(mc == null) {
				mc = new MediaController(activity);
				video.setMediaController(mc);
				video.start();
			}
		} catch(Exception e) {
			log(".playVideo : ", e);
		}
	}
	
	private void playVideo2() {
		try {
			// mc is never cleared in this class, so resuming the fragment again does not restart
			// the video.
			if(mc == null) {
				uri = Uri.parse(ImageManager.getProfileVideoPath(member.email, member.video, false));
				
				mc = new MediaController(activity);
				video.setMediaController(mc);
				video.setVideoURI(uri);
				video.start();
			}
		} catch(Exception e) {
			log(".playVideo : ", e);
		}
	}
	
	public void download(String url) {
		log(".download : source=" + url);
		
		showProgress();
		
		new AsyncTask<String, Void, File>() {
			@Override
			protected File doInBackground(String... params) {
				File file = null;
				String source = params[0];
				// The name is the text after the last '/': "a/b/c.mp4" gives "c.mp4". With no
				// slash, lastIndexOf returns -1 and the whole string is used.
				String name = source.substring(source.lastIndexOf("/") + 1);
				
				try {
					// 다운로드 (TomsUtil)
					file = TomsUtil.download(name, ImageManager.getProfileVideoPath(member.email, name, false));
				} catch(Exception e) {
					log(".download.doInBackground : ", e);
				}
				
				// A null file tells onPostExecute that the download failed.
				return file;
			}
			
			@Override
			public void onPostExecute(File result) {
				dismissProgress();
				
				if(result != null) {
					try {
						uri = Uri.parse(result.getCanonicalPath());
						playVideo();
						return;
					} catch(Exception e) {
						log(".onPostExecute : ", e);
					}
				} else {
					log(".download.onPostExecute : result is null");
				}

				// Reached on a null result or when playback setup throws.
				toast(R.string.err_file_download);
				finish();
			}
		}.execute(url);
	}
}
