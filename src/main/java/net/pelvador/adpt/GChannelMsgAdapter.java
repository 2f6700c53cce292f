/*
 * Renders a channel's messages as chat rows. getView hides every section of the row, then shows
 * the one that matches the message's type and content kind, and sets the row's top padding by
 * comparing its sender with the previous message's sender. Received rows load the sender's
 * thumbnail through loadPhoto and open the sender's profile when tapped. setMsgs, setMsg and
 * removeMsg edit the inherited items list directly; only the last two refresh the view, and both
 * find their target by sendTime.
 */
package net.pelvador.adpt;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.members.Profile;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.Msg;
import net.pelvador.obj.PhotoView;

/**
 * Channel message list. TYPE_SEND is a sent message, TYPE_RECEIVE a received one with the sender's
 * photo, TYPE_NOTI a notice and TYPE_PUSH a push line. Any other type leaves every section hidden.
 */
public class GChannelMsgAdapter extends TomsListAdapter<Msg> {

    /**
     * Pixel size from the pixel_100 dimension. Both constructors set it, and it is passed to
     * getProfileThumb.
     */
    private int THUMB_PX_SIZE;

    public GChannelMsgAdapter(Activity act, List<Msg> msgs) {
        super(act, R.layout.gchannel_msg, msgs);
        THUMB_PX_SIZE = TomsUtil.getDimenPixel(act, R.dimen.pixel_100);
    }

    public GChannelMsgAdapter(Activity act, int layout, List<Msg> msgs) {
        super(act, layout, msgs);
        THUMB_PX_SIZE = TomsUtil.getDimenPixel(act, R.dimen.pixel_100);
    }

    private class AdapterViewHolder {
        PhotoView receivePhoto;
        TextView sendMsg;
        TextView receiveMsg;
        PhotoView sendSticker;
        PhotoView receiveSticker;
        TextView sendTime;
        TextView receiveTime;
        ViewGroup send;
        ViewGroup receive;
        TextView notice;
        TextView push;
        ImageView sendArrow;
        ImageView receiveArrow;
    }

