/*
 * Renders a chat conversation as list rows, one row per message, and opens a member's profile or a
 * full-size attachment when the matching view in a row is tapped. getView reuses rows through a
 * view holder, hides every part of the row, and then shows only the parts that the message's
 * direction (sent, received, notice, missed call, error) and content type call for. Image and
 * video rows show a thumbnail and a gauge that empties over about a day; after that only a
 * placeholder appears and taps do nothing. unreadMsgPosition is shared state: getView sets it from
 * unread sent messages, and notifyDataSetChanged and setMsgs clear it. Each data change also
 * scrolls the attached ListView to the last row.
 */
package net.pelvador.adpt;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.members.Profile;
import net.pelvador.act.messages.MsgAttachView;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.Msg;
import net.pelvador.obj.CenteredButton;
import net.pelvador.obj.PhotoView;

public class MsgAdapter extends TomsListAdapter<Msg> {

	
	/**
	 * Position of the last unread sent message bound since the last reset. -1 means none, and any
	 * value of 0 or more makes the final row show the unread marker.
	 */
	private int unreadMsgPosition = -1;
	private ListView list;
	/**
	 * Threshold that timeRate must exceed for an attachment to be shown and opened. At 0, a
	 * message stays available until it is 24 hours old.
	 */
	private int AVAILABLE_TIME_RATES = 0;
	private int THUMB_PX_SIZE; 
	
	public MsgAdapter(Activity context, int layout, List<Msg> items){
		super(context, layout, items);
		this.THUMB_PX_SIZE = TomsUtil.getDimenPixel(context, R.dimen.pixel_100);
	}
	
	public MsgAdapter(Activity context, List<Msg> items){
		super(context, R.layout.chat_msg, items);
		this.THUMB_PX_SIZE = TomsUtil.getDimenPixel(context, R.dimen.pixel_100);
	}
	
	/**
	 * Field initializers run after the superclass constructor, so this reads the inherited
	 * context. The result is one third of the display width, used as both width and height of
	 * attachment thumbnails.
	 */
	int imageWidth = TomsUtil.getDisplayWidth(context)/3;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		AdapterViewHolder holder;
		
		if (convertView == null) {
			// Sizing is done only when a new row is inflated; recycled rows keep these sizes.
			row = inflater.inflate(layout, parent, false);

			holder = new AdapterViewHolder();
			holder.receivePhoto = (PhotoView)row.findViewById(R.id.msg_receive_photo);
			holder.sendMsg = (TextView)row.findViewById(R.id.msg_send_msg);
			holder.receiveMsg = (TextView)row.findViewById(R.id.msg_receive_msg);
			holder.sendAttach = (PhotoView)row.findViewById(R.id.msg_send_attach);
			holder.receiveAttach = (PhotoView)row.findViewById(R.id.msg_receive_attach);
			holder.sendSticker = (PhotoView)row.findViewById(R.id.msg_send_sticker);
			holder.receiveSticker = (PhotoView)row.findViewById(R.id.msg_receive_sticker);
			holder.sendTime = (TextView)row.findViewById(R.id.msg_send_time);
			holder.receiveTime = (TextView)row.findViewById(R.id.msg_receive_time);
			holder.sendVideoCall = (TextView)row.findViewById(R.id.msg_send_videocall);
			holder.receiveVideoCall = (TextView)row.findViewById(R.id.msg_receive_videocall);
			holder.unread = (CenteredButton)row.findViewById(R.id.msg_unread);
			holder.missedCall = (TextView)row.findViewById(R.id.msg_missed_call);
			holder.send = (RelativeLayout)row.findViewById(R.id.msg_send);
			holder.receive = (RelativeLayout)row.findViewById(R.id.msg_receive);
			holder.date = (TextView)row.findViewById(R.id.msg_date);
			holder.sendAttachGauge = (ProgressBar)row.findViewById(R.id.msg_send_attach_gauge);
			holder.receiveAttachGauge = (ProgressBar)row.findViewById(R.id.msg_receive_attach_gauge);
			holder.sendArrow = (ImageView)row.findViewById(R.id.msg_send_arrow);
			holder.receiveArrow = (ImageView)row.findViewById(R.id.msg_receive_arrow);
			holder.sendError = (TextView)row.findViewById(R.id.msg_error);
			
			
			holder.sendAttach.getLayoutParams().width = imageWidth;
			holder.sendAttach.getLayoutParams().height = imageWidth;
			
			
			holder.receiveAttach.getLayoutParams().width = imageWidth;
			holder.receiveAttach.getLayoutParams().height = imageWidth;
			
			// Measures a fixed sample time so the message text width cap is the same for every
			// row. The sample is 12:12:12 shown as "a h:mm". The cap is the display width minus
			// that time label minus a fixed dimension.
			holder.sendTime.setText(TomsUtil.formatTime("a h:mm", TomsUtil.parseTime("HHmmss", "121212")));
			holder.sendTime.measure(0, 0);
			holder.sendMsg.setMaxWidth(TomsUtil.getDisplayWidth(context) - holder.sendTime.getMeasuredWidth() - TomsUtil.getDimenPixel(context, R.dimen.pixel_20));
			
			
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (AdapterViewHolder)row.getTag();
		}

