/*
 * Lists GFence entries, each row showing the owner's nickname and thumbnail, the fence title,
 * place name, date, user count and comment count. getView picks one of three row styles (premium,
 * type "T" or default) and chooses the photo border and overlay by whether the fence belongs to
 * TomsManager.me. loadImage requests a video-profile image for premium fences and a regular
 * profile thumbnail otherwise.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class GFenceAdapter extends TomsListAdapter<GFence> {

    /**
     * Date pattern with the abbreviated weekday in parentheses between the date and the time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d(E) H:mm");
    /**
     * Side length in pixels from the pixel_80 dimension, used as both the width and the height of
     * the thumbnail request.
     */
    int IMAGE_WIDTH = 0;

    /**
     * The layout is assigned right after the super call, so it is set before getView inflates it.
     */
    public GFenceAdapter(Context context, List<GFence> items) {
        super(context, items);
        layout = R.layout.gfence_list_item;

        IMAGE_WIDTH = TomsUtil.getDimenPixel(context, R.dimen.pixel_80);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(layout, parent, false);
            holder = new AdapterViewHolder();

            holder.photo = (PhotoView) convertView.findViewById(R.id.gfence_photo);
            holder.photoLayer = (ImageView) convertView.findViewById(R.id.gfence_photo_layer);
            holder.photoBorder = (ImageView) convertView.findViewById(R.id.gfence_photo_border);
            holder.name = (CheckedTextView) convertView.findViewById(R.id.gfence_name);
            holder.subject = (TextView) convertView.findViewById(R.id.gfence_subject);
            holder.description = (TextView) convertView.findViewById(R.id.gfence_desc);
            holder.date = (TextView) convertView.findViewById(R.id.gfence_date);
            holder.userCount = (TextView) convertView.findViewById(R.id.gfence_user_count);
            holder.photo.setImageDrawable(null);
            holder.commentCount = (CheckedTextView) convertView.findViewById(R.id.gfence_comment_count);
            holder.newCommentIcon = (ImageView) convertView.findViewById(R.id.gfence_comment_new);

            convertView.setTag(holder);
        } else {
            holder = (AdapterViewHolder) convertView.getTag();
        }

        GFence w = this.getItem(position);

        loadImage(position, holder.photo);
        holder.name.setText(w.member.nickname);
        holder.subject.setText(w.title);
        holder.description.setText(w.placeName);
        holder.date.setText(sdf.format(new Date(w.date)));
        holder.userCount.setText(Integer.toString(w.userCount));
        holder.commentCount.setText(Integer.toString(w.commentCount));
        holder.name.setEnabled(w.member.online);
        // Clears the subject icons first because a recycled row may carry icons from a previous
        // fence; only fences of other members can then get the new-mark icon.
        holder.subject.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        if (!w.member.email.equals(TomsManager.me.email)) {
            if (w.newFlag) {
                holder.subject.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.a000_icon20, 0);
            } else {
                holder.subject.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
        // The comment count is enabled only when there is at least one comment; with zero it is
        // shown disabled.
        holder.commentCount.setEnabled(w.commentCount > 0);
        holder.newCommentIcon.setVisibility(w.newComment ? View.VISIBLE : View.GONE);

        // Premium is checked first, so a premium fence of type "T" gets the premium style. Type
        // "T" rows replace the date with the duration text built from the gfence_light_time
        // string, and they hide the comment count.
        if (w.premium) {
            convertView.setBackgroundResource(R.drawable.bg_gfence_list_item_f);
            holder.userCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a007_001_gfence_gs12, 0, 0);
            holder.commentCount.setVisibility(View.VISIBLE);
        } else if (w.type.equals("T")) {
            convertView.setBackgroundResource(R.drawable.bg_gfence_list_item_l);
            holder.userCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a007_001_gfence_gs11, 0, 0);
            holder.subject.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.a007_001_gfence_gs09, 0, 0, 0);
            holder.date.setText(w.duration(TomsUtil.getString(R.string.gfence_light_time)));
            holder.commentCount.setVisibility(View.GONE);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_gfence_list_item);
            holder.userCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.a007_001_gfence_gs12, 0, 0);
            holder.commentCount.setVisibility(View.VISIBLE);
        }

        // The border follows ownership. Own fences get the ml border for type "T" and the m border
        // otherwise, plus the gs13 overlay, whether premium or not. Other members' fences get the
        // f border when premium and the blank overlay.
        if (w.member.email.equals(TomsManager.me.email)) {
            if (w.type.equals("T")) {
                holder.photoBorder.setImageResource(R.drawable.bg_member_photo_ml);
            } else {
                holder.photoBorder.setImageResource(R.drawable.bg_member_photo_m);
            }
            holder.photoLayer.setImageResource(R.drawable.a007_001_gfence_gs13);
        } else {
            if (w.premium) {
                holder.photoBorder.setImageResource(R.drawable.bg_member_photo_f);
            } else {
                holder.photoBorder.setImageResource(R.drawable.bg_member_photo);
            }
            holder.photoLayer.setImageResource(R.drawable.blank);
        }


        return convertView;
    }

    /**
     * Looks the fence up again by position. A premium owner's photo is fetched through the
     * video-profile path as an IMAGE_WIDTH square, and other photos use the profile thumbnail at
     * IMAGE_WIDTH. An empty photo clears the bitmap, so a recycled row shows none.
     */
    private void loadImage(int position, PhotoView aphoto) {
        GFence w = this.getItem(position);
        if (!TomsUtil.isNullOrEmpty(w.member.photo)) {
            if (w.premium) { // Video Profile
                imgManager.get(ImageManager.getProfileVideoPath(w.member.email, w.member.photo, true), aphoto, IMAGE_WIDTH, IMAGE_WIDTH, 0);
            } else {
                imgManager.getProfileThumb(w.member.email, w.member.photo, aphoto, IMAGE_WIDTH, 0);
            }
        } else {
            aphoto.setImageBitmap(null);
        }
    }

    /**
     * Row views looked up once per inflated row and kept in the view tag.
     */
    private class AdapterViewHolder {
        PhotoView photo;
        ImageView photoLayer;
        ImageView photoBorder;
        CheckedTextView name;
        TextView subject;
        TextView description;
        TextView date;
        TextView userCount;
        CheckedTextView commentCount;
        ImageView newCommentIcon;
    }

}
