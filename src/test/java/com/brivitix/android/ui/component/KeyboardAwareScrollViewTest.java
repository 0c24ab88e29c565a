/*
 * Checks how KeyboardAwareScrollView sets its own layout height from keyboardOnHight and
 * keyboardOffHight each time it is laid out.
 */
package com.brivitix.android.ui.component;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAwareScrollViewTest {

	@Test
	public void firstSizingTakesTheOffHeightThenEachSizeSwitchesIt() {
		KeyboardAwareScrollView view = new KeyboardAwareScrollView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.keyboardOnHight = 200;
		view.keyboardOffHight = 400;
		// The first layout, 300 high, gives 400; the next layouts, 400 then 200 high, give 200
		// then 400, so each change of size flips the height.
		view.layout(0, 0, 100, 300);
		assertEquals(400, view.getLayoutParams().height);
		view.layout(0, 0, 100, 400);
		assertEquals(200, view.getLayoutParams().height);
		view.layout(0, 0, 100, 200);
		assertEquals(400, view.getLayoutParams().height);
	}
}
