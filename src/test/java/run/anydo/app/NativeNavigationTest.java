/*
 * Calls NativeNavigation's setBackgroundColor through WebLayer and checks that a #RRGGBB string
 * reaches every surface MainActivityTest.assertSurfaceColor checks, while a missing or malformed
 * color is rejected.
 */
package run.anydo.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeNavigationTest {
	private final WebLayer web = new WebLayer();

	@Test
	public void backgroundColorGoesToEverySurface() throws Exception {
		// #FEFAF1 is rgb(254, 250, 241).
		web.resolve("NativeNavigation", "setBackgroundColor", "{color:'#FEFAF1'}");
		MainActivityTest.assertSurfaceColor(web, Color.rgb(254, 250, 241));
	}

	@Test
	public void missingOrUnparsableColorsAreRejected() throws Exception {
		assertEquals("Expected a #RRGGBB background color", web.reject("NativeNavigation", "setBackgroundColor", "{}"));
		// "#12" has too few digits and gets the same rejection as no color.
		assertEquals("Expected a #RRGGBB background color", web.reject("NativeNavigation", "setBackgroundColor", "{color:'#12'}"));
	}
}