		// Recycled rows still show the previous message's parts, so everything is hidden first and
		// only what this message needs is shown again below.
		holder.unread.setVisibility(View.GONE);
		holder.missedCall.setVisibility(View.GONE);
		holder.send.setVisibility(View.GONE);
		holder.receive.setVisibility(View.GONE);
		holder.date.setVisibility(View.GONE);
		
		holder.sendAttach.setVisibility(View.GONE);
		holder.receiveAttach.setVisibility(View.GONE);
		
		holder.sendAttachGauge.setVisibility(View.GONE);
		holder.receiveAttachGauge.setVisibility(View.GONE);
		
		holder.sendSticker.setVisibility(View.GONE);
		holder.receiveSticker.setVisibility(View.GONE);
		holder.sendError.setVisibility(View.GONE);
		
		holder.sendSticker.setVisibility(View.GONE);
		holder.receiveSticker.setVisibility(View.GONE);
		
		holder.sendVideoCall.setVisibility(View.GONE);
		holder.receiveVideoCall.setVisibility(View.GONE);
		
		final Msg msg = getItem(position);

		// A null item leaves the row with every part hidden.
		if (msg == null) {
			return row;
		}
		
		// remaining share of the availability window, in percent (one step per 864 seconds)
		int timeRate = 100 - Math.round((System.currentTimeMillis() - msg.sendTime) / 864000L);
		// For "V" messages the text has the form video|image and is split at the first "|". For
		// example, "clip.mp4|thumb.jpg" gives video "clip.mp4" and image "thumb.jpg". If there is
		// no "|", substring(0, -1) throws StringIndexOutOfBoundsException.
		msg.image = msg.message;
		if (msg.msgType.equals("V")) {
			msg.image = msg.message.substring(msg.message.indexOf("|") + 1);
			msg.video = msg.message.substring(0, msg.message.indexOf("|"));
		}
		// Placeholder drawn once the attachment has expired, with a separate drawable for video.
		int defaultImageResId = R.drawable.a005_001_chat_gs08;
		if (msg.msgType.equals("V")) {
			defaultImageResId = R.drawable.a005_001_chat_gs11;
		}

