/*
 * Runs the subscription purchase screen: it shows two plan radio buttons, starts an in-app billing
 * purchase for the checked plan and reacts to billing callbacks. At creation the billing service
 * is bound and asked whether billing is supported. Plan prices come from the shared plan map in
 * SharedResources, or from SubscriptionPlanPricingTask when that map is not yet cached. When a
 * purchase completes, the observer updates the shared AccountInfo, stores the receipt in a field
 * and starts SavePurchaseReceiptWebTask to send it to the server. The result dialog is shown only
 * after that save finishes. Both tasks share the pd progress dialog field.
 */
package com.brivitix.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivitix.android.SharedResources;
import com.brivitix.android.billing.BillingService;
import com.brivitix.android.billing.Consts;
import com.brivitix.android.billing.PurchaseObserver;
import com.brivitix.android.billing.ResponseHandler;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.billing.SubscriptionProvider;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PVXAnalyticsEvent;
import com.brivitix.network.webutils.DidiomWebServiceException;
import com.brivitix.network.webutils.WebService;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.Locale;
import java.util.Map;

public class PurchaseActivity extends BaseActivity {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; ids 1 and 2 get the
	 * warning dialog with a help link, and ids 3 to 5 get the single-OK dialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_PURCHASE_SUCCESS = 3;
	private static final int DIALOG_PURCHASE_CANCELED = 4;
	private static final int DIALOG_PURCHASE_REFUNDED = 5;
    private static final String TAG = "Exclaim PurchaseActivity";

    /**
     * The purchase observer.  It notifies the UI when purchase events
     * happen.
     */
    private ExclaimPurchaseObserver mExclaimPurchaseObserver;

    /**
     * The Google Play Billing Service.  We use this to initiate purchases.
     */
    private BillingService mBillingService;

    /**
     * An {@link Handler} used for posting messages to the UI thread.
     */
    private Handler mHandler;

    /**
     * The button that initiates a purchase request.
     */
    private Button mBuyButton;
    
    private boolean toShowFreeProduct=false;
    
    /**
     * Product id read from the checked radio button when Buy is clicked; it is null if neither
     * button is checked.
     */
    private String mSku;
    /**
     * Set by the observer on PURCHASED before the save task starts, and read by that task's
     * background thread when it sends the receipt.
     */
    private String receipt;
    private RadioButton rbIntroMonthly;
    private RadioButton rbYear;
    /**
     * Shared by both web tasks: before() assigns a new ProgressDialog here and after() dismisses
     * it.
     */
    private ProgressDialog pd;
	
	/**
	 * The observer is registered before checkBillingSupported so the asynchronous answer reaches
	 * onBillingSupported, the only place the Buy button is enabled. Prices are fetched only when
	 * billing looks available; otherwise the cannot-connect dialog appears and the bundled default
	 * labels stay.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase);
		
        mHandler = new Handler();
        mExclaimPurchaseObserver = new ExclaimPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        
        setupWidgets();

        // Check if billing is supported.
        ResponseHandler.register(mExclaimPurchaseObserver);
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }else{
        	Map<String, String> planMap=SharedResources.getInstance().getSubscriptionPlanMap();
        	if( planMap==null ){
        		SubscriptionPlanPricingTask task=new SubscriptionPlanPricingTask(this);
        		// The task's before() shows this activity's own ProgressDialog in pd instead.
        		task.disableDialog();
        		task.execute();
        	}else{
        		setPrice();
        	}
        }
    }
	
	/**
	 * Requires a non-null cached plan map keyed by product id; it is called only after that map is
	 * known to exist. A missing key leaves the default label set in setupWidgets. For example, a
	 * one-year price string P makes the label "<one-year text> (P)".
	 */
	private void setPrice(){
    	//then get price for different plans
    	Map<String, String> planMap=SharedResources.getInstance().getSubscriptionPlanMap();
    	String priceForOneYear=planMap.get(getResources().getString(R.string.one_year_subcription_id));
		if( priceForOneYear!=null ){
			rbYear.setText(getResources().getString(R.string.one_year_subcription)+" ("+priceForOneYear+")");
		}
		
		String priceForIntroMonth=planMap.get(getResources().getString(R.string.intro_month_subscription_id));
		if( priceForIntroMonth!=null ){
			rbIntroMonthly.setText(getResources().getString(R.string.intro_month_subcription)+" ("+priceForIntroMonth+")");
		}
	}

