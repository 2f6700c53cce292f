/*
 * Fragment that offers a single purchase. It shows the price of billing item 11 and calls
 * activity.buy(11) when the item row is tapped, then closes.
 */
package net.pelvador.act.billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.obj.TomsFragment;

public class BillingGFence extends TomsFragment {
	
	// UI references
	private LinearLayout item1;
	private TextView price1;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.billing_gfence, container, true);

		setTitle(R.string.title_billing_gfence);
		
		this.item1 = (LinearLayout) view.findViewById(R.id.billing_item_1);

		this.price1 = (TextView) view.findViewById(R.id.billing_item_price);
		// Index 11 must exist in billingItems or this throws. The same index is passed to buy, so
		// the price shown matches the item bought.
		this.price1.setText("$"+TomsManager.billingItems.get(11).price);

		this.item1.setVisibility(View.VISIBLE);
		
		this.item1.setOnClickListener(this.click);
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId()==R.id.billing_item_1) {
				activity.buy(11);
			}
			// Only the item row has this listener, so the fragment closes right after the purchase
			// starts.
			finish();
		}
	};
	

}
