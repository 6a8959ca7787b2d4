/*
 * Paints one solid color across the activity window, system bars, content view and WebView. At
 * launch the color comes from a theme name; later the web layer can send a color string through
 * setBackgroundColor. applyLaunchSurface maps the theme to a canvas color and picks the bar icon
 * appearance. setBackgroundColor parses the color on the calling thread, paints on the UI thread,
 * and leaves the icon appearance as it was.
 */
package run.anydo.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeNavigation")
public class NativeNavigationPlugin extends Plugin {
	/**
	 * Serves as the canvas for "dark-neutral" and for the dark system fallback.
	 */
	private static final int LAUNCH_SURFACE_COLOR = Color.rgb(6, 6, 6);
	private static final int LIGHT_CANVAS_COLOR = Color.rgb(255, 255, 255);
	private static final int LIGHT_WARM_CANVAS_COLOR = Color.rgb(254, 250, 241);
	private static final int DARK_CANVAS_COLOR = Color.rgb(2, 6, 24);

	@PluginMethod
	public void setBackgroundColor(final PluginCall call) {
		final String value = call.getString("color");
		if (value == null) {
			call.reject("Expected a #RRGGBB background color");
			return;
		}
		final int color;
		try {
			// parseColor also accepts #AARRGGBB and some color names, so more than the message's
			// #RRGGBB form is allowed through.
			color = Color.parseColor(value);
		} catch (IllegalArgumentException error) {
			call.reject("Expected a #RRGGBB background color");
			return;
		}
		final Activity activity = getActivity();
		final WebView webView = getBridge().getWebView();
		// Rejects before scheduling any UI work, so the call never resolves against a missing
		// view.
		if (activity == null || webView == null) {
			call.reject("Native app surface is unavailable");
			return;
		}
		// Window and view changes must run on the UI thread.
		activity.runOnUiThread(() -> {
			applySurfaceColor(activity, webView, color);
			call.resolve();
		});
	}

	static void applyLaunchSurface(
			final Activity activity, final WebView webView,
			final String theme, final boolean systemDark) {
		final boolean darkBars = isDarkLaunchTheme(theme, systemDark);
		applySurfaceColor(activity, webView,
				resolveCanvasColor(theme, systemDark));
		// Dark bars get light icons and light bars get dark icons. For example, "light-warm" gives
		// darkBars false, so light appearance is on and the icons turn dark.
		applySystemBarIconAppearance(activity, !darkBars);
	}

	/**
	 * A null or unrecognised name follows system night mode; for example, "sepia" in system dark
	 * mode returns true.
	 */
	static boolean isDarkLaunchTheme(final String theme, final boolean systemDark) {
		if (theme == null) return systemDark;
		switch (theme) {
			case "dark":
			case "dark-neutral":
				return true;
			case "light":
			case "light-warm":
				return false;
			default:
				return systemDark;
		}
	}

	/**
	 * The fallbacks here match isDarkLaunchTheme, so an unknown theme in dark mode gets the launch
	 * surface color with light icons.
	 */
	static int resolveCanvasColor(final String theme, final boolean systemDark) {
		if (theme == null) return systemDark ? LAUNCH_SURFACE_COLOR : LIGHT_CANVAS_COLOR;
		switch (theme) {
			case "dark":
				return DARK_CANVAS_COLOR;
			case "dark-neutral":
				return LAUNCH_SURFACE_COLOR;
			case "light":
				return LIGHT_CANVAS_COLOR;
			case "light-warm":
				return LIGHT_WARM_CANVAS_COLOR;
			default:
				return systemDark ? LAUNCH_SURFACE_COLOR : LIGHT_CANVAS_COLOR;
		}
	}

	private static void applySystemBarIconAppearance(
			final Activity activity, final boolean lightBars) {
		final Window window = activity.getWindow();
		final WindowInsetsControllerCompat controller =
				WindowCompat.getInsetsController(window, window.getDecorView());
		controller.setAppearanceLightStatusBars(lightBars);
		controller.setAppearanceLightNavigationBars(lightBars);
	}

	/**
	 * Shared by the launch path and the plugin method. Window, decor, bars, content and WebView
	 * all get the same color, so no layer shows a different shade behind another.
	 */
	static void applySurfaceColor(
			final Activity activity, final WebView webView, final int color) {
		final Window window = activity.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(color));
		window.getDecorView().setBackgroundColor(color);
		// Paint the system bars with the surface color.
		window.setStatusBarColor(color);
		window.setNavigationBarColor(color);
		// The navigation bar divider color can only be set from API 28.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			window.setNavigationBarDividerColor(color);
		}

		final View content = activity.findViewById(android.R.id.content);
		if (content != null) content.setBackgroundColor(color);
		webView.setBackgroundColor(color);
	}
}
