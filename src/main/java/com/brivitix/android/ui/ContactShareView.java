/*
 * Builds a tappable list of phone contacts that have numbers and lets the user tick several of
 * them. It then texts each ticked contact a link to a newly created shared playlist made from the
 * song list held in SharedResources. onCreate sizes and wires the list, and listSimContact then
 * fills mobileList, which SelectorAdapter shows directly. The click listener records ticks as
 * positions into mobileList in selectedContactList, and getView repaints each row from that list
 * so recycled rows keep the right colour. The send button starts ShareTracksWebTask, which
 * registers the playlist on the server in the background; its after callback then calls sendSMS
 * once for each ticked position.
 */
package com.brivitix.android.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitix.android.SharedResources;
import com.brivitix.android.ui.util.TaskResult;
import com.brivitix.network.encrypt.lib.MD5;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.webutils.WebService;
import com.brivitix.utils.UtilTools;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lets the user pick phone contacts and share the current song list with them by SMS.
 * 
 */
public class ContactShareView extends BaseActivity {
	/**
	 * Wraps mobileList itself, so the rows shown are exactly that list's items in its current
	 * order.
	 */
	private SelectorAdapter dataAdapter;
	private Button searchButton;
	private Button shareButton;
	private Button sendButton;	
	private ListView resultView;
	/**
	 * Row view last highlighted by focus or a click; the listeners restore its background before
	 * highlighting the next row.
	 */
	private View lastRow = null;
	/**
	 * Positions into mobileList of the contacts the user has ticked, in tick order; after sends
	 * one SMS for each entry, in that order.
	 */
	private List<Integer> selectedContactList = new ArrayList<Integer>();
	/**
	 * Filled and sorted once by listSimContact; the positions in selectedContactList stay valid
	 * only because this list is not changed afterwards.
	 */
	private List<MobilePhoneItem> mobileList = new ArrayList<MobilePhoneItem>();

	/**
	 * Both are zero, so their difference adds nothing to the list height computed in onCreate.
	 */
	private static final int MaxAdsHeight = 0;
	private static final int MinAdsHeight = 0;

	/**
	 * Height reserved above the list, in density-independent units; onCreate multiplies it by the
	 * device density.
	 */
	private int getTopHeight() {
		return 55;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.itemlist);
		dataAdapter = new SelectorAdapter(this);

		resultView = (ListView) findViewById(R.id.ListViewSearchResult);

		// assign view height, depending on displayed number of ads
		float resultViewHeight = SharedResources.getInstance()
				.getScreenMeasures().getScreenHeight()
				- (getTopHeight() + +(MaxAdsHeight - MinAdsHeight))
				* SharedResources.getInstance().getScreenMeasures()
						.getDeviceDensity()
				- SharedResources.getInstance().getScreenMeasures()
						.getStatusBarHeight();

		// The list height is the screen height minus the scaled top area minus the status bar.
		// With an 800-pixel screen, density 1.5 and a 38-pixel bar, that is 800 - 55 * 1.5 - 38 =
		// 679.5, which the cast here turns into 679 pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				(int) resultViewHeight);
		resultView.setLayoutParams(lp);
		// The adapter is attached before listSimContact fills mobileList, but it reads that same
		// list object, so it shows the contacts added later in onCreate.
		resultView.setAdapter(dataAdapter);
		// Selection, meaning focus movement, only paints a gray highlight; ticking a contact
		// happens in the click listener.
		resultView.setOnItemSelectedListener(selectedListener);
		resultView.setOnItemClickListener(clickedListener);

		// we dont use searchButton
		searchButton = (Button) findViewById(R.id.btnSearch);
		searchButton.setVisibility(View.INVISIBLE);

		shareButton = (Button) findViewById(R.id.btnShare);
		// Sharing is driven by the send button below instead.
		shareButton.setVisibility(View.INVISIBLE);

