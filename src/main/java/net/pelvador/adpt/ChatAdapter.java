/*
 * Binds a list of Chat rooms to row views: each row shows the first member's nickname and profile
 * thumbnail, a one-line summary of the room's last message, and that message's send time. getView
 * reuses a row's views through a holder kept in the view tag, and passes the thumbnail to
 * loadPhoto, which asks the shared ImageManager for it. setData replaces the contents and
 * refreshes the list, keeping a second copy of the rooms beside ArrayAdapter's own list.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.msg.Chat;
import net.pelvador.msg.Msg;
import net.pelvador.obj.PhotoView;

public class ChatAdapter extends ArrayAdapter<Chat> {
    ImageManager imgManager;
    /**
     * Thumbnail size in pixels from the pixel_100 dimension. It is static, so every instance
     * shares it. Only the two-argument constructor assigns it, so an adapter built with the
     * three-argument constructor uses the value left by the last two-argument construction, or 0
     * if none ran.
     */
    static int THUMB_PX_SIZE;
    View.OnClickListener listener;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d H:mm");
    int layout = R.layout.chat_list_item;
    /**
     * Private copy of the rooms, which setData fills before it clears the adapter's own list.
     */
    List<Chat> rooms = new ArrayList<Chat>();

    class AdapterViewHolder {
        PhotoView photo;
        ImageView icon;
        TextView name;
        TextView lastMsg;
        TextView updateTime;
    }

    LayoutInflater inflater;

    /**
     * Passes -1 as the resource because getView inflates the layout field itself instead of using
     * ArrayAdapter's default view.
     */
    public ChatAdapter(Context context, int layout, List<Chat> rooms) {
        super(context, -1, rooms);
        this.layout = layout;
        this.imgManager = TomsManager.getImageManager();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rooms.clear();
        this.rooms.addAll(rooms);
    }

    public ChatAdapter(Context context, List<Chat> rooms) {
        super(context, -1, rooms);
        this.imgManager = TomsManager.getImageManager();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        THUMB_PX_SIZE = context.getResources().getDimensionPixelSize(R.dimen.pixel_100);
        this.rooms.clear();
        this.rooms.addAll(rooms);
    }

    /**
     * Reuses the holder of a recycled row, or builds one on first inflation. It then overwrites
     * each field it shows, clearing the name, text and time when the room has no members or no
     * last message, so a recycled row keeps nothing from its previous room.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(layout, parent, false);
            holder = new AdapterViewHolder();
            holder.photo = (PhotoView) convertView.findViewById(R.id.msg_photo);
            holder.name = (TextView) convertView.findViewById(R.id.msg_name);
            holder.lastMsg = (TextView) convertView.findViewById(R.id.msg_message);
            holder.updateTime = (TextView) convertView.findViewById(R.id.msg_update_date);

            convertView.setTag(holder);
        } else {
            holder = (AdapterViewHolder) convertView.getTag();
        }

        Chat w = this.getItem(position);
        if (w.members.size() > 0) {
            TomsMember member = w.members.get(0);
            // loadPhoto looks the item up again by position and repeats the member check, so it
            // must receive this call's position.
            loadPhoto(position, holder.photo);
            if (null != holder.name)
                holder.name.setText(member.nickname);
        } else {
            holder.photo.setImageDrawable(null);
            if (null != holder.name)
                holder.name.setText(null);
        }
        Msg msg = w.getLastMessage();
        if (null != msg) {
            if (null != holder.lastMsg) {
                // Only text messages show their content; photo, video, sticker and video-call
                // messages show a localized label instead.
                if (msg.msgType.equals("T")) {
                    holder.lastMsg.setText(msg.message);
                } else if (msg.msgType.equals("I")) {
                    holder.lastMsg.setText(TomsUtil.getString(R.string.chat_msg_photo));
                } else if (msg.msgType.equals("V")) {
                    holder.lastMsg.setText(TomsUtil.getString(R.string.chat_msg_video));
                } else if (msg.msgType.equals("S")) {
                    holder.lastMsg.setText(TomsUtil.getString(R.string.chat_msg_sticker));
                } else if (msg.msgType.equals("VC")) {
                    holder.lastMsg.setText(TomsUtil.getString(R.string.chat_msg_videocall));
                }
            }
            if (null != holder.updateTime) {
                holder.updateTime.setText(sdf.format(new Date(msg.sendTime)));
            }
        } else {
            if (null != holder.lastMsg)
                holder.lastMsg.setText(null);
            if (null != holder.updateTime)
                holder.updateTime.setText(null);
        }

        if (null != holder.icon) {
            holder.icon.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        }

        return convertView;
    }

    void loadPhoto(int position, PhotoView aphoto) {

        Chat w = this.getItem(position);
        if (w.members.size() > 0) {
            TomsMember member = w.members.get(0);
            if (!TomsUtil.isNullOrEmpty(member.photo)) {
                imgManager.getProfileThumb(member.email, member.photo, aphoto, THUMB_PX_SIZE);
            } else {
                aphoto.setImageDrawable(null);
            }
        }
    }

    /**
     * Copies the new list into rooms before clear(), so passing the very list the adapter was
     * built with does not empty it before it is copied. clear() and addAll() then rebuild the
     * adapter's list from that copy.
     */
    public void setData(List<Chat> list) {
        rooms.clear();
        rooms.addAll(list);
        clear();
        addAll(rooms);
        this.notifyDataSetChanged();
    }

    public void setButtonListener(View.OnClickListener aoclk) {
        this.listener = aoclk;
    }

    /**
     * Builds a new, empty, full-width strip with the list background on each call.
     * AbsListView.LayoutParams is the layout type a list expects for the views it hosts.
     */
    public View getFooter() {

        LinearLayout layout = new LinearLayout(getContext());
        layout.setBackgroundResource(R.drawable.a000_bg04);
        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
