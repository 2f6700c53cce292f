/*
 * Runs a knockout bracket of one-on-one picks between members fetched from the server. The reply's
 * member list is split alternately into members_even and members_odd, so match i is
 * members_even[i] against members_odd[i], shown in two ViewAnimators. Each tap stores the chosen
 * member in temp and shows the next pair. After a round's last pick, addView rebuilds both lists
 * from temp, which halves the field. When one pair remains, the pick goes to parent.setWinner. A
 * background thread preloads each member's first photo into photos1, and setPhoto1 waits on that
 * map; the second and third photos load directly through ImageManager.
 */
package net.pelvador.act.entertainments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.CheckedRelativeLayout;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 이상형 월드컵 1:1매치
 */
public class IdealMatchup extends TomsFragment {
	
	private ViewAnimator matchup_even, matchup_odd;	// 매치 2개
	private ImageButton startMatch;	// 라운드 버튼
	private LayoutInflater inflater;
	private ImageManager im;
	private IdealMatch parent;	// 상위 fragment
	
	private TypedArray badges;	// 라운드 별 이미지
	/**
	 * Index i of this list plays index i of members_odd; the two lists stay the same length, and
	 * addView does nothing when they differ.
	 */
	public ArrayList<TomsMember> members_even = new ArrayList<TomsMember>();	// 서버에서 받은 멤버
	public ArrayList<TomsMember> members_odd = new ArrayList<TomsMember>();		// 서버에서 받은 멤버
	/**
	 * Winners of the current round, in play order; they become the next round's pairs.
	 */
	private ArrayList<TomsMember> temp = new ArrayList<TomsMember>();	// 임시 멤버
	/**
	 * Keyed by email. Access is guarded by locking the map itself, because the preload thread
	 * writes it while the UI thread and the waiting tasks read it.
	 */
	private HashMap<String, Bitmap> photos1 = new HashMap<String, Bitmap>();		// 임시 멤버 대표사진
	/**
	 * Counts pairs shown in this round. Compared with temp's size, it lets only one pick be made
	 * per shown pair.
	 */
	private int matchCount = 0;	// 현재 라운드에서 진행된 매치 수
	private int smallWidth = 0;	// 작은 이미지 한 변 길이
	
