/*
 * Holds the client's user-visible texts as static constants grouped by the component that shows
 * them, plus one helper that reads a device colour. It keeps no state, and the private constructor
 * means it is never instantiated. Per-kind arrays each hold five entries in kind order, so any of
 * them can be indexed with the same kind value. Templates are filled by the formatter, so the
 * number and order of their placeholders must match what the caller passes.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/**
 * String table of the sync engine, the PIM syncers, the HTTP client, the settings and the file browser.
 * Placeholders %0, %1, ... are filled by TextUtil.format. Per-kind arrays are indexed by AbstractSyncSession.kind:
 * 0 messages, 1 contacts, 2 calendar, 3 to-dos, 4 files.
 */
public final class Messages {

	/** True for a right-to-left language; isRtl is the same flag. */
	public static final boolean rightToLeft = false;
	/**
	 * An alias of rightToLeft; both are compile-time constants, so code that branches on either is
	 * fixed when the client is built.
	 */
	public static final boolean isRtl = rightToLeft;

	/**
	 * No instances: every member is static.
	 */
	private Messages() {
	}

	/** Colour of the device's colour scheme: 0 background, 1 foreground, 2 highlighted background, 3 highlighted foreground. */
	public static int displayColor(Display display, int which) {
		// Passes the specifier straight to Display.getColor, whose MIDP constants use these same
		// values, and returns 0xRRGGBB; other specifiers, such as the border ones, pass through
		// too.
		return display.getColor(which);
	}

	// sync engine (AbstractSyncSession)
	public static final String[] summaryFormats = {"Messages: %0 %1 %2", "Contacts: %0 %1 %2", "Calendar: %0 %1 %2", "To-dos: %0 %1 %2", "Files: %0 %1 %2"};
	/**
	 * The same wording for all five kinds, still kept as five entries so indexing by kind works as
	 * it does for every other per-kind array; %0 is the count.
	 */
	public static final String[] addedFormats = {"%0 added", "%0 added", "%0 added", "%0 added", "%0 added"};
	public static final String[] updatedFormats = {"%0 updated", "%0 updated", "%0 updated", "%0 updated", "%0 updated"};
	public static final String[] deletedFormats = {"%0 deleted", "%0 deleted", "%0 deleted", "%0 deleted", "%0 deleted"};
	/**
	 * One string for all kinds, not indexed by kind; %0 is the number of errors.
	 */
	public static final String errorCountFormat = "%0 errors";
	public static final String connectingText = "Connecting...";
	public static final String receivingText = "Receiving data...";
	public static final String parseError = "Cannot read the server's reply";
	/**
	 * %0 is the current item and %1 the total, so the values 3 and 10 give "Processing item 3 of
	 * 10".
	 */
	public static final String progressFormat = "Processing item %0 of %1";
	public static final String workingText = "Working...";
	public static final String itemSyncError = "Could not process a %0";
	public static final String itemError = "Error while processing a %0";
	/**
	 * No placeholder here, unlike most per-kind arrays in this section.
	 */
	public static final String[] sendFailed = {"Sending messages failed", "Sending contacts failed", "Sending calendar entries failed", "Sending to-dos failed", "Sending files failed"};

