/*
 * Edits an existing board post: it fills the title, text and five image slots from a Post argument
 * and lets the user pick or clear an image per slot. On save it uploads newly picked images on a
 * background thread, rebuilds the post's HTML with img tags and sends an edit request through the
 * socket manager. Control runs from the click listener to uploadAttaches, then the handler's
 * upload result, then save, then the handler's edit result, then finish. imageUris (new picks) and
 * imagesOld (paths from the old content) are indexed by slot and shared across these steps, and
 * saved decides whether finish asks for confirmation.
 */
package net.pelvador.act.board;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.board.Post;
import net.pelvador.io.FileUploader;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.net.SocketManager;
import net.pelvador.obj.MenuDialog;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeBoardEditor extends TomsFragment
{
    /**
     * Sizes imageUris, and the click listener tests the first five children of the attachment row
     * against it.
     */
    private static final int IMAGE_COUNT = 5;

    private EditText title, content;
    private LinearLayout attaches;

    private SocketManager sm;
    private TomsAlert alertFinish;
    private MenuDialog dialog;
    private int imageIndex = 0;
    private Uri imageUri;
    /**
     * A null entry means the slot has no new pick, so it falls back to its imagesOld path, if any.
     */
    private Uri[] imageUris = new Uri[IMAGE_COUNT];
    /**
     * Paths parsed from the original content, in order of appearance, so index i matches slot i;
     * cleared slots become "" rather than being removed, so later indexes stay aligned.
     */
    private ArrayList<String> imagesOld = new ArrayList<>();

    /**
     * Set only after a successful edit or after the user confirms leaving; finish() shows the exit
     * alert while it is false.
     */
    private boolean saved = false;
    private Post post = new Post();

    private View.OnClickListener click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(((View)v.getParent()).getId() == R.id.post_attaches)
            {
                // Remembers which slot the picker result belongs to, because onActivityResult only
                // knows imageIndex.
                if(attaches.getChildAt(0).equals(v)) imageIndex = 0;
                else if(attaches.getChildAt(1).equals(v)) imageIndex = 1;
                else if(attaches.getChildAt(2).equals(v)) imageIndex = 2;
                else if(attaches.getChildAt(3).equals(v)) imageIndex = 3;
                else if(attaches.getChildAt(4).equals(v)) imageIndex = 4;

                activity.setPasscodeLock(false);
                // The returned URI is the fallback onActivityResult uses when the result Intent
                // carries no data URI.
                imageUri = ImageManager.showPhotoPicker(getThis(), "board_");
            }
            else if(v.getId() == R.id.h_board_save)
            {
                if(TomsUtil.isNullOrEmpty(title.getText())) toast(R.string.err_board_editor_title);
                else if(TomsUtil.isNullOrEmpty(content.getText())) toast(R.string.err_board_editor_content);
                else uploadAttaches();
            }
            else if(v.getId() == R.id.alert_ok)
            {
                // This is the exit alert's positive button; setting saved first makes the finish()
                // call close the screen instead of showing the alert again.
                saved = true;
                finish();
            }
        }
    };

    private View.OnLongClickListener longClick = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // The slot index travels to menuClick as the dialog's tag and is read back there with
            // parseInt.
            int i = ((ViewGroup)v.getParent()).indexOfChild(v);
            dialog.setTag(i);
            dialog.show();

            return true;
        }
    };

    private DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Menu item 0 clears the slot: the old path is blanked, the new pick is dropped and
            // the thumbnail is emptied.
            if(which == 0)
            {
                int i = Integer.parseInt(FreeBoardEditor.this.dialog.getTag().toString());

                // imagesOld can hold fewer than five entries, so only existing indexes are
                // blanked.
                if(i < imagesOld.size()) imagesOld.set(i, "");
                imageUris[i] = null;
                ((PhotoView)attaches.getChildAt(i)).setImageDrawable(null);
            }
        }
    };

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs for both upload and edit results, since each one ends a progress display
            // started earlier.
            dismissProgress();
            log(".handleMessage : " + msg);

            if(msg.what == ImageManager.RES_CODE_PHOTO_UPLOAD)
            {
                try
                {
                    JSONObject json = (JSONObject)msg.obj;
                    log(".handleMessage : " + json);

                    if(json != null && json.has("FILEPATHS"))
                    {
                        JSONArray files = json.getJSONArray("FILEPATHS");
                        ArrayList<String> paths = new ArrayList<>();

                        // uploaded paths come back in slot order; empty slots keep their previous image
                        for(int i = 0, index = 0; i < imageUris.length; i++)
                        {
                            // For example, with new picks in slots 0 and 2, an old path P in slot
                            // 1 and FILEPATHS [a, b], the loop gives [a, P, b]; index moves only
                            // on new picks because only those were uploaded.
                            if(imageUris[i] != null)
                            {
                                paths.add(files.getString(index++));
                            }
                            else if(imagesOld.size() > i && !TomsUtil.isNullOrEmpty(imagesOld.get(i)))
                            {
                                paths.add(imagesOld.get(i));
                            }
                        }

                        save(paths);
                    }
                    else if(msg.getData().containsKey("ERROR"))
                    {
                        toast(msg.getData().getString("ERROR"));
                    }
                }
                catch(Exception e)
                {
                    log(".handleMessage :", e);
                    toast(R.string.err_file_download);
                }
            }
            else if(msg.what == SesData.RES_CODE_BOARD_POST_EDIT)
            {
                SesData ses = (SesData)msg.obj;

                // An RT of 0 means the edit succeeded, and the screen that opened the editor is
                // refreshed according to its type.
                if(ses.getRT() == 0)
                {
                    if(parent instanceof FreeBoardPost)
                    {
                        ((FreeBoardPost)parent).updatePost(post);
                    }
                    else if(parent instanceof FreeBoard)
                    {
                        ((FreeBoard)parent).reload();
                    }

                    saved = true;
                    finish();
                }
                else
                {
                    toast(R.string.err_failed);
                }
            }
        }
    };

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.board_editor, container, true);

        setTitle(R.string.title_freeboard);

        sm = TomsManager.getSocketManager();
        attaches = v.findViewById(R.id.post_attaches);
        title = v.findViewById(R.id.post_title);
        content = v.findViewById(R.id.post_content);

        // The save button belongs to the activity's header rather than to this layout, so the
        // shared click listener is attached to it here.
        activity.boardPostSave.setOnClickListener(click);

        for(int i = 0; i < attaches.getChildCount(); i++)
        {
            attaches.getChildAt(i).setOnClickListener(click);
            attaches.getChildAt(i).setOnLongClickListener(longClick);
        }

        alertFinish = new TomsAlert(activity);
        alertFinish.setMessage(R.string.msg_gfence_exit);
        alertFinish.setOnPositiveListener(click);
        dialog = new MenuDialog(activity, "", R.array.board_editor_menu, menuClick);

        // Any exception while reading the post argument is ignored, which leaves the fields empty.
        try
        {
            post = getArguments().getParcelable("post");
            setContents();
        }
        catch(Exception e)
        {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == TomsActivity.REQUEST_PHOTO && resultCode == Activity.RESULT_OK)
        {
            try
            {
                // A gallery pick returns its URI in the Intent; otherwise the URI prepared by
                // showPhotoPicker is used.
                if(data != null && data.getData() != null)
                    imageUris[imageIndex] = data.getData();
                else
                    imageUris[imageIndex] = imageUri;

                Bitmap thumb = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUris[imageIndex]);
                ((PhotoView)attaches.getChildAt(imageIndex)).setImageBitmap(thumb);
            }
            catch(Exception e)
            {
                // The slot is reset when the image cannot be loaded, so uploadAttaches does not
                // send it.
                imageUris[imageIndex] = null;
                log(".onActivityResult : ", e);
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if(alertFinish != null) alertFinish.dismiss();
    }

    @Override
    public void finish()
    {
        // Back navigation before saving asks for confirmation; the alert's OK sets saved and calls
        // finish() again.
        if(!saved)
        {
            alertFinish.show();
        }
        else
        {
            super.finish();
        }
    }

    private void setContents()
    {
        if(post != null)
        {
            title.setText(post.title);
            // The text box shows the content with its HTML filtered, while the image paths come
            // from the raw HTML on the next line.
            content.setText(Post.filterHtml(post.content));
            imagesOld = parseImages(post.content);

            for(int i = 0; i < imagesOld.size(); i++)
            {
                int size = TomsUtil.getDimenPixel(context, R.dimen.pixel_100);
                log(".setContents : " + imagesOld.get(i));

                // Each old image loads into the slot view at its own index, scaled to the
                // pixel_100 dimension.
                TomsManager.getImageManager().get(imagesOld.get(i), (PhotoView)attaches.getChildAt(i), size, size);
            }
        }
    }

    private void save(ArrayList<String> attaches)
    {
        // Encoding happens before newlines become br tags, so the inserted tags are not escaped.
        String data = TextUtils.htmlEncode(content.getText().toString());
        data = data.replaceAll("\n", "<br/>");
        post.attached = false;

        if(attaches != null)
        {
            // Walking backwards while prepending keeps list order: [a, b] gives the a tag, then
            // the b tag, then the text. Empty or blank entries are skipped.
            for(int i = attaches.size() - 1; i >= 0; i--)
            {
                if(!TomsUtil.isNullOrEmpty(attaches.get(i)))
                {
                    data = "<img src=\"" + TextUtils.htmlEncode(attaches.get(i)) + "\" /><br/>" + data;
                    // attached ends up true only if at least one non-empty path was added.
                    post.attached = true;
                }
            }
        }

        // Only the title is trimmed; the content keeps its leading and trailing whitespace.
        post.title = title.getText().toString().trim();
        post.content = data;

        SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST_EDIT);
        ses.putBodyVal("PI", post.id);
        ses.putBodyVal("TT", post.title);
        ses.putBodyVal("CT", post.content);
        ses.setHandler(handler);

        showProgress();
        sm.send(ses);
    }

    private void uploadAttaches()
    {
        List<Uri> uris = new ArrayList<>();

        for(int i = 0; i < imageUris.length; i++)
        {
            if(imageUris[i] != null) uris.add(imageUris[i]);
        }

        if(uris.size() > 0)
        {
            // Only non-null URIs are sent, in slot order, which is what lets the handler match
            // FILEPATHS entries by counting.
            Uri[] us = uris.toArray(new Uri[uris.size()]);
            Thread t = new Thread(new ImageManager.ImageUploader(
                    context, FileUploader.TYPE_BOARD_ATTACH, us, handler));

            t.start();
        }
        else
        {
            // With no new picks, the old paths are passed as they are; save skips the entries
            // blanked by the clear action.
            save(imagesOld);
        }
    }

    private ArrayList<String> parseImages(String data)
    {
        ArrayList<String> images = new ArrayList<>();
        // Case-insensitive; it captures the src value only when src is the first attribute right
        // after "<img ", quoted with either single or double quotes.
        Pattern p = Pattern.compile("(?i)<img src=[\"']([^\"']+)[\"']");
        Matcher m = p.matcher(data);

        while(m.find())
            images.add(m.group(1));

        return images;
    }
}
