/*
 * Holds the MIDlet's screen texts as constants, plus a little shared state for loading icons and
 * looking up fixed tables. The one mutable field, imageSize, is set by setImageSize and read by
 * loadIcon, so any icon loaded before that call only tries the unsized file name. getHelpText and
 * directionText pick from private texts declared further down. directionChoices is built through
 * directionText, so the choice list and the single labels cannot drift apart. Several labels are
 * taken from Messages, so the same wording appears in both places.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * String table of the MIDlet's screens (SyncAgent), with the language flag for wrapping, the menu icons and the help texts.
 * Placeholders %0, %1, ... are filled by TextUtil.format.
 */
public final class Constants {

	/** The language can be wrapped at spaces. */
	public static final boolean wrapStrings = true;
	/** Application title; "" means the MIDlet-Name. */
	public static final String appName = "";
	/** Build label shown in About; "" or "aaVersion" means none. */
	public static final String buildName = "";

	/** Size qualifier of the icon resources, from the descriptor's Image-Size. */
	private static String imageSize = "";

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private Constants() {
	}

	/** Stores the icon size given by the descriptor property Image-Size (may be null). */
	public static void setImageSize(String size) {
		// A null becomes "" so that loadIcon's length test never meets null. The trim drops stray
		// whitespace from the descriptor value, e.g. id "sync" with size " 32 " gives
		// "/sync32.png".
		imageSize = size == null ? "" : size.trim();
	}

	/** Loads the menu icon "/" + id + imageSize + ".png", else "/" + id + ".png"; null if neither exists. */
	public static Image loadIcon(String id) {
		// With no size qualifier the sized path would equal the plain one, so the first load is
		// skipped rather than done twice.
		Image image = imageSize.length() == 0 ? null : TextUtil.loadImage("/" + id + imageSize + ".png");
		// Falls back to the unsized name whenever the sized load yields null.
		return image != null ? image : TextUtil.loadImage("/" + id + ".png");
	}

	/** Help page: 0 main menu, 1 settings, 2 upload file list, 3 download file list, 4 folder picker. */
	public static String getHelpText(int page) {
		// There is no bounds check: a page outside 0..4 throws ArrayIndexOutOfBoundsException,
		// because helpTexts has exactly five entries.
		return helpTexts[page];
	}

	/** Label of a sync direction: true both ways (Messages.DEFAULT_NAME), false upload only. */
	public static String directionText(boolean bothWays) {
		// directionChoices below calls this with true and then false, so choice index 0 means both
		// ways and index 1 means upload only.
		return bothWays ? Messages.DEFAULT_NAME : uploadOnlyText;
	}

	private static final String uploadOnlyText = "Upload only";
	/**
	 * The order of the entries must match the page numbers documented on getHelpText.
	 */
	private static final String[] helpTexts = {
		"Synchronise keeps the contacts (and, where enabled, the calendar and files) on this phone and on the server the same. "
			+ "Back up copies your data to the server; Restore copies it back to the phone. "
			+ "Upload files and Download files send or fetch single files. Settings chooses what is synchronised and how often.",
		"Mark the data to synchronise and choose how often it is synchronised automatically. "
			+ "Options sets the direction for each kind of file, Folders sets where downloads are saved, Account holds the server address, user ID and password.",
		"Mark the files to send to the server, then choose an upload command. Details shows the size and date of a file.",
		"Mark the files to fetch from the server, then choose Download. The files are saved in the download folder of their type.",
		"Open the folder where files should be saved, then choose OK."
	};

	// commands
	public static final String okText = "OK";
	public static final String cancelText = "Cancel";
	public static final String messagesText = "Log";
	public static final String backText = "Back";
	public static final String settingsText = "Settings";
	public static final String helpText = "Help";
	public static final String aboutText = "About";
	public static final String quitText = "Exit";
	public static final String selectText = "Select";
	public static final String editText = "Browse";
	public static final String uploadText = "Upload";
	/**
	 * Upload and replace differ only in wording here; the matching prompts are the upload/replace
	 * format strings further down.
	 */
	public static final String uploadAndReplaceText = "Upload and replace";
	public static final String replaceText = "Replace";
	public static final String downloadText = "Download";
	public static final String optionsText = "Options";
	public static final String foldersText = "Folders";
	public static final String credentialsText = "Account";
	public static final String changeText = "Change";
	public static final String saveText = "Save";

	// main menu
	public static final String syncItem = "Synchronise";
	public static final String syncCalendarItem = "Synchronise calendar";
	public static final String uploadItem = "Upload files";
	public static final String downloadItem = "Download files";
	public static final String backupItem = "Back up";
	public static final String restoreItem = "Restore";