	// PIM syncers (PimSyncBase, VCardContactSync, EventListHandler, TodoSync)
	public static final String[] deleteFailed = {"Could not delete message %0", "Could not delete contact %0", "Could not delete calendar entry %0", "Could not delete to-do %0", "Could not delete file %0"};
	/**
	 * A separate text from deleteFailed, so a refused deletion can be told apart from one that
	 * failed.
	 */
	public static final String[] deleteDenied = {"Not allowed to delete message %0", "Not allowed to delete contact %0", "Not allowed to delete calendar entry %0", "Not allowed to delete to-do %0", "Not allowed to delete file %0"};
	public static final String[] listReadFailed = {"Cannot read message folder %0", "Cannot read contact list %0", "Cannot read calendar %0", "Cannot read to-do list %0", "Cannot read folder %0"};
	public static final String[] listAccessDenied = {"Access to message folder %0 denied", "Access to contact list %0 denied", "Access to calendar %0 denied", "Access to to-do list %0 denied", "Access to folder %0 denied"};
	public static final String[] noLists = {"No message folders found", "No contact lists found", "No calendars found", "No to-do lists found", "No folders found"};
	public static final String[] listsAccessDenied = {"Access to messages denied", "Access to contact lists denied", "Access to calendars denied", "Access to to-do lists denied", "Access to folders denied"};
	public static final String[] listOpenFailed = {"Cannot open message folder %0", "Cannot open contact list %0", "Cannot open calendar %0", "Cannot open to-do list %0", "Cannot open folder %0"};
	/**
	 * %0 follows "denied" with no space, so whatever fills it must bring its own separator.
	 */
	public static final String[] syncDenied = {"Access to messages denied%0", "Access to contacts denied%0", "Access to calendar denied%0", "Access to to-dos denied%0", "Access to files denied%0"};
	/**
	 * The same array object as syncDenied, not a copy; both names give identical texts.
	 */
	public static final String[] listErrors = syncDenied;
	public static final String[] syncFailed = {"Message backup failed", "Contact synchronisation failed", "Calendar synchronisation failed", "To-do synchronisation failed", "File synchronisation failed"};
	public static final String[] readingItems = {"Reading messages...", "Reading contacts...", "Reading calendar entries...", "Reading to-dos...", "Reading files..."};
	public static final String[] saveItemFailed = {"Cannot save message %0", "Cannot save contact %0", "Cannot save calendar entry %0", "Cannot save to-do %0", "Cannot save file %0"};
	public static final String[] openingList = {"Opening message folder %0...", "Opening contact list %0...", "Opening calendar %0...", "Opening to-do list %0...", "Opening folder %0..."};
	/** Indexed by PIMException.getReason(). */
	public static final String[] pimErrorReasons = {"Feature not supported", "General error", "List closed", "List not accessible", "Too many categories", "Unsupported version", "Update failed"};
	public static final String preparingData = "Preparing data...";
	/**
	 * %0 is the item being sent and %1 the total, as in progressFormat.
	 */
	public static final String sendingItemCount = "Sending item %0 of %1";
	public static final String sendingItem = "Sending...";
	/**
	 * Three placeholders: %0 the contact, then two kB amounts, e.g. "Photo of Ann: 12 of 40 kB".
	 */
	public static final String photoLabel = "Photo of %0: %1 of %2 kB";
	public static final String photoSavedMessage = "Photo of %0 read";
	public static final String missingVcard = "Contact data contains no vCard";
	public static final String photoTooLarge = "Not enough free space to store a contact photo (%0)";
	public static final String groupFailed = "Could not read a %0 entry";
	public static final String missingEvent = "Calendar entry contains no VEVENT";
	public static final String invalidTodo = "To-do entry contains no VTODO";

	// HTTP client (SyncHttpClient)
	public static final String OPEN_IO_ERROR = "Cannot open connection (%0)";
	/**
	 * Each connection error puts its %0 inside parentheses.
	 */
	public static final String OPEN_SECURITY_ERROR = "Connection (%0) not permitted";
	public static final String OPEN_ERROR = "Connection (%0) failed";
	public static final String SERVER_ERROR = "Server error: %0";
	public static final String UKEY_READ_ERROR = "Cannot read the account key";
	public static final String INPUT_IO_ERROR = "Cannot read the server response";
	public static final String SECURITY_ERROR = "Network access not permitted";
	public static final String NO_CONNECTION = "No connection";
	public static final String RESPONSE_ERROR = "Invalid server response";
	public static final String RESPONSE_READ_ERROR = "Error reading the server response";
	public static final String HEADER_READ_ERROR = "Cannot read a response header";

	// session (SyncSession); ABORTED must contain cancelled
	public static final String cancelled = "Cancelled";
	/**
	 * The concatenation of two constants is itself a constant, "Cancelled by user", which
	 * CancelTest waits for after pressing Cancel.
	 */
	public static final String ABORTED = cancelled + " by user";
	public static final String identifyTimeout = "Device identification timed out";
	public static final String sessionEnded = "Session ended";
	public static final String awaitingIdentification = "Waiting for identification...";
	public static final String negotiating = "Connecting to server...";
	public static final String missingHeader = "Missing response header";
	public static final String retrieveSettingsFailed = "Cannot retrieve settings";
	public static final String storeSettingsFailed = "Cannot store settings";
	public static final String smsIdentifyFailed = "Identification by SMS failed";

