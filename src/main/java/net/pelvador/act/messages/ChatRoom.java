/*
 * Shows a one-to-one chat with the member passed in the fragment arguments, and sends text,
 * sticker, image and video messages. init registers the shared handler with ChatManager under
 * roomId and loads stored messages into MsgAdapter on a background task. ChatManager responses,
 * profile replies, upload results and video conversion progress all arrive on that handler. A
 * picked video is trimmed, then scaled, then uploaded, each step on its own thread and chained
 * through the shell callbacks. sourceUri and videoClip1 carry the files between those steps. leave
 * must run before roomId changes, so the old handler is removed and the chat is saved or deleted.
 */
package net.pelvador.act.messages;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvador.R;
import net.pelvador.adpt.MsgAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.Clip;
import net.pelvador.io.FfmpegController;
import net.pelvador.io.FileUploader;
import net.pelvador.io.ImageManager;
import net.pelvador.io.ShellUtils;
import net.pelvador.msg.Chat;
import net.pelvador.msg.ChatManager;
import net.pelvador.msg.Msg;
import net.pelvador.net.SesData;
import net.pelvador.obj.MenuDialog;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;

public class ChatRoom extends TomsFragment {

    //Codes
    private final int NEXT_ACTION_NONE = 0;
    /**
     * Values for nextAction, which records what to reopen once a permission request has been
     * answered.
     */
    private final int NEXT_ACTION_PHOTO = 1;
    private final int NEXT_ACTION_VIDEO = 2;
    private final int NEXT_ACTION_VIDEOCALL = 3;

    //Constants
    private File ATTACH_DIR = ImageManager.DIRECTORY_DCIM;
    /**
     * Duration set on both the source and output clips in trimVideo; shellCallback2 reaches 100
     * percent when the scaled output reports a 10-second time.
     */
    private final int ATTACH_VIDEO_DURATION = 10;
    /**
     * Local handler code sent by shellCallback2 after a successful scale; the handler then starts
     * the video upload.
     */
    private final int MSG_VIDEO_SCALED = 8004;

    //Parameters
    private Bundle arg;
    private TomsMember member;
    private Chat chat;
    private String roomId;
    /**
     * Time of the last send that passed the check, in milliseconds; a TYPE_SEND is refused while
     * less than 1000 ms have passed since then.
     */
    private long lastMsgTime;
    private int nextAction = NEXT_ACTION_NONE;

    //Views
    private ListView list;
    private Button send, call;
    private CheckBox attach, sticker;
    private EditText text;
    private LinearLayout stickers, preview;
    private ProgressBar attachGauge;
    private LinearLayout attachProgress;
    private ImageButton attachPhoto, attachVideo;
    private PhotoView bg, previewSticker;

