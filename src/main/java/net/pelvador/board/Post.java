/*
 * Models a board post. fromData fills the fields from a JSON object with two-letter keys, and the
 * Parcelable methods copy the same fields in a fixed order. A post that has a CI key is a child:
 * its id comes from CI, and its CL array is parsed recursively into children. The static fromHtml
 * helpers render content through an image getter that can add a PhotoView for each image to a
 * target view. filterHtml turns stored HTML into plain text.
 */
package net.pelvador.board;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends TomsObject implements Parcelable {

	public long id;
	public long parentId;
	public long parentPostId;
	public long groupId;
	public String groupPosition = "";
	public TomsMember member = new TomsMember();
	public String title;
	public String content;
	public long postDate;
	public String status = "";
	public String type = "";
	public int likeCount;
	public int viewCount;
	public int childCount;
	public String thumb;
	public boolean liked = false;
	public boolean attached = false;
	public ArrayList<Post> children = new ArrayList<Post>();

	public Post() {
	}
	
	public Post(long id) {
		this.id = id;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	public Post(Parcel in) {
		id = in.readLong();
		parentId = in.readLong();
		parentPostId = in.readLong();
		groupId = in.readLong();
		groupPosition = in.readString();
		member = in.readParcelable(TomsMember.class.getClassLoader());
		title = in.readString();
		content = in.readString();
		postDate = in.readLong();
		status = in.readString();
		type = in.readString();
		likeCount = in.readInt();
		viewCount = in.readInt();
		childCount = in.readInt();
		liked = in.readInt() == 1;
		attached = in.readInt() == 1;
		children = in.readArrayList(Post.class.getClassLoader());
		thumb = in.readString();
	}

	public boolean isNew() {
		// now holds the moment 24 hours ago, so a post counts as new when it was posted within the
		// last day; for example, a post from 23 hours ago gives a positive difference.
		long now = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
		return postDate - now > 0;
	}

	public void fromData(JSONObject data) {
		try {
			if (data.has("PI")) id = data.getLong("PI");
			if (data.has("PP")) parentId = data.getLong("PP");
			if (data.has("GI")) groupId = data.getLong("GI"); // group
			if (data.has("GP")) groupPosition = nn(data.getString("GP")); // groupposition
			if (data.has("TT")) title = data.getString("TT"); // title
			if (data.has("CT")) content = data.getString("CT"); // content
			// PT arrives in seconds and is scaled to milliseconds so isNew can compare it with
			// System.currentTimeMillis.
			if (data.has("PT")) postDate = data.getLong("PT") * 1000;
			if (data.has("TP")) type = data.getString("TP");
			// NF and SF both overwrite type, so SF wins when both are present: NF=Y with SF=N ends
			// with an empty type, and either key replaces any TP value.
			if (data.has("NF")) type = (data.getString("NF").equals("Y") ? "N" : ""); // newsflag
			if (data.has("SF")) type = (data.getString("SF").equals("Y") ? "S" : ""); // secretflag
			if (data.has("PS")) status = data.getString("PS");
			if (data.has("AT")) attached = (data.getInt("AT") == 1); // attachment
			if (data.has("LC")) likeCount = data.getInt("LC"); // likecount
			if (data.has("VC")) viewCount = data.getInt("VC"); // viewcount
			if (data.has("CC")) childCount = data.getInt("CC"); // childcount
			if (data.has("EM")) member.email = data.getString("EM"); // email
			if (data.has("NN")) member.nickname = data.getString("NN"); // nickname
			if (data.has("PF")) member.photo = data.getString("PF"); // photo
			if (data.has("LF")) liked = (data.getInt("LF") == 1); // like flag
			if (data.has("AI")) thumb = data.getString("AI"); // attached image
			
			// For a child, CI replaces the id read from PI, and PI is kept as parentPostId
			// instead. parentId is reset to 0 unless PC is present.
			if (data.has("CI")) { // child post
				id = data.getLong("CI");
				parentId = 0;
				if (data.has("PI")) parentPostId = data.getLong("PI");
				if (data.has("PC")) parentId = data.getLong("PC");
				if (data.has("CL")) { // children
					JSONArray jsonChildren = data.getJSONArray("CL");
					for (int i = 0; i < jsonChildren.length(); i++) {
						Post child = new Post();
						child.fromData(jsonChildren.getJSONObject(i));
						children.add(child);
					}
				}
			}
			
			type = nn(type);
			status = nn(status);
		} catch (JSONException e) {
			// A failing key stops the parse, so fields read before it keep their new values and
			// the rest keep their old ones.
			log(".fromData : ", e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeLong(parentId);
		out.writeLong(parentPostId);
		out.writeLong(groupId);
		out.writeString(groupPosition);
		out.writeParcelable(member, flags);
		out.writeString(title);
		out.writeString(content);
		out.writeLong(postDate);
		out.writeString(status);
		out.writeString(type);
		out.writeInt(likeCount);
		out.writeInt(viewCount);
		out.writeInt(childCount);
		out.writeInt(liked ? 1 : 0);
		out.writeInt(attached ? 1 : 0);
		out.writeList(children);
		out.writeString(thumb);
	}

	public static final Creator<Post> CREATOR = new Creator<Post>() {
		public Post createFromParcel(Parcel parcel) {
			return new Post(parcel);
		}

		public Post[] newArray(int size) {
			return new Post[size];
		}
	};

	/**
	 * Shared by both fromHtml overloads and read by imageGetter during parsing, so each call sets
	 * it before Html.fromHtml runs.
	 */
	private static ViewGroup igTarget;

	private static Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String url) {
			Context ctx = TomsManager.getContext();
			if (!TomsUtil.isNullOrEmpty(url)) {
				TomsLog.log(".getDrawable : " + url);
				// With a target, each image URL adds a full-width PhotoView with a bottom margin
				// and starts loading the image into it; without a target, nothing is added.
				if (igTarget != null) {
					ctx = igTarget.getContext();
					PhotoView pv = new PhotoView(igTarget.getContext());
					pv.setBackgroundResource(R.drawable.blank);
					pv.setAdjustViewBounds(true);
					pv.setShowProgress(true);
					igTarget.addView(pv);
					// The cast relies on addView giving the PhotoView LinearLayout parameters,
					// which holds when the target is a LinearLayout.
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pv.getLayoutParams();
					layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
					layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					layoutParams.setMargins(0, 0, 0, TomsUtil.getDimenPixel(ctx, R.dimen.pixel_10));
					TomsManager.getImageManager().get(url, pv, 0, 0);
				}
			}
			// A blank drawable always stands in within the Spanned text, so images appear only
			// through the added views.
			return ctx.getResources().getDrawable(R.drawable.blank);
		}
	};

	public static Spanned fromHtml(String html) {
		igTarget = null;
		// Newlines become <br/> because Html.fromHtml collapses plain line breaks.
		return Html.fromHtml(html.replaceAll("\\n", "<br/>"), imageGetter, null);
	}

	public static Spanned fromHtml(String html, ViewGroup target) {
		html = html.replaceAll("\\n", "<br/>");
		igTarget = target;
		return Html.fromHtml(html, imageGetter, null);
	}

	public static String filterHtml(String html) {
		if (html == null)
			html = "";
		html = html.replaceAll("\0", "");

		// decode repeatedly until the text no longer changes
		String last = "";
		// Decoding stops after at most 10000 rounds. For example, a%2520b becomes a%20b, then a b,
		// and the third round equals last and stops. Plus signs are first escaped to %2b so they
		// survive as plus signs instead of becoming spaces. A malformed percent sequence throws
		// and ends the loop with the last good text.
		for (int i = 0; i < 10000; i++) {
			try {
				html = URLDecoder.decode(html.replaceAll("\\+", "%2b"));
			} catch (Exception e) {
				break;
			}
			try {
				if (html.equals(last)) break;
				last = html;
			} catch (Exception e) {
				break;
			}
		}

		// The trailing ? makes the semicolon optional, so both &#40 and &#40; become (. Because
		// &amp; is replaced last, &amp;lt; ends as &lt; rather than <.
		html = html.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
				.replaceAll("&#40;?", "(").replaceAll("&#41;?", ")").replaceAll("&#35;?", "#")
				.replaceAll("&#38;?", "&").replaceAll("&nbsp;", " ").replaceAll("&#39;", "'").replaceAll("&amp;", "&");

		// An img tag that is directly followed by a br tag is removed together with that br; every
		// other br becomes a newline.
		html = html.replaceAll("(?i)<img.+?><br.*?>", "");
		html = html.replaceAll("(?i)<br>", "\n");
		html = html.replaceAll("(?i)<br\\s*/>", "\n");

		// The matcher keeps scanning the text as it stood before the loop. Each tag name it finds
		// is quoted and removed in every opening or closing form from html; for example, <b>x</b>
		// yields the name b and leaves x.
		Pattern p = Pattern.compile("</*([^<>\\s/]+)[^<>]*>");
		Matcher m = p.matcher(html);
		while (m.find()) {
			String tag = Pattern.quote(m.group(1));
			html = html.replaceAll("(?i)<" + tag + "[^<>]*>", "");
			html = html.replaceAll("(?i)<\\/" + tag + "\\s*>", "");
			html = html.replaceAll("(?i)</*" + tag + "[^<>]*>", "");
		}

		// Drops leftover fragments such as >"> from the start of the text.
		html = html.replaceAll("^>[\"']+>", "");
		html = html.replaceAll("^\">", "");

		return html;
	}
}
