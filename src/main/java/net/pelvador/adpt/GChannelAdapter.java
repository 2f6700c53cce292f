/*
 * Shows each GChannel as a row with its title, formatted through the gchannels_ch string, and its
 * member count, using a holder in the view tag to skip repeated view lookups.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.GChannel;

public class GChannelAdapter extends TomsListAdapter<GChannel> {

    public GChannelAdapter(Context context, List<GChannel> items) {
        super(context, R.layout.gchannel_list_item, items);
    }

    /**
     * Caches the two views of a row and is stored as the row's tag on first inflation.
     */
    private class AdapterViewHolder {
        CheckedTextView channelId;
        CheckedTextView memberCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(layout, parent, false);
            holder = new AdapterViewHolder();

            holder.channelId = (CheckedTextView) convertView.findViewById(R.id.gchannel_id);
            holder.memberCount = (CheckedTextView) convertView.findViewById(R.id.gchannel_member_count);
            convertView.setTag(holder);
        } else {
            holder = (AdapterViewHolder) convertView.getTag();
        }

        GChannel w = this.getItem(position);
        holder.channelId.setText(TomsUtil.getString(R.string.gchannels_ch, w.title));
        // The count is turned into a String by concatenation, so setText receives text.
        holder.memberCount.setText(w.memberCount + "");

        return convertView;
    }
}