		if (msg.type == Msg.TYPE_SEND) {
			holder.send.setVisibility(View.VISIBLE);

			if (msg.msgType.equals("I") || msg.msgType.equals("V")) {
				holder.sendAttach.setVisibility(View.VISIBLE);
				holder.sendMsg.setVisibility(View.GONE);
				
				holder.sendAttachGauge.setVisibility(View.VISIBLE);
				// Six hours after sending, 21,600,000 / 864,000 = 25, so timeRate is 75 and the
				// real thumbnail loads. At 24 hours it reaches 0 and the placeholder is used.
				if(timeRate > AVAILABLE_TIME_RATES){
					TomsManager.getImageManager().getMsgThumb(TomsManager.me.email, msg.image, holder.sendAttach, imageWidth, 0, TomsUtil.getDimenPixel(context, R.dimen.pixel_9)); 
				}else{
					holder.sendAttach.setImageBitmap(TomsManager.getImageManager().get(defaultImageResId, imageWidth, imageWidth, TomsUtil.getDimenPixel(context, R.dimen.pixel_9)));
					// The tag records the placeholder's resource id as a string.
					holder.sendAttach.setTag(Integer.toString(defaultImageResId));
				}
				holder.sendAttachGauge.setProgress(timeRate);
				holder.sendAttach.setOnClickListener(new AttachClickListener(msg));

			} 
			else if(msg.msgType.equals("S")){
				holder.sendSticker.setVisibility(View.VISIBLE);
				holder.sendMsg.setVisibility(View.GONE);
				
				TomsManager.getImageManager().getMsgSticker(msg.image, holder.sendSticker);
				
			}else if(msg.msgType.equals("VC")){
				holder.sendVideoCall.setVisibility(View.VISIBLE);
				holder.sendMsg.setVisibility(View.GONE);
				// Selected state marks successful calls. For those, the message holds the call
				// duration as a number, and Long.parseLong throws NumberFormatException on any
				// other text.
				holder.sendVideoCall.setSelected(msg.result == Msg.RESULT_SUCCEED);
				if(msg.result == Msg.RESULT_SUCCEED){
					holder.sendVideoCall.setText(TomsUtil.getString(R.string.chat_videocall_succeed, TomsUtil.getDurationString(Long.parseLong(msg.message))));
				}else if(msg.result == Msg.RESULT_FAILED){
					holder.sendVideoCall.setText(R.string.chat_videocall_failed);
				}
			}
			else {
				holder.sendMsg.setVisibility(View.VISIBLE);
				holder.sendMsg.setText(msg.message);
				holder.sendMsg.setMovementMethod(LinkMovementMethod.getInstance());
				// Clears any attachment bitmap left over from a recycled row.
				holder.sendAttach.setImageBitmap(null);
			}
			holder.sendTime.setText(TomsUtil.formatTime("a h:mm", msg.sendTime));
			
			// Only sent messages can set the unread position.
			if(msg.read == false){
				unreadMsgPosition = position;
			}
		} else if (msg.type == Msg.TYPE_RECEIVE) {
			holder.receive.setVisibility(View.VISIBLE);
			if (msg.msgType.equals("I") || msg.msgType.equals("V")) {
				holder.receiveAttach.setVisibility(View.VISIBLE);
				holder.receiveMsg.setVisibility(View.GONE);
				
				holder.receiveAttachGauge.setVisibility(View.VISIBLE);
				
				if(timeRate > AVAILABLE_TIME_RATES){
					TomsManager.getImageManager().getMsgThumb(msg.sender.email, msg.image, holder.receiveAttach, imageWidth, 0, TomsUtil.getDimenPixel(context, R.dimen.pixel_9));
				}else{
					holder.receiveAttach.setImageBitmap(TomsManager.getImageManager().get(defaultImageResId, imageWidth, imageWidth, TomsUtil.getDimenPixel(context, R.dimen.pixel_9)));
					holder.receiveAttach.setTag(Integer.toString(defaultImageResId));
				}
				holder.receiveAttachGauge.setProgress(timeRate);
				holder.receiveAttach.setOnClickListener(new AttachClickListener(msg));
			}else if(msg.msgType.equals("S")){
				holder.receiveSticker.setVisibility(View.VISIBLE);
				holder.receiveMsg.setVisibility(View.GONE);
				
				TomsManager.getImageManager().getMsgSticker(msg.image, holder.receiveSticker);
			}else if(msg.msgType.equals("VC")){
				holder.receiveVideoCall.setVisibility(View.VISIBLE);
				holder.receiveMsg.setVisibility(View.GONE);
				holder.receiveVideoCall.setSelected(msg.result == Msg.RESULT_SUCCEED);
				if(msg.result == Msg.RESULT_SUCCEED){
					holder.receiveVideoCall.setText(TomsUtil.getString(R.string.chat_videocall_succeed, TomsUtil.getDurationString(Long.parseLong(msg.message))));
				}else if(msg.result == Msg.RESULT_FAILED){
					holder.receiveVideoCall.setText(R.string.chat_videocall_missed);
				}
			}
			else {
				holder.receiveMsg.setVisibility(View.VISIBLE);
				holder.receiveMsg.setText(msg.message);
				
				holder.receiveMsg.setMovementMethod(LinkMovementMethod.getInstance());
				holder.receiveAttach.setImageBitmap(null);
			}
			
			holder.receiveTime.setText(TomsUtil.formatTime("a h:mm", msg.sendTime));
			// findViewById returns null when the inflated layout has no such view, and the first
			// constructor accepts any layout.
			if(holder.receivePhoto != null){
				holder.receivePhoto.setOnClickListener(new PhotoClickListener(msg.sender));
				// The photo is requested only when the view shows nothing yet, so a recycled row
				// keeps the drawable it already has.
				if (holder.receivePhoto.getDrawable() == null) {
					loadPhoto(msg.sender, holder.receivePhoto);
				}
			}
			
		} else if(msg.type == Msg.TYPE_NOTI){
			holder.unread.setVisibility(View.VISIBLE);
			
		} else if(msg.type == Msg.TYPE_CALL_MISSED){
			holder.missedCall.setVisibility(View.VISIBLE);
			holder.missedCall.setText(TomsUtil.getString(R.string.chat_msg_missed_call, TomsUtil.formatTime("yyyy.M.d. a H:mm", msg.sendTime)));
			
		} else if (msg.type == Msg.TYPE_ERROR){
			holder.sendError.setVisibility(View.VISIBLE);
			holder.sendError.setText(msg.message);
		}
		