	/**
	 * Volatile so that the background loop in setPhoto1 sees the change made by onDestroy and
	 * stops waiting.
	 */
	private volatile boolean detached = false;	// 대표사진 대기 중단용
	
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.ideal_match_start:	// 다음 라운드 번튼
				// addView with matchCount either shows the next pair or, when the round is
				// complete, starts the next round.
				addView(matchCount);
				break;
			default:
				// A pick counts only while this pair has no winner yet and the tapped view still
				// carries a member. This stops a second tap on either side from counting twice.
				if (temp.size() < matchCount && v.getTag() != null) {
					log(".onClick : " + ((View)v.getParent()).getId());
					// Clearing the tags of both current children keeps the outgoing pair from
					// being picked again while it slides out.
					temp.add((TomsMember)v.getTag());	// 이긴 멤버는 임시 어레이에 저장
					//창 밖으로 빠져나갈 남자
					((ViewGroup)matchup_even.getChildAt(matchup_even.getChildCount()-1)).setTag(null);
					((ViewGroup)matchup_odd.getChildAt(matchup_odd.getChildCount()-1)).setTag(null);
					// One pair left means this was the final; temp now holds just the pick made
					// above.
					if (members_even.size() == 1) {
						parent.setWinner(temp.get(0));
					} else {
						//animator의 이동 전 뷰
						((CheckedRelativeLayout)v).setChecked(true);
						// Showing the next pair, or starting the next round after the last pick,
						// happens right after each pick.
						addView(matchCount);
					}
					
				}
				
			}
			
		}
	};
	
	private View.OnTouchListener touch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			log(".onTouch");
			// While both current children hold focus, the touch is consumed and no click follows.
			if (matchup_even.getCurrentView().hasFocus() &&
				matchup_odd.getCurrentView().hasFocus())
				return true;
			
			// On press, the touched side is brought to the front and an overlay is shown on the
			// opposite side's current view.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (((View)v.getParent()).getId() == R.id.ideal_list_0) {
					matchup_even.bringToFront();
					matchup_odd.getCurrentView().findViewById(R.id.ideal_overlay).setVisibility(View.VISIBLE);
				} else {
					matchup_odd.bringToFront();
					matchup_even.getCurrentView().findViewById(R.id.ideal_overlay).setVisibility(View.VISIBLE);
				}
			}
			// Returning false lets the click listener still receive the tap.
			return false;
		}
	};
	
	private Animation.AnimationListener animated = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation a) {
		}

		@Override
		public void onAnimationEnd(Animation a) {
			// New children are added disabled (see addChildView), so the last child on each side
			// becomes tappable only once its slide-in finishes.
			View p1 = matchup_even.getChildAt(matchup_even.getChildCount()-1);
			View p2 = matchup_odd.getChildAt(matchup_odd.getChildCount()-1);
			p1.setEnabled(true);
			p2.setEnabled(true);
		}

		@Override
		public void onAnimationRepeat(Animation a) {

		}
	};
	
	private Animation.AnimationListener animated2 = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation a) {
			// The round badge is shown only while its fade runs and hidden when it ends.
			startMatch.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation a) {
			startMatch.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation a) {

		}
	};
	

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup save) {
		View v = inflater.inflate(R.layout.ideal_matchup, save, true);
		
		// Four small photos fit across the screen after the margin. For example, a 720-pixel
		// display with a 40-pixel margin gives 680 / 4 = 170 pixels; integer division drops any
		// remainder.
		smallWidth = (TomsUtil.getDisplayWidth(context) - TomsUtil.getDimenPixel(context, R.dimen.pixel_39))/4;	//- 여백크기
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		im = TomsManager.getImageManager();
		parent = (IdealMatch)super.parent;
		// Badge images are indexed by round size (see fadeoutBadge) and released in onDestroy.
		badges = context.getResources().obtainTypedArray(R.array.ideal_match_badges);
		matchup_even = (ViewAnimator)v.findViewById(R.id.ideal_list_0);
		matchup_odd = (ViewAnimator)v.findViewById(R.id.ideal_list_1);
		startMatch = (ImageButton)v.findViewById(R.id.ideal_match_start);
		
		Animation slide_in = AnimationUtils.loadAnimation(context, R.anim.ideal_match_in_even);
		Animation slide_in2 = AnimationUtils.loadAnimation(context, R.anim.ideal_match_in_odd);
		// Both animators share one out-animation; each side has its own in-animation, and both
		// in-animations re-enable the new children.
		final Animation slide_out = AnimationUtils.loadAnimation(context, R.anim.ideal_match_out);
		slide_in.setAnimationListener(animated);
		slide_in2.setAnimationListener(animated);
		matchup_even.setInAnimation(slide_in);
		matchup_even.setOutAnimation(slide_out);
		matchup_odd.setInAnimation(slide_in2);
		matchup_odd.setOutAnimation(slide_out);
		
		reqMembers();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any setPhoto1 task still waiting for a preloaded photo.
		detached = true;
		
		if (badges != null)
			badges.recycle();
		
		if (photos1 != null) {
			// Locked so the preload thread cannot add to the map while the bitmaps are recycled.
			synchronized (photos1) {
				Set<String> keys = photos1.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext())
					photos1.get(it.next()).recycle();
			}
			
			System.gc();
		}
	}
	
	/**
	 * 멤버 정보 받아오기
	 */
	private void reqMembers() {
		showProgress();
		SesData d = new SesData(SesData.REQ_CODE_IDEAL_MATCH);		
		d.setHandler(handler);
		TomsManager.sendData(d);
	}
	
	/**
	 * match-up 뷰 추가하기
	 * @param order
	 */
	private void addView(int order) {
		int size = members_even.size();
		
		// Both lists must be the same length for pairs to line up.
		if (size != members_odd.size()) return;
		if (order < size) {
			addChildView(members_even.get(order), matchup_even, R.layout.ideal_matchup_item_even);
			addChildView(members_odd.get(order), matchup_odd, R.layout.ideal_matchup_item_odd);
			matchCount++;
			// The first child is displayed directly; from the second on, showNext runs the slide
			// animations.
			if (matchup_even.getChildCount() > 1)
				matchup_even.showNext();
			if (matchup_odd.getChildCount() > 1)
				matchup_odd.showNext();
			// Each side keeps full contents only for the incoming and outgoing children. The child
			// two places back stays in the animator but is emptied.
			if (matchup_even.getChildCount() > 2)
				((ViewGroup)matchup_even.getChildAt(matchup_even.getChildCount()-3)).removeAllViews();
			if (matchup_odd.getChildCount() > 2)
				((ViewGroup)matchup_odd.getChildAt(matchup_odd.getChildCount()-3)).removeAllViews();
		} else if (order == size) {
			members_even.clear();
			members_odd.clear();
			for (int i=0; i<temp.size(); i++) {
				// Winners are split alternately again. For example, winners w0..w3 give the pairs
				// (w0, w1) and (w2, w3).
				if (i % 2 == 0)
					members_even.add(temp.get(i));
				else
					members_odd.add(temp.get(i));
			}
			temp.clear();
			matchCount = 0;
			
			fadeoutBadge();
			addView(0);
		}
	}
	
	/**
	 * ViewAnimator에 들어갈 child 추가
	 * @param m			추가할 멤버
	 * @param animator	들어갈 ViewAnimator
	 * @param layout	배치 xml
	 */
	private void addChildView(TomsMember m, ViewAnimator animator, int layout) {
		CheckedRelativeLayout child = (CheckedRelativeLayout)inflater.inflate(layout, animator, false);
		PhotoView
		large = (PhotoView)child.findViewById(R.id.ideal_photo1),
		small1 = (PhotoView)child.findViewById(R.id.ideal_photo2),
		small2 = (PhotoView)child.findViewById(R.id.ideal_photo3);
		CheckedTextView
		name = (CheckedTextView)child.findViewById(R.id.ideal_name),
		age = (CheckedTextView)child.findViewById(R.id.ideal_age),
		weight = (CheckedTextView)child.findViewById(R.id.ideal_weight),
		height = (CheckedTextView)child.findViewById(R.id.ideal_height),
		body = (CheckedTextView)child.findViewById(R.id.ideal_body);
		
		// The small photos are made square by setting their height to the computed width.
		small1.getLayoutParams().height = smallWidth;
		small2.getLayoutParams().height = smallWidth;
		
		// 사진들
		setPhoto1(m.email, large);
		// Photos at indexes 1 and 2 must exist. Index 0 is the large photo, which is preloaded
		// into photos1.
		im.getProfile(m.email, m.photos.get(1), small1, 0);
		im.getProfile(m.email, m.photos.get(2), small2, 0);

		// 기본정보
		name.setText(m.nickname);
		// The age string is matched to an Age enum constant by adding a leading underscore. A
		// value with no matching constant makes valueOf throw.
		setProfileInfo(TomsUtil.isNullOrEmpty(m.age)? "" : TomsSettings.Age.valueOf("_"+m.age).print(), age);
		// Weight is rounded before the unit is added; for example, 62.6 becomes 63. A zero or
		// negative weight hides the field.
		setProfileInfo(m.weight > 0? Math.round(m.weight) + TomsSettings.WeightUnit.kg.toString() : "", weight);
		setProfileInfo(m.height > 0? Math.round(m.height) + TomsSettings.HeightUnit.cm.toString() : "", height);
		setProfileInfo(m.bodyType!= null? m.bodyType.print() : "", body);
		
		// Any child after the first starts disabled until its slide-in ends.
		if (animator.getChildCount() > 0)
			child.setEnabled(false);
		child.setTag(m);
		child.setOnClickListener(click);
		child.setOnTouchListener(touch);
		animator.addView(child);
	}
	
	private void setProfileInfo(Object o, TextView v) {
		// Null or empty text hides the field rather than showing a blank one.
		if (o != null && !TomsUtil.isNullOrEmpty(o.toString())) {
			v.setText(o.toString());
			v.setVisibility(View.VISIBLE);
		} else
			v.setVisibility(View.GONE);
	}
	
	private void setPhoto1(final String email, final PhotoView v) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// 미리 받아둔 대표사진이 준비될 때까지 대기
				while (getPhoto1(email) == null &&
						!detached);
				
				return null;
			}
			
			public void onPostExecute(Void res) {
				synchronized (photos1) {
					// Sets the photo on the UI thread under the same lock as the writers.
					if (v != null && photos1.size() > 0)
					v.setImageBitmap(photos1.get(email));
				}
			};
		}.execute();
	}
	
	private Bitmap getPhoto1(String email) {
		synchronized (photos1) {
			return photos1.get(email);
		}
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			try {
				switch(msg.what) {
				case SesData.RES_CODE_IDEAL_MATCH:
					SesData s = (SesData)msg.obj;
					if (s.getRT() == 0) {
						// RS is in seconds and is converted to milliseconds, so an RS of 5 becomes
						// 5000.
						parent.started(s.getBodyLong("RS")*1000);	// 시작 시간 ms
						
						JSONArray ja = s.getBodyArray("ML");
						if (ja != null && ja.length() > 0) {
							for (int i=0; i<ja.length(); i++) {
								JSONObject jo = ja.getJSONObject(i);
								TomsMember m = new TomsMember(jo.getString("EM"));
								m.fromData(jo);
								// Even indexes go to one side and odd indexes to the other. Eight
								// members give four pairs: 0 against 1, 2 against 3, and so on.
								if (i%2 == 0)
									members_even.add(m);
								else
									members_odd.add(m);
								
							}
							
							// Preloading starts before the first pair is shown, so its large
							// photos are waiting in setPhoto1 meanwhile.
							preloadPhotos();
							fadeoutBadge();
							// matchCount is still 0 here, so this shows the first pair.
							addView(matchCount);
						}
					} else {
						TomsUtil.toastError(context, s.getRT());
						// On an error reply, heart information is refreshed through the parent and
						// this screen closes.
						parent.reqHeartInfo();
						finish();
					}
					break;
				}
			} catch(Exception e) {
				log(".handler : ", e);
			}
		}
	};
	
	private void preloadPhotos() {
		new Thread() {

			@Override
			public void run() {
				// The thread copies both lists before looping so that later changes by the UI
				// thread do not affect it. Even-side members load first.
				ArrayList<TomsMember> total = new ArrayList<TomsMember>(members_even);
				total.addAll(members_odd);
				
				for (int i=0; i<total.size(); i++) {
					// Each first photo is fetched in turn on this thread and published under the
					// map's lock.
					Bitmap b = im.getProfile(total.get(i).email, total.get(i).photos.get(0), 0);
					synchronized (photos1) {
						photos1.put(total.get(i).email, b);
					}
				}
			}
			
		}.start();
	}
	
	private void fadeoutBadge() {
		Animation fade = AnimationUtils.loadAnimation(context, R.anim.ideal_match_round);
		fade.setAnimationListener(animated2);
		// The badge index comes from the number of players, twice the pair count. 8 pairs gives
		// sqrt(16) = 4, so index 3; 4 pairs gives round(2.83) = 3; 2 pairs gives 2; 1 pair gives
		// round(1.41) = 1, so index 0.
		int ba = (int)Math.round(Math.sqrt(members_even.size()*2));
		startMatch.setImageResource(badges.getResourceId(ba-1, 0));
		startMatch.setAnimation(fade);
	}
}
