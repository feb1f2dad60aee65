package unnamed;

/**
 * State shared by the screens of the application.
 */
public final class AppState {

	/** The message that the screen shown next shows until a key. */
	public static String pendingMessage;

	/** The text of an open message box, or null. */
	public static String dialog;

	/** Set while a list sends its search text through onEvent. */
	public static boolean searchMode;

	/** The page whose load is under way; null once a list is shown. */
	public static PageScreen current;

	public static int pendingRedraw;

	public static boolean pendingRestart;

	public static Object cache;

	public static boolean pageLoading;

	public static int pendingAction;

	public static Object pendingList;

	public static boolean refreshRequested;

	/** The screen width that text is wrapped to. */
	public static int width;

	public static void setWidth(int w) {
		width = w;
	}
}
