/*
 * Previews one member's profile video and saves, replaces or clears it. With a "url" argument the
 * clip is local and new: save scales it with ffmpeg on a worker thread, uploads the converted temp
 * file, and sends the returned path to the server. Without one, the member's stored video is
 * downloaded first and can be deleted, which sends an empty path. The shell callback and the
 * worker threads post message codes to one handler, which drives the progress gauge, the upload
 * and the final update of MyProfile. Retry closes this screen and asks MyProfile to record again.
 */
package net.pelvador.act.account;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.Clip;
import net.pelvador.io.FfmpegController;
import net.pelvador.io.ImageManager;
import net.pelvador.io.ShellUtils;
import net.pelvador.net.SesData;
import net.pelvador.obj.CenteredButton;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;

/**
 * <ul>
 * <li>프로필 비디오를 보여주는 화면</li>
 * <li>비디오를 보여 줌</li>
 * <li>재시도, 저장, 삭제 기능</li>
 * </ul>
 */
public class MyProfileVideo extends TomsFragment {
    /** 프로필 멤버 정보 */
    private TomsMember member;
    /** 내 프로필 */
    private MyProfile myprofile;
    /** 동영상 URI */
    private Uri uri;
    /** 닫기 버튼 */
    private ImageButton close;
    /** 재시도 버튼 */
    private CenteredButton retry;
    /** 저장 버튼 */
    private CenteredButton save;
    /** 삭제 버튼 */
    private CenteredButton delete;
    /** 동영상 뷰 */
    private VideoView video;
    /** 비디오 변환 프로그래스 바 */
    private ProgressBar videoGauge;
    /** 비디오 변환 프로그래스 바의 부모 뷰 */
    private LinearLayout videoProgress;
    /** 재시도 확인창 */
    private TomsAlert confirmRetry;
    /** 삭제 확인창 */
    private TomsAlert confirmDelete;
    /** 첨부된 동영상인지 여부 */
    private boolean isNew = false;
    /** 확장자 */
    private String extension = "mp4";
    /** 변환 진행률 */
    private int progress = 0;
    /** FFMPEG 컨트롤러 */
    private FfmpegController fc;
    /** 클립 정보 */
    private Clip clip;
    /** 미디어 컨트롤러 */
    private MediaController mc;
    /** 변환 스레드 */
    private Thread thread;
    /** 출력 경로 */
    private File output;
    /** 클릭 이벤트 */
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Only the retry dialog uses this listener for its OK button; the delete dialog
                // has its own. The screen closes first and then MyProfile starts a new recording.
                case R.id.alert_ok:
                    finish();
                
                myprofile.recordVideo();
                