    //Objects
    private MsgAdapter adapter;
    /**
     * Trimmed intermediate clip. trimVideo creates it, shellCallback fills in its width, height
     * and rotation, scaleVideo reads it, and deleteVideoTempFile removes its file.
     */
    private Clip videoClip1;
    private Thread videoThread1;
    private Thread videoThread2;
    /**
     * Last message-loading task, kept so that load can cancel it before starting another.
     */
    private AsyncTask<?, ?, ?> task;
    /**
     * File to upload. It is set by the photo picker or the result of onActivityResult, or to the
     * scaled video by scaleVideo, and it is deleted after upload or on destroy.
     */
    private Uri sourceUri;
    /**
     * Stays null if construction fails; the video steps then end in their catch blocks.
     */
    private FfmpegController fc;
    private MenuDialog dialog;
    private TomsAlert videochatAlert;
    /**
     * Gauge value from 0 to 100: 2 once trimming is done, then 2 plus up to 98 from scaling
     * progress.
     */
    private int videoProgress;

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.chat, container, true);
        setTitle("");

        try {
            // The exception is only logged, so the chat still opens without video support.
            fc = new FfmpegController(context, null);
        } catch (Exception e) {
            log(".onCreate : ", e);
        }
        dialog = new MenuDialog(activity, R.array.chatroom_menu, menuClick);

        send = root.findViewById(R.id.send);
        call = root.findViewById(R.id.call);
        attach = root.findViewById(R.id.attach);
        sticker = root.findViewById(R.id.chat_sticker);
        attachPhoto = root.findViewById(R.id.attach_photo);
        attachVideo = root.findViewById(R.id.attach_video);
        list = root.findViewById(R.id.list);
        text = root.findViewById(R.id.message);
        bg = root.findViewById(R.id.chat_bg1);
        attachGauge = root.findViewById(R.id.attach_gauge);
        attachProgress = root.findViewById(R.id.attach_progress);
        stickers = root.findViewById(R.id.chat_stickers_);
        preview = root.findViewById(R.id.chat_preview);
        previewSticker = root.findViewById(R.id.chat_preview_sticker);

        text.setOnFocusChangeListener(focus);

        send.setOnClickListener(click);
        call.setOnClickListener(click);
        attach.setOnClickListener(click);
        attachPhoto.setOnClickListener(click);
        attachVideo.setOnClickListener(click);
        sticker.setOnClickListener(click);
        list.setOnTouchListener(touch);
        previewSticker.setOnClickListener(click);

        videochatAlert = new TomsAlert(activity, R.layout.chat_videocall_alert);

        arg = getArguments();
        // Without a member argument there is no room to show, so the fragment closes itself.
        if (arg.containsKey("member")) {
            member = arg.getParcelable("member");

            log(".onCreateView : roomId=" + roomId);

            sticker.setVisibility(View.VISIBLE);
            // The sticker panel is a child fragment in chat_stickers_; onDestroy removes it.
            addChildFragment(R.id.chat_stickers_, Stickers.class);
            init();

        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup stops both conversion threads first, then deletes their temp files, then leaves
        // the room, so the handler is removed from ChatManager.
        super.onDestroy();
        hideKeyboard(text);

        if (dialog != null) dialog.dismiss();
        if (videochatAlert != null) videochatAlert.dismiss();
        if (videoThread1 != null && videoThread1.isAlive()) videoThread1.interrupt();
        if (videoThread2 != null && videoThread2.isAlive()) videoThread2.interrupt();

        deleteVideoTempFile();
        deleteSourceFile();
        removeChildFragment(R.id.chat_stickers_);
        leave();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success this uploads as TYPE_MSG_IMAGE. It uses the returned URI when there is one, and
        // otherwise keeps the sourceUri that showPhotoPicker stored.
        if (requestCode == TomsActivity.REQUEST_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) sourceUri = data.getData();
                uploadFile(FileUploader.TYPE_MSG_IMAGE);
            }
        } else if (requestCode == ImageManager.RES_CODE_VIDEO_UPLOAD) {
            // A picked video is not uploaded directly; it goes through trimVideo, which starts the
            // trim, scale and upload chain.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri selectedVideoUri = data.getData();
                trimVideo(selectedVideoUri);
            }
        }
    }

    @Override
    public void onPermissionsResult(ArrayList<String> grantPermissions, ArrayList<String> requirePermissions) {
        // Runs only when no permission is still needed; the action that was put on hold is then
        // opened again.
        if (requirePermissions.size() == 0) {
            switch (nextAction) {
                case NEXT_ACTION_PHOTO:
                    showPhotoPicker();
                    break;
                case NEXT_ACTION_VIDEO:
                    showVideoPicker();
                    break;
            }
        }
    }

    private void init() {
        log(".init");
        if (member != null) {
            // The member's email serves as the room id for the Chat record, the ChatManager
            // handler key and the roomId of each sent Msg.
            roomId = member.email;
            setTitle(member.nickname);

            chat = new Chat(roomId);
            // A chat with no stored record is inserted, so later update and deleteEmpty calls have
            // a row to work on.
            if (!chat.load()) chat.insert();

            TomsMember sender = new TomsMember(roomId);
            // The member is stored locally only when no record for that email can be loaded.
            if (!sender.load()) member.insert();

            reqProfile();

            // The adapter shares chat.messages, so send can add to both lists and keep them in
            // step.
            adapter = new MsgAdapter(activity, chat.messages);
            list.setAdapter(adapter);
            adapter.setListView(list);

            // Registering under roomId sends this room's ChatManager responses to the shared
            // handler below.
            ChatManager.addHandler(roomId, handler);
            ChatManager.request("");
            load();
        }
    }

    private void load() {
        log(".load");
        // A running load is cancelled, so an older result does not arrive after a newer one.
        if (task != null) task.cancel(true);

        new AsyncTask<Void, Void, Boolean>() {
            // Set by onCancelled, so a task that is cancelled before it starts skips loadMessages
            // and returns false.
            boolean cancelled = false;

            @Override
            protected Boolean doInBackground(Void... params) {
                log(".doInBackground");
                try {
                    task = this;
                    if (!cancelled) chat.loadMessages();
                    return !cancelled;

                } catch (Exception e) {
                    log(".load : " + e);
                }
                return false;
            }

            @Override
            protected void onCancelled() {
                cancelled = true;
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // When the adapter is missing or empty it is rebuilt around the new list;
                // otherwise only its data is replaced.
                if (adapter == null || adapter.getCount() == 0) {
                    adapter = new MsgAdapter(activity, chat.messages);
                    adapter.setListView(list);
                    list.setAdapter(adapter);
                } else {
                    adapter.setMsgs(chat.messages);
                }

                // The unconfirmed message is reported read to its sender through ChatManager and
                // then marked read locally, so the next load does not report it again.
                if (chat.getUnconfirmedMsg() != null) {
                    Msg msg = chat.getUnconfirmedMsg();
                    ChatManager.notifyRead(msg.sender.email, msg.msgId);
                    msg.read(true);
                }
            }
        }.execute();
    }

    public void reload(TomsMember target) {
        // The old room is left first so that its handler is removed while roomId still names it;
        // init then registers the new member's room.
        leave();
        chat.messages = new ArrayList<>();
        adapter.notifyDataSetChanged();
        member = target;
        init();
    }

    public void reloadMsgs() {
        log(".reloadMsgs");
        chat.messages = new ArrayList<>();
        // The list is emptied first, so load fills it again from storage.
        load();
    }

    private void leave() {
        // Does nothing when init never created a chat, for example when no member argument was
        // given.
        if (chat == null) return;
        ChatManager.removeHandler(roomId);
        // An empty chat is deleted; any other chat is saved with update.
        if (!chat.deleteEmpty()) chat.update();
        roomId = null;
    }

    /**
     * Only TYPE_SEND is throttled, so error messages (TYPE_ERROR) always go out. The message is added
     * locally and to the adapter before ChatManager.send, and every send that passes the check
     * updates lastMsgTime.
     */
    private void send(int type, String msgType, String msg) {
        log(".send : " + msg);
        // Chat messages are throttled to one per second
        if (type == Msg.TYPE_SEND && System.currentTimeMillis() - lastMsgTime < 1000) {
            toast(R.string.err_gchannel_send_in_second);
            return;
        }

        // Each message gets a new id and is stamped with the local user as sender and with the
        // current room.
        Msg message = new Msg(Msg.createMsgId());
        message.type = type;
        message.sender = new TomsMember(TomsManager.me.email);
        message.roomId = roomId;
        message.msgType = msgType;
        message.message = msg;
        message.sendTime = System.currentTimeMillis();

        chat.messages.add(message);
        adapter.add(message);
        lastMsgTime = System.currentTimeMillis();

        ChatManager.send(message);
    }

    private void send(String msgType, String msg) {
        send(Msg.TYPE_SEND, msgType, msg);
    }

    private void sendError(String text) {
        send(Msg.TYPE_ERROR, "T", text);
    }

    private void sendSticker(String tag) {
        // The sticker preview is hidden before sending, so the same preview cannot be tapped to
        // send twice.
        preview.setVisibility(View.GONE);
        send("S", tag);
    }

    public void previewSticker(String name) {
        preview.setVisibility(View.VISIBLE);
        // The name is stored as the preview's tag; a click on previewSticker reads it back and
        // sends it.
        preview.setTag(name);
        TomsManager.getImageManager().getMsgSticker(name, previewSticker);
    }

    /**
     * Profile
     **/

    private void reqProfile() {
        log(".reqProfile");
        // Requests the member's profile with body values EM (the member email) and AF set to 0;
        // the reply is handled under RES_CODE_MEMBER_PROFILE in the handler.
        SesData data = new SesData(SesData.REQ_CODE_MEMBER_PROFILE);
        data.putBodyVal("EM", member.email);
        data.putBodyVal("AF", 0);
        data.setHandler(handler);
        TomsManager.sendData(data);
    }

    /**
     * Photo/Video
     **/

    private void showPhotoPicker() {
        // The passcode lock is turned off before the external picker opens.
        activity.setPasscodeLock(false);
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // When requestPermissions returns true, the request is still pending; nextAction lets
        // onPermissionsResult call this method again once all are granted.
        if (TomsUtil.requestPermissions(activity, permissions)) {
            nextAction = NEXT_ACTION_PHOTO;
            return;
        }
        // The picker's returned Uri is stored; onActivityResult keeps it when the result intent
        // carries no data.
        sourceUri = ImageManager.showPhotoPicker(this, "temp_");
    }

    private void showVideoPicker() {
        activity.setPasscodeLock(false);
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (TomsUtil.requestPermissions(activity, permissions)) {
            nextAction = NEXT_ACTION_VIDEO;
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent, ImageManager.RES_CODE_VIDEO_UPLOAD);
    }

    private void trimVideo(final Uri uri) {
        if (uri != null) {
            log(".trimVideo : " + uri.getPath());
            // The progress panel and gauge reset to 0 before the conversion starts.
            attachProgress.setVisibility(View.VISIBLE);
            attachGauge.setProgress(0);
            videoThread1 = new Thread("VIDEO_CONV1") {
                @Override
                public void run() {
                    String ext;
                    File videoFile = new File(TomsUtil.getVideoPath(uri).getPath());
                    // The extension is the text after the last dot, in lower case: clip.MP4 gives
                    // mp4. A name with no dot gives the whole name, because lastIndexOf returns -1
                    // and the substring starts at 0.
                    ext = videoFile.getName().substring(videoFile.getName().lastIndexOf(".") + 1).toLowerCase();
                    try {
                        Clip clip = new Clip();
                        clip.path = videoFile.getCanonicalPath();
                        clip.duration = ATTACH_VIDEO_DURATION;
                        File originOut = getFileTempPath(ext);
                        // videoClip1 is assigned before the trim runs, because shellCallback
                        // writes its size and rotation while the trim is running.
                        videoClip1 = new Clip();
                        videoClip1.path = originOut.getCanonicalPath();
                        videoClip1.duration = ATTACH_VIDEO_DURATION;
                        log(".trimVideo" + clip.format);

                        // If the FfmpegController failed to construct, fc is null and the
                        // exception is caught, logged and reported as a failure below.
                        fc.trim(clip, true, videoClip1.path, shellCallback);

                    } catch (Exception e) {
                        log(".trimVideo", e);
                        // Handler code 8901 shows the ffmpeg error toast and hides the progress
                        // panel.
                        handler.sendEmptyMessage(8901);
                    }
                }
            };

            videoThread1.start();

        } else {
            toast("file is null");
        }
    }

    private void scaleVideo() {
        if (videoClip1 != null) {
            videoThread2 = new Thread("VIDEO_CONV2") {
                @Override
                public void run() {
                    try {
                        File file = getFileTempPath("mp4");
                        // sourceUri now points at the scaled file, so the later uploadFile(FileUploader.TYPE_MSG_VIDEO) and
                        // deleteSourceFile() act on it.
                        sourceUri = Uri.parse(file.getCanonicalPath());
                        // Output is always an mp4 file; shellCallback2 reports progress and
                        // completion.
                        fc.scale(videoClip1, file.getCanonicalPath(), shellCallback2);
                    } catch (Exception e) {
                        log(".trimVideo", e);
                    }
                }
            };
            videoThread2.start();

        } else {
            // With no trimmed clip there is nothing to scale, so the progress dialog is closed.
            dismissProgress();
            log(".scaleVideo : null");
        }
    }

    /**
     * Returns the first free name, trying pelvador_temp.ext, then pelvador_temp_1.ext,
     * pelvador_temp_2.ext and so on. Only the parent directory is created, not the file, so two
     * calls made before either file is written return the same path.
     */
    private File getFileTempPath(String extension) {
        // Example: when pelvador_temp.mp4 and pelvador_temp_1.mp4 both exist, the loop returns
        // pelvador_temp_2.mp4.
        File path = new File(ATTACH_DIR, "/Pelvador/pelvador_temp." + extension);
        int suffix = 1;
        while (path.exists()) {
            path = new File(ATTACH_DIR, "/Pelvador/pelvador_temp_" + suffix + "." + extension);
            suffix++;
        }

        if (!path.getParentFile().exists()) {
            path.getParentFile().mkdirs();
        }
        return path;
    }

    private void uploadFile(int type) {
        // A null sourceUri ends with a toast and no upload thread.
        if (sourceUri == null) {
            toast(".uploadFile : File is null");
        } else {
            log(".uploadFile : type=" + type + ", " + sourceUri.toString());
            showProgress();
            // The uploader runs on a new thread and posts its result to the handler, which sends
            // the returned FILE value as a chat message.
            Runnable uploader = new ImageManager.MsgUploader(context, type, sourceUri, handler);
            new Thread(uploader).start();
        }
    }

    /**
     * Util
     **/

    private void hiddeAttach() {
        attachPhoto.setVisibility(View.GONE);
        attachVideo.setVisibility(View.GONE);
    }

    private void hideStickers() {
        // performClick unchecks the sticker box and runs the click listener, whose chat_sticker
        // branch sets the panel height to 0.
        if (sticker.isChecked()) sticker.performClick();
        preview.setVisibility(View.GONE);
    }

    private void deleteVideoTempFile() {
        // Only the trimmed intermediate is deleted here; the scaled file is reached through
        // sourceUri and deleted by deleteSourceFile.
        if (videoClip1 != null && !TomsUtil.isNullOrEmpty(videoClip1.path)) {
            File file = new File(videoClip1.path);
            // Existing directories are skipped, so only a regular file is removed.
            if (file.exists() && !file.isDirectory()) file.delete();
        }
    }

    private void deleteSourceFile() {
        if (sourceUri != null && !TomsUtil.isNullOrEmpty(sourceUri.getPath())) {
            log(".deleteSourceFile : " + sourceUri.getPath());
            File file = new File(sourceUri.getPath());
            if (file.exists() && !file.isDirectory()) file.delete();
        }
    }

    private ShellUtils.ShellCallback shellCallback = new ShellUtils.ShellCallback() {

        @Override
        public void shellOut(String shellLine) {
            log(".shellOut : " + shellLine);
            // Only lines containing Stream are searched for a size. Example: a line with '
            // 1280x720,' sets width 1280 and height 720.
            if (shellLine.indexOf("Stream") > -1) {
                Pattern vidResolution = Pattern.compile(" (\\d+)x(\\d+)[,\\s]");
                Matcher r = vidResolution.matcher(shellLine);
                if (r.find()) {
                    int width = Integer.parseInt(r.group(1));
                    int height = Integer.parseInt(r.group(2));
                    videoClip1.width = width;
                    videoClip1.height = height;
                }
            }
            // Every line is searched for rotation. Example: 'rotate : 90' sets rotate to 90.
            Pattern vidRotate = Pattern.compile("rotate\\s+:\\s+(\\d+)");
            Matcher r = vidRotate.matcher(shellLine);
            if (r.find()) {
                int rotate = Integer.parseInt(r.group(1));
                videoClip1.rotate = rotate;
            }
        }

        @Override
        public void processComplete(int error) {
            log(".processComplete : " + error);
            if (error == 0) {
                // The trim counts as the first 2 percent; the scale fills the remaining 98.
                videoProgress = 2;
                // The handler has no branch for 8900, so this message only logs and closes the
                // progress dialog before scaling starts.
                handler.sendEmptyMessage(8900);
                scaleVideo();
            } else {
                handler.sendEmptyMessage(8901);
                // Report the device details of the failed conversion
                SesData tmp = new SesData(9971);
                tmp.putBodyVal("VA", "BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", MODEL=" + Build.MODEL + ", HARDWARE=" + Build.HARDWARE + ", SDK=" + Build.VERSION.SDK_INT);
                TomsManager.sendData(tmp);
            }
        }
    };

    private ShellUtils.ShellCallback shellCallback2 = new ShellUtils.ShellCallback() {

        @Override
        public void shellOut(String shellLine) {
            if (shellLine.indexOf("time") > -1) {

                // Matches times such as time=00:00:05.00, whose last group is hundredths of a
                // second.
                Pattern vidDuration1 = Pattern.compile("time=(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})");
                Matcher r = vidDuration1.matcher(shellLine);
                if (r.find()) {
                    // Example: time=00:00:05.00 gives (0 + 0 + 5) * 1000 + 0 = 5000 ms.
                    int videoTime = (Integer.parseInt(r.group(1)) * 24 * 60 + Integer.parseInt(r.group(2)) * 60 + Integer.parseInt(r.group(3))) * 1000 + Integer.parseInt(r.group(4)) * 10;
                    // Maps milliseconds over a 10-second clip onto the 98 percent left after
                    // trimming: 5000 * 98 / 10000 + 2 = 49 + 2 = 51. 10000 ms gives 100.
                    videoProgress = ((videoTime * 98 / 10000) + 2);
                    handler.sendEmptyMessage(8999);
                }
            }
        }

        @Override
        public void processComplete(int error) {
            // The progress dialog closes on success and on failure; the attach progress panel is
            // hidden later by the handler branch for either code.
            dismissProgress();
            log(".processComplete2 : " + error);

            if (error == 0) {
                handler.sendEmptyMessage(MSG_VIDEO_SCALED);
            } else {
                handler.sendEmptyMessage(8901);
            }
        }
    };

    /**
     * Handlers
     **/

    private DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog's tag holds the list position of the message the menu was opened for.
            int position = Integer.parseInt(ChatRoom.this.dialog.getTag().toString());
            // The only item handled is the first (which == 0): it deletes the message and reloads
            // the list.
            if (which == 0) {
                showProgress();
                Msg msg = adapter.getItem(position);
                msg.delete();
                load();
                dismissProgress();
            }
        }
    };

    private View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.send:
                    // An empty field gives a toast and sends nothing.
                    if (TomsUtil.isNullOrEmpty(text.getText())) {
                        toast(R.string.err_chat_msg_null);
                    } else {
                        send("T", text.getText().toString());
                    }
                    // The field is cleared in every case, including when send refuses a message
                    // because of the one-per-second limit.
                    text.setText("");
                    break;

                case R.id.attach_photo:
                    // Attachments to this fixed account are refused with a toast, and a chat that
                    // is not isSafeTalk refuses them too.
                    if (member.email.equals("master@talkapp.example")) {
                        toast(R.string.err_chat_call_master);
                    } else if (chat.isSafeTalk()) {
                        showPhotoPicker();
                    } else {
                        toast(R.string.err_chat_attach);
                    }
                    // The attach buttons are hidden whatever the outcome.
                    hiddeAttach();
                    break;

                case R.id.attach_video:
                    if (member.email.equals("master@talkapp.example")) {
                        toast(R.string.err_chat_call_master);
                    } else if (chat.isSafeTalk()) {
                        showVideoPicker();
                    } else {
                        toast(R.string.err_chat_attach);
                    }
                    hiddeAttach();
                    break;

                case R.id.attach:
                    // Toggles the attach buttons. Showing them also hides the keyboard and the
                    // sticker panel, so only one panel is open at a time.
                    if (attachPhoto.getVisibility() == View.VISIBLE || attachVideo.getVisibility() == View.VISIBLE) {
                        hiddeAttach();
                    } else {
                        attachPhoto.setVisibility(View.VISIBLE);
                        attachVideo.setVisibility(View.VISIBLE);
                        activity.hideKeyboard(text);
                        hideStickers();
                    }
                    break;

                case R.id.chat_sticker:
                    // The panel is shown by setting its height to WRAP_CONTENT and hidden by
                    // setting it to 0; requestLayout applies the change.
                    if (sticker.isChecked()) {
                        text.clearFocus();
                        activity.hideKeyboard(text);
                        hiddeAttach();
                        stickers.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    } else {
                        stickers.getLayoutParams().height = 0;
                    }
                    stickers.requestLayout();
                    break;

                case R.id.chat_preview_sticker:
                    sendSticker(preview.getTag().toString());
                    break;
            }
        }
    };

    private View.OnTouchListener touch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touching the message list closes the keyboard, stickers and attach buttons, then
            // passes the touch on as a click.
            hideKeyboard(text);
            hideStickers();
            hiddeAttach();
            return view.performClick();
        }
    };

    private View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focus on the text field closes the sticker and attach panels, so they do not compete
            // with the keyboard.
            if (hasFocus) {
                hideStickers();
                hiddeAttach();
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log(".handler : " + msg);
            // Every message closes the progress dialog first, whatever its code. Exceptions, such
            // as a failed cast or a JSON read, are logged and skipped.
            dismissProgress();
            try {
                if (msg.what == SesData.RES_CODE_MESSAGE_SEND) {
                    SesData res = (SesData) msg.obj;
                    // A nonzero RT adds a local error message of TYPE_ERROR, which skips the
                    // one-per-second throttle.
                    if (res.getRT() != 0) sendError(TomsUtil.getString(R.string.err_gchannel_send));

                } else if (msg.what == SesData.RES_CODE_MESSAGE_REQUEST) {
                    // A message request or read response reloads the list from storage.
                    load();

                } else if (msg.what == SesData.RES_CODE_MESSAGE_READ) {
                    load();

                } else if (msg.what == SesData.RES_CODE_MEMBER_PROFILE) {
                    SesData res = (SesData) msg.obj;
                    if (res.getRT() == 0) {
                        JSONObject data = res.getBody();
                        // A successful profile reply updates and saves the member, reloads the
                        // chat, sets the title and uses the first profile photo as background.
                        member.fromData(data);
                        member.update();
                        chat.load();
                        setTitle(member.nickname);
                        if (member.photos.size() > 0)
                            TomsManager.getImageManager().getProfile(member.email, member.photos.get(0), bg, 0, 0, 0);

                        adapter.notifyDataSetChanged();
                    }

                } else if (msg.what == ImageManager.RES_CODE_PHOTO_UPLOAD) {
                    hiddeAttach();
                    // The local source file is deleted before the returned FILE is sent, whether
                    // or not the upload returned one.
                    deleteSourceFile();
                    JSONObject result = (JSONObject) msg.obj;
                    if (result != null && result.has("FILE")) {
                        send("I", result.getString("FILE"));
                    }

                } else if (msg.what == ImageManager.RES_CODE_VIDEO_UPLOAD) {
                    hiddeAttach();
                    deleteSourceFile();
                    if (msg.obj != null) {
                        JSONObject result = (JSONObject) msg.obj;
                        if (result != null && result.has("FILE")) {
                            send("V", result.getString("FILE"));
                        }
                    }

                } else if (msg.what == MSG_VIDEO_SCALED) {
                    attachProgress.setVisibility(View.GONE);
                    // The trimmed intermediate is no longer needed once scaling has finished; the
                    // scaled file in sourceUri is then uploaded.
                    deleteVideoTempFile();
                    uploadFile(FileUploader.TYPE_MSG_VIDEO);

                } else if (msg.what == 8999) {
                    log(".handler : videoProgress="+videoProgress);
                    attachGauge.setProgress(videoProgress);

                } else if (msg.what == 8901) {
                    toast(R.string.err_file_ffmpeg, Toast.LENGTH_LONG);
                    attachProgress.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                log(".handler", e);
            }
        }
    };
}