	// settings (SyncSettings); colours are read decimal first, so hex defaults contain a letter or are 0
	public static final String DEFAULT_BACKGROUND_COLOR = "FFFFFF";
	/**
	 * "0" is zero in decimal and in hex, so it gives black whichever way it is read.
	 */
	public static final String DEFAULT_FOREGROUND_COLOR = "0";
	/**
	 * The letters make a decimal read fail, so the value is taken as hex: blue.
	 */
	public static final String DEFAULT_SELECTED_BACKGROUND_COLOR = "0000FF";
	/**
	 * White, like the default background, so a highlighted row shows white text on blue.
	 */
	public static final String DEFAULT_SELECTED_FOREGROUND_COLOR = "FFFFFF";
	/** The "both ways" direction label; Constants.directionText(true) returns it. */
	public static final String DEFAULT_NAME = "Two-way";
	/**
	 * Unlike the per-kind texts, the settings errors take no placeholder.
	 */
	public static final String ERROR_LOAD_SETTINGS = "Cannot load settings";
	public static final String ERROR_SAVE_SETTINGS = "Cannot save settings";
	public static final String ERROR_SAVE_CONFIG = "Cannot save configuration";

	// TextUtil
	public static final String badHexDigit = "Invalid escape sequence";

	// file browser (FileBrowser)
	public static final String categoryImages = "Images";
	/**
	 * Names of the file browser's type categories; FileBrowserTest waits for "Images" and "Sounds"
	 * to be painted.
	 */
	public static final String categoryVideos = "Videos";
	public static final String categoryAudio = "Sounds";
	public static final String categoryOther = "Other files";
	/**
	 * FileBrowserTest selects the sort choices by these exact labels.
	 */
	public static final String sortTitle = "Sort by";
	public static final String sortByName = "Name";
	public static final String sortByDate = "Date";
	public static final String sortByExtension = "Type";
	public static final String sortBySize = "Size";
	/**
	 * Command labels; the tests fire commands by their label text, so renaming one also changes
	 * what the tests must press.
	 */
	public static final String cmdBack = "Back";
	public static final String cmdPlay = "Play";
	public static final String cmdStop = "Stop";
	public static final String cmdSelectAll = "Mark all";
	public static final String cmdDeselectAll = "Unmark all";
	public static final String cmdSort = "Sort";
	public static final String cmdFileMode = "By type";
	public static final String cmdFolderMode = "By folder";
	public static final String cmdSelect = "Mark";
	public static final String cmdDeselect = "Unmark";
	public static final String cmdInfo = "Details";
	public static final String cmdOpen = "Open";
	/**
	 * Title and labels of the details screen; the location row shows memoryCard or phoneMemory.
	 */
	public static final String infoTitle = "File details";
	public static final String nameLabel = "Name:";
	public static final String sizeLabel = "Size:";
	public static final String dateLabel = "Date:";
	public static final String extensionLabel = "Type:";
	/**
	 * The value "Location:" labels the storage the file lives on.
	 */
	public static final String typeLabel = "Location:";
	/**
	 * %0 is the file name, giving for example "huge.jpg is too large to send".
	 */
	public static final String fileTooLarge = "%0 is too large to send";
	/**
	 * A notice only, whereas quotaExceededConfirm asks a question and waits for the answer;
	 * FileDownloadTest sees the notice and FileBrowserTest the question.
	 */
	public static final String quotaExceeded = "The selection exceeds your transfer quota";
	public static final String quotaExceededConfirm = "The selection exceeds your quota. Continue?";
	public static final String cardQuotaExceeded = "%0: not enough storage left in your account";
	public static final String notEnoughSpace = "Not enough free space for %0";
	/**
	 * %0 is the number of marked files and %1 their size in whole kB, e.g. "3 marked, 5 kB".
	 */
	public static final String selectionStatus = "%0 marked, %1 kB";
	public static final String loading = "Loading...";
	/**
	 * Shown for a folder with no entries, as the empty "old" folder in FileBrowserTest.
	 */
	public static final String noItems = "No files";
	public static final String accessDenied = "Access denied";
	/**
	 * Storage names: FileBrowserTest expects "Memory card" in the details of a file on the root
	 * set as memory card.
	 */
	public static final String memoryCard = "Memory card";
	public static final String phoneMemory = "Phone memory";
}
