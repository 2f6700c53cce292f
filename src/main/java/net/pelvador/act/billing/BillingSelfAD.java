/*
 * Fragment for buying billing item 10. It shows that item's price and calls activity.buy(10) and
 * closes only when the agreement checkbox is ticked. Tapping the policy text opens the policy page
 * with an ACTION_VIEW intent.
 */
package net.pelvador.act.billing;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.obj.TomsFragment;

public class BillingSelfAD extends TomsFragment {
	
	// const
	private final String URL_SELFAD_POLICY = "http://img.company.example/mobile_term/m_operate.html";
	
	// UI references
	private LinearLayout item1;
	private TextView price, policy;
	private CheckBox agree;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.billing_selfad, container, true);

		setTitle(R.string.title_billing_selfad);
		
		this.item1 = (LinearLayout) view.findViewById(R.id.billing_selfad);
		this.agree = (CheckBox) view.findViewById(R.id.billing_selfad_agree);
		this.policy = (TextView) view.findViewById(R.id.billing_selfad_policy);
		this.price = (TextView) view.findViewById(R.id.billing_selfad_price);
		this.price.setText("$"+TomsManager.billingItems.get(10).price);

		this.item1.setOnClickListener(this.click);
		this.policy.setOnClickListener(this.click);
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.billing_selfad :
					// Without the tick, nothing is bought. A toast explains why, and the fragment
					// stays open so the user can agree and tap again.
					if(BillingSelfAD.this.agree.isChecked()) {
						activity.buy(10);
						finish();
					} else {
						BillingSelfAD.this.toast(R.string.err_billing_selfad_agree);
					}
					break;
				case R.id.billing_selfad_policy :
					// The policy tap does not finish the fragment, so the user comes back to the
					// same purchase screen.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_SELFAD_POLICY));
					startActivity(i);
					break;
			}
		}
	};
}