    /**
     * Together with onStop, billing callbacks reach the UI only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mExclaimPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mExclaimPurchaseObserver);
    }
    
    /**
     * Releases the billing service connection made for this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBillingService.unbind();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Any id not listed returns null, so showDialog with an unknown id shows nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
            	dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
            	dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            case DIALOG_PURCHASE_SUCCESS:
            	dialog = createSuccessDialog(R.string.purchase_success_title, R.string.purchase_success_message);
                break;
            case DIALOG_PURCHASE_CANCELED:
            	dialog = createSuccessDialog(R.string.purchase_canceled_title, R.string.purchase_canceled_message);
                break;	
            case DIALOG_PURCHASE_REFUNDED:
            	dialog = createSuccessDialog(R.string.purchase_refund_title, R.string.purchase_refund_message);
                break;		
            default:
                dialog = null;
        }
        return dialog;
    }
    
    /**
     * Builds the dialog for the success, cancel and refund results. Its OK listener checks the
     * captured title id, so only the success dialog marks the shared subscription status as 1,
     * finishes this screen and returns to RootView with CLEAR_TOP. The other two dialogs just
     * close.
     */
    private Dialog createSuccessDialog(final int titleId, int messageId) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
        .setTitle(titleId)
        .setMessage(messageId)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if( titleId==R.string.purchase_success_title ){
					SharedResources.getInstance().getAccountInfo().setSubscriptionStatus(1);
					finish();
					Intent intent=new Intent(PurchaseActivity.this, RootView.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				
			}
		});
        return builder.create();
    }
    
	/**
	 * Builds the non-cancelable warning dialog: OK only dismisses it, and Learn more opens the
	 * help URL in a viewer after its locale placeholders are filled in.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		final String helpUrl = replaceLanguageAndRegion(
		getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
				startActivity(intent);
			}
		});
		return builder.create();
	}

	/**
	 * Placeholders are swapped only if present. For example, with the default locale en_US,
	 * "…/%lang%/%region%" becomes "…/en/us".
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string 
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}
	
    /**
     * Buy starts disabled until billing support is confirmed. A click reads the checked plan and
     * requests the purchase; a false return shows the billing-not-supported dialog. The radio
     * labels first show bundled price strings, which setPrice overwrites with server prices.
     */
    private void setupWidgets() {
    	mBuyButton=(Button)findViewById(R.id.btnBuy);
    	mBuyButton.setEnabled(false);
        mBuyButton.setTypeface(mainBoldFont);
        mBuyButton.setOnClickListener(new View.OnClickListener() {		
    			@Override
    			public void onClick(View v) {
    				mSku=getSelectedPlan();
    				
    				if (!mBillingService.requestPurchase(mSku, null)) {
    		            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
    		        }
    			}
    		});
        
        rbIntroMonthly=(RadioButton)findViewById(R.id.intro_month_plan);
        rbIntroMonthly.setTypeface(mainFont);
        rbIntroMonthly.setText(getResources().getString(R.string.intro_month_subcription)+" ("+getResources().getString(R.string.intro_month_subscription_price)+")");
        rbYear=(RadioButton)findViewById(R.id.oneyearplan);
        rbYear.setTypeface(mainFont);
        rbYear.setText(getResources().getString(R.string.one_year_subcription)+" ("+getResources().getString(R.string.one_year_subcription_price)+")");
        
        //if user had used/purchase intro month, don't display it
        AccountInfo accountInfo=SharedResources.getInstance().getAccountInfo();
        // Hides the intro month plan for a logged-in user (status 1) whose account type is above 1
        // and whose subscription status is not 1.
        if( accountInfo!=null && accountInfo.getLogInStatus()==1 && 
        		accountInfo.getSubscriptionAccountType()>1
        		&& accountInfo.getSubscriptionStatus()!=1 ){
        	rbIntroMonthly.setVisibility(View.GONE);
        }
        TextView msgView=(TextView)findViewById(R.id.purchase_view_msg);
        msgView.setTypeface(mainBoldFont);
    }
    
    /**
     * The year plan is checked first. If neither button is selected the result is null and is
     * passed on to requestPurchase as is.
     */
    private String getSelectedPlan(){
    	String ret=null;
    	
    	if( rbYear.isChecked() ){
    		ret=getResources().getString(R.string.one_year_subcription_id);
    	}else if( rbIntroMonthly.isChecked() ){
    		ret=getResources().getString(R.string.intro_month_subscription_id);
    	}

    	return ret;
    }
    
	@Override
	protected boolean isSkipSearchButton() {
		return true;
	}

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class ExclaimPurchaseObserver extends PurchaseObserver {
        /**
         * The base observer is given this activity and the UI handler used to deliver callbacks.
         */
        public ExclaimPurchaseObserver(Handler handler) {
            super(PurchaseActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // Enabling Buy here is the only path that makes purchases possible.
            if (supported) {
                mBuyButton.setEnabled(true);
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        /**
         * On PURCHASED, the shared account is marked subscribed with the mapped type code before
         * the receipt is saved, so the save task reads that code. The success dialog comes later,
         * from the save task's after(). CANCELED and REFUNDED show their dialogs, and any other
         * state is ignored.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                long purchaseTime, String receipt) {
        		if( purchaseState == Consts.PurchaseState.PURCHASED ){
        			AccountInfo accountInfo=SharedResources.getInstance().getAccountInfo();
        			accountInfo.setSubscriptionStatus(1);
        			accountInfo.setSubscriptionAccountType(translateAccontType(itemId));
        			PurchaseActivity.this.receipt=receipt;
        			SavePurchaseReceiptWebTask task = new SavePurchaseReceiptWebTask(PurchaseActivity.this);
        			task.disableDialog();
        			task.execute(); 		
        		}else if( purchaseState == Consts.PurchaseState.CANCELED ){
        			showDialog(DIALOG_PURCHASE_CANCELED);
        		}else if( purchaseState == Consts.PurchaseState.REFUNDED ){
        			showDialog(DIALOG_PURCHASE_REFUNDED);
        		}
        }
        
        /**
         * Matches the market item id against the product id resources, ignoring case: one month→2,
         * three months→3, six months→4, unlimited→100, one year→5, intro month→6, anything else→0.
         * The same codes drive translatePurchasePrice and translatePurchaseType.
         */
        private int translateAccontType(String marketItemName){
        	int ret = 0;
        	
        	if( marketItemName.equalsIgnoreCase(getResources().getString(R.string.one_month_subscription_id)) ){
        		ret = 2;
        	}else if( marketItemName.equalsIgnoreCase(getResources().getString(R.string.three_months_subcription_id)) ){
        		ret = 3;
        	}else if( marketItemName.equalsIgnoreCase(getResources().getString(R.string.six_months_subcription_id)) ){
        		ret = 4;
        	}else if( marketItemName.equalsIgnoreCase(getResources().getString(R.string.unlimited_access_id)) ){
        		ret = 100;
        	}else if( marketItemName.equalsIgnoreCase(getResources().getString(R.string.one_year_subcription_id)) ){
        		ret = 5;
        	}else if( marketItemName.equalsIgnoreCase(getResources().getString(R.string.intro_month_subscription_id)) ){
        		ret = 6;
        	}
        	
        	return ret;
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	if( responseCode != Consts.ResponseCode.RESULT_OK ){
        		if( responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
        		}
        	}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {

            // A successful restore takes the same path as the success dialog's OK: status 1,
            // finish, and return to RootView.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            	SharedResources.getInstance().getAccountInfo().setSubscriptionStatus(1);
            	finish();
				Intent intent=new Intent(PurchaseActivity.this, RootView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
            }
        }
    }
    
    /**
     * Fetches plan prices for the android provider off the UI thread and caches them for setPrice.
     */
    protected class SubscriptionPlanPricingTask extends 
    BetterAsyncTask<Void, Integer, TaskResult> {


    public SubscriptionPlanPricingTask(Context context) {
    	super(context);
    }
	
    @Override
	protected TaskResult doCheckedInBackground(Context context, Void... params) {
		TaskResult ret=new TaskResult();
					
		try {
			// The billing_page analytics event is sent on its own thread so it does not delay the
			// plan fetch; its web service errors are dropped.
			Thread t = new Thread() {

				public void run() {
					try {
						WebService
								.logPVXAnalyticsEventToServer(
										PVXAnalyticsEvent.billing_page,
										SharedResources.getInstance().getAccountInfo(), true);
					} catch (DidiomWebServiceException e) {
					}
				}
			};
			t.start();
			
			Map<String, String> result=WebService.getSubscriptionPlans(SubscriptionProvider.android.toString());
			// A null map marks failure without an error message, so after() leaves the default
			// labels in place and does not close the screen.
			if( result!=null ){
				ret.setSuccessful(true);
				ret.setResult(result);
			}else{
				ret.setSuccessful(false);
			}

		} catch (Exception e) {
			// An exception is turned into a failed result that carries its message, which after()
			// then shows before finishing the activity.
			Log.e("PurcahseActivity.getSubscriptionPlans", (e.getLocalizedMessage() == null) ? ""
					: e.getLocalizedMessage());
			
			ret.setSuccessful(false);
			ret.setErrorMsg(e.getMessage());
		}
		
		return ret;
	}
	
	@Override
	protected void before(Context context) {
		Log.d("AsyncTask", "onPreExecute()");
		pd = ProgressDialog.show(PurchaseActivity.this, "",
				"Please Wait ...", true, false);
	}
	
	@Override
    protected void onProgressUpdate(Integer... values) {
    	Log.d("AsyncTask", "onProgressUpdate(): " + String.valueOf(values[0]));
    }
	
	@Override
    protected void onCancelled( ) {
    	Log.d("AsyncTask", "onCancelled()");
    }
	
	/**
	 * On success the map is cached in SharedResources first, because setPrice reads it from there.
	 * A failure with a message shows it and finishes the screen.
	 */
	@Override
	protected void after(Context context, TaskResult result) {
		Log.d("AsyncTask", "onPostExecute(): "+result);
		pd.dismiss();
		
		if( result.isSuccessful() ){
			
			@SuppressWarnings("unchecked")
			Map<String, String> planMap = (Map<String, String>)result.getResult(); 
			
			SharedResources.getInstance().setSubscriptionPlanMap(planMap);
			setPrice();
			
		}else{
			if( result.getErrorMsg()!=null ){
				showErrorMessageAndFinish( result.getErrorMsg()  );
			}
		}
	}

	/**
	 * Unlike after(), this path logs the exception to the server and shows its message without
	 * finishing the activity.
	 */
	@Override
	protected void handleError(Context context, Exception ex) {
		Log.e("PurcahseActivity.getSubscriptionPlans", ex.getLocalizedMessage());
		logExceptionToServer("PurcahseActivity.getSubscriptionPlans", ex);
		showErrorMessage( ex.getMessage() );
	}
}


	/**
	 * Sends the purchase receipt and account details to the server, and posts a purchase_finish
	 * analytics event.
	 */
	protected class SavePurchaseReceiptWebTask extends
	BetterAsyncTask<Void, Integer, TaskResult> {
	
	
	public SavePurchaseReceiptWebTask(Context context) {
		super(context);
	}
	
	/**
	 * Looks up the price for a type code in the cached plan map. Codes outside the switch, such as
	 * 0, give null, which StringBuilder writes as the text "null".
	 */
	private String translatePurchasePrice(int typeInt){
		String priceStr=null;
		
		Map<String, String> planMap=SharedResources.getInstance().getSubscriptionPlanMap();
		switch( typeInt ){
			case 2:
				priceStr=planMap.get(getResources().getString(R.string.one_month_subscription_id));
				break;
			case 3:
				priceStr=planMap.get(getResources().getString(R.string.three_months_subcription_id));
				break;
			case 4:
				priceStr=planMap.get(getResources().getString(R.string.six_months_subcription_id));
				break;
			case 5:
				priceStr=planMap.get(getResources().getString(R.string.one_year_subcription_id));
				break;
			case 6:
				priceStr=planMap.get(getResources().getString(R.string.intro_month_subscription_id));
				break;	
			case 100:	
				priceStr=planMap.get(getResources().getString(R.string.unlimited_access_id));
				break;		
		}
		
		return priceStr;
	}
	
	private String translatePurchaseType(int typeInt){
		String typeStr=null;
		
		switch( typeInt ){
			case 2:
				typeStr="One Month Access";
				break;
			case 3:
				typeStr="Three Months Access";
				break;
			case 4:
				typeStr="Six Months Access";
				break;	
			case 5:
				typeStr="One Year Access";
				break;
			case 6:
				typeStr="One Intro Month Access";
				break;	
			case 100:	
				typeStr="Unlimited Access";
				break;		
		}
		
		return typeStr;
	}
	/**
	 * The analytics detail has the form "type,price,new_purchase". For example, code 5 gives "One
	 * Year Access,<one-year price>,new_purchase". The save call sends name, password, account id,
	 * device id, receipt, provider and type code. A false reply becomes a failed result with a
	 * fixed message.
	 */
	@Override
	protected TaskResult doCheckedInBackground(Context context,
			Void... params) {

		TaskResult ret = new TaskResult();
		SharedResources sharedResource = SharedResources.getInstance();
		// Captured as final so the analytics thread can read the account type.
		final AccountInfo accountInfo = sharedResource.getAccountInfo();

		try {
			Thread t = new Thread() {
				public void run() {
			
					try {
						StringBuilder addInfo=new StringBuilder();
						addInfo.append(translatePurchaseType(accountInfo.getSubscriptionAccountType())).append(",")
						.append(translatePurchasePrice(accountInfo.getSubscriptionAccountType())).append(",new_purchase");
						
						WebService.logPVXAnalyticsEventToServer(
								PVXAnalyticsEvent.purchase_finish,
								SharedResources.getInstance().getAccountInfo(), true, addInfo.toString());
					} catch (DidiomWebServiceException e) {
					}
				}
			};
			t.start();
			
			boolean result = WebService.sendSubscriptionInfo(
					sharedResource.getAccountInfo().getAccountName(),
					accountInfo.getPassword(), 
					accountInfo.getAccountID(),
					sharedResource.getDeviceID(), 
					receipt,
					SubscriptionProvider.android.toString(), accountInfo.getSubscriptionAccountType());
			if( result ){
				ret.setSuccessful(true);
			}else{
				ret.setSuccessful(false);
				ret.setErrorMsg("Oops! Cannot save receipt to server!");
			}

		} catch (Exception e) {
			ret.setSuccessful(false);
			ret.setErrorMsg(e.getMessage());
		}

		return ret;
	}

	@Override
	protected void before(Context context) {
		Log.d("AsyncTask", "onPreExecute()");
		pd = ProgressDialog.show(PurchaseActivity.this, "",
				"Please Wait ...", true, false);
	}
	
	@Override
    protected void onProgressUpdate(Integer... values) {
    	Log.d("AsyncTask", "onProgressUpdate(): " + String.valueOf(values[0]));
    }
	
	@Override
    protected void onCancelled( ) {
    	Log.d("AsyncTask", "onCancelled()");
    }
	
	/**
	 * Success shows the success dialog, whose OK finishes the screen. A failure shows its message
	 * and logs it to the server, but leaves the activity open.
	 */
	@Override
	protected void after(Context context, TaskResult result) {
		Log.d("AsyncTask", "onPostExecute(): "+result);
		pd.dismiss();
		
		if( result.isSuccessful() ){
			showDialog(DIALOG_PURCHASE_SUCCESS);
		}else{
			if( result.getErrorMsg()!=null ){
				showErrorMessage( result.getErrorMsg()  );
				logExceptionToServer("PurchaseActivity.saveReceiptToServer", result.getErrorMsg());

			}
		}
	}

	/**
	 * The exception is logged and its message shown; no purchase dialog appears.
	 */
	@Override
	protected void handleError(Context context, Exception ex) {
		logExceptionToServer("PurchaseActivity.saveReceiptToServer", ex);
		showErrorMessage( ex.getMessage() );
	}
}

}
