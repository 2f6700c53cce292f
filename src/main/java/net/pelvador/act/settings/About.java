/*
 * A settings page that links out to the home page, the help mailbox and three policy pages. It
 * inflates its layout and gives all five views one shared click listener, which branches on the
 * view id. The home page and email cases each start their own system intent and return. The three
 * policy cases only choose a URI and then fall through to one shared step that opens the Terms
 * activity with that URI in a Bundle.
 */
package net.pelvador.act.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.act.account.Terms;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsFragment;

public class About extends TomsFragment {

	public final static String EMAIL_HELP = "help@company.example";
	public final static String URL_HOME = "http://www.company.example";

	/**
	 * These static fields are filled from string resources when the class is first loaded, so the
	 * policy URLs are fixed for the life of the process.
	 */
	public static final String URL_TERMS_OF_USE = TomsUtil.getString(R.string.terms_of_use);
	public static final String URL_PRIVACY_POLICY = TomsUtil.getString(R.string.privacy_policy);
	public static final String URL_LOCATION_POLICY = TomsUtil.getString(R.string.location_policy);

	private TextView homepage;
	private TextView email;
	private Button temsOfUse;
	private Button privacyPolicy;
	private Button gpsAgreement;

	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		// With attachToRoot set to true, inflate returns the container, so the findViewById
		// lookups below search the whole container.
		View v = inflater.inflate(R.layout.settings_about, container, true);
		setTitle(R.string.title_settings_about);

		homepage = (TextView) v.findViewById(R.id.homepage);
		email = (TextView) v.findViewById(R.id.email);

		temsOfUse = (Button) v.findViewById(R.id.terms_of_use);
		privacyPolicy = (Button) v.findViewById(R.id.privacy_policy);
		gpsAgreement = (Button) v.findViewById(R.id.location_privacy);

		homepage.setOnClickListener(click);
		email.setOnClickListener(click);
		temsOfUse.setOnClickListener(click);
		privacyPolicy.setOnClickListener(click);
		gpsAgreement.setOnClickListener(click);
	}

	private View.OnClickListener click = new View.OnClickListener() {

		public void onClick(View v) {
			Uri uriUrl;
			// The homepage and email branches return early. Every other branch drops through to
			// the Terms launch after the switch.
			switch (v.getId()) {
				case R.id.homepage :
					uriUrl = Uri.parse(URL_HOME);
					Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
					startActivity(intent);
					return;
				case R.id.email :
					Intent email = new Intent(Intent.ACTION_SEND);
					String recipient[] = { EMAIL_HELP };
					email.setType("plain/text");
					email.putExtra(Intent.EXTRA_EMAIL, recipient);
					startActivity(email);
					return;

				case R.id.terms_of_use :
					uriUrl = Uri.parse(URL_TERMS_OF_USE);
					break;
				case R.id.privacy_policy :
					uriUrl = Uri.parse(URL_PRIVACY_POLICY);
					break;
				case R.id.location_privacy :
					uriUrl = Uri.parse(URL_LOCATION_POLICY);
					break;
				// Only the five views wired in onCreateView use this listener. Any other id would
				// still reach the Terms launch, with a null "url" value.
				default :
					uriUrl = null;
					break;
			}

			Bundle b = new Bundle();
			// The chosen URI goes to Terms as a parcelable under the key "url".
			b.putParcelable("url", uriUrl);
			activity.goActivity(Terms.class, b);
		}
	};
}