    /**
     * Binds one message in this order: reset, type-specific content, arrows, then spacing and the
     * message's minimum height, which depends on the photo visibility decided earlier.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(layout, parent, false);
            holder = new AdapterViewHolder();

            holder.receivePhoto = (PhotoView) convertView.findViewById(R.id.msg_receive_photo);
            holder.sendMsg = (TextView) convertView.findViewById(R.id.msg_send_msg);
            holder.receiveMsg = (TextView) convertView.findViewById(R.id.msg_receive_msg);
            holder.sendSticker = (PhotoView) convertView.findViewById(R.id.msg_send_sticker);
            holder.receiveSticker = (PhotoView) convertView.findViewById(R.id.msg_receive_sticker);
            holder.sendTime = (TextView) convertView.findViewById(R.id.msg_send_time);
            holder.receiveTime = (TextView) convertView.findViewById(R.id.msg_receive_time);
            holder.send = (ViewGroup) convertView.findViewById(R.id.msg_send);
            holder.receive = (ViewGroup) convertView.findViewById(R.id.msg_receive);
            holder.notice = (TextView) convertView.findViewById(R.id.msg_notice);
            holder.push = (TextView) convertView.findViewById(R.id.msg_push);
            holder.sendArrow = (ImageView) convertView.findViewById(R.id.msg_send_arrow);
            holder.receiveArrow = (ImageView) convertView.findViewById(R.id.msg_receive_arrow);
            convertView.setTag(holder);
        } else {
            holder = (AdapterViewHolder) convertView.getTag();
        }

        // A recycled row keeps the visibility of the message it last showed, so all sections start
        // hidden and only the parts this message needs are shown again.
        holder.send.setVisibility(View.GONE);
        holder.receive.setVisibility(View.GONE);
        holder.notice.setVisibility(View.GONE);
        holder.push.setVisibility(View.GONE);
        holder.sendMsg.setVisibility(View.GONE);
        holder.receiveMsg.setVisibility(View.GONE);
        holder.sendSticker.setVisibility(View.GONE);
        holder.receiveSticker.setVisibility(View.GONE);
        holder.receivePhoto.setVisibility(View.GONE);

        Msg item = this.getItem(position);
        if (item.type == Msg.TYPE_SEND) {
            holder.send.setVisibility(View.VISIBLE);
            // For stickers ("S") the message body is the sticker reference handed to
            // getMsgSticker; any other content kind is shown as text.
            if (item.msgType.equals("S")) {
                holder.sendSticker.setVisibility(View.VISIBLE);
                TomsManager.getImageManager().getMsgSticker(item.message, holder.sendSticker);
            } else {
                holder.sendMsg.setVisibility(View.VISIBLE);
                holder.sendMsg.setText(item.message);
                // LinkMovementMethod lets any link spans in the text respond to taps.
                holder.sendMsg.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (null != holder.sendTime) {
                holder.sendTime.setText(TomsUtil.formatTime("a h:mm", item.sendTime));
            }

        } else if (item.type == Msg.TYPE_RECEIVE) {
            holder.receive.setVisibility(View.VISIBLE);
            holder.receivePhoto.setVisibility(View.VISIBLE);
            if (item.msgType.equals("S")) {
                holder.receiveSticker.setVisibility(View.VISIBLE);
                TomsManager.getImageManager().getMsgSticker(item.message, holder.receiveSticker);
            } else {
                holder.receiveMsg.setVisibility(View.VISIBLE);
                // Received text is prefixed with the sender's nickname, e.g. nickname A and
                // message hello give "A : hello"; item.sender must be non-null here.
                holder.receiveMsg.setText(item.sender.nickname + " : " + item.message);
                holder.receiveMsg.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (null != holder.receiveTime) {
                holder.receiveTime.setText(TomsUtil.formatTime("a h:mm", item.sendTime));
            }
            // A new listener on each bind captures this row's sender, so a recycled row never
            // opens the previous sender's profile.
            holder.receivePhoto.setOnClickListener(new PhotoClickListener(item.sender));
            loadPhoto(item.sender, holder.receivePhoto);

        } else if (item.type == Msg.TYPE_NOTI) {
            holder.notice.setVisibility(View.VISIBLE);
            holder.notice.setText(item.message);

        } else if (item.type == Msg.TYPE_PUSH) {
            holder.push.setVisibility(View.VISIBLE);
            holder.push.setText(item.message);
        }

        // The arrows depend only on the content kind: text messages show them. Both are toggled
        // together because at most one of the send and receive sections is visible.
        if (item.msgType.equals("T")) {
            holder.sendArrow.setVisibility(View.VISIBLE);
            holder.receiveArrow.setVisibility(View.VISIBLE);
        } else {
            holder.sendArrow.setVisibility(View.GONE);
            holder.receiveArrow.setVisibility(View.GONE);
        }

        //만약, 같은 사람의 메시지가 연달아 있으면 photo를 보여주지 않는다.
        int gap = TomsUtil.getDimenPixel(context, R.dimen.pixel_5);
        // The +5 is in raw pixels and is not scaled by density. For example, with gap = 10 and
        // pixel_7 = 14, topPadding starts at 19. It becomes 29 when the sender changes, and 39 (with gap
        // doubled to 20) at a boundary between a system message and a member's message.
        int topPadding = TomsUtil.getDimenPixel(context, R.dimen.pixel_7) + 5;
        // The previous row, if any, decides the spacing; the first row has none and keeps the base
        // topPadding.
        Msg old = null;
        if (position > 0)
            old = this.getItem(position - 1);
        if (null != old) {
            // A null sender marks a system row. When both rows are system rows, the inner check
            // fails and no padding is added.
            if (null == old.sender || null == item.sender) {
                //둘중 하나만 시스템 메시지면, 패딩을 두배로 더 준다.
                if (null != old.sender || null != item.sender) {
                    gap = gap * 2;
                    topPadding += gap;
                }
            } else if (!old.sender.email.equals(item.sender.email)) {
                //이전 메시지의 보낸사람과, 이 메시지를 보낸사람이 다른 때, 패딩을 더 준다.
                topPadding += gap;
            } else {
                //이전 메시지의 보낸 사람과, 같으면 photo를 안보여준다.
                if (item.type == Msg.TYPE_RECEIVE) {
                    // When received messages from the same email follow each other, only the first
                    // one shows the photo.
                    holder.receivePhoto.setVisibility(View.GONE);
                    if (position != 1) {
                        Msg prev = this.getItem(position - 2);
                        if (null != prev.sender)
                            if (prev.sender.email.equals(item.sender.email)) {

                            }
                    }
                }
            }
        }
        //receive Photo가 보이면, 메시지가 photo 높이만큼 공간을 차지하도록 한다.
        if (holder.receivePhoto.getVisibility() == View.VISIBLE) {
            holder.receiveMsg.setMinHeight(TomsUtil.getDimenPixel(context, R.dimen.pixel_52));
        } else {
            // Resetting to 0 matters because a recycled row may still carry the pixel_52 minimum
            // from an earlier bind.
            holder.receiveMsg.setMinHeight(0);
        }
        // Padding is set on every bind, replacing the value a recycled row had.
        convertView.setPadding(0, topPadding, 0, 0);

        return convertView;
    }


    /**
     * With no photo name the drawable is cleared, so the row does not keep a previous sender's
     * thumbnail.
     */
    private void loadPhoto(TomsMember member, PhotoView aphoto) {
        String profile = member.photo;
        if (!TomsUtil.isNullOrEmpty(profile)) {
            imgManager.getProfileThumb(member.email, profile, aphoto, THUMB_PX_SIZE);
        } else {
            aphoto.setImageDrawable(null);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the items without notifying; the caller must call notifyDataSetChanged afterwards
     * for the list to redraw.
     */
    public void setMsgs(List<Msg> msgs) {
        items.clear();
        items.addAll(msgs);
    }

    /**
     * Scans from the end and replaces the first entry whose sendTime equals msg.sendTime, then
     * refreshes. If none matches, nothing changes and no refresh happens. Searching backward picks
     * the newest entry when send times repeat.
     */
    public void setMsg(long msgId, Msg msg) {
        for (int i = items.size() - 1; i >= 0; i--) {
            long id = items.get(i).sendTime;
            if (msg.sendTime == id) {
                items.set(i, msg);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The given id is compared with each entry's sendTime, starting from the end. Only the newest
     * match is removed and the list refreshed; with no match, nothing happens.
     */
    public void removeMsg(long msgId) {
        for (int i = items.size() - 1; i >= 0; i--) {
            long id = items.get(i).sendTime;
            if (msgId == id) {
                items.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Holds the member captured at bind time and opens that member's Profile, passing the email in
     * the bundle. The adapter's context must be a Main activity, or the cast throws when the photo
     * is tapped.
     */
    private class PhotoClickListener implements View.OnClickListener {
        TomsMember member;

        public PhotoClickListener(TomsMember amember) {
            member = amember;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("email", member.email);
            ((Main) context).goFragment(Profile.class, bundle);

        }
    }
}