                break;
                case R.id.alert_cancel:
                    confirmRetry.dismiss();
                break;
                case R.id.retry:
                    confirmRetry.show();
                break;
                case R.id.save:
                    scaleVideo();
                break;
                case R.id.delete:
                    confirmDelete.show();
                break;
                case R.id.close:
                    ((ViewGroup)view.getParent()).setVisibility(View.GONE);
                break;
            }
        }
    };
    /** 클릭 이벤트 */
    private View.OnClickListener click2Delete = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmDelete.dismiss();
            
            // The dialog is dismissed for either button. Only OK clears uri, which marks the later
            // server response as a deletion, and then sends an empty path.
            if (view.getId() == R.id.alert_ok) {
                uri = null;
                saveVideo("");
            }
        }
    };
    /** 터치 이벤트 */
    private View.OnTouchListener touch = new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent motionEvent) {
            
            // A touch on the video shows the media controller if one exists. The event is
            // consumed, and performClick keeps click handling and accessibility working.
            if (view.getId() == R.id.profile_video && mc != null)  mc.show();
            
            view.performClick();
            
            return true;
        }
    };
    /** 쉘 콜백 */
    private ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {
        @Override
        public void processComplete(int exitCode) {
        
            dismissProgress();
            
            log(".shellCallback.processComplete : " + exitCode);
            
            // Exit code 0 posts 8900, which starts the upload. Any other code posts 8901 for an
            // error toast and also sends the device's build values to the server.
            if (exitCode == 0) {
                handler.sendEmptyMessage(8900);
            } else {
                handler.sendEmptyMessage(8901);
                
                SesData sesData = new SesData(9971);
                sesData.putBodyVal("VA", "BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", MODEL=" + Build.MODEL + ", HARDWARE=" + Build.HARDWARE + ", SDK=" + Build.VERSION.SDK_INT);
                TomsManager.sendData(sesData);
            }
        }
        
        @Override
        public void shellOut(String shellLine) {
            
            log(".shellCallback.shellOut : " + shellLine);
            
            // The cheap substring test skips the regex for lines that cannot hold a timestamp. The
            // pattern needs exactly two digits in each field, as in time=00:01:05.40.
            if (shellLine.indexOf("time") > -1) {
                
                Pattern p = Pattern.compile("time=(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})");
                Matcher m = p.matcher(shellLine);
                if (m.find()) {
                    // 경과 시간(ms) * 100 / 전체 길이(ms) = 진행률(%)
                    progress = (int)(((Integer.parseInt(m.group(1)) * 60 * 60 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(m.group(4)) * 10) * 100 / (clip.duration * 1000.0));
                    // The value is passed through the field and not the message, so the handler
                    // reads whatever progress holds when 8999 is processed.
                    handler.sendEmptyMessage(8999);
                }
            }
        }
    };
    /** 프로필 테이터를 변경할 핸들러 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            // The progress dialog is closed for every message, including each gauge update.
            dismissProgress();
            
            log("handler : " + (msg));
            
            try {
                if (msg.what == ImageManager.RES_CODE_VIDEO_UPLOAD) {
                    
                    JSONObject obj = (JSONObject)msg.obj;
                    
                    log(".handler : " + obj);
                    
                    if (obj != null) {
                        // FILE must hold exactly two "|"-separated parts, the video and then its
                        // thumbnail. Anything else throws, and the catch below shows the message
                        // as a toast.
                        if (!obj.has("FILE")) throw new Exception("File path has an error.");
                        
                        String[] array = obj.getString("FILE").split("\\|");
                        if (array == null || array.length != 2) throw new Exception("File path has an error.");
                        
                        member.video = array[0];
                        member.videoThumb = array[1];
                        
                        // The converted temp file is removed once the server reports the upload.
                        // The full two-part string is then sent as the saved path.
                        deleteTempFile();
                        
                        saveVideo(obj.getString("FILE"));
                    }
                } else if (msg.what == 8999) {
                    videoGauge.setProgress(progress);
                } else if (msg.what == SesData.RES_CODE_ACCOUNT_VIDEO) {
                    
                    SesData sesData = (SesData)msg.obj;
                    
                    if (sesData.getRT() == 0) {
                        // uri is null only after the delete confirmation, so a successful response
                        // to a delete clears the member's video fields before MyProfile is
                        // refreshed.
                        if (uri == null) {
                            member.video = null;
                            member.videoThumb = null;
                        }
                        
                        myprofile.setVideoStatus(1);
                        myprofile.setProfileInfo(member);
                        
                        finish();
                    } else {
                        // On a non-zero result the screen stays open and shows an error for that
                        // code.
                        TomsUtil.toastError(context, sesData.getRT());
                    }
                } else if (msg.what == 8900) {
                    // The gauge is hidden when conversion ends, whether it succeeded or failed.
                    hideProgress();
                
                    uploadVideo();
                } else if (msg.what == 8901) {
                
                    hideProgress();
                    
                    toast(R.string.err_file_ffmpeg, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                log(".handler", e);
                toast(e.getMessage());
            }
        }
    };

    @Override
    public void onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        
        View view = layoutInflater.inflate(R.layout.myprofile_video, viewGroup, true);
        setTitle(R.string.title_myprofile_video_preview);
        
        try {
            fc = new FfmpegController(context, null);
            
            confirmRetry = new TomsAlert(activity);
            confirmDelete = new TomsAlert(activity);
            
            close = view.findViewById(R.id.close);
            retry = view.findViewById(R.id.retry);
            save = view.findViewById(R.id.save);
            delete = view.findViewById(R.id.delete);
            video = view.findViewById(R.id.profile_video);
            videoGauge = view.findViewById(R.id.attach_gauge);
            videoProgress = view.findViewById(R.id.attach_progress);
            
            close.setOnClickListener(click);
            retry.setOnClickListener(click);
            save.setOnClickListener(click);
            delete.setOnClickListener(click);
            video.setOnTouchListener(touch);
            
            // myprofile stays null unless this fragment's parent is MyProfile. The success path
            // and the retry path both call into it.
            if (parent instanceof MyProfile) myprofile = (MyProfile)parent;
            
            confirmRetry.setMessage(R.string.msg_profile_video_retry);
            confirmRetry.setOnPositiveListener(click);
            confirmRetry.setOnNegativeListener(click);
            
            confirmDelete.setMessage(R.string.msg_delete);
            confirmDelete.setOnPositiveListener(click2Delete);
            confirmDelete.setOnNegativeListener(click2Delete);
            
            Bundle bundle = getArguments();
            // A "member" argument is required. Missing arguments, or any exception during setup,
            // fall through to finish below.
            if (bundle != null && bundle.containsKey("member")) {
            
                member = bundle.getParcelable("member");
                
                if (bundle.containsKey("url")) {
                    // A passed "url" means an unsaved clip, so the close bar is shown and playback
                    // starts directly in onResume.
                    uri = bundle.getParcelable("url");
                    isNew = true;
                    ((ViewGroup)close.getParent()).setVisibility(View.VISIBLE);
                } else {
                    // A stored video is downloaded before it can play, so save is hidden and only
                    // delete is offered.
                    uri = Uri.parse(member.video);
                    save.setVisibility(View.GONE);
                    delete.setVisibility(View.VISIBLE);
                    ((ViewGroup)close.getParent()).setVisibility(View.GONE);
                }
                return;
            }
        } catch (Exception e) {
            log(".onCreate : ", e);
        }
        
        finish();
    }

    @Override
    public void onResume() {
        
        super.onResume();
        
        // For a stored video every resume downloads again, using the path of uri.
        if (!isNew) {
            download(uri.getPath());
        } else {
            if (uri != null) playVideo();
        }
    }

    @Override
    public void onDestroy() {
        
        super.onDestroy();
        
        // Open dialogs are dismissed so they are not left on the window of a destroyed activity.
        if (confirmRetry != null) confirmRetry.dismiss();
        if (confirmDelete != null) confirmDelete.dismiss();
    }

    /** 동영상을 재생한다. */
    private void playVideo() {
        
        try {
            File TEMP = new File(uri.getPath());
            
            log(".playVideo : " + TEMP.getCanonicalPath());
            
            // A missing file is only logged, and the video view stays empty.
            if (!TEMP.exists()) throw new Exception("File doesn't exist.");
            
            video.setVideoPath(TEMP.getCanonicalPath());
            
            // The controller is created on the first play and reused on later plays.
            if (mc == null) {
                mc = new MediaController(activity);
                video.setMediaController(mc);
            }
            
            if (!video.isPlaying()) video.start();
            
        } catch (Exception e) {
            log(".playVideo : ", e);
        }
    }

    /** 동영상을 저장한다. */
    private void saveVideo(String path) {
        
        log(".saveVideo : path=" + path);
        
        // The response is delivered to handler, where the account-video branch updates MyProfile
        // or shows an error.
        SesData sesData = new SesData(SesData.REQ_CODE_ACCOUNT_VIDEO);
        sesData.putBodyVal("MF", path);
        sesData.setHandler(handler);
        
        log(".saveVideo : " + sesData);
        
        TomsManager.sendData(sesData);
    }

    /** 동영상을 업로드 한다. */
    private void uploadVideo() {
        video.resume();
        
        // The upload sends the converted output file, not the original uri. Its result arrives at
        // handler as the video-upload message.
        if (uri != null) {
            try {
                showProgress();
                new Thread(new ImageManager.ProfileVideoUploader(context, Uri.parse(output.getCanonicalPath()), handler)).start();
            } catch (Exception e) {
                log(".uploadVideo : ", e);
            }
        }
    }

    /**
     * 동영상을 다운로드 받는다.
     * @param source 소스 경로
     */
    public void download(String source) {
        
        log(".download : source=" + source);
        
        showProgress();
        
        new AsyncTask<String, Void, File>() {
            @Override
            protected File doInBackground(String... params) {
                
                // Only the name after the last "/" is used; for example, "/v/a/clip.mp4" gives
                // "clip.mp4". A path with no "/" is used whole, since lastIndexOf returns -1.
                String file = params[0].substring(params[0].lastIndexOf("/") + 1);
                
                try {
                    return TomsUtil.download(file, ImageManager.getProfileVideoPath(TomsManager.me.email, file, false));
                } catch (Exception e) {
                    log(".download.doInBackground : ", e);
                    return null;
                }
            }
            
            @Override
            public void onPostExecute(File result) {
                dismissProgress();
                
                if (result != null) {
                    try {
                        // On success uri now points at the local copy, and playback starts from
                        // it.
                        uri = Uri.parse(result.getCanonicalPath());
                        
                        playVideo();
                        
                        return;
                    } catch (Exception e) {
                        log(".onPostExecute : ", e);
                    }
                } else {
                    log(".download.onPostExecute : result is null");
                }
                
                // A null result and a failed path lookup both end here: the screen shows an error
                // and closes.
                toast(R.string.err_file_download);
                finish();
            }
            
        }.execute(source);
    }

    /** 프로그래스 바를 닫는다. */
    private void hideProgress() {
        videoProgress.setVisibility(View.GONE);
    }

    /**
     * 압축 또는 수정을 위한 비디오 정보를 수집한다.
     * @param clip 클립 객체
     * @throws Exception 예외상황
     */
    private void getVideoInfo(Clip clip) throws Exception {
        
        // Above Jelly Bean the platform retriever reads the metadata; otherwise ffmpeg fills the
        // clip. A missing metadata value makes the parse throw, and scaleVideo turns that into
        // message 8901.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
            retriever.setDataSource(uri.getPath());
            
            clip.rotate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            clip.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            clip.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Duration is stored in seconds; for example, "12500" ms becomes 12.5. The progress
            // formula in shellOut depends on this unit.
            clip.duration = Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            clip.videoBitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            } finally {
                retriever.release();
            }
        } else {
            fc.getInfo(clip);
        }
    }

    /** 비디오의 사이즈를 조정한다. */
    private void scaleVideo() {
        
        if (uri != null) {
            videoProgress.setVisibility(View.VISIBLE);
            videoGauge.setProgress(0);
            
            // Metadata reading and ffmpeg scaling run off the main thread. Any exception there
            // posts 8901, so the gauge is hidden and an error is shown.
            thread = new Thread("VIDEO_CONV2") {
                @Override
                public void run() {
                    try {
                        clip = new Clip();
                        clip.path = uri.getPath();
                        getVideoInfo(clip);
                        // The temp output is kept in a field so uploadVideo can send it and
                        // deleteTempFile can remove it later.
                        output = TomsUtil.getFileTempPath(extension);
                        
                        log(".scaleVideo : " + clip.width + ", " + clip.height + "," + clip.rotate + " ," + clip.audioBitrate);
                        
                        fc.scale(clip, output.getCanonicalPath(), shellCallback);
                    } catch (Exception e) {
                        log(".trimVideo", e);
                        handler.sendEmptyMessage(8901);
                    }
                }
            };
            thread.start();
        } else {
            dismissProgress();
            log(".scaleVideo : null");
        }
    }

    /** 임시 변환 파일을 삭제한다. */
    private void deleteTempFile() {
        
        // Only an existing regular file is deleted, so a null or missing output is ignored.
        if (output != null && !output.isDirectory() && output.exists()) output.delete();
    }
}