		// The unread marker goes on the final row when any unread sent message has been bound
		// since the last reset.
		if(position + 1 == getCount() && unreadMsgPosition > -1){
			holder.unread.setVisibility(View.VISIBLE);
		}
		
		// A date header appears on the first row and on every row whose calendar day differs from
		// the row above. Days are compared as yyyyMMdd strings.
		if(position == 0 || !TomsUtil.formatTime("yyyyMMdd", msg.sendTime).equals( TomsUtil.formatTime("yyyyMMdd", getItem(position -1).sendTime) )){
			holder.date.setVisibility(View.VISIBLE);
			holder.date.setText(TomsUtil.formatTime(TomsUtil.getString(R.string.chat_msg_date_format), msg.sendTime));
		}
		// Both arrows are shown only for "T" messages. Only one of the send and receive containers
		// is visible in any row.
		if(msg.msgType.equals("T")){
			holder.sendArrow.setVisibility(View.VISIBLE);
			holder.receiveArrow.setVisibility(View.VISIBLE);
		}
		else{
			holder.sendArrow.setVisibility(View.GONE);
			holder.receiveArrow.setVisibility(View.GONE);
		}
		
		// Tightens spacing between consecutive messages of the same type. Rows at position 0 and 1
		// always take the 10-unit top margin.
		if(position > 1 && getItem(position-1).type == msg.type){
			((LinearLayout.LayoutParams)holder.send.getLayoutParams()).setMargins(0, 0, 0, 0);
			((LinearLayout.LayoutParams)holder.receive.getLayoutParams()).setMargins(0, 0, 0, 0);
		}
		else{
			((LinearLayout.LayoutParams)holder.send.getLayoutParams()).setMargins(0, TomsUtil.getDimenPixel(context, R.dimen.pixel_10), 0, 0);
			((LinearLayout.LayoutParams)holder.receive.getLayoutParams()).setMargins(0, TomsUtil.getDimenPixel(context, R.dimen.pixel_10), 0, 0);
		}
		
