package com.evrozo.client;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import unnamed.SyncException;
import unnamed.Constants;
import unnamed.VCardContactSync;
import unnamed.DeviceInfo;
import unnamed.Digester;
import unnamed.EventListHandler;
import unnamed.FileBrowser;
import unnamed.SyncHttpClient;
import unnamed.LightFlasher;
import unnamed.ActionData;
import unnamed.SplashScreen;
import unnamed.SyncSettings;
import unnamed.TextUtil;
import unnamed.SyncSession;
import unnamed.AbstractSyncSession;
import unnamed.SyncFailure;
import unnamed.SyncRetryException;
import unnamed.ThreadUtil;
import unnamed.TodoSync;

/**
 * User interface for interacting with the device sync agent.
 */
public class SyncAgent extends MIDlet implements
	Runnable, CommandListener, ItemCommandListener, MessageListener {

	/**
	 * Singleton application reference.
	 */
	public static SyncAgent instance = null;
	private static final Command okCommand =
		new Command(Constants.okText, Command.OK, 1);
	private static final Command cancelCommand =
		new Command(Constants.cancelText, Command.CANCEL, 1);
	private static final Command messagesCommand =
		new Command(Constants.messagesText, Command.SCREEN, 2);
	private static final Command backCommand =
		new Command(Constants.backText, Command.SCREEN, 2);
	private static final Command settingsCommand =
		new Command(Constants.settingsText, Command.SCREEN, 2);
	private static final Command helpCommand =
		new Command(Constants.helpText, Command.SCREEN, 6);
	private static final Command aboutCommand =
		new Command(Constants.aboutText, Command.SCREEN, 7);
	private static final Command quitCommand =
		new Command(Constants.quitText, Command.BACK, 1);
	private static final Command selectCommand =
		new Command(Constants.selectText, Command.ITEM, 1);
	private static final Command editFieldCommand =
		new Command(Constants.editText, Command.ITEM, 1);
	

	private static Command uploadCommand =
		new Command(Constants.uploadText, Command.ITEM, 4);
	private static Command uploadAndReplaceCommand =
		new Command(Constants.uploadAndReplaceText, Command.ITEM, 4);
	private static final Command replaceCommand =
		new Command(Constants.replaceText, Command.SCREEN, 1);
	private static final Command downloadCommand =
		new Command(Constants.downloadText, Command.SCREEN, 1);

	private static final Command optionsCommand =
		new Command(Constants.optionsText, Command.SCREEN, 2);
	private static final Command foldersCommand =
		new Command(Constants.foldersText, Command.SCREEN, 2);
	private static final Command credentialsCommand =
		new Command(Constants.credentialsText, Command.SCREEN, 2);

	private static final Command changeCommand =
		new Command(Constants.changeText, Command.SCREEN, 2);
	private static final Command saveCommand =
		new Command(Constants.saveText, Command.OK, 1);
	private static final Command emptyCommand = new Command("", Command.OK, 1);

	private static final int[] menuActions = new int[6]; 
	private static final String[] actionNames = {
		"", "Sync", "Backup", "Restore",
		"Upload", "Download", "SyncCalendar",
		"Wipeout", "DSearch", "USearch",
		"Key", "StoreSettings", "RetrieveSettings", "LastCommand"
	};

	// application title
	private static String appTitle;
	// version of this build of the application
	private static String appVersion;
	// URL which data was pushed from
	private static String pushConnectionUrl;
	// optional product download URL
	private static String downloadUrl;
	// authentication key
	private static String userKey;
	// display of this application
	private static Display display;

	// element to return to after viewing help
	private static Displayable returnTarget;
	// progress indicator
	private static final Gauge progressGauge = new Gauge(null, false, -1, Gauge.CONTINUOUS_RUNNING);
	// temporary messages, wait indicator
	private static final Alert infoAlert = new Alert(null, null, null, AlertType.INFO);
	// confirmation dialogs
	public static final Alert confirmAlert = new Alert(null, null, null, AlertType.CONFIRMATION);

	// contents of user interface screens
	private static Displayable currentScreen = null;
	private static List mainList = null;
	private static Ticker ticker = null;
	private static Form aboutForm = null, helpForm = null;
	private static Form choiceForm = null;
	private static Form settingsForm = null, optionsForm = null, directionForm = null;
	private static Form foldersForm = null, credentialsForm = null;
	private static Form permissionsForm = null;
	private static ChoiceGroup choiceGroup = null;
	private static StringItem choiceText = null;

	private static TextField userField, passwordField;
	private static ChoiceGroup savePasswordChoice, syncOptions, storageChoice, frequencyChoice, directionChoice;
	private static SplashScreen splashScreen;

	// used to edit server url
	private static TextField serverUrlField = null;
	private static TextField folderField1 = null, folderField2 = null,
			folderField3 = null, folderField4 = null;
	private static Form resultForm = null;

	private static Form messagesForm = null;
	// queue of outstanding messages to display
	private static final Vector pendingMessages = new Vector();

	// text of the request received from the server
	private static String lastAction;
	private static int pendingMode;
	private static int selectedMode;
	// the last option the user specified for a sync operation
	private static int pendingOption;
	// has user has configured application and reach main menu?
	private static boolean ready = false;
	// is user logged in?
	private static boolean started = false;
	// was no secret stored at startup?
	private static boolean offline = false;

	// clients to map device content to the client
	private VCardContactSync contactsSync;
	private EventListHandler eventsSync;
	private TodoSync todoSync = null;
	private final DeviceInfo filesSync = new DeviceInfo(this);
	private final SyncSession session = new SyncSession(this);
	private static MessageConnection messageConnection = null;
	// navigator used to edit folder lists
	private static FileBrowser editList = null;
	// field that list one is going to be put into
	private static TextField editField = null;
	private static StringItem directionItem2, directionItem1, directionItem3, directionItem4, editedDirection;

	private static ActionData currentInfo;
	private static Form infoForm = null;
	private static Command infoCommand1 = null, infoCommand2 = null;
	private static ChoiceGroup infoFlagGroup = null;
	// is application currently synching?
	public boolean busy;
	// was application started by push connection?
	private static boolean pushActive;
	// is the permissions message still to be displayed?
	private static boolean permissionPending = false;
	// is a confirmation of an info command pending?
	private static boolean infoBusy = false;
	// was the current request initiated by a server message?
	public static boolean serverRequest;

	static {
		// setup aggregate commands
		confirmAlert.addCommand(okCommand);
		confirmAlert.addCommand(cancelCommand);
	}

	/**
	 * Reads the application's internal properties.
	 */

	public SyncAgent() {
		instance = this;
		display =  Display.getDisplay(this);
		final String title = Constants.appName;        
		appTitle =  title != null && title.length() > 0 ? title : getAppProperty("MIDlet-Name") ;
		appVersion = getAppProperty("MIDlet-Version");
		final String pushSetting = getAppProperty("MIDlet-Push-1");
		pushConnectionUrl = pushSetting == null ? null   : pushSetting.substring(0, pushSetting.indexOf(','));
		downloadUrl = getAppProperty("Download-URL");
		userKey = getAppProperty("Ukey");
		resultForm = new Form(appTitle);
		resultForm.setCommandListener(this);
		messagesForm = new Form(appTitle);
		messagesForm.setCommandListener(this);
		initAlert();
	}

	/**
	 * Applies user settings and initiates processing.
	 * @throws MIDletStateChangeException if main UI cannot be initialized
	 */

	public void startApp() throws MIDletStateChangeException {
		try {
			final String[] push = PushRegistry.listConnections(true);
			pushActive = TextUtil.isNotEmpty(push);
			session.startWorker();
			ready = SyncSettings.loadStoredConfig(this);
			SyncSettings.initSettings(this, false);
			if (!ready) {
				offline = !TextUtil.isNotBlank(SyncSettings.getSecret());
				permissionPending = true;
			}
			ticker = new Ticker("");
			buildMainMenu();
			if (SyncSettings.getUiMode() == 1) {
				showMessage(Constants.setupMessage, saveCommand);
			}
			contactsSync = new VCardContactSync(this);
			eventsSync = new EventListHandler(this);
			todoSync = new TodoSync(this);
			SyncHttpClient.setAgent(this);
			SyncHttpClient.setTimeout(SyncSettings.getLongProperty("Connector-Timeout", 60000L));
			AbstractSyncSession.resumeTransfers();
			EventListHandler.setTimeframe(SyncSettings.getLongProperty("Calendar-Timeframe-Back", 30L),
					SyncSettings.getLongProperty("Calendar-Timeframe-Fwd", 60L),
					SyncSettings.getLongProperty("Calendar-History", -1L));
			updateTicker();
			mainList.setTicker(ticker);
			if (pushActive) {
				busy = false;
				for (int i = 0; i < push.length; i++) {
					addMessage(TextUtil.format(Constants.pushConnectionFormat, push[i]), 2);
					try {
						listenForMessages(push[i]);
					} catch (IOException e) {
						logError(e);
						showError(Constants.pushListenError, e);
					}
				}
			} else {
				if (pushConnectionUrl != null) {
					try {
						messageConnection = (MessageConnection)
								Connector.open(pushConnectionUrl);
						messageConnection.setMessageListener(this);
					} catch (IOException e) {
						logError(e);
						showError(Constants.pushListenError, e);
					}
				}
				if (SyncSettings.isFlagged()) {
					// initiate automatic synchronization
					runAction(1);
				} else {
					splashScreen =  new SplashScreen(display,
							currentScreen,
							SyncSettings.getIntProperty("Splash-Count", 10), 200L,
							SyncSettings.getBooleanProperty("Show-Colour-Animation", true));
					if (ready) {
						splashScreen.scheduleDismiss(3000L);
					}
				}
			}
			if (!ready) {
				// retrieve settings from the server
				runAction(12);
			} else {
				started = true;
			}
		} catch (Throwable t) {
			logError(t);
			showError(null, t);
		}
	}

	/**
	 * Records the time a synchronization operation was initiated.
	 * @throws SyncException if success cannot be recorded
	 */
	public final void recordSyncTime() throws SyncException {
		SyncSettings.setLastSyncTime(System.currentTimeMillis());
		updateTicker();
	}

	/**
	 * Displays the date and time of the last successful synchronization.
	 */
	public static void updateTicker() {
		if (SyncSettings.getLastSyncTime() == 0) {
			ticker.setString(TextUtil.normalizeNewlines(Constants.noSyncYetText));
		} else {
			ticker.setString(TextUtil.format(Constants.lastSyncFormat,
				TextUtil.formatDateTime(SyncSettings.getLastSyncTime())));
		}
	}

	/**
	 * Configures interface used to display progress.
	 */
	private void initAlert() {
		try {
			infoAlert.setIndicator(progressGauge);
		} catch (IllegalArgumentException e) {
			// MicroEmulator 2.0.4 refuses every Gauge as an indicator: the alert goes without one
		}
		infoAlert.setTitle(appTitle);
		infoAlert.addCommand(cancelCommand);
		if (SyncSettings.progressTimeoutForever) {
			// on Nokia devices the progress alert stays until dismissed
			final String platform = System.getProperty("microedition.platform");
			if (platform != null && platform.indexOf("Nokia") != -1) {
				infoAlert.setTimeout(Alert.FOREVER);
			} else {
				infoAlert.addCommand(emptyCommand);
			}
		} else {
			infoAlert.addCommand(emptyCommand);
		}
		infoAlert.setCommandListener(this);
	}

	/**
	 * Displays text on a simple screen.
	 * @param message text to display
	 * @param c action to initiate
	 */
	public final void showMessage(final String message, final Command c) {
		currentScreen = new Form(appTitle);
		((Form) currentScreen).append(message);
		if (c != null) {
			currentScreen.addCommand(c);
		}
		currentScreen.addCommand(quitCommand);
		currentScreen.setCommandListener(this);
	}

	/**
	 * Displays the top-level context menu.
	 */
	public final void buildMainMenu() {
		Constants.setImageSize(SyncSettings.getAppProperty("Image-Size"));
		if (mainList == null) {
			mainList = new List(appTitle, List.IMPLICIT);
			currentScreen = mainList;
		} else {
			mainList.deleteAll();
			mainList.removeCommand(settingsCommand);
		}
		mainList.setSelectCommand(selectCommand);
		if (SyncSettings.getBooleanProperty("Enable-Settings", true)) {
        	mainList.addCommand(settingsCommand);
        }
        mainList.addCommand(helpCommand);
        mainList.addCommand(aboutCommand);
        mainList.addCommand(quitCommand);
        mainList.setCommandListener(this);
        addMenuItem(Constants.syncItem, 1, "sync");
        if (SyncSettings.isEnableSyncEvents()) {
			addMenuItem(Constants.syncCalendarItem, 6, "synccal");
		}
		if (SyncSettings.isEnableSyncFolders()) {
			addMenuItem(Constants.uploadItem, 4, "upload");
			addMenuItem(Constants.downloadItem, 5, "download");
		}
		addMenuItem(Constants.backupItem, 2, "backup");
		addMenuItem(Constants.restoreItem, 3, "restore");
		mainList.setSelectedIndex(0, true);
		mainList.setTicker(ticker);
	}

	/**
	 * Cleans up and exits application.
	 * @param unconditional whether cleanup is unconditional
	 * @throws javax.microedition.midlet.MIDletStateChangeException which is
	 * never thrown here
	 */
	public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
		closeConnection();
	}

	/**
	 * Closes the message connection when the application is paused.
	 */
	public void pauseApp() {
		addMessage("pauseApp", 2);
		closeConnection();
	}

	/**
	 * Disconnects all active sessions with server.
	 */
	private void closeConnection() {
		session.stopWorker(true);
		if (messageConnection != null) {
			try {
				messageConnection.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Register a menu option.
	 * @param label is the name displayed to users
	 * @param id is the internal menu option identifier
	 * @param resourceId identifies icon to be displayed (if any)
	 */
	private static void addMenuItem(final String label, final int id, final String resourceId) {
			if (SyncSettings.isMenuOptionEnabled(id)) {
				menuActions[mainList.append(label, Constants.loadIcon(resourceId))] = id;
			}
	}

	/**
	 * Stores the requested action and starts processing it in a new thread.
	 * @param mode kind of synchronisation requested
	 * @param payload message text containing synchronisation details, if any
	 */
	private static void navigateTo(final int mode, final String payload) {
		pendingMode = mode;
		lastAction = payload;
		if (!instance.busy && ready) {
			display.setCurrent(resultForm);
		}
		ThreadUtil.runInBackground(instance);
		updateMenuCommands();
	}

	/**
	 * Triggers a request to synchronize.
	 * @param mode is used to determine the kind of synchronisation requested
	 */
	public static void runAction(final int mode) {
		navigateTo(mode, null);
	}

	/**
	 * Triggers a request to synchronize originating from server.
	 * @param payload message containing synchronisation details
	 */
	public static void beginSync(final String payload) {
		if (SyncSettings.getSecret() == null) {
			// disable actions that depend upon knowing the user's identity 
			started = false;
		}
		navigateTo(0, payload);
	}

	/**
	 * Reads the text of a received message.
	 * @param message to decode parameters from
	 * @return text commands contained in message
	 * @throws java.io.IOException if the message cannot be read
	 */
	public static final String extractMessageText(final Message message)
			throws IOException {
		String payload = "Sync";
		if (message != null) {
			if (message instanceof TextMessage) {
				payload = ((TextMessage) message).getPayloadText();
			} else {
				final byte[] body = ((BinaryMessage) message).getPayloadData();
				payload = new String(body, 0, body.length);
			}
		}
		final boolean setupRequest = payload.startsWith(actionNames[10]);
		if (setupRequest) {
			pushActive = false;
		}
		if (SyncSettings.getSecret() == null && !setupRequest) {
			return null; // no secret means server requests are rejected
		}
		return payload;
	}

	/**
	 * Initiates synchronisation in a separate thread.
	 */
	public final void run() {
		boolean failed = true;
		LightFlasher flasher = null;
		long delay;
		if ((delay = SyncSettings.getLongProperty("ScreenSaver-Delay", -1L)) > 1000L) {
			ThreadUtil.runInBackground(flasher = new LightFlasher(delay));
		}
		int action = 0;
		try {
		for (int attempt = 0; attempt < 2 && failed; attempt++) {
			try {
				// resolve user request to an action and the items it will apply to
				final boolean isBusy = busy;
				busy = true;
				final boolean[] syncEnabled = new boolean[] {
						SyncSettings.isEnableSyncContacts() && SyncSettings.isSyncEnabled(0),
						SyncSettings.isEnableSyncEvents() && SyncSettings.isSyncEnabled(1),
						(SyncSettings.isTypeEnabled(2) ||
						SyncSettings.isTypeEnabled(3) ||
						SyncSettings.isTypeEnabled(4) ||
						SyncSettings.isTypeEnabled(5) ||
						SyncSettings.isTypeBidirectional(2) ||
						SyncSettings.isTypeBidirectional(3) ||
						SyncSettings.isTypeBidirectional(5) ||
						SyncSettings.isTypeBidirectional(4))
				};
				final String[] details = {"Manual", ""};
				serverRequest = false;
				if (pendingMode == 0) {
					serverRequest = true;
					pendingOption = -1;
					action = resolveAction(lastAction, syncEnabled, details);
					if (action == 13 || action == 0) {
						return;
					}
				} else if (pendingMode == 13) {
					action = resolveAction(actionNames[13],
							syncEnabled, details);
				} else {
					int index = pendingMode;
					action = pendingMode;
					if (index == 8) {
						index = 5;
					}
					if (index == 9) {
						index = 4;
					}
					details[1] = new StringBuffer(String.valueOf(
							index > -1 ? index == 6
									? actionNames[1] : actionNames[index] : "")).append(":").toString();
					if (syncEnabled[0] && (index == 1 ||
							index == 2 ||
							index == 3)) {
						details[1] = new StringBuffer(String.valueOf(details[1])).append("Contacts;").toString();
					}
					if ((syncEnabled[1] ||index == 6) &&
							(index == 1 ||
							index == 6 ||
							index == 2 ||
							index == 3) &&
							SyncSettings.isEnableSyncEvents()) {
						details[1] = new StringBuffer(String.valueOf(details[1])).append("Events;").toString();
					}
					if (syncEnabled[2] ||
							index == 4 ||
							index == 5) {
						details[1] = new StringBuffer(String.valueOf(details[1])).append("Files;").toString();
					}
					pendingMode = 0;
					SyncSettings.setLastCommand(actionLabel(action, pendingOption));
				}
				// restore session if result processing was interrupted
				if (action == 10) {
					if (!isBusy) {
						// enable input by user
						busy = false;
						if (!SyncSettings.isFlagged()) {
							// return to start position after retrieving new configuration
							returnToMain();
						}
					}
					if (started || offline) {
						return;
					}
					action = 12;
					details[1] = new StringBuffer(String.valueOf(actionNames[12])).append(":").toString();
				}
				if (action == 1 && !SyncSettings.hasAnySyncEnabled()) {
					throw new SyncException(Constants.nothingEnabledError);
				}
				if (action != 7) {
					// begin synchronising device with server
					try {
						session.syncWithRetries(false);
						if (!session.startNegotiation(this, SyncSettings.isFlagged(),
								details[0], details[1], SyncSettings.getSyncTag())) {
							busy = false;
							returnToMain(); // the session ended (a dialog's EndSession): leave the dialog
							return;
						}
						updateTicker();
					} catch (SyncRetryException t) {
						logError(t);
						if (attempt == 0) {
							pendingMode = 13;
							continue;
						}
						// sync failed again
						logError(t);
						display.setCurrent(resultForm);
						showError(null, t);
						busy = false;
						return;
					} catch (Throwable t) {
						logError(t);
						display.setCurrent(resultForm);
						showError(null, t);
						busy = false;
						return;
					}
					if (!ready) {
						// show splash screen while new settings are applied
						if (!pushActive) {
							display.setCurrent(splashScreen);
						}
						restartSync();
						splashScreen = null;
					}
					if (SyncSettings.isRecordStoreEnabled()) {
						// apply settings if not yet started
						if (!started) {
							restartSync();
							splashScreen = null;
						}
					} else {
						started = true;
					}
				}
				final long lastTime = SyncSettings.getLastSyncTime();
				// handle user's synchronize request
				switch (action) {
					case 1:
						boolean countersChanged = true;
						logTimestamp();
						if (syncEnabled[0]) {
							final long storedCounter = SyncSettings.getContactsStamp();
							if (contactsSync.needsConfirmation()) {
								if (storedCounter != 0) {
									showChoiceDialog(Constants.confirmTitle, Constants.syncChoicePrompt,
											Constants.syncChoiceText, Constants.syncChoices, this);
									ThreadUtil.waitOn(this, -1L);
									if (pendingMode > 0) {
										contactsSync.synchronize(pendingMode == 1 ? "Sync" : "Restore",
											lastTime, SyncSettings.getContactsStamp(),
											SyncSettings.getPimInputChunkSize(), SyncSettings.getPimChunkSize(), true);
									} else {
										countersChanged = false;
									}
								} else {
									contactsSync.synchronize("Sync", lastTime,
										SyncSettings.getContactsStamp(),
										SyncSettings.getPimInputChunkSize(),
										SyncSettings.getPimChunkSize(), true);
								}
							} else {
								contactsSync.synchronize("Sync", lastTime,
										SyncSettings.getContactsStamp(),
										SyncSettings.getPimInputChunkSize(),
										SyncSettings.getPimChunkSize(), true);
							}
							final long counter = contactsSync.changeCounter;
							if (!contactsSync.hasErrors() && countersChanged) {
								SyncSettings.setContactsStamp(counter);
							}
							pendingMode = 0;
						}
						if (syncEnabled[1]) {
							eventsSync.synchronize("Sync", lastTime, SyncSettings.getEventsStamp(),
								SyncSettings.getPimInputChunkSize(), SyncSettings.getPimChunkSize(), false);
							if (!eventsSync.hasErrors()) {
								SyncSettings.setEventsStamp(eventsSync.changeCounter);
							}
						}
						if (syncEnabled[1]) {
							todoSync.synchronize("Sync", lastTime, SyncSettings.getTodosStamp(),
								SyncSettings.getPimInputChunkSize(), SyncSettings.getPimChunkSize(), false);
							if (!todoSync.hasErrors()) {
								SyncSettings.setTodosStamp(todoSync.changeCounter);
							}
						}
						if (syncEnabled[2]) {
							uploadNewFiles();
							requestListing("ListNew");
						}
						SyncSession.sendSessionCompleted(null);
						logStatus(Constants.syncDoneText, syncEnabled[0] ? Constants.contactsDoneText : "");
						recordSyncTime();
						break;
					case 2:
						logTimestamp();
						if (syncEnabled[0]) {
							// ask server to reflect contents of device
							syncContacts("Backup", 0L, SyncSettings.getContactsStamp());
						}
						if (syncEnabled[1]) {
							// ask server to reflect contents of device
							syncEvents("Backup", 0L, SyncSettings.getEventsStamp());
							syncTodos("Backup", 0L, SyncSettings.getTodosStamp());
						}
						if (syncEnabled[2]) {
							// ask server to reflect contents of device
							uploadNewFiles();
						}
						SyncSession.sendSessionCompleted(null);
						logStatus(Constants.backupDoneText, null);
						recordSyncTime();
						break;
					case 3:
						logTimestamp();
						if (syncEnabled[0]) {
							// copy server contacts to device
							syncContacts("Restore", lastTime,
									SyncSettings.getContactsStamp());
						}
						if (syncEnabled[1]) {
							// copy server events to device
							syncEvents("Restore", lastTime,
									SyncSettings.getEventsStamp());
							syncTodos("Restore", lastTime, SyncSettings.getTodosStamp());
						}
						if (syncEnabled[2]) {
							// copy server files to device
							requestListing(SyncSettings.isRecordStoreEnabled() ? "ListDevice" : "List");
						}
						SyncSession.sendSessionCompleted(null);
						logStatus(Constants.restoreDoneText, null);
						recordSyncTime();
						break;
					case 5:
						logTimestamp();
						if (pendingOption == 4) {
							filesSync.downloadFiles("ListDownload", false, editList.getItems());
						} else {
							filesSync.downloadFiles("ListDownload", true, null);
						}
						SyncSession.sendSessionCompleted(null);
						logStatus(Constants.downloadDoneText, null);
						break;
					case 4:
						logTimestamp();
						final boolean upload =
								pendingOption == 1	|| pendingOption == 2;
						final boolean replace =
								pendingOption == 2 || pendingOption == 3;
						filesSync.uploadFiles(editList.getItems(), upload, replace);
						editList.clearEntries();
						SyncSession.sendSessionCompleted(null);
						logStatus(Constants.uploadDoneText, null);
						break;
					case 7:
						logTimestamp();
						contactsSync.wipe();
						eventsSync.wipe();
						todoSync.wipe();
						filesSync.wipe();
						logStatus(Constants.wipeoutDoneText, null);
						break;
					case 6:
						if (SyncSettings.isEnableSyncEvents()) {
							logTimestamp();
							eventsSync.synchronize("Sync", lastTime, SyncSettings.getEventsStamp(),
									SyncSettings.getPimInputChunkSize(), SyncSettings.getPimChunkSize(), false);
							if (!eventsSync.hasErrors()) {
								SyncSettings.setEventsStamp(eventsSync.changeCounter);
							}
							todoSync.synchronize("Sync", lastTime, SyncSettings.getTodosStamp(),
									SyncSettings.getPimInputChunkSize(), SyncSettings.getPimChunkSize(), false);
							if (!todoSync.hasErrors()) {
								SyncSettings.setTodosStamp(todoSync.changeCounter);
							}
							SyncSession.sendSessionCompleted(null);
							logStatus(Constants.calendarDoneText, null);
							recordSyncTime();
						}
						break;
					case 9:
						logTimestamp();
						filesSync.sendListCommand("ListUpload");
						break;
					case 8:
						logTimestamp();
						filesSync.sendListCommand("ListServer");
						break;
					case 11:
						SyncSession.storeSettings();
						SyncSession.sendSessionCompleted(null);
						returnToMain();
						break;
					case 12:
						SyncSession.sendSessionCompleted(null);
						if (!pushActive) {
							returnToMain();
						}
						break;
				}
				// in push mode exit once nothing remains outstanding
				if (pushActive) {
					if (contactsSync.hasErrors() || eventsSync.hasErrors() ||
							todoSync.hasErrors() || filesSync.hasErrors()) {
						updateMenuCommands();
					} else if (session.pendingCount() == 0) {
						exitApp();
					}
				}
				// clear the stored last command
				SyncSettings.setLastCommand("");
				busy = false;
			} catch (SyncRetryException syncException) {
				// sync failed, retry with the last command
				if (attempt == 0) {
					failed = true;
					logError(syncException);
					pendingMode = 13;
				} else {
					// let suspended transfers run again
					AbstractSyncSession.resumeTransfers();
					// display exception in modeless result dialog
					failed = false;
					try {
						display.setCurrent(resultForm);
						if (action != 7) {
							SyncSession.sendSessionCompleted(syncException.toString());
						}
					} catch (Throwable e) {
						// ignored
					}
					logError(syncException);
					showError(null, syncException);
					SyncSettings.setLastCommand("");
				}
				continue;
			} catch (Throwable e) {
				// let suspended transfers run again
				boolean permissionDenied = false;
				AbstractSyncSession.resumeTransfers();
				if ((e instanceof SecurityException) &&
					SyncSettings.getBooleanProperty("Display-Permissions", false)) {
					permissionDenied = true;
				}
				// display exception in modeless result dialog
				failed = false;
				try {
					display.setCurrent(resultForm);
					if (action != 7) {
						SyncSession.sendSessionCompleted(e.toString());
					}
				} catch (Throwable y) {
					// ignored
				}
				logError(e);
				showError(permissionDenied ? SyncSettings.getAppProperty("Permissions-Message") : null, e);
				SyncSettings.setLastCommand("");
				continue;
			} finally {
				AbstractSyncSession.resumeTransfers();
				pendingOption = -1;
				busy = false;
				closeTasks();
			}
			break;
		}
		} finally {
		if (flasher != null) {
			flasher.stop();
		}
		}
	}

	/**
	 * Synchronizes contacts.
	 * @param mode type of synchronization
	 * @param time of last sync operation
	 * @param counter last change that was processed
	 * @throws SyncException if sync action fails
	 */
	private void syncContacts(final String mode, final long time, final long counter)
		throws SyncException {
		if (SyncSettings.isSyncEnabled(0)) {
			contactsSync.synchronize(mode, time, counter,
				SyncSettings.getPimInputChunkSize(),
				SyncSettings.getPimChunkSize(), true);
			if (!contactsSync.hasErrors()) {
				SyncSettings.setContactsStamp(contactsSync.changeCounter);
			}
		}
	}

	/**
	 * Synchronizes calendar events.
	 * @param mode type of synchronization
	 * @param time of last sync operation
	 * @param counter last change that was processed
	 * @throws SyncException if sync action fails
	 */
	private void syncEvents(final String mode, final long time, final long counter)
		throws SyncException {
		eventsSync.synchronize(mode, time, counter,
				SyncSettings.getPimInputChunkSize(),
				SyncSettings.getPimChunkSize(), false);
		if (!eventsSync.hasErrors()) {
			SyncSettings.setEventsStamp(eventsSync.changeCounter);
		}
	}

	/**
	 * Synchronizes todo items.
	 * @param mode type of synchronization to be performed
	 * @param time of the device's last sync operation
	 * @param counter to use to identify server's items with newer content
	 * @throws SyncException if sync operation fails
	 */
	private void syncTodos(final String mode, final long time, final long counter)
			throws SyncException {
		todoSync.synchronize(mode, time, counter, SyncSettings.getPimInputChunkSize(),
				SyncSettings.getPimChunkSize(), false);
		if (!todoSync.hasErrors()) {
			SyncSettings.setTodosStamp(todoSync.changeCounter);
		}
	}

	/**
	 * Uploads the files of the enabled types that the server does not hold yet.
	 * @throws SyncException if sync operation fails
	 */
	private void uploadNewFiles() throws SyncException {
		if (SyncSettings.isTypeEnabled(2) ||
				SyncSettings.isTypeEnabled(3) ||
				SyncSettings.isTypeBidirectional(5) ||
				SyncSettings.isTypeEnabled(4)) {
			filesSync.uploadChangedFiles();
		}
	}

	/**
	 * Queries server for the user's file list configuration.
	 * @param command to be sent to server
	 * @throws SyncException if sync operation fails
	 */
	private void requestListing(final String command) throws SyncException {
		if (SyncSettings.isTypeBidirectional(2) ||
				SyncSettings.isTypeBidirectional(3) ||
				SyncSettings.isTypeBidirectional(5) ||
				SyncSettings.isTypeBidirectional(4)) {
			filesSync.downloadFiles(command, true, null);
		}
	}

	/**
	 * Returns the index of a directive in the action name array.
	 * @param name signature of a directive
	 * @return index of action, or -1 if not found
	 */
	private static int indexOfAction(final String name) {
		int action = -1;
		// from the end, so that SyncCalendar is found before Sync, its prefix
		for (int i = actionNames.length - 1; i >= 0; i--) {
			if (actionNames[i].length() > 0 && name.startsWith(actionNames[i])) {
				action = i;
				break;
			}
		}
		return action;
	}

	/**
	 * Retrieves a human readable label for a local synchronization request.
	 * @param requestedAction number identifying requested action
	 * @param requestedOption number identifying user's choice
	 * @return name of requested option preceeding files/events/contacts
	 */
	public static String actionLabel(int requestedAction, final int requestedOption) {
		String label;
		if (requestedOption == 4) {
			requestedAction = 8;
		}
		if (requestedOption == 1) {
			requestedAction = 9;
		}
		final StringBuffer text = TextUtil.borrowStringBuffer();
		text.append(actionNames[requestedAction]);
		text.append(' ');
		text.append("Manual");
		text.append(' ');
		if (requestedAction == 6 && SyncSettings.isEnableSyncEvents()) {
			text.append("Events");
		} else if (requestedAction == 8 ||
				requestedAction == 9) {
			text.append("Files");
		} else {
			text.append("Settings");
		}
		label = text.toString();
		TextUtil.releaseStringBuffer(text);
		return label;
	}

	/**
	 * Determines which items are affected by a submitted command.
	 * @param identifier that identifies command to be performed
	 * @param selectedItems flag indicating which item types are affected
	 * @param requestHeaders array where to store user-friendly command details
	 * @return the action that will be performed
	 * @throws SyncException if the command cannot be parsed
	 * @throws IllegalAccessException if the signature of the command is not valid
	 */
	public final int resolveAction(final String identifier, final boolean[] selectedItems,
			final String[] requestHeaders) throws SyncException, IllegalAccessException {
		boolean signatureVerified = true;
		int action = indexOfAction(identifier);
		if (action == -1) {
			// undefined action requested
			throw new SyncException(TextUtil.format(Constants.unknownActionFormat, identifier));
		}
		String command = identifier;
		if (action == 13) {
			command = SyncSettings.getLastCommand();
			signatureVerified = false;
			if (!TextUtil.isNotBlank(command)) {
				return 13;
			}
			action = indexOfAction(command);
		}
		SyncSettings.setLastCommand(command);
		if (SyncSettings.isRecordStoreEnabled()) {
			try {

				final String[] tags = TextUtil.split(command, ' ');

				// ACTION signature parameter list
				String signature = null;

				if (tags.length == 2) {
					if (action == 10) {
						final String secret = SyncSettings.getSecret();
						if (secret == null) {
							session.applyKeyParam(tags[1]);
							return action;
						}
						return 0;
					}
					signature = tags[1];
					final StringBuffer buffer = new StringBuffer();
					buffer.append(actionNames[action]);
					buffer.append(':');
					for (int i = 0; i < selectedItems.length; i++) {
						selectedItems[i] = true;
					}
					buffer.append("Contacts");
					buffer.append(';');
					buffer.append("Events");
					buffer.append(';');
					buffer.append("Files");
					buffer.append(';');
					requestHeaders[1] = buffer.toString();
				} else if (tags.length == 3 || tags.length == 4) {
					requestHeaders[0] = tags[1];
					final StringBuffer buffer = new StringBuffer();
					if (action > 0) {
						if (action == 8) {
							buffer.append(actionNames[5]);
						} else if (action == 9) {
							buffer.append(actionNames[4]);
						} else if (action == 6) {
							buffer.append(actionNames[1]);
						} else {
							buffer.append(actionNames[action]);
						}
						buffer.append(':');
					}
					final String[] items = TextUtil.split(tags[2], ';');
					for (int i = 0; i < selectedItems.length; i++) {
						selectedItems[i] = false;
					}
					for (int i = 0; i < items.length; i++) {
						if (items[i].startsWith("Contacts")) {
							selectedItems[0] = true;
							buffer.append("Contacts");
							buffer.append(';');
						}
						if (items[i].startsWith("Events")) {
							selectedItems[1] = true;
							buffer.append("Events");
							buffer.append(';');
						}
						if (items[i].startsWith("Files")) {
							selectedItems[2] = true;
							buffer.append("Files");
							buffer.append(';');
						}
						if (items[i].startsWith("Settings")) {
							selectedItems[0] = SyncSettings.isSyncEnabled(0);
							selectedItems[1] = SyncSettings.isSyncEnabled(1);
							selectedItems[2] = SyncSettings.isTypeEnabled(2) ||
								SyncSettings.isTypeEnabled(3) ||
								SyncSettings.isTypeEnabled(4) ||
								SyncSettings.isTypeEnabled(5) ||
								SyncSettings.isTypeBidirectional(2) ||
								SyncSettings.isTypeBidirectional(3) ||
								SyncSettings.isTypeBidirectional(4) ||
								SyncSettings.isTypeBidirectional(5);
							if (selectedItems[0]) {
								buffer.append("Contacts");
								buffer.append(';');
							}
							if (selectedItems[1]) {
								buffer.append("Events");
								buffer.append(';');
							}
							if (selectedItems[2]) {
								buffer.append("Files");
								buffer.append(';');
							}
						}
					}
					signature = tags.length == 3 ? "" : tags[3];
					requestHeaders[1] = buffer.toString();
				} else {
					throw new IllegalArgumentException(command);
				}
				if (signature == null) {
					throw new IllegalAccessException(Constants.invalidSignatureText);
				}
				if (signatureVerified) {
					verifySignature(action, tags[0], signature);
			}
				return action;
			} catch (IllegalAccessException e) {
				throw e;
			} catch (Exception e) {
				throw new SyncException("", e);
			}
		}
		return action;
	}

	/**
	 * Checks if identifying signature properly describes a parameter list.
	 * @param action number of the requested action
	 * @param sequence identifies action
	 * @param signature to examine
	 * @throws IllegalAccessException if the parameter list does not match
	 * @throws IOException if digesting fails
	 * @throws SyncException if digesting fails for any other reason
	 */
	private static void verifySignature(final int action, final String sequence,
			final String signature)  throws IllegalAccessException, IOException,
			SyncException {
		final String secret = SyncSettings.getSecret();
		// without a secret only the setup command goes unchecked
		if (secret != null || action != 10) {
			// any other command requires a stored secret
			if (secret == null) {
				pushActive = false;
				throw new IllegalAccessException(Constants.invalidSignatureText);
			}
			final String signedText = sequence + secret;
			final Digester digester =
					new Digester(signedText.getBytes());
			final byte[] fingerprint = digester.digest();
			final String computed = TextUtil.encodeBase64(fingerprint);
			// compare calculated signature against encoding inside request
			if (!computed.equals(signature)) {
				pushActive = false;
				throw new IllegalAccessException(Constants.invalidSignatureText);
				}
			}
		}

	/**
	 * Closes all active tasks.
	 */
	public final void closeTasks() {
		contactsSync.close();
		eventsSync.close();
		todoSync.close();
		filesSync.close();
	}

	/**
	 * Displays the result of a sync, then returns to start screen.
	 * @param line result message to be displayed
	 * @param suffix optional text appended to the notice
	 */
	public final synchronized void logStatus(final String line,
											 final String suffix) {
		if (!pushActive) {
			showNotice(line + (suffix == null ? "" : suffix));
		}
		ThreadUtil.sleep(5000L);
		final StringBuffer description = TextUtil.borrowStringBuffer();
		description.append(contactsSync.getErrors());
		description.append(eventsSync.getErrors());
		description.append(todoSync.getErrors());
		description.append(filesSync.getErrors());
		if (description.length() > 0) {
			appendLog(Constants.errorsHeader);
			appendLog(description.toString());
		}
		description.setLength(0);
		description.append(contactsSync.getStatistics());
		description.append(eventsSync.getStatistics());
		description.append(todoSync.getStatistics());
		if (description.length() > 0) {
			description.append(Constants.statisticsSuffix);
			appendLog(description.toString());
		}
		final boolean waiting = contactsSync.hasErrors() || eventsSync.hasErrors() ||
				todoSync.hasErrors() || filesSync.hasErrors();
		closeTasks();
		appendLog(line);
		if (!waiting) {
			returnToMain();
		}
	}

	/**
	 * Indicates in result text when the results of a new operation start.
	 */
	public final synchronized void logTimestamp() {
		appendLog(TextUtil.formatDateTime(System.currentTimeMillis()));
		if (!pushActive) {
			showNotice(Constants.syncStartText);
		}
	}

	/**
	 * Displays text at the bottom of the result dialog.
	 * @param line message to display
	 */
	public final synchronized void appendLog(final String line) {
		resultForm.append(TextUtil.concat(line, "\n"));
		if (ready) {
			display.setCurrent(resultForm);
		}
		System.out.println(line);
	}

	/**
	 * Logs traces of an exception.
	 * @param transportException exception that occurred while synchronizing
	 */
	public final synchronized void showVerboseError(final Throwable transportException) {
		if (serverRequest) {
			if (transportException instanceof SyncFailure) {
				// show server error message
				appendLog(transportException.getMessage());
			}
		}
	}

	/**
	 * Display and log generic message.
	 * @param text message to display
	 */
	public final void logMessage(final String text) {
		appendLog(TextUtil.format(Constants.messageFormat, text));
	}

	/**
	 * Display exception trace details and save to log.
	 * @param msg description accompanying the failure that has occurred
	 * @param t exception to display
	 */
	public final void showError(final String msg, final Throwable t) {
		final StringBuffer accumulator = TextUtil.borrowStringBuffer();
		if (msg != null) {
			accumulator.append(msg);
		}
		final String info = t.getMessage();
		if (info != null) {
			if (accumulator.length() > 0) {
				accumulator.append(": ");
			}
			accumulator.append(info);
		}
		logMessage(TextUtil.toStringAndRelease(accumulator));
		t.printStackTrace();
	}

	/**
	 * Clears source of messages that interrupt the flow between screens.
	 */
	private static void dismissAlerts() {
		while (display.getCurrent() instanceof Alert) {
			showMain();
		}
	}

	/**
	 * Displays a list of choices.
	 * @param title of the selection
	 * @param prompt at top of option list
	 * @param promptText at the top of the screen
	 * @param choices names of user selectable options
	 * @param listener callback to user's choice
	 */
	public final void showChoiceDialog(final String title, String prompt,
			String promptText, final String[] choices, final CommandListener listener) {
		if (SyncSettings.fitStringsToScreen && Constants.wrapStrings) {
			prompt = wrapText(prompt);
			promptText = wrapText(promptText);
		}
		if (choiceForm == null) {
			choiceForm = new Form("");
			choiceText = new StringItem("", "");
			choiceGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
			choiceForm.append(choiceGroup);
			choiceForm.append(choiceText);
		}
		choiceForm.setTitle(title);
		choiceText.setText(promptText);
		choiceGroup.setLabel(prompt);
		choiceGroup.deleteAll();
		for (int i = 0; i < choices.length; i++) {
			choiceGroup.append(choices[i], null);
		}
		choiceForm.addCommand(okCommand);
		choiceForm.addCommand(cancelCommand);
		choiceForm.setCommandListener(listener);
		display.setCurrent(choiceForm);
	}

	/**
	 * Displays a confirmation alert.
	 * @param title of the alert
	 * @param text content of alert
	 * @param additionalCommand optional command to display in addition to dismiss
	 * @param commandListener is to be trigger by additional command
	 * @param persistent is true if other alerts should not be dismissed first
	 * @return the displayed dialog
	 */
	public final Alert showConfirm(final String title, String text,
			final Command additionalCommand, final CommandListener commandListener,
			final boolean persistent) {
		confirmAlert.setTitle(title);
		if (SyncSettings.fitStringsToScreen && Constants.wrapStrings) {
			text = wrapText(text);
		}
		confirmAlert.setString(text);
		if (additionalCommand != null) {
			confirmAlert.addCommand(additionalCommand);
		}
		confirmAlert.setCommandListener(commandListener);
		if (!persistent) {
			dismissAlerts();
		}
		display.setCurrent(confirmAlert);
		return confirmAlert;
	}
		
	/**
	 * Gives visual indicator that operation has started.
	 * @param msg to display
	 */
	public final synchronized void showNotice(String msg) {
		if (SyncSettings.fitStringsToScreen && Constants.wrapStrings) {
			msg = wrapText(msg);
		}
		infoAlert.setString(msg);
		if (!infoAlert.isShown()) {
			dismissAlerts();
			display.setCurrent(infoAlert);
		}
	}
	
	/**
	 * Displays a message until control returns.
	 * @param msg to display
	 */
	public final synchronized void showTemporary(String msg) {
		Displayable previous = display.getCurrent();
		if (SyncSettings.fitStringsToScreen && Constants.wrapStrings) {
			msg = wrapText(msg);
		}
		showNotice(msg);
		ThreadUtil.waitOn(this, 3000L);
		display.setCurrent(previous);
	}

	/**
	 * Forces display to update so user can see progress information.
	 * @param screen to display
	 */
	public final synchronized void showAlert(final Alert screen) {
		display.setCurrent(screen);
	}

	/**
	 * Adds the OK and Messages menu item to the result form.
	 */
	public static void updateMenuCommands() {
		if (SyncSettings.getUiMode() != 1) {
			resultForm.addCommand(okCommand);
			resultForm.addCommand(messagesCommand);
			messagesForm.addCommand(okCommand);
		}
	}

	/**
	 * Performs cleanup before exiting application.
	 */
	public final void exitApp() {
		ThreadUtil.stopAll();
		notifyDestroyed();
	}

	/**
	 * Adds text of message to be displayed to user.
	 * @param text message to display
	 * @param level number indicating urgency of message
	 */
	public final synchronized void addMessage(final String text, final int level) {
		if (level >= SyncSettings.getDebugLevel()) {
			// add message to queue maintained to show debug messages
			pendingMessages.addElement(text);
		}
	}

	/**
	 * Logs details of error encountered while processing message.
	 * @param t error that occurred
	 */
	public final synchronized void logError(final Throwable t) {
		addMessage(t.toString(), 2);
	}

	/**
	 * Displays the queued messages.
	 */
	public static final void showQueuedMessages() {
		messagesForm.deleteAll();
		final int size = pendingMessages.size();
		for (int i = 0; i < size; i++) {
			final String message = (String) pendingMessages.elementAt(i);
			messagesForm.append(TextUtil.concat(message, "\n"));
		}
		if (messagesForm != null) {
			display.setCurrent(messagesForm);
		}
	}
	
	/**
	 * Extracts contents of received message and identifies commands.
	 * @param connection where message is to be retrieved
	 */
	public final void notifyIncomingMessage(final MessageConnection connection) {
		try {
			final Message message = connection.receive();
			final String text = extractMessageText(message);
			if (session == null || text == null) {
				return;
			}
			session.enqueueMessage(text);
		} catch (Throwable t) {
			showError(Constants.messageReceiveError, t);
			logError(t);
		}
	}

	/**
	 * Identifies the user selected action.
	 * @return action to be performed
	 */
	private static int selectedAction() {
		if (mainList.getSelectedIndex() == -1) {
			return 0;
		}
		return menuActions[mainList.getSelectedIndex()];
	}

	/**
	 * Processes a user command.
	 * @param command menu item selected
	 * @param screen form to which item was added
	 */
	public final void commandAction(final Command command, final Displayable screen) {
		if (screen == infoAlert && command == cancelCommand) {
			showNotice(Constants.cancellingText);
			session.stopWorker(false);
			return;
		}
		if (screen == mainList) {
			if (command.getCommandType() == Command.ITEM) {
				if (!busy) {
					if (resultForm != null) {
						resultForm.deleteAll();
					}
					pendingMessages.removeAllElements();
					mainList.removeCommand(messagesCommand);
					final int action = selectedAction();
					switch (action) {
						case 4:
							selectedMode = 9;
							runAction(9);
						break;
						case 5:
							if (downloadUrl != null) {
								try {
									String agent = SyncSettings.getUserAgent();
									platformRequest(TextUtil.concat(downloadUrl,
											(TextUtil.isNotBlank(agent) ?
											agent : userKey)));
									exitApp();
								} catch (ConnectionNotFoundException e) {
									showNotice(Constants.downloadFailedText);
									logError(e);
								}
								return;
					}
							selectedMode = 8;
							runAction(8);
							break;
						case 1:
						case 2:
						case 3:
						case 6:
							runAction(action);
							break;
						default: // ignore undefined action
							break;
					}
					return;
				}
			} else if (command == quitCommand) {
				if (SyncSettings.getUiMode() == 1) {
					exitApp();
				} else {
					pendingOption = 5;
					showConfirm(Constants.confirmTitle, TextUtil.format(Constants.quitPromptFormat, session.pendingCount() > 0 ?
							Constants.pendingRequestsText : ""), null, this, false);
				}
				return;
			} else if (command == settingsCommand) {
				buildSettings();
				return;
			} else if (command == messagesCommand) {
				showQueuedMessages();
				return;
			} else if (command == backCommand) {
				if (resultForm != null) {
					display.setCurrent(resultForm);
				}
				return;
			} else if (command == aboutCommand) {
				showAbout();
				return;
			} else if (command == helpCommand) {
				returnTarget = mainList;
				showHelp(0);
			}
			return;
		} else if (screen == currentScreen) {
			if (command == cancelCommand || command == quitCommand) {
				exitApp();
			} else if (command == messagesCommand) {
				showQueuedMessages();
			} else {
				buildSettings();
			}
			return;
		} else if (screen == resultForm) {
			if (command == okCommand) {
				if (pushActive) {
					if (session.pendingCount() == 0) {
						exitApp();
					}
				} else {
					returnToMain();
				}
				return;
			}
			if (command == messagesCommand) {
				showQueuedMessages();
			}
			return;
		} else if (screen == messagesForm) {
			if (pushActive) {
				display.setCurrent(resultForm);
			} else {
				returnToMain();
			}
			return;
		} else if (screen == settingsForm) {
			if (command == helpCommand) {
				returnTarget = settingsForm;
				showHelp(1);
			} else if (command == optionsCommand) {
				showOptions();
			} else if (command == foldersCommand) {
				showFolders();
			} else if (command == credentialsCommand) {
				showCredentials();
			} else if (command == okCommand) {
				saveSettings();
				SyncHttpClient.init(null, null);
				returnToMain();
			} else if (command == cancelCommand) {
				returnToMain();
			} else if (command == saveCommand) {
				validateFolders(false);
				saveSettings();
				if (SyncSettings.getUiMode() == 1) {
					currentScreen = resultForm;
					resultForm.removeCommand(okCommand);
					resultForm.removeCommand(messagesCommand);
					resultForm.addCommand(quitCommand);
				}
				runAction(2);

			} else if (command == quitCommand) {
				exitApp();
			}
			return;
		} else if (screen == optionsForm) {
			if (command == okCommand) {
				saveOptions();
			}
			showSettingsForm();
			return;
		} else if (screen == directionForm) {
			if (command == okCommand) {
				updateDirectionText();
			}
			showOptions();
			return;
		} else if (screen == foldersForm) {
			if (command != okCommand) {
				showSettingsForm();
				return;
			}
			if (validateFolders(true)) {
				showSettingsForm();
				return;
			}
			// invalid values were replaced with the stored defaults
		} else if (screen == credentialsForm) {
			if (command == okCommand) {
				saveCredentials();
			}
			showSettingsForm();
			return;
		} else if (screen == choiceForm) {
			if (command == okCommand) {
				if (choiceGroup.getSelectedIndex() != 0) {
					showConfirm(Constants.confirmTitle, Constants.choiceRejectedText, null, this, true);
					return;
				}
				pendingMode = 3;
			}
			showMain();
			ThreadUtil.wakeUp(this);
			return;
		} else if (screen == confirmAlert) {
			if (pendingOption == 5) {
				pendingOption = 0;
				if (command == okCommand) {
					exitApp();
				} else {
					returnToMain();
				}
				return;
			}
			if (returnTarget == infoAlert) {
				// check if wait dialog is still visible
				if (busy && display.getCurrent() == confirmAlert) {
					if (command == okCommand) {
						// stop request
						session.stopWorker(false);
					}
					// restore progress indicator
					display.setCurrent(returnTarget);
				}
				returnTarget = null;
				return;
			}
			if (selectedAction() == 4 && !infoBusy) {
				if (command == okCommand) {
					if (!busy) {
						resetResultList(mainList);
						runAction(4);
						return;
					}
				} else if (command == cancelCommand) {
					returnToMain();
					return;
				}
			} else if (selectedAction() == 5 && !infoBusy) {
				if (command == okCommand) {
					if (!busy) {
						resetResultList(mainList);
						runAction(5);
						return;
					}
				} else if (command == cancelCommand) {
					returnToMain();
					return;
				}
			} else {
				if (infoBusy) {
					handleInfoCommand(command);
					infoBusy = false;
					return;
				}
				if (command == okCommand) {
					pendingMode = 1;
				}
				showMain();
				ThreadUtil.wakeUp(this);
				return;
			}
		} else if (screen == helpForm) {
			// restore the screen that was shown before the help screen
			display.setCurrent(returnTarget);
			returnTarget = null;
			return;
		} else if (screen == aboutForm) {
			returnToMain();
			return;
		} else if (screen == permissionsForm) {
			returnToMain();
			return;
		} else if (screen == editList) {
			if (editField == null) {
				if (command == helpCommand) {
					returnTarget = editList;
					showHelp(editList.useCardStorage ? 2 : 3);
					} else if (command == cancelCommand ||
							command.getCommandType() == Command.BACK) {
						editList.clearEntries();
						clearEditList();
						returnToMain();
					} else if (TextUtil.isNotEmpty(editList.getItems())) {
						final int setSize = editList.getItems().size();
						final String kilobytes = Integer.toString(editList.getTotalSize());
						final boolean single = setSize == 1;
						final String count = Integer.toString(setSize);
						String prompt;
					if (command == uploadCommand) {
							prompt = single ? TextUtil.format(Constants.uploadPrompt, kilobytes) :
								TextUtil.format(Constants.uploadPromptMany, count, kilobytes);
							pendingOption = 1;
					} else if (command == uploadAndReplaceCommand) {
							prompt = single ? TextUtil.format(Constants.uploadAndReplacePrompt, kilobytes) :
								TextUtil.format(Constants.uploadAndReplacePromptMany, count, kilobytes);
							pendingOption = 2;
					} else if (command == replaceCommand) {
							prompt = single ? TextUtil.format(Constants.replacePrompt, kilobytes) :
								TextUtil.format(Constants.replacePromptMany, count, kilobytes);
							pendingOption = 3;
					} else if (command == downloadCommand) {
							prompt = single ? TextUtil.format(Constants.downloadPrompt, kilobytes) :
								TextUtil.format(Constants.downloadPromptMany, count, kilobytes);
							pendingOption = 4;
						} else {
							throw new IllegalStateException();
					}
					showConfirm(Constants.confirmTitle, prompt, null, this, false);
				} else {
						appendLog(Constants.nothingSelectedText);
						updateMenuCommands();
				}
			} else {
				if (command == helpCommand) {
					returnTarget = editList;
					showHelp(4);
				} else {
					String info;
					if (command == okCommand && (info = editList.getCurrentPath()) != null) {
						editField.setString(info);
					}
					editList.removeCommand(okCommand);
					editField = null;
					showFolders();
				}
			}
			return;
		} else if (screen == infoForm) {
			handleInfoCommand(command);
		}
	}

	/**
	 * Clears all elements out of the file list.
	 */
	private static void clearEditList() {
		editList.reset();
	}

	/**
	 * Restore main menu and its commands.
	 */
	private void returnToMain() {
		if (pendingMessages != null && !pendingMessages.isEmpty()) {
			mainList.addCommand(messagesCommand);
		}
		if (resultForm.size() > 0) {
			mainList.addCommand(backCommand);
		}
		if (permissionPending &&
			SyncSettings.getBooleanProperty("Display-Permissions", false)) {
			permissionPending = false;
			showPermissions();
			return;
		}
		showMain();
	}

	/**
	 * Makes main menu visible.
	 */
	private static void showMain() {
		display.setCurrent(currentScreen);
	}

	/**
	 * Displays application version information.
	 */
	private static void showAbout() {
		String buildLabel;
		if (aboutForm == null) {
			aboutForm = new Form(Constants.aboutTitle);
			final Image icon = Constants.loadIcon("newact_icon");
			if (icon != null) {
				aboutForm.append(icon);
			}
			buildLabel = appVersion + (TextUtil.isNotBlank(Constants.buildName) &&
					!"aaVersion".equals(Constants.buildName) ?
					(" (" + Constants.buildName + ")") : "");
			aboutForm.append(TextUtil.format(Constants.aboutFormat, appTitle,
					buildLabel, SyncSettings.getPlatformName(),
					System.getProperty("microedition.locale"),
					System.getProperty("microedition.encoding")));
			aboutForm.addCommand(okCommand);
			aboutForm.setCommandListener(instance);
		}
		display.setCurrent(aboutForm);
	}

	/**
	 * Displays a user help page.
	 * @param page is 0 for main screen help, 1 for settings screen help
	 */
	private void showHelp(final int page) {
		String text = Constants.getHelpText(page);
		if (helpForm == null) {
			if (SyncSettings.fitStringsToScreen && Constants.wrapStrings) {
				text = wrapText(text);
			}
			helpForm = new Form(Constants.helpTitle);
			helpForm.append(text);
			helpForm.addCommand(okCommand);
			helpForm.setCommandListener(instance);
		} else {
			helpForm.delete(0);
			if (SyncSettings.fitStringsToScreen && Constants.wrapStrings) {
				text = wrapText(text);
			}
			helpForm.append(text);
		}
		display.setCurrent(helpForm);
	}

	/**
	 * Converts to a string with newlines inserted based on user display settings.
	 * @param text to be processed
	 * @return trimmed text
	 */
	public final String wrapText(final String text) {
		int lineSize;
		if ((lineSize = SyncSettings.lineSize) < 0) {
			return text;
		} else if (text == null || text.length() == 0) {
			return text;
		}
		final StringBuffer lines = new StringBuffer();
		int index;
		final int end = text.length();
		if ((index = end) <= lineSize) {
			return text;
		}
		int start = 0;
		int lastIndex = 0;
		while (start < end) {
			if (lastIndex == start && start != 0) {
				addMessage("endless loop ", 2);
				return lines.toString();
			}
			lastIndex = start;
			if (start + lineSize < end) {
				if ((index = text.lastIndexOf(' ', lastIndex + lineSize)) == -1) {
					if ((index = lastIndex + lineSize) > end) {
						index = end;
					}
				}
				if (index == lastIndex) {
					index = end;
				}
			} else if (index == lastIndex) {
				index = end;
			}
			lines.append(text.substring(lastIndex, index));
			lines.append('\n');
			start = index;
		}
		return lines.toString();
	}

	/**
	 * Displays dialog containing permission information.
	 */
	private void showPermissions() {
		String text;
		if ((text = SyncSettings.getAppProperty("Permissions-Message")) == null) {
			showMain();
			return;
		}
		if (permissionsForm == null) {
			permissionsForm = new Form(Constants.permissionsTitle);
			String message = TextUtil.isNotBlank(text) ? text : Constants.permissionsText;
			if (SyncSettings.fitStringsToScreen && Constants.wrapStrings) {
				message = wrapText(message);
			}
			permissionsForm.append(message);
			permissionsForm.addCommand(okCommand);
			permissionsForm.setCommandListener(instance);
		}
		display.setCurrent(permissionsForm);
	}

	/**
	 * Adds a new field to the form.
	 * @param form to place value into
	 * @param label prompt for value
	 * @param text initial display value
	 * @param maxLength number of characters allowed
	 * @param constraints  input parameters
	 * @param isVisible field visibility
	 * @return added field
	 */
	private static TextField addTextField(final Form form, final String label,
		final String text, final int maxLength, final int constraints,
		final boolean isVisible) {
		final TextField textField =
				new TextField(label, text, maxLength, constraints);
		if (isVisible) {
			form.append(textField);
		}
		return textField;
	}

	/**
	 * Adds a new choice field to the form.
	 * @param form to place value into
	 * @param label prompt for value
	 * @param selectionMode to use
	 * @param choices names of available options
	 * @param isVisible field visibility
	 * @return added field
	 */
	private static ChoiceGroup addChoiceGroup(final Form form, final String label,
		final int selectionMode, final String[] choices, final boolean isVisible) {
		final ChoiceGroup choiceGroup =
				new ChoiceGroup(label, selectionMode, choices, null);
		if (isVisible) {
			form.append(choiceGroup);
		}
		return choiceGroup;
	}

	/**
	 * Reloads settings and rebuilds the main menu.
	 * @throws SyncException if settings cannot be saved
	 */
	private void restartSync() throws SyncException {
		session.retrieveSettings();
		SyncSettings.initSettings(this, false);
		updateTicker();
		EventListHandler.setTimeframe(SyncSettings.getLongProperty("Calendar-Timeframe-Back", 30L),
				SyncSettings.getLongProperty("Calendar-Timeframe-Fwd", 60L),
				SyncSettings.getLongProperty("Calendar-History", -1L));
		SyncHttpClient.setTimeout(SyncSettings.getLongProperty("Connector-Timeout", 60000L));
		buildMainMenu();
		ready = true;
		started = true;
        
	}

	/**
	 * Displays the settings screen.
	 */
	private static void buildSettings() {
		if (settingsForm == null) {
			settingsForm = new Form(Constants.settingsTitle);
			syncOptions = addChoiceGroup(settingsForm,
				SyncSettings.getUiMode() == 1 ? Constants.setupItemsLabel : Constants.syncItemsLabel,
				ChoiceGroup.MULTIPLE, Constants.syncItemChoices, true);
			frequencyChoice = addChoiceGroup(settingsForm, Constants.frequencyLabel, ChoiceGroup.EXCLUSIVE,
					Constants.frequencyChoices, SyncSettings.getBooleanProperty("Enable-Scheduler", true) &&
					SyncSettings.getUiMode() != 1);
			if (SyncSettings.disableDailySync) {
				frequencyChoice.delete(1);
			}
			if (SyncSettings.getUiMode() == 1) {
				// adds storage option
				settingsForm.addCommand(saveCommand);
				settingsForm.addCommand(quitCommand);
				storageChoice = addChoiceGroup(settingsForm, null, ChoiceGroup.MULTIPLE,
						Constants.storageChoices, true);
				storageChoice.setSelectedFlags(SyncSettings.getStorageTargets());
			} else {
				settingsForm.addCommand(okCommand);
				settingsForm.addCommand(cancelCommand);
				settingsForm.addCommand(optionsCommand);
				if (SyncSettings.isEnableSyncFolders()) {
					settingsForm.addCommand(foldersCommand);
				}
				if (SyncSettings.getBooleanProperty("Manual-Authentication", true)) {
					settingsForm.addCommand(credentialsCommand);
				}
				settingsForm.addCommand(helpCommand);
			}
			settingsForm.setCommandListener(instance);
			syncOptions.setSelectedFlags(SyncSettings.getSyncEnabledTypes());
			if (!SyncSettings.isEnableSyncFolders()) {
				syncOptions.delete(5);
				syncOptions.delete(4);
				syncOptions.delete(3);
				syncOptions.delete(2);
			}
			if (!SyncSettings.isEnableSyncEvents()) {
				syncOptions.delete(1);
			}
			if (!SyncSettings.isEnableSyncContacts()) {
				syncOptions.delete(0);
			}
		}
		int selection;
		if ((selection = SyncSettings.getSyncPeriod()) < 0) {
			selection = 0;
		} else if (selection > 1) {
			if (selection < 7) {
				selection = SyncSettings.disableDailySync ?
						2 : 1;
			} else if (selection < 14) {
				selection = 2;
			} else {
				selection = 3;
			}
		}
		if (selection > 0 && SyncSettings.disableDailySync) {
			selection--;
		}
		frequencyChoice.setSelectedIndex(selection, true);
		showSettingsForm();
	}

	/**
	 * Displays the settings screen.
	 */
	private static void showSettingsForm() {
			display.setCurrent(settingsForm);
	}

	/**
	 * Adds a field whose default command opens a folder browser.
	 * @param form to place field into
	 * @param label prompt for value
	 * @param text initial display value
	 * @param listener callback to notify when action is needed
	 * @param added indicates if field is to be added to form
	 * @return added field
	 */
	private static TextField addEditField(final Form form, final String label,
										  final String text,
										  final ItemCommandListener listener,
										  final boolean added) {
		final TextField textField =
				new TextField(label, text, 80, TextField.URL |
				TextField.NON_PREDICTIVE);
		textField.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
		textField.setDefaultCommand(editFieldCommand);
		textField.setItemCommandListener(listener);
		if (added) {
			form.append(textField);
		}
		return textField;
	}

	/**
	 * Displays the options screen.
	 */
	private static void showOptions() {
		if (optionsForm == null) {
			optionsForm = new Form(Constants.optionsTitle);
			if (SyncSettings.isEnableSyncFolders()) {
				directionItem1 = new StringItem(Constants.imagesLabel,
						Constants.directionText(SyncSettings.isSyncDirection(SyncSettings.getIndexTwo())), StringItem.HYPERLINK);
				directionItem2 = new StringItem(Constants.videoLabel,
						Constants.directionText(SyncSettings.isSyncDirection(SyncSettings.getIndexThree())), StringItem.HYPERLINK);
				directionItem3 = new StringItem(Constants.audioLabel,
						Constants.directionText(SyncSettings.isSyncDirection(SyncSettings.getIndexFour())), StringItem.HYPERLINK);
				directionItem4 = new StringItem(Constants.otherLabel,
						Constants.directionText(SyncSettings.isSyncDirection(SyncSettings.getIndexFive())), StringItem.HYPERLINK);
				optionsForm.append(directionItem1);
				optionsForm.append(directionItem2);
				optionsForm.append(directionItem3);
				optionsForm.append(directionItem4);
				directionItem1.addCommand(changeCommand);
				directionItem2.addCommand(changeCommand);
				directionItem3.addCommand(changeCommand);
				directionItem4.addCommand(changeCommand);
				directionItem1.setItemCommandListener(instance);
				directionItem2.setItemCommandListener(instance);
				directionItem3.setItemCommandListener(instance);
				directionItem4.setItemCommandListener(instance);
			}
			optionsForm.addCommand(okCommand);
			optionsForm.addCommand(cancelCommand);
			optionsForm.setCommandListener(instance);
		}
		display.setCurrent(optionsForm);
	}

	/**
	 * Displays the sync direction choice for a file type.
	 */
	private static void showDirectionChoice() {
		if (directionForm == null) {
			directionForm = new Form(Constants.optionsText);
			directionChoice = addChoiceGroup(directionForm, Constants.directionLabel, ChoiceGroup.EXCLUSIVE,
							Constants.directionChoices, true);
			directionForm.addCommand(okCommand);
			directionForm.addCommand(cancelCommand);
			directionForm.setCommandListener(instance);
		}
		directionChoice.setSelectedIndex(SyncSettings.isDefaultString(editedDirection.getText()) ? 0 : 1, true);
		display.setCurrent(directionForm);
	}

	/**
	 * Constructs and displays the download folders screen.
	 */
	private static void showFolders() {
		if (foldersForm == null) {
			foldersForm = new Form(Constants.foldersText);
			storageChoice = addChoiceGroup(foldersForm, Constants.storageLabel, ChoiceGroup.MULTIPLE,
					Constants.storageChoices, true);
			storageChoice.setSelectedFlags(SyncSettings.getStorageTargets());
			final StringItem header = new StringItem(null, Constants.downloadFoldersText);
			header.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			header.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
			foldersForm.append(header);
			folderField1 =
					addEditField(foldersForm, Constants.imagesLabel, SyncSettings.getDownloadDir(0), instance, true);
			folderField2 =
					addEditField(foldersForm, Constants.videoLabel, SyncSettings.getDownloadDir(1), instance, true);
			folderField3 =
					addEditField(foldersForm, Constants.audioLabel, SyncSettings.getDownloadDir(2), instance, true);
			folderField4 =
					addEditField(foldersForm, Constants.otherLabel, SyncSettings.getDownloadDir(3), instance, SyncSettings.hasExtensions(5));
			foldersForm.addCommand(okCommand);
			foldersForm.addCommand(cancelCommand);
			foldersForm.setCommandListener(instance);
		}
		display.setCurrent(foldersForm);
	}

	/**
	 * Constructs and displays the credentials screen.
	 */
	private static void showCredentials() {
		SyncSettings.resetServerUrl();
		if (credentialsForm == null) {
			final boolean passwordShown = !SyncSettings.isRecordStoreEnabled();
			credentialsForm = new Form(Constants.credentialsText);
			serverUrlField = addTextField(credentialsForm, Constants.serverUrlLabel, SyncSettings.getServerUrl(),
				80, TextField.URL | TextField.NON_PREDICTIVE, true);
			userField = addTextField(credentialsForm, Constants.userIdLabel, SyncSettings.getUserId(),
				30, TextField.EMAILADDR | TextField.NON_PREDICTIVE,
				!SyncSettings.isRecordStoreEnabled() || SyncSettings.getBooleanProperty("Manual-Authentication", false));
			passwordField = addTextField(credentialsForm, Constants.passwordLabel, SyncSettings.getPassword(),
					15, TextField.PASSWORD, passwordShown);
				savePasswordChoice = addChoiceGroup(credentialsForm, Constants.savePasswordLabel, ChoiceGroup.MULTIPLE,
							Constants.savePasswordChoices, passwordShown);
				savePasswordChoice.setSelectedFlags(new boolean[] {SyncSettings.isSavePassword()});
				credentialsForm.addCommand(okCommand);
				credentialsForm.addCommand(cancelCommand);
				credentialsForm.setCommandListener(instance);
			}
			display.setCurrent(credentialsForm);
	}

	/**
	 * Retrieves selection members of a list of options.
	 * @param choiceGroup to search
	 * @return status of each item in the set
	 */
	private static boolean[] getSelectedFlags(final ChoiceGroup choiceGroup) {
		final boolean[] results = new boolean[choiceGroup.size()];
		choiceGroup.getSelectedFlags(results);
		return results;
	}

	/**
	 * Validates and saves the download folders screen fields.
	 * @return true if input was considered valid
	 * @param withFolders if the folder fields are to be validated and saved
	 */
	private static boolean validateFolders(final boolean withFolders) {
		if (withFolders && (!TextUtil.isNotBlank(folderField1.getString()) ||
			!TextUtil.isNotBlank(folderField2.getString()) ||
			!TextUtil.isNotBlank(folderField3.getString()) ||
			!TextUtil.isNotBlank(folderField4.getString()))) {
			folderField1.setString(SyncSettings.getDownloadDir(0));
			folderField2.setString(SyncSettings.getDownloadDir(1));
			folderField3.setString(SyncSettings.getDownloadDir(2));
			folderField4.setString(SyncSettings.getDownloadDir(3));
			return false;
		}
		final boolean[] enabled = getSelectedFlags(storageChoice);
		final boolean valid = SyncSettings.updateDownloadDirs(enabled,
						withFolders ? folderField1.getString() : null,
						withFolders ? folderField2.getString() : null,
						withFolders ? folderField3.getString() : null,
        				withFolders ? folderField4.getString() : null);
		if (valid && SyncSettings.getUiMode() != 1) {
			// persist folder selection
			runAction(11);
		}
		return true;
	}

	/**
	 * Saves credentials on credentials screen to persistent store.
	 */
	private static void saveCredentials() {
		SyncSettings.setServerUrl(serverUrlField.getString());
		SyncSettings.setUserId(userField.getString());
		SyncSettings.setPassword(passwordField.getString());
		SyncSettings.setSavePassword(savePasswordChoice.isSelected(0));
		try {
			SyncSettings.setSecret(null);
		} catch (SyncException e) {
			// ignored
		}
	}

	/**
	 * Saves options on the settings screen to persistent store.
	 */
	private static void saveSettings() {
		final boolean[] enabled = new boolean[7];
		enabled[6] = SyncSettings.isSyncEnabled(6);
		int baseIndex = 0;
		if (SyncSettings.isEnableSyncContacts()) {
			enabled[0] = syncOptions.isSelected(0);
			baseIndex++;
		} else {
			enabled[0] = false;
		}
		if (SyncSettings.isEnableSyncEvents()) {
			enabled[1] = syncOptions.isSelected(baseIndex);
			baseIndex++;
		} else {
			enabled[1] = false;
		}
		if (SyncSettings.isEnableSyncFolders()) {
			enabled[2] = syncOptions.isSelected(baseIndex);
			baseIndex++;
			enabled[3] = syncOptions.isSelected(baseIndex);
			baseIndex++;
			enabled[4] = syncOptions.isSelected(baseIndex);
			baseIndex++;
			enabled[5] = syncOptions.isSelected(baseIndex);
		} else {
			enabled[2] = false;
			enabled[3] = false;
			enabled[4] = false;
			enabled[5] = false;
		}
		int index;
		if ((index = frequencyChoice.getSelectedIndex()) > 0 && SyncSettings.disableDailySync) {
			index++;
		}
		if (index == 2) {
			index = 7;
		} else if (index == 3) {
			index = 14;
		}
		final boolean refresh = SyncSettings.updateSyncPeriodAndTypes(enabled, index);
		if (SyncSettings.getUiMode() != 1 && refresh) {
			// persist schedule change
			runAction(11);
		}
	}

	/**
	 * Sets the text of the edited direction item from the direction choice.
	 */
	private static void updateDirectionText() {
		editedDirection.setText(Constants.directionText(directionChoice.isSelected(0)));
	}

	/**
	 * Saves the folder directions chosen on the options screen.
	 */
	private void saveOptions() {
		final boolean[] enabled = new boolean[7];
		enabled[6] = SyncSettings.isSyncDirection(6);
		enabled[SyncSettings.getIndexZero()] = true;
		enabled[SyncSettings.getIndexOne()] = true;
		if (SyncSettings.isEnableSyncFolders()) {
			enabled[SyncSettings.getIndexTwo()] = SyncSettings.isDefaultString(directionItem1.getText());
			enabled[SyncSettings.getIndexThree()] = SyncSettings.isDefaultString(directionItem2.getText());
			enabled[SyncSettings.getIndexFour()] = SyncSettings.isDefaultString(directionItem3.getText());
			enabled[SyncSettings.getIndexFive()] = SyncSettings.isDefaultString(directionItem4.getText());
		}
		boolean changed = false;
		try {
			changed = SyncSettings.updateSyncDirections(enabled);
		} catch (Exception e) {
			// display message indicating directions could not be saved
			System.out.println(Constants.saveDirectionsError);
			addMessage(Constants.saveDirectionsError, 2);
		}
		if (changed) {
			// persist direction selection
			runAction(11);
		}
	}

	/**
	 * Processes a user command for the edit field.
	 * @param command action to perform
	 * @param item field the command was associated with
	 */
	public final void commandAction(final Command command, final Item item) {
		if (command == editFieldCommand) {
			editField = (TextField) item;
			createEditList();
			editList.addCommand(okCommand);
			editList.addCommand(helpCommand);
			editList.open(TextUtil.format(Constants.browseFolderFormat, editField.getLabel()), 0,
					12);
		}

		if (command == changeCommand) {
			editedDirection = (StringItem) item;
			showDirectionChoice();
		}
	}

	/**
	 * Displays an empty file list.
	 */
	private void createEditList() {
		if (editList != null) {
			editList = null;
		}
		editList = new FileBrowser(display, this, this);
		clearEditList();
	}

	/**
	 * Clears text results and displays the specified menu buttons.
	 * @param list determes which commands to display, or null to display just OK
	 */
	private static void resetResultList(final List list) {
		resultForm.deleteAll();
		if (list != null) {
			list.addCommand(backCommand);
		}
	}

	/**
	 * Displays a listing for the specified directory
	 * @param files included in file listing
	 * @throws java.io.IOException if the list cannot be retrieved
	 * @throws SyncException if the list cannot be restored
	 */
	public final void showEditList(final Vector files) throws IOException,
			SyncException, Throwable {
		createEditList();
		if (selectedMode == 8) {
			editList.syncedItems = files;
			SyncSession.sendSessionCompleted(null);
			editList.open(Constants.fileListTitle, 2, Integer.MAX_VALUE);
			editList.addExtraCommand(downloadCommand);
			editList.addCommand(helpCommand);
			editList.useCardStorage = false;
		} else {
			editList.registeredFiles = files;
			if (SyncSettings.screenCommandsBeforeItemCommands) {
				uploadCommand = new Command(Constants.uploadText, Command.SCREEN, 1);
				uploadAndReplaceCommand = new Command(Constants.uploadAndReplaceText, Command.SCREEN, 1);
			}
			editList.addExtraCommand(uploadCommand);
			editList.addExtraCommand(uploadAndReplaceCommand);
			editList.addCommand(helpCommand);
			editList.useCardStorage = true;
			SyncSession.sendSessionCompleted(null);
			editList.open(Constants.fileListTitle, 1, Integer.MAX_VALUE);
		}
	}

	/**
	 * Returns to the main menu.
	 */
	public final void handleBack() {
		returnToMain();
	}
	
	/**
	 * Displays an edit form.
	 * @param configuration triggering the request
	 * @param waitForAnswer if the calling thread should wait for the user's answer
	 */
	public final void showActionForm(final ActionData configuration, final boolean waitForAnswer) {
		final ActionData info = configuration;
		currentInfo = configuration;
		if (infoForm != null) {
			infoForm = null;
		}
		infoForm = new Form(info.getText(0));
		infoForm.append(info.getText(1));
		String subject;
		if ((subject = info.getText(2)) != null) {
			infoFlagGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
			infoFlagGroup.append(subject, null);
			infoFlagGroup.setSelectedFlags(new boolean[] {info.stopDefault});
			infoForm.append(infoFlagGroup);
		} else {
			infoFlagGroup = null;
		}
		infoCommand1 = new Command(info.getCell(0, 0), Command.OK, 1);
		infoForm.addCommand(infoCommand1);
		if (info.getRow(1) != null) {
			infoCommand2 = new Command(info.getCell(1, 0), Command.CANCEL, 1);
			infoForm.addCommand(infoCommand2);
		}
		infoForm.setCommandListener(this);
		display.setCurrent(infoForm);
		if (waitForAnswer) {
			// wait until the user has answered
			ThreadUtil.waitOn(this, -1L);
		}
	}

	/**
	 * Query the handler for a given command.
	 * @param command being answered
	 */
	private void handleInfoCommand(final Command command) {
		if (command == cancelCommand) {
			infoBusy = false;
			showActionForm(currentInfo, false);
			return;
		}
		final boolean[] saveChoice = new boolean[1];
		if (infoFlagGroup != null) {
			infoFlagGroup.getSelectedFlags(saveChoice);
		}
		String handler;
		String confirmation;
		int index; // 0=OK, 1=other
		index = command == infoCommand1 || command == okCommand ? 0 : 1;
		if ((confirmation = currentInfo.getCell(index, 6)) != null && !infoBusy) {
			infoBusy = true;
			showConfirm(currentInfo.getText(0), confirmation, null, this, true);
			return;
		}
		infoBusy = false;
		handler = currentInfo.getCell(index, 2);
		final boolean resultWanted = TextUtil.parseBooleanOr(currentInfo.getCell(index, 5), false);
		boolean sendResponse = false;
		{
			// process text included in message
			if (handler.equals("Exit") || handler.equals("ExitURL") ||
				handler.equals("BackgroundURL")) {
				// close all open connections
				session.stopWorker(false);
				ThreadUtil.wakeUp(this);
				if (handler.equals("ExitURL") || handler.equals("BackgroundURL")) {
					try {
						// ask device software to follow link supplied by server
						platformRequest(currentInfo.getCell(index, 3));
					} catch (ConnectionNotFoundException e) {
						// ignored
					}
				}
				exitApp();
			} else if (handler.equals("EndSession")) {
				session.requestEnd();
			} else if (handler.equals("Continue")) {
				// nothing to do
			} else if (handler.equals("IdentifyDevice")) {
				// delete old identification details
				try {
					SyncSettings.setSecret(null);
					SyncSettings.setDeviceId(null);
				} catch (SyncException e) {
					e.printStackTrace();
				}
				session.requestSettings();
				ThreadUtil.wakeUp(this);
			} else if (handler.equals("OperationContinue")) {
				// continue processing current message
				sendResponse = true;
			} else if (handler.equals("OperationRepeat")) {
				// restart current service operation
				session.requestSettings();
				ThreadUtil.wakeUp(this);
			}
		}
		if (sendResponse) {
			session.sendAction(this, currentInfo, index, saveChoice[0], false);
			return;
		} else if (!handler.equals("IdentifyDevice")) {
			// see if reply needs to be sent, or if request can be discarded
			if (resultWanted || saveChoice[0]) {
				session.sendResult(this, currentInfo, index, saveChoice[0], false);
				return;
			}
		}
		ThreadUtil.wakeUp(this);
	}

	/**
	 * Waits for a synchronisation task to complete before messages are processed.
	 * @param message received
	 */
	public final void startSyncAfterWait(final String message) {
		// avoid aborting current task
		while (instance.busy && TextUtil.isNotBlank(SyncSettings.getSecret())) {
			// delay until message can be successfully processed 
			ThreadUtil.sleep(5000L);
		}
		// start processing the message
		pendingMessages.removeAllElements();
		beginSync(message);
	}

	/**
	 * Receives pending messages on a push connection and then listens for new ones.
	 * @param url name of WMA connection
	 * @throws java.io.IOException if incoming messages cannot be accessed
	 */
	public final void listenForMessages(final String url)
			throws IOException {
		messageConnection =
			(MessageConnection) Connector.open(url);
		// new thread used to get payload
		for (int i = 0; i < 10; i++) {
			try {
				final MessageProcessor job =
						new MessageProcessor(this, messageConnection);
				new Thread(job).start();
				// give the receiver time to read a message
				ThreadUtil.sleep(1500L);
				if (job.payload == null) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		messageConnection.setMessageListener(this);
	}

	/**
	 * Returns the session of an agent.
	 * @param agent agent whose session is returned
	 * @return current session
	 */
	public static SyncSession getSession(final SyncAgent agent) {
		return agent.session;
	}
}
