/*
 * Runs NotificationService against the desktop-running flag of StandInServer and the first-run
 * date in settings, then watches the posted notifications and whether the service stops itself.
 * The fields set before each test hold the application, its notification manager and that
 * manager's shadow. The default ProxySelector is saved when the test object is built and restored
 * after each test, because one test replaces it to watch which thread makes web calls.
 */
package com.brivitix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.brivitix.AppTestCase;
import com.brivitix.android.settings.ISettingAccessHelper;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.util.Lookup;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

/**
 * The reminder to install the desktop player, in the first week after the first run.
 */
public class NotificationServiceTest extends AppTestCase {
	private Application app;
	private NotificationManager manager;
	private ShadowNotificationManager notifications;
	/**
	 * Captured at construction, before any test swaps the selector, so allowNetwork can always put
	 * the original back.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();

	@Before
	public void watchNotifications() {
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
	}

	@After
	public void allowNetwork() {
		ProxySelector.setDefault(proxies);
	}

	@Test
	public void remindsWhileTheDesktopIsOffAndStopsOnceItRuns() throws Exception {
		signedIn("newcomer1", true);
		// Android refuses web calls on the main thread
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Every outgoing connection asks the selector for proxies. Looper.myLooper() is
				// null only on a thread without a looper, so a call made from the main thread
				// fails here, and calls from other threads go on to the saved selector.
				assertNull(Looper.myLooper());
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		StandInServer.setDesktopRunning(false);
		Robolectric.buildService(NotificationService.class).create();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// With the desktop off, the service posts exactly one notification and does not
				// stop itself.
				return notifications.size() == 1;
			}
		});
		assertEquals("Snap Music desktop required to stream music. Select to find more.",
				notifications.getNotification(188373).tickerText.toString());
		assertNull(shadowOf(app).getNextStoppedService());

		// Clearing the notifications first lets the last size check show that the second run
		// posted nothing.
		manager.cancelAll();
		StandInServer.setDesktopRunning(true);
		Robolectric.buildService(NotificationService.class).create();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).getNextStoppedService() != null;
			}
		});
		assertEquals(0, notifications.size());
	}

	@Test
	public void remindsNoMoreAfterTheFirstWeek() throws Exception {
		signedIn("newcomer2", true);
		StandInServer.setDesktopRunning(false);
		// Eight days back is 8 * 24 * 3600 * 1000 = 691,200,000 ms, beyond the first week. The
		// helper found through Lookup records the settings before the service is created.
		settings().setFirstTimeCounterDate(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		Lookup.getDefault().lookup(ISettingAccessHelper.class).recordSetting();
		Robolectric.buildService(NotificationService.class).create();
		// The size is checked right after create, with no wait.
		assertEquals(0, notifications.size());
	}
}