		return row;
	}
	
	/**
	 * Loads the sender's profile thumbnail at THUMB_PX_SIZE, or clears the view when the member
	 * has no photo.
	 */
	private void loadPhoto(TomsMember member, PhotoView photoView) {
		String photo = member.photo;
		if (!TomsUtil.isNullOrEmpty(photo)) {
			imgManager.getProfileThumb(member.email, photo, photoView, THUMB_PX_SIZE);
		} else {
			photoView.setImageDrawable(null);
		}
	}
	
	private class AdapterViewHolder{
		PhotoView receivePhoto;
		TextView sendMsg;
		TextView receiveMsg;
		PhotoView sendAttach;
		PhotoView receiveAttach;
		PhotoView sendSticker;
		PhotoView receiveSticker;
		TextView sendTime;
		TextView receiveTime;
		TextView sendVideoCall;
		TextView receiveVideoCall;
		CenteredButton unread;
		TextView missedCall;
		RelativeLayout send;
		RelativeLayout receive;
		TextView date;
		ProgressBar sendAttachGauge;
		ProgressBar receiveAttachGauge;
		ImageView sendArrow;
		ImageView receiveArrow;
		TextView sendError;
	}
	

	/**
	 * Every call clears the unread position so it is rebuilt during the next binding pass. It then
	 * jumps to the last row, so add and setMsgs always scroll to the bottom.
	 */
	@Override
	public void notifyDataSetChanged() {
		log(".notifyDataSetChanged");
		unreadMsgPosition = -1;
		super.notifyDataSetChanged();
		if (list != null){
			list.setSelection(getCount() - 1);
		}
	}	
	
	/**
	 * Replaces the whole backing list in place and then refreshes.
	 */
	public void setMsgs(List<Msg> msg){
		unreadMsgPosition = -1;
		items.clear();
		items.addAll(msg);
		notifyDataSetChanged();
	}
	
	@Override
	public void add(Msg msg){
		super.add(msg);
		notifyDataSetChanged();
	}
	
	public void setListView(ListView list) {
		this.list = list;
	}
	
	/**
	 * The host activity must be Main, or the cast in onClick throws ClassCastException.
	 */
	private class PhotoClickListener implements View.OnClickListener {

		TomsMember member;
		
		public PhotoClickListener(TomsMember member) {
			this.member = member;
		}
		
		@Override
		public void onClick(View v) {

			Bundle b = new Bundle();
			b.putString("email", member.email);
			((Main)context).goFragment(Profile.class, b);
		}
	}
	
	
	/**
	 * Opens the attachment viewer. timeRate is recomputed at click time, so an attachment that
	 * expired after its row was bound no longer opens.
	 */
	private class AttachClickListener implements View.OnClickListener {

		Msg msg;
		
		public AttachClickListener(Msg msg) {
			this.msg = msg;
		}
		
		@Override
		public void onClick(View v) {
			int timeRate = 100 - Math.round((System.currentTimeMillis() - msg.sendTime) / 864000L);
			if(timeRate > AVAILABLE_TIME_RATES){
				Bundle b = new Bundle();

				// Videos pass the video part of the split message; images pass the whole message.
				if (msg.msgType.equals("V")) {
					b.putString("image", msg.video);
				} else {
					b.putString("image", msg.message);
				}
				b.putString("type", msg.msgType);
				// Sent messages carry no sender, so one is created from the current user's email.
				// It is stored on the message, so later clicks reuse it.
				if (msg.sender == null) {
					msg.sender = new TomsMember(TomsManager.me.email);
				}

				b.putParcelable("member", msg.sender);
				((Main)context).goFragment(MsgAttachView.class, b);
			}
		}
	}
}