		sendButton = (Button) findViewById(R.id.btnShuffle);
		// The button with the shuffle id is reused as the SMS send button and relabelled.
		sendButton.setTypeface(mainBoldFont);
		sendButton.setText("Send SMS");
		if (sendButton != null) {
			sendButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Both checks run on the UI thread before any network work, so an empty song
					// list or an empty set of ticked contacts shows a message and starts no task.
					List<PlayAddress> playAddresses = SharedResources
							.getInstance().getSharedSongListItems();
					if (playAddresses == null || playAddresses.size() == 0) {
						showErrorMessage("No music to be shared.");
						return;
					}	
					if(selectedContactList.size() == 0) {
						showErrorMessage("Please select contacts.");
						return;
					}
					// Creates the playlist off the UI thread; the SMS messages go out only from
					// the task's after callback.
					new ShareTracksWebTask(ContactShareView.this).execute();
				}
			});
		}
		listSimContact();
	}

	
	/**
	 * Load the phone numbers of the mobile contacts, sorted by contact name.
	 */
	private void listSimContact() {
		// Reads every contact and runs one phone query for each contact that has a number, so a
		// contact with several numbers yields several rows with the same name.
		Cursor people = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		while (people.moveToNext()) {
			String contactName = people.getString(people
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactId = people.getString(people
					.getColumnIndex(ContactsContract.Contacts._ID));
			String hasPhone = people
					.getString(people
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			// Skips contacts with a blank name and those whose lowercased name contains any of the
			// listed carrier or service phrases, so "Data Usage" is dropped as well as "data
			// usage".
			if (!UtilTools.isNotBlank(contactName)
					|| contactName.toLowerCase().contains("at&t")
					|| contactName.toLowerCase().contains("customer care")
					|| contactName.toLowerCase().contains("voicedial")
					|| contactName.toLowerCase().contains("data usage")) {
				continue;
			}

			// HAS_PHONE_NUMBER is read as a string and parsed; only a value above zero leads to
			// the phone query for that contact.
			if (Integer.parseInt(hasPhone) > 0) {
				// You know it has a number so now query it like this
				Cursor phones = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { contactId }, null);
				while (phones.moveToNext()) {
					String phoneNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					
					// Blank numbers are skipped, so every item has both a name and a number to
					// show and to text.
					if(!UtilTools.isNotBlank(phoneNumber)) {
						continue;
					}
					MobilePhoneItem item = new MobilePhoneItem();
					item.name = contactName;
					item.mobile = phoneNumber;
					mobileList.add(item);
				}
				// Each inner cursor is closed before the next contact is read.
				phones.close();
			}

		}
		people.close();
		// Sorting has to happen here, before any row is ticked, because ticks are stored as
		// indexes into this list.
		Collections.sort(mobileList);
	}
	
	/**
	 * One contact number; a contact with two numbers becomes two items.
	 */
	class MobilePhoneItem implements Comparable {
		public String name;
		public String mobile;

		/**
		 * Orders by name with String.compareTo, which is case-sensitive: "Zoe" sorts before "adam"
		 * because uppercase letters come first. Any other type throws, so the list must hold only
		 * these items.
		 */
		public int compareTo(Object another) throws ClassCastException {
			if (!(another instanceof MobilePhoneItem))
				throw new ClassCastException("A MobilePhoneItem object expected.");
			String anothername = ((MobilePhoneItem) another).name;
			return this.name.compareTo(anothername);
		}
	}

	/**
	 * Showing the contacts in a list, self defined adapter
	 */
	class SelectorAdapter extends ArrayAdapter {
		/**
		 * Passes mobileList itself as the backing list, which also gives ArrayAdapter its row
		 * count.
		 */
		SelectorAdapter(Context ctxt) {
			super(ctxt, R.layout.itemlist_item, mobileList);
		}

		/** {@inheritDoc} */
		public View getView(int position, View convertView, ViewGroup parent) {
			SelectorWrapper wrapper;
			TextView titleView;
			TextView subTitleView;
			// A recycled row arrives as convertView with its SelectorWrapper in the tag; only a
			// new row is inflated and styled, and that happens once.
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.itemlist_item,
						parent, false);
				wrapper = new SelectorWrapper(row);
				row.setTag(wrapper);
				titleView = wrapper.getTitleView();
				subTitleView = wrapper.getSubTitleView();
				titleView.setTypeface(mainBoldFont);
				titleView.setGravity(Gravity.LEFT);
				
				subTitleView.setVisibility(View.VISIBLE);
				subTitleView.setGravity(Gravity.LEFT);
				subTitleView.setTypeface(mainFont);
						

				// hide the image view, we don't show it.
				wrapper.getAlbumArtView().setVisibility(View.GONE);			
			} else {
				wrapper = (SelectorWrapper) row.getTag();
			}
			
				// The views are read from the wrapper on both paths, so the code below works the
				// same for new and recycled rows.
				titleView = wrapper.getTitleView();
				subTitleView = wrapper.getSubTitleView();

			titleView.setText(mobileList.get(position).name);
			subTitleView.setText(mobileList.get(position).mobile);

			// The selected flag and its color follow the contact, not the recycled row.
			wrapper.setSelected(selectedContactList.contains(Integer.valueOf(position)));
			// Ticked rows are red and all others plain gray, so any focus highlight from the
			// selection listener is replaced whenever the row is rebound.
			int background = wrapper.isSelected() ? R.color.highlightred : R.color.bggray;
			titleView.setBackgroundResource(background);
			subTitleView.setBackgroundResource(background);
			wrapper.getItemLayout().setBackgroundResource(background);

			return row;
		}
	}

	/**
	 * Caches the child views of one row together with that row's ticked flag; the flag mirrors
	 * membership in selectedContactList and is set by getView and the click listener.
	 */
	class SelectorWrapper {
		View row = null;
		TextView label = null;
		TextView sublabel = null;
		ImageView albumArt = null;
		boolean selected = false;
		LinearLayout linearLayout = null;

		SelectorWrapper(View row) {
			this.row = row;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		LinearLayout getItemLayout() {
			// Each child view is looked up on first use and then reused.
			if (linearLayout == null) {
				linearLayout = (LinearLayout) row
						.findViewById(R.id.item_layout);
			}
			return linearLayout;
		}

		TextView getTitleView() {
			if (label == null) {
				label = (TextView) row.findViewById(R.id.title);
			}
			return label;
		}

		TextView getSubTitleView() {
			if (sublabel == null) {
				sublabel = (TextView) row.findViewById(R.id.subtitle);
			}
			return sublabel;
		}

		ImageView getAlbumArtView() {
			if (albumArt == null) {
				albumArt = (ImageView) row.findViewById(R.id.album_art);
			}
			return albumArt;
		}
	}

	/**
	 * Moves the gray focus highlight by restoring the previous row to plain gray and then
	 * highlighting the new one; ticked red rows are left untouched in both steps.
	 */
	AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (lastRow != null) {
				SelectorWrapper wrapper = (SelectorWrapper) lastRow.getTag();
				if (wrapper.isSelected() == false) {
					wrapper.getTitleView().setBackgroundResource(
							R.color.bggray);
					wrapper.getSubTitleView()
							.setBackgroundResource(R.color.bggray);
					wrapper.getItemLayout()
							.setBackgroundResource(R.color.bggray);
				}
			}
			SelectorWrapper wrapper = (SelectorWrapper) view.getTag();
			if (wrapper.isSelected() == false) {
				wrapper.getTitleView().setBackgroundResource(
						R.color.highlightgray);
				wrapper.getSubTitleView().setBackgroundResource(
						R.color.highlightgray);
				wrapper.getItemLayout().setBackgroundResource(
						R.color.highlightgray);
			}
			lastRow = view;
		}

		// Clears the highlight on the last row when focus leaves the list, then forgets that row.
		public void onNothingSelected(AdapterView<?> parent) {
			if (lastRow != null) {
				SelectorWrapper wrapper = (SelectorWrapper) lastRow.getTag();
				if (wrapper.isSelected() == false) {
					wrapper.getTitleView().setBackgroundResource(
							R.color.bggray);
					wrapper.getSubTitleView()
							.setBackgroundResource(R.color.bggray);
				}
				lastRow = null;
			}
		}
	};

	/**
	 * Toggles the tapped contact; an unticked row turns to the highlight gray rather than plain
	 * gray because it stays the current row.
	 */
	AdapterView.OnItemClickListener clickedListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The previous row is restored first unless it is ticked, so only one unticked row
			// shows the highlight at a time.
			if (lastRow != null) {
				SelectorWrapper wrapper = (SelectorWrapper) lastRow.getTag();
				if (wrapper.isSelected() == false) {
					wrapper.getTitleView().setBackgroundResource(
							R.color.bggray);
					wrapper.getSubTitleView()
							.setBackgroundResource(R.color.bggray);
					wrapper.getItemLayout()
							.setBackgroundResource(R.color.bggray);
				}
			}

			SelectorWrapper wrapper = (SelectorWrapper) view.getTag();
			if (wrapper.isSelected() == false) {
				wrapper.setSelected(true);
				selectedContactList.add(new Integer(position));

				wrapper.getTitleView().setBackgroundResource(
						R.color.highlightred);
				wrapper.getSubTitleView().setBackgroundResource(
						R.color.highlightred);
				wrapper.getItemLayout().setBackgroundResource(
						R.color.highlightred);
			} else {
				wrapper.setSelected(false);
				// Boxing matters here: with an Integer argument, List.remove removes that value,
				// while an int argument would remove the element at that index. For the list [7,
				// 2], tapping position 7 again removes the value 7, not index 7.
				selectedContactList.remove(new Integer(position));

				wrapper.getTitleView().setBackgroundResource(
						R.color.highlightgray);
				wrapper.getSubTitleView().setBackgroundResource(
						R.color.highlightgray);
				wrapper.getItemLayout().setBackgroundResource(
						R.color.highlightgray);
			}
			lastRow = view;

		}
	};

	/**
	 * Makes the server call on a worker thread and sends the texts from after on the UI thread.
	 */
	protected class ShareTracksWebTask extends
			BetterAsyncTask<Void, Integer, TaskResult> {

		public ShareTracksWebTask(Context context) {
			super(context);
		}

		/**
		 * Hashes 130 random bits, written in base 32, with MD5 and returns the digest in hex, so
		 * each call gives a fresh identifier.
		 */
		private String createPlaylistId()
				throws UnsupportedEncodingException {
			MD5 md5 = new MD5();
			md5.Update(new BigInteger(130, new SecureRandom()).toString(32), null);
			return UtilTools.getHex(md5.Final());

		}

		@Override
		protected TaskResult doCheckedInBackground(Context arg0,
				Void... params) {
			TaskResult ret = new TaskResult();
			AccountInfo accountInfo = SharedResources.getInstance()
					.getAccountInfo();
			List<PlayAddress> playAddresses = SharedResources.getInstance()
					.getSharedSongListItems();

			// Goes ahead only with a known account (ID zero or above) and a non-empty song list.
			// Otherwise ret comes back with no field set, and what after shows then depends on
			// TaskResult's defaults.
			if (accountInfo != null && accountInfo.getAccountID() >= 0
					&& playAddresses != null && playAddresses.size() > 0) {
				try {					
					// use MD5 to get a unique playlistId					
					String playlistId = createPlaylistId();	

					// Only a true result yields the message tail; a false one sets an error that
					// after shows and logs.
					boolean result = WebService.createSharedPlaylist(accountInfo, playlistId, playAddresses);
					if(result) {
						// This is the text that follows the greeting, and it ends with the account
						// ID and the playlist ID joined by a slash; after prefixes "Hi " and the
						// contact name.
						String msgOrg = " you can stream my music now. http://playlists.example/"
								+ accountInfo.getAccountID() + "/" + playlistId;							
						ret.setSuccessful(true);
						ret.setResult(msgOrg);	
					} else {
						ret.setSuccessful(false);
						ret.setErrorMsg("create playlist failed");
					}
				} catch (Exception e) {
					// Any exception becomes a failed result carrying its message, so after reports
					// it rather than handleError.
					Log.e(
							"SearchResultView.metaSearch",
							e.getLocalizedMessage() == null ? "" : e
									.getLocalizedMessage());
					ret.setSuccessful(false);
					ret.setErrorMsg(e.getMessage());
				}
			}

			return ret;
		}

		@Override
		protected void before(Context arg0) {
			Log.i("AsyncTask", "onPreExecute()");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.i("AsyncTask", "onProgressUpdate(): "
					+ java.lang.String.valueOf(values[0]));
		}

		@Override
		protected void onCancelled() {
			Log.i("AsyncTask", "onCancelled()");
		}

		@Override
		protected void after(Context arg0, TaskResult result) {
			// Texts go out only on success with a message. On failure the error is shown and
			// logged, and when neither condition holds nothing happens.
			if (result.isSuccessful() && result.getResult() != null) {
				// Iterates in tick order; each position indexes mobileList, which was sorted
				// before any tick.
				for(Integer position : selectedContactList) {
					String msg = "Hi " + mobileList.get(position).name + (String) result.getResult();
					sendSMS(mobileList.get(position).name, mobileList.get(position).mobile, msg);
				}			
				// The confirmation and finish come right after the messages are handed to
				// SmsManager, before any sent or delivered report arrives.
				showErrorMessageAndFinish("Share music message has been sent.");
			} else if (result.getErrorMsg() != null) {
				showErrorMessage(result.getErrorMsg());
				logExceptionToServer("SearchResultView.metaSearch",
						result.getErrorMsg());
			}
		}

		@Override
		protected void handleError(Context context, Exception ex) {
			// Reached for exceptions that escape doCheckedInBackground; it logs to the server
			// first, then shows the message.
			logExceptionToServer("SearchResultView.metaSearch", ex);
			showErrorMessage(ex.getMessage());
		}

	}
	
	/**
	 * Sends one text to a number and shows one toast when the radio reports it sent and another
	 * when delivery is confirmed, each naming the contact.
	 */
	private void sendSMS(final String name, final String phoneNumber, final String message) {
		// The actions carry the number, so each call's two receivers hear only its own SMS, and
		// each receiver unregisters once it has reported.
		String SENT = "SMS_SENT" + phoneNumber;
		String DELIVERED = "SMS_DELIVERED" + phoneNumber;

		// Request code and flags are both 0, so only the action string tells these pending intents
		// apart from those made for other numbers.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
				new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		// ---when the SMS has been sent---
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				String strSMSPrompt = "";
				// Unlisted result codes leave the prompt empty, so no toast appears, but the
				// receiver still unregisters.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					strSMSPrompt = "SMS sent to " + name;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					strSMSPrompt = "Generic failure";
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					strSMSPrompt = "No service";
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					strSMSPrompt = "Null PDU";
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					strSMSPrompt = "Radio off";
					break;
				default:
					break;
				}
				if (strSMSPrompt.length() > 0) {
					Toast.makeText(getBaseContext(), strSMSPrompt, Toast.LENGTH_SHORT).show();
				}
				// Unregistering inside onReceive limits each receiver to one report; without it,
				// every receiver would stay registered with the activity.
				unregisterReceiver(this);
			}
		}, new IntentFilter(SENT));	

		// ---registers to acknowledge a message has been
		// delivered---
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				String strSMSPrompt = "";
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					strSMSPrompt = "SMS delivered to "  + name;
					break;
				// RESULT_CANCELED is treated as the delivery-failure case.
				case Activity.RESULT_CANCELED:
					strSMSPrompt = "SMS not delivered to "  + name;
					break;
				default:
					break;
				}
				if (strSMSPrompt.length() > 0) {
					Toast.makeText(getBaseContext(), strSMSPrompt, Toast.LENGTH_SHORT).show();
				}
				unregisterReceiver(this);
			}
		}, new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();
		// Sends a single-part message with no service-centre address; the two pending intents
		// trigger the receivers above.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean isSkipSearchButton() {
		// Reports true to the BaseActivity hook for skipping the search button.
		return true;
	}
}
