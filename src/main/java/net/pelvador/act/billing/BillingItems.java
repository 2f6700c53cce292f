/*
 * Fragment with two grids of items to buy, premium and VIP, each built from a menu resource and
 * priced from TomsManager.billingItems. Premium position p maps to billing index p, and VIP
 * position p maps to index p+5. The price shown, the confirm button text and activity.buy all use
 * that same mapping. A tap opens a confirmation alert whose positive button starts the purchase.
 * When the parent is a GChannelRoom, ChatRoom or StealthMode, a premium overlay is shown and
 * premium taps are ignored.
 */
package net.pelvador.act.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.act.messages.ChatRoom;
import net.pelvador.act.messages.GChannelRoom;
import net.pelvador.act.settings.StealthMode;
import net.pelvador.adpt.MenuAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class BillingItems extends TomsFragment{

	// vars
	private Menu menu1, menu2;

	// UI refs
	private View premiumLayer;
	private GridView premiumList, vipList;
	private PremiumAdapter adapter1;
	private VipAdapter adapter2;
	
	private TomsAlert premiumConfirm, vipConfirm;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.billing_list, container, true);

		setTitle(R.string.title_billing_items);
		
		this.menu1 = MenuAdapter.getMenu(activity, R.menu.billing);
		this.menu2 = MenuAdapter.getMenu(activity, R.menu.billing_vip);
		this.adapter1 = new PremiumAdapter(context, R.layout.billing_premium_item, menu1);
		this.adapter2 = new VipAdapter(context, R.layout.billing_vip_item, menu2);
		
		this.premiumList = (GridView) view.findViewById(R.id.billing_premium);
		this.vipList = (GridView) view.findViewById(R.id.billing_vip);
		this.premiumLayer = (View) view.findViewById(R.id.premium_layer);

		this.premiumList.setAdapter(adapter1);
		this.vipList.setAdapter(adapter2);
		
		this.premiumList.setOnItemClickListener(this.itemClick1);
		this.vipList.setOnItemClickListener(this.itemClick2);
		
		this.premiumConfirm = new TomsAlert(activity, R.layout.billing_premium_confirm);
		this.vipConfirm = new TomsAlert(activity, R.layout.billing_vip_confirm);
		
		// The same three parent types are checked in itemClick1, so the two checks must be kept in
		// step.
		if(parent instanceof GChannelRoom || parent instanceof ChatRoom || parent instanceof StealthMode) {
			this.premiumLayer.setVisibility(View.VISIBLE);
		}
	}

	private AdapterView.OnItemClickListener itemClick1 = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

			// This uses BillingItems.this.parent because the listener's own parent parameter is
			// the grid view.
			if(BillingItems.this.parent instanceof GChannelRoom || BillingItems.this.parent instanceof ChatRoom || BillingItems.this.parent instanceof StealthMode) {
				return;
			}
			
			BillingItems.this.premiumConfirm.setPositiveButtonText(menu1.getItem(position).getTitle()+"  $"+TomsManager.billingItems.get(position).price);
			// The listener is replaced on each tap, so the one shared alert buys the position
			// tapped last.
			BillingItems.this.premiumConfirm.setOnPositiveListener(new View.OnClickListener() {
				public void onClick(View v) {
					BillingItems.this.premiumConfirm.dismiss();
					activity.buy(position);
				}
			});
			BillingItems.this.premiumConfirm.show();
		}
	};

	private AdapterView.OnItemClickListener itemClick2 = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// VIP items start at billing index 5. Position 0 shows the price of item 5 and buys
			// it, and position 2 buys item 7.
			BillingItems.this.vipConfirm.setPositiveButtonText(menu2.getItem(position).getTitle()+"  $"+TomsManager.billingItems.get(position+5).price);
			BillingItems.this.vipConfirm.setOnPositiveListener(new View.OnClickListener() {
				public void onClick(View v) {
					BillingItems.this.vipConfirm.dismiss();
					activity.buy(position+5);
				}
			});
			BillingItems.this.vipConfirm.show();
		}
	};
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The alerts are made in onCreateView, so they can be null if the fragment detaches before
		// its view exists. Dismissing them keeps an open confirmation from staying on screen after
		// the fragment leaves.
		if(this.premiumConfirm!=null) this.premiumConfirm.dismiss();
		if(this.vipConfirm!=null) this.vipConfirm.dismiss();
	}
	
	/**
	 * Fills each premium cell's second text with its price. The position must be a valid
	 * billingItems index.
	 */
	private class PremiumAdapter extends MenuAdapter {

		public PremiumAdapter(Context context, int textViewResourceId, Menu menu) {
			super(context, textViewResourceId, menu);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView) view.findViewById(android.R.id.text2);
			text.setText("$"+TomsManager.billingItems.get(position).price);
			text.setVisibility(View.VISIBLE);
			return view;
		}
	}
	
	/**
	 * Same as PremiumAdapter, but offset by 5 to reach the VIP prices.
	 */
	private class VipAdapter extends MenuAdapter {

		public VipAdapter(Context context, int textViewResourceId, Menu menu) {
			super(context, textViewResourceId, menu);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView) view.findViewById(android.R.id.text2);
			text.setText("$"+TomsManager.billingItems.get(position+5).price);
			text.setVisibility(View.VISIBLE);
			return view;
		}
	}
}
