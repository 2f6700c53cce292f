/*
 * Shows the final winner of the ideal-type match, lets the user restart, quit, message the winner
 * or open the full ranking, and reports the winner to the server. onCreateView reads the winner
 * from the "member" argument, loads the winner's profile image and gives all four buttons one
 * shared click listener. It then tiles the parent IdealMatch's bitmap behind the ranking area and
 * sends the winner report. Both server requests reply to the same Handler, and a failed winner
 * report is sent one more time. Without a "member" argument the fragment finishes at once.
 */
package net.pelvador.act.entertainments;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFragment;

/**
 * 이상형 월드컵 최종 우승자
 */
public class IdealMatchWinner extends TomsFragment {

	private TomsMember winner;	// 최종 우승자
	private PhotoView photo;	// 우승후보 대표사진
	private ImageButton restart, quit, contact;	// 버튼
	private FrameLayout ranking;	// 랭킹 배경
	private ImageView more;		// 랭킹 더보기 버튼
	/**
	 * Set before the retry, so a failing winner report is resent at most once rather than on every
	 * error reply.
	 */
	private boolean winnerResent;	// 우승자 정보 재전송 여부
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup save) {
		View v = inflater.inflate(R.layout.ideal_match_winner, save, true);
		
		Bundle b = getArguments();
		// Every view lookup and request below needs the winner, so nothing is set up when the
		// argument is absent.
		if (b.containsKey("member")) {
			winner = (TomsMember)b.getParcelable("member");
			photo = (PhotoView)v.findViewById(R.id.ideal_winner_photo);
			restart = (ImageButton)v.findViewById(R.id.ideal_match_restart);
			quit = (ImageButton)v.findViewById(R.id.ideal_match_quit);
			contact = (ImageButton)v.findViewById(R.id.ideal_winner_contact);
			ranking = (FrameLayout)v.findViewById(R.id.ideal_match_ranking);
			more = (ImageView)v.findViewById(R.id.ideal_match_ranking_more);
			
			//우승자 큰이미지 다운로드 및 세팅
			TomsManager.getImageManager().getProfile(winner.email, winner.photo, photo, 0);
			
			restart.setOnClickListener(click);
			quit.setOnClickListener(click);
			contact.setOnClickListener(click);
			more.setOnClickListener(click);
			
			//랭킹 배경
			setBackground();
			
			//우승자 정보 전송
			sendWinner();
		} else {
			finish();
		}
	}
	
	/**
	 * 우승자 정보 전송
	 */
	private void sendWinner() {
		SesData d = new SesData(SesData.REQ_CODE_IDEAL_MATCH_WINNER);
		d.putBodyVal("EM", winner.email);
		d.setHandler(handler);
		TomsManager.sendData(d);
	}
	
	/**
	 * 우승자 쪽지 보내기
	 */
	private void contactWinner() {
		// Only the contact request shows progress; the handler dismisses it on any reply.
		showProgress();
		SesData d = new SesData(SesData.REQ_CODE_IDEAL_MATCH_WINNER_CONTACT);
		d.putBodyVal("EM", winner.email);	// 쪽지 보낼 대상
		d.setHandler(handler);
		TomsManager.sendData(d);
	}
	
	/**
	 * 이상형 월드컵 다시 시작하기
	 */
	private void restart() {
		// A restart needs at least one heart held by the parent IdealMatch; with zero hearts the
		// HeartAlert screen opens instead.
		if (((IdealMatch)parent).HEART_COUNT > 0) {
			((IdealMatch)parent).start();
		} else {
			goFragment(HeartAlert.class);
		}
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.ideal_match_restart:	// 다시하기
				restart();
				break;
			case R.id.ideal_match_quit:		// 그만하기
				activity.goMenu("MemberList");
				break;
			case R.id.ideal_winner_contact:	// 우승자 쪽지
				contactWinner();
				break;
			case R.id.ideal_match_ranking_more:	// 전체 랭킹보기
				goFragment(IdealMatchRanking.class);
				break;
			}
		}
		
	};
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs for every reply, including the winner report, which never showed progress.
			dismissProgress();
			try {
				final SesData s = (SesData)msg.obj;
				if (s.getRT() == 0) {
					switch(msg.what) {
					case SesData.RES_CODE_IDEAL_MATCH_WINNER_CONTACT:	//우승자에게 쪽지 보내기
						// A successful message to the winner closes this screen.
						finish();
						break;
					case SesData.RES_CODE_IDEAL_MATCH_WINNER://우승자 카운트업
						break;
					}
				} else {
					TomsUtil.toastError(context, s.getRT());
					// 우승자 정보 전송 실패 시 재전송
					if (msg.what == SesData.RES_CODE_IDEAL_MATCH_WINNER && !winnerResent) {
						winnerResent = true;
						sendWinner();
					}
				}
			} catch (Exception e) {}
		}
	};
	
	private void setBackground() {
		Bitmap bmp = ((IdealMatch)parent).bitmap;
		// With no bitmap from the parent, the ranking frame keeps its layout background.
		if (bmp != null) {
			BitmapDrawable draw = new BitmapDrawable(activity.getResources(), bmp);
			// Repeating on both axes tiles the bitmap over the whole ranking frame instead of
			// stretching one copy.
			draw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			ranking.setBackgroundDrawable(draw);

		}
	}
}
