/*
 * Provides a preference row with three donation buttons that start in-app purchases through the
 * application's billing service. onCreateView tags each button with an item id and sets this
 * object as the shared click listener, and onClick reads the tag back as the item to buy. The
 * hosting activity must be set through setParentAcivity before any button is clicked, because
 * onClick uses it to reach the application and to run the purchase flow.
 */
package com.ixnovex.onlinedocumentviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.utils.IAPHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.Preference;

public class DonatePreference extends Preference implements View.OnClickListener {
	private Activity mActivity;
	
	public DonatePreference(Context context) {
		super(context);
	}

	public DonatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DonatePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setParentAcivity(Activity activity) {
		mActivity = activity;
	}	

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater li = 
			(LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);  
		View donatePrefItem = li.inflate(R.layout.donate_pref_item, null);
		
		// The tag doubles as the in-app item id passed to the purchase and as the analytics path.
		donatePrefItem.findViewById(R.id.btn_donate_099).setTag("donate_099");
		donatePrefItem.findViewById(R.id.btn_donate_099).setOnClickListener(this);    
		
		donatePrefItem.findViewById(R.id.btn_donate_249).setTag("donate_249");
		donatePrefItem.findViewById(R.id.btn_donate_249).setOnClickListener(this);    
		
		donatePrefItem.findViewById(R.id.btn_donate_499).setTag("donate_499");
		donatePrefItem.findViewById(R.id.btn_donate_499).setOnClickListener(this);   
		
		
		return donatePrefItem;
	}

	@Override
	public void onClick(View view) {
		((MyApplication) mActivity.getApplication())
			.getInAppBillingService().doBuyInAppItem(mActivity,
					IAPHelper.IAP_DONATE_RC_CODE, (String)view.getTag());
		// Logged after the purchase flow is started, for example as /Donate/donate_099.
		EasyTracker.getTracker().sendView("/Donate/" + view.getTag() );
	}

}
