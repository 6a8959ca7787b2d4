package run.anydo.app;

/**
 * Application resource identifiers.
 */
public final class R {
	private R() {
	}

	public static final class color {
		public static int anydo_splash_background = 2131099677;
		public static int colorAccent = 2131099697;
		public static int colorPrimary = 2131099698;
		public static int colorPrimaryDark = 2131099699;
		public static int ic_launcher_background = 2131099721;

		private color() {
		}
	}

	public static final class drawable {
		public static int anydo_splash_system_icon = 2131230799;
		public static int ic_launcher_monochrome = 2131230839;
		public static int splash_screen = 2131230858;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_round = 2131558402;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 2131689502;
		public static int custom_url_scheme = 2131689530;
		public static int gcm_defaultSenderId = 2131689543;
		public static int google_api_key = 2131689547;
		public static int google_app_id = 2131689548;
		public static int google_crash_reporting_api_key = 2131689549;
		public static int google_storage_bucket = 2131689550;
		public static int project_id = 2131689555;
		public static int shortcut_documents = 2131689557;
		public static int shortcut_new_session = 2131689558;
		public static int shortcut_voice_input = 2131689559;
		public static int title_activity_main = 2131689561;

		private string() {
		}
	}

	public static final class style {
		public static int AppTheme = 2131755013;
		public static int AppTheme_NoActionBar = 2131755014;
		public static int AppTheme_NoActionBarLaunch = 2131755015;

		private style() {
		}
	}

	public static final class xml {
		public static int config = 2131886081;
		public static int data_extraction_rules = 2131886082;
		public static int file_paths = 2131886083;
		public static int shortcuts = 2131886085;

		private xml() {
		}
	}
}
