/*
 * Binds board posts into list rows and reuses each row's child views through a holder stored as
 * the row's tag. Each call first resets the icons and thumbnail a recycled row may still carry
 * from an earlier post. It then styles the row as a notice (type "N") or a normal post, coloured
 * by whether the author's email matches TomsManager.me. Deleted rows show a placeholder title and
 * hide their metadata. The inflater, layout, context, items and getItem come from TomsListAdapter.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.board.Post;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class BoardPostAdapter extends TomsListAdapter<Post> {

	/**
	 * Shared image loader; fills the thumbnail view asynchronously from a thumb path.
	 */
	private ImageManager im = TomsManager.getImageManager();

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups; one holder is
	 * created per inflated row.
	 */
	class AdapterViewHolder {
		TextView title;
		TextView nickname;
		TextView content;
		TextView date;
		ImageView attachIcon;
		ImageView newIcon;
		TextView commentCount;
		TextView viewCount;
		TextView likeCount;

		ImageView re;

		PhotoView image;
	}

	/**
	 * Uses the default board_list_item row layout.
	 */
	public BoardPostAdapter(Context context, List<Post> items) {
		super(context, R.layout.board_list_item, items);
	}

	public BoardPostAdapter(Context context, int layout, List<Post> items) {
		super(context, layout, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterViewHolder holder;

		// Inflates and builds a holder only when there is no recycled row; otherwise the holder is
		// read back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);

			holder = new AdapterViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.post_title);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.post_nickname);
			holder.content = (TextView) convertView
					.findViewById(R.id.post_content);
			holder.date = (TextView) convertView.findViewById(R.id.post_date);
			holder.attachIcon = (ImageView) convertView
					.findViewById(R.id.post_attach);
			holder.newIcon = (ImageView) convertView
					.findViewById(R.id.post_new);
			holder.commentCount = (TextView) convertView
					.findViewById(R.id.post_comment_count);
			holder.viewCount = (TextView) convertView
					.findViewById(R.id.post_view_count);
			holder.likeCount = (TextView) convertView
					.findViewById(R.id.post_like_count);
			holder.re = (ImageView) convertView.findViewById(R.id.post_re);
			holder.image = (PhotoView) convertView
					.findViewById(R.id.post_image);

			convertView.setTag(holder);
		}
		else {
			holder = (AdapterViewHolder) convertView.getTag();
		}

		// Thumbnail width is the display width minus the horizontal padding on both sides; for
		// example 1080 px minus 2 × 30 px gives 1020, so the image is requested at 1020 × 510.
		int width = TomsUtil.getDisplayWidth(context)
				- (TomsUtil.getDimenPixel(context,
						R.dimen.board_list_item_padding_h) * 2);
		Post item = getItem(position);

		// 양식 초기화
		holder.attachIcon.setVisibility(View.GONE);
		// Reset before binding because a recycled row keeps visibility from its previous post;
		// only the non-deleted branch below shows these again.
		holder.newIcon.setVisibility(View.GONE);
		holder.commentCount.setVisibility(View.GONE);
		// Every deleted status ("X", "h") is also hidden, so deleted rows never get a thumbnail.
		boolean deleted = item.status.equals("X") || item.status.equals("h");
		boolean hidden = item.status.equals("D") || item.status.equals("H")
				|| item.status.equals("X") || item.status.equals("h");

		holder.title.setText(item.title);

		// 이미지 썸네일
		if (!TomsUtil.isNullOrEmpty(item.thumb) && item.attached && !hidden
				&& !item.type.equals("N")) {
			// The view height is half the width plus the pixel_15 dimension, so it leaves room
			// beyond the 2:1 image.
			im.get(item.thumb, holder.image, width, width * 1 / 2);
			(holder.image.getLayoutParams()).height = width * 1 / 2
					+ TomsUtil.getDimenPixel(context,
							R.dimen.pixel_15);
		}
		else {
			// 이미지 캔슬
			holder.image.setImageBitmap(null);
			(holder.image.getLayoutParams()).height = 0;
		}

		// 공지 양식
		if (item.type.equals("N")) { // Notice
			if (position == 0) {
				convertView.setBackgroundResource(android.R.color.transparent);
			}
			else {
				// The first notice row has no divider; each later notice row draws one above it.
				convertView
						.setBackgroundResource(R.drawable.bg_divider_1_3c3c3c);
			}
			convertView
					.setPadding(
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_notice_padding_h),
							convertView.getPaddingTop(),
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_notice_padding_h),
							convertView.getPaddingBottom());

			holder.nickname.setBackgroundResource(R.color.bg_featured);
			holder.nickname.setTextColor(context.getResources().getColor(
					R.color.white));
			holder.nickname
					.setPadding(
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_notice_nickname_padding_h),
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_notice_nickname_padding_v),
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_notice_nickname_padding_h),
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_notice_nickname_padding_v));

			holder.title.setTextColor(context.getResources().getColor(
					R.color.white));
			holder.date.setTextColor(context.getResources().getColor(
					R.color.graybd));
			holder.viewCount.setTextColor(context.getResources().getColor(
					R.color.graybd));
		}
		else {
			// 일반 게시글 배경 설정
			if (item.member.email.equals(TomsManager.me.email)) {
				// The current user's own posts get the white box and other users' posts get the
				// tinted one.
				convertView.setBackgroundResource(R.drawable.bg_box_r5_ffffff);
			}
			else {
				convertView.setBackgroundResource(R.drawable.bg_box_r5_e4e2dc);
			}
			convertView
					.setPadding(
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_item_padding_h),
							convertView.getPaddingTop(),
							TomsUtil.getDimenPixel(context,
									R.dimen.board_list_item_padding_h),
							convertView.getPaddingBottom());

			// Undoes the notice styling of nickname, since the same row may earlier have shown a
			// notice.
			holder.nickname.setBackground(null);
			holder.nickname.setTextColor(context.getResources().getColor(
					R.color.txt_featured));
			holder.nickname.setPadding(0, 0, 0, 0);

			holder.title.setTextColor(context.getResources().getColor(
					R.color.gray3c));
			holder.date.setTextColor(context.getResources().getColor(
					R.color.gray64));
			holder.viewCount.setTextColor(context.getResources().getColor(
					R.color.gray64));
		}

		if (deleted) {
			// The deleted row keeps whatever content the nickname and date views hold; their
			// parent is hidden further down instead.
			holder.title.setText(R.string.board_post_deleted_by);
			((LinearLayout) holder.title.getParent()).setGravity(Gravity.CENTER);
		}
		else {
			((LinearLayout) holder.title.getParent())
					.setGravity(Gravity.LEFT);

			// 정상 게시글
			holder.nickname.setText(item.member.nickname);
			holder.content.setText(Post.filterHtml(item.content));
			holder.date.setText(TomsUtil.formatTime("yyyy.MM.dd HH:mm:ss",
					item.postDate));
			holder.commentCount.setText(Integer.toString(item.childCount));
			holder.viewCount.setText(TomsUtil.getString(
					R.string.board_post_view_count,
					Integer.valueOf(item.viewCount)));
			holder.likeCount.setText(Integer.toString(item.likeCount));

			holder.attachIcon.setVisibility(item.attached ? View.VISIBLE
					: View.GONE);
			holder.newIcon.setVisibility(item.isNew() ? View.VISIBLE
					: View.GONE);
			holder.commentCount.setVisibility(View.VISIBLE);
		}

		// Body text shows only for posts that are neither deleted nor notices.
		holder.content.setVisibility((!deleted && !item.type.equals("N")) ? View.VISIBLE
				: View.GONE);
		holder.content.setVisibility((!deleted && !item.type.equals("N")) ? View.VISIBLE
				: View.GONE);
		((View) holder.nickname.getParent()).setVisibility(deleted ? View.GONE
				: View.VISIBLE);

		return convertView;
	}
	
	/**
	 * Replaces the post at index without calling notifyDataSetChanged, so rows already on screen
	 * only change after the list is refreshed.
	 */
	public void setItem(int index, Post item) {
		this.items.set(index, item);
	}

}