	// texts
	public static final String setupMessage = "Choose what to back up, then press Save.";
	public static final String pushListenError = "Cannot listen for server messages";
	public static final String noSyncYetText = "Not synchronised yet";
	public static final String nothingEnabledError = "Nothing is selected for synchronisation";
	public static final String confirmTitle = "Confirm";
	public static final String syncDoneText = "Synchronisation complete";
	/**
	 * The leading space lets it be appended straight after syncDoneText, giving "Synchronisation
	 * complete (contacts updated)".
	 */
	public static final String contactsDoneText = " (contacts updated)";
	public static final String backupDoneText = "Backup complete";
	public static final String restoreDoneText = "Restore complete";
	public static final String downloadDoneText = "Download complete";
	public static final String uploadDoneText = "Upload complete";
	public static final String wipeoutDoneText = "All data removed";
	public static final String calendarDoneText = "Calendar synchronised";
	public static final String invalidSignatureText = "Invalid request signature";
	public static final String errorsHeader = "Errors:";
	public static final String statisticsSuffix = "";
	public static final String syncStartText = "Starting...";
	public static final String messageReceiveError = "Cannot read the incoming message";
	public static final String cancellingText = "Cancelling...";
	public static final String downloadFailedText = "Cannot open the download page";
	/**
	 * It starts with a space so it can follow another sentence directly. Passed as the %0 of
	 * quitPromptFormat, it gives "Exit the application? Server requests are still pending."
	 */
	public static final String pendingRequestsText = " Server requests are still pending.";
	public static final String choiceRejectedText = "The contacts on the phone are kept. Synchronise them with the server instead?";
	public static final String nothingSelectedText = "Nothing marked";
	public static final String aboutTitle = "About";
	public static final String helpTitle = "Help";
	public static final String permissionsTitle = "Permissions";
	public static final String permissionsText = "This application reads and writes your contacts, calendar and files and connects to the server. "
		+ "Allow these accesses when the phone asks, or set them to always allowed in the phone's application settings.";
	public static final String settingsTitle = "Settings";
	public static final String setupItemsLabel = "Back up:";
	public static final String syncItemsLabel = "Synchronise:";
	public static final String frequencyLabel = "Automatic sync:";
	public static final String optionsTitle = "Sync direction";
	/**
	 * The four media labels reuse the Messages category names, so the settings screen and Messages
	 * show identical wording.
	 */
	public static final String imagesLabel = Messages.categoryImages;
	public static final String videoLabel = Messages.categoryVideos;
	public static final String audioLabel = Messages.categoryAudio;
	public static final String otherLabel = Messages.categoryOther;
	public static final String directionLabel = "Direction";
	public static final String storageLabel = "Save to:";
	public static final String downloadFoldersText = "Download folders";
	public static final String serverUrlLabel = "Server address";
	public static final String userIdLabel = "User ID";
	public static final String passwordLabel = "Password";
	public static final String savePasswordLabel = "";
	public static final String saveDirectionsError = "Could not save the sync directions";
	public static final String fileListTitle = "Files";
	public static final String syncChoicePrompt = "Contacts on the server";
	public static final String syncChoiceText = "The server holds contacts from an earlier synchronisation.";

	// format strings
	public static final String pushConnectionFormat = "Started by push connection %0";
	public static final String lastSyncFormat = "Last sync: %0";
	public static final String unknownActionFormat = "Unknown action: %0";
	/**
	 * A bare "%0" returns the argument unchanged once it is formatted.
	 */
	public static final String messageFormat = "%0";
	/**
	 * %0 sits right after the question mark with no space, so any suffix must bring its own
	 * leading space, or be empty for the plain question.
	 */
	public static final String quitPromptFormat = "Exit the application?%0";
	/**
	 * The single-file prompts take only the size in kB as %0. The "Many" variants below take the
	 * file count as %0 and the size as %1, e.g. downloadPromptMany with 3 and 120 reads "Download
	 * 3 files (120 kB)?".
	 */
	public static final String uploadPrompt = "Upload the marked file (%0 kB)?";
	public static final String uploadAndReplacePrompt = "Upload the marked file, replacing the server copy (%0 kB)?";
	public static final String replacePrompt = "Replace the server copy of the marked file (%0 kB)?";
	public static final String downloadPrompt = "Download the marked file (%0 kB)?";
	public static final String uploadPromptMany = "Upload %0 files (%1 kB)?";
	public static final String uploadAndReplacePromptMany = "Upload %0 files, replacing the server copies (%1 kB)?";
	public static final String replacePromptMany = "Replace the server copies of %0 files (%1 kB)?";
	public static final String downloadPromptMany = "Download %0 files (%1 kB)?";
	/**
	 * Five placeholders are filled in order, with newlines splitting the About text into separate
	 * lines.
	 */
	public static final String aboutFormat = "%0\nVersion %1\nPlatform: %2\nLocale: %3\nEncoding: %4";
	public static final String browseFolderFormat = "Choose folder for %0";

	// choice lists
	public static final String[] syncChoices = {"Replace the phone's contacts with the server's", "Keep the phone's contacts"};
	/**
	 * The position in this array is the frequency choice index, so reordering the entries changes
	 * what a stored index means.
	 */
	public static final String[] frequencyChoices = {"Manual", "Daily", "Weekly", "Every two weeks"};
	/**
	 * Index 0 is phone memory and 1 is the memory card, the same order as the storage numbers 0
	 * and 1 that DeviceInfo.scanFolders walks.
	 */
	public static final String[] storageChoices = {Messages.phoneMemory, Messages.memoryCard};
	/**
	 * Positions 2 to 5 hold the four media categories, the same range of type numbers that
	 * DeviceInfo.scanFolders loops over.
	 */
	public static final String[] syncItemChoices = {"Contacts", "Calendar", Messages.categoryImages, Messages.categoryVideos, Messages.categoryAudio, Messages.categoryOther};
	/**
	 * This relies on uploadOnlyText being a constant declared earlier, so directionText(false)
	 * already returns it while the class is initialising.
	 */
	public static final String[] directionChoices = {directionText(true), directionText(false)};
	public static final String[] savePasswordChoices = {"Remember password"};
}
