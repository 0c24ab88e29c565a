/*
 * Runs in the background during the first week after the app's first run and reminds the user with
 * a notification until the account's desktop source answers. onCreate schedules an immediate check
 * on the Timer thread. Each check either stops the timer and the service when the desktop answers,
 * or posts the reminder and schedules the next check through setInterval. The delay grows with the
 * number of days since first run. Clients that bind get a LocalBinder that hands back this
 * instance.
 */
package com.brivitix.android.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.brivitix.android.SharedResources;
import com.brivitix.android.settings.DidiomSettings;
import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.webutils.WebService;
import com.brivitix.utils.UtilTools;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.openide.util.Lookup;

public class NotificationService extends Service {
	private static int NOTFICATION_ID = 188373;
	/**
	 * Reminder delays in milliseconds: 2, 4, 8 and 24 hours.
	 */
	private int DAY_ONE_INTERVAL = 1000 * 60 * 60 * 2;
	private int DAY_TWO_INTERVAL = 1000 * 60 * 60 * 4;
	private int DAY_THREE_INTERVAL = 1000 * 60 * 60 * 8;
	private int FINAL_INTERVAL = 1000 * 60 * 60 * 24;
	/**
	 * Delay for the next check, recomputed by setInterval before each reschedule.
	 */
	private int INTERVAL = DAY_ONE_INTERVAL;
	/**
	 * One Timer thread runs every check in turn, and cancelling it in onDestroy or stopservice
	 * ends the chain.
	 */
	private Timer timer = new Timer();
	/**
	 * Resolved once through the default Lookup. If it is null, getSettings throws, and
	 * getDaysFromFirstRun falls back to 30 through its catch.
	 */
	private final ISettingAccessHelper settingHelper = Lookup
			.getDefault().lookup(ISettingAccessHelper.class);

	@Override
	public void onCreate() {
		super.onCreate();
		startservice();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky start asks the system to recreate the service after it is killed, and onCreate
		// then starts the check chain again.
		return Service.START_STICKY;

	}

	@Override
	public void onDestroy() {
		timer.cancel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Static, and reassigned on every call to the static showNotification.
	 */
	private static NotificationManager mNotificationManager;

	private void showNotification(String msg) {

	}

	private void startservice() {
		// No reminders from day 7 on. An unreadable setting yields 30 days, which also stops here.
		// The first check makes a web call, so it runs on the Timer thread, not the main thread.
		if (getDaysFromFirstRun() < 7) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkDesktop();
				}
			}, 0);
		}
	}

	private void checkDesktop() {
		try {
			AccountInfo ai = SharedResources.getInstance().getAccountInfo();
			// The desktop counts as reachable when the account id is non-negative and the meta URL
			// call returns a positive code. Any exception, such as null account info, ends the
			// chain because no next check is scheduled.
			if (ai.getAccountID() >= 0 && WebService.getMetaURLErrorCode(ai) > 0) {
				stopservice();
			} else {
				CharSequence text = "Snap Music desktop required to stream music. Select to find more.";
				CharSequence contentTitle = "Snap Music Desktop Required";
				CharSequence contentText = "Select to find more.";
				showNotification(this.getApplicationContext(), text, contentTitle,
						contentText, this);
				setInterval();
			}
		} catch (Exception e) {

		}
	}

	private void stopservice() {
		if (timer != null) {
			timer.cancel();
		}
		stopService(new Intent(this, NotificationService.class));
	}

	/**
	 * Maps days since first run to a delay: days 0 and 1 give 2 hours, day 2 gives 4, and day 3
	 * gives 8. On day 4 both the third and fourth checks match, and the later one wins, so the
	 * delay is 24 hours. At 7 or more, nothing is scheduled.
	 */
	private void setInterval() {
		int days = getDaysFromFirstRun();
		if (days < 7) {
			if (days < 2) {
				INTERVAL = DAY_ONE_INTERVAL;
			}
			if (days < 3 && days >= 2) {
				INTERVAL = DAY_TWO_INTERVAL;
			}
			if (days < 5 && days >= 3) {
				INTERVAL = DAY_THREE_INTERVAL;
			}
			if (days < 7 && days >= 4) {
				INTERVAL = FINAL_INTERVAL;
			}

			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkDesktop();
				}
			}, INTERVAL);
		}
	}

	/**
	 * Counts whole days from the stored first-run date to now through UtilTools.daysBetween. A
	 * missing date counts as day 0.
	 */
	private int getDaysFromFirstRun() {
		int days = 30;
		try {
			DidiomSettings settings = settingHelper.getSettings();
			Date firstTimeRun = settings.getFirstTimeCounterDate();
			if (firstTimeRun == null) {
				return 0;
			} else {
				Calendar firstTime = Calendar.getInstance();
				firstTime.setTime(firstTimeRun);
				Calendar today = Calendar.getInstance();
				today.setTime(new Date());
				days = UtilTools.daysBetween(firstTime, today);
			}

		} catch (Exception e) {

		}
		return days;
	}

	/**
	 * Builds a notification with a custom RemoteViews layout that opens a web page in a viewer
	 * when tapped. Errors are logged, not thrown, so the check chain goes on.
	 */
	public static void showNotification(Context context, CharSequence text,
			CharSequence contentTitle, CharSequence contentText,
			NotificationService service) {
		try {
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) context
					.getSystemService(ns);

			int icon = R.drawable.notify;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, text, when);
			RemoteViews view = new RemoteViews(context.getPackageName(),
					R.layout.notification_bar_layout);
			view.setImageViewResource(R.id.notify_image, R.drawable.icon);
			String deskMSG = "Get Snap Music Desktop from www.desktop-player.example on your PC and add music for streaming. Select to find more!";
			view.setTextViewText(R.id.notification_text, deskMSG);
			notification.contentView = view;

			// Auto-cancel removes the reminder once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.desktop-player.example"));
			// The fixed request code 0 and the fixed notification id make each reminder replace
			// the previous one instead of stacking.
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
					notificationIntent,
					PendingIntent.FLAG_IMMUTABLE);
			notification.contentIntent = contentIntent;

			// Send the notification.
			mNotificationManager.notify(NOTFICATION_ID, notification);
		} catch (Exception e) {
			Log.e("NotificationService", "reminder not shown", e);
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * In-process binder, and getService is visible only within this package.
	 */
	public class LocalBinder extends Binder {
		NotificationService getService() {
			// Return this instance so clients can call its methods
			return NotificationService.this;
		}
	}
}
