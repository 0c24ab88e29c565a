/*
 * Host of the start: stands in for the phone that runs the app. It starts the server stand-in,
 * launches SplashView through Robolectric, lets the splash time pass, follows each screen the app
 * opens, and prints the screen reached (activity and the texts it shows). Run it with
 * mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitix.android.ui.SplashView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Activity screen = Robolectric.buildActivity(SplashView.class).setup().get();
		System.out.println("Started: " + screen.getClass().getName());
		// The splash time passes, then each screen the app opens is opened in turn until it rests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (int quiet = 0; quiet < 30; quiet++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				System.out.println("Opened: " + screen.getClass().getName());
				quiet = 0;
			}
		}
		StringBuilder texts = new StringBuilder();
		texts(screen.getWindow().getDecorView(), texts);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.append("\n  dialog: ").append(shadowOf(dialog).getMessage());
		}
		System.out.println("Screen reached: " + screen.getClass().getName() + texts);
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				out.append("\n  ").append(text.getText());
			} else if (text.getHint() != null) {
				out.append("\n  [").append(text.getHint()).append("]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
