/*
 * Holds the client's whole configuration as static state. Read-only options come from the MIDlet's
 * application properties, and when a key is absent there they come from a key/value map kept in
 * the "yjconfig" record store. User choices are kept as one binary record in "yjsettings":
 * credentials, server URL, per-type sync flags and directions, download folders, stamps and the
 * secret. loadStoredConfig must run first, because it sets the MIDlet and loads the fallback map;
 * initSettings then reads every option, resolves the phone and card folders, and loads or rebuilds
 * the settings record. Setters change the static fields, and most of them call saveSettings, which
 * rewrites the whole record through serializeSettings. buildSettingsTable and applySettingsTable
 * convert the user choices to and from a string map.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.LocalDevice;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All members are static and shared by every caller; the private constructor below prevents
 * instances.
 */
public final class SyncSettings {
    /**
     * Set by initSettings from Sms-Implementation-Type, default 0.
     */
    public static int smsImplementationType;
    /**
     * Set true after the first full pass of ensureDownloadDirs, so later getFolders calls for
     * destinations 2 and 3 skip the file-existence checks.
     */
    private static boolean dirsResolved = false;
    /**
     * isSyncableMimeType tests these prefixes in order against types 2, 3 and 4 (image, video,
     * audio); any other non-blank MIME type, including one starting with the last entry, falls
     * through to type 5.
     */
    private static final String mimeTypePrefixes[] = {
        "image", "video", "audio", "application"
    };
    /**
     * Entry i builds the system property name fileconn.dir.<name> used as the phone folder for
     * type i+2, e.g. type 2 reads fileconn.dir.photos.
     */
    private static final String folderNames[] = {
        "photos", "videos", "tones", "other"
    };
    /**
     * The three stamps are reset to 0 by initSettings before the record is read, and they are
     * persisted as longs after lastSyncTime.
     */
    private static long contactsStamp;
    private static long eventsStamp = 0L;
    private static long todosStamp = 0L;
    /**
     * Entry 0 is reduced by the storage amount and entry 1 by the card amount in reduceQuotas; -1
     * marks an entry that reduceQuotas leaves untouched.
     */
    private static long remainingQuotas[] = {
        -1L, -1L
    };
    /**
     * Row type-2 holds the extensions for file types 2 to 5. initSettings replaces a row with a
     * semicolon-separated property list when one is set. Repeated entries such as "jpeg" and "mp4"
     * only affect membership tests, so they change no result.
     */
    public static String extensions[][] = {
        {
            "gif", "jpeg", "jpg", "jpeg", "png", "bmp", "tiff", "tif", "cpt", "wmf", "emf",
            "pcx", "jp2", "j2k", "tga", "ras", "ico", "cur", "ani"
        }, {
            "3g2", "3gp", "avi", "mp4", "3gpp", "divx", "dv", "m1v", "m2v", "mov", "moov", "mp4", "mpg", "mpeg", "mpv",
            "ogm", "qt", "rm", "rv", "vob", "wmv"
        }, {
            "mp1", "mp2", "mp3", "wav", "mid", "midi", "amr", "aac", "ac3", "aif", "aiff", "mxmf", "ram", "ra", "au",
            "m2p", "ogg", "qcp", "ra", "wma", "asf", "omf", "m4a"
        }, {
            "doc", "xls", "ppt", "docx", "xlsx", "pptx", "odx", "ods", "odt", "txt", "rtf", "pdf", "zip"
        }
    };
    /**
     * One row per file type 2 to 5, filled by initSettings; a row is an empty array when its
     * property is absent.
     */
    public static String notSupportedOpenExtensions[][] = new String[4][];
    /**
     * Compared in isForbiddenFolder against paths with the file scheme stripped, so entries must
     * be stored without the scheme.
     */
    public static String forbiddenFolders[] = new String[0];
    /**
     * Set by loadStoredConfig and initSettings; getAppProperty dereferences it, so any property
     * read before either has run throws NullPointerException.
     */
    private static MIDlet midlet;
    /**
     * From the Mem-Card-Root property, else from the fileconn.dir.memorycard system property; it
     * can stay null when neither is set.
     */
    private static String memCardRoot;
    private static boolean memoryCardPresent;
    /**
     * Bit n enables menu item n; 65535 sets all 16 bits that isMenuOptionEnabled can test.
     */
    private static int menuOptionsMask = 65535;
    /**
     * Fallback map for getAppProperty; it is null until loadStoredConfig reads the record or
     * storeConfigAndReload assigns a table.
     */
    private static Hashtable storedConfig;
    /**
     * The update methods replace this with buildSettingsTable output before they apply a change,
     * so it holds the values from before that change; applySettingsTable clears it.
     */
    private static Hashtable settingsSnapshot = new Hashtable();
    /**
     * The URL in use. overrideServerUrl and setTcpServerUrl change only this one, while
     * defaultServerUrl is the value persisted and the one resetServerUrl restores.
     */
    private static String serverUrl;
    private static String defaultServerUrl;
    private static String userId = "";
    private static String password = "";
    /**
     * When false, saveSettings stores an empty password in place of the real one.
     */
    private static boolean savePassword = true;
    /**
     * Index 0 is phone memory and index 1 the memory card, matching the Sync-Memory and Sync-Card
     * keys of the settings table.
     */
    private static boolean storageTargets[] = new boolean[2];
    /**
     * Seven flags indexed by type: 0 contacts, 1 events, 2 images, 3 video, 4 audio, 5 other, 6
     * messages, as the keys in buildSettingsTable show. The array is created in loadStoredConfig
     * and is null before that.
     */
    private static boolean syncPermittance[];
    /**
     * Same seven-slot indexing as syncPermittance; loadStoredConfig sets every slot to true.
     */
    private static boolean syncDirections[];
    private static int syncPeriod = 0;
    /**
     * Persisted; setLastCommand puts it back to "" when the save fails.
     */
    private static String lastCommand = "";
    /**
     * Row type-2 lists the phone folders for file types 2 to 5, built in initSettings with the
     * file scheme stripped.
     */
    private static String phoneFolderPaths[][] = new String[4][];
    /**
     * Row type-2 lists the memory-card folders for file types 2 to 5. initSettings sets each row
     * to at least one entry, which may be "".
     */
    private static String cardFolderPaths[][] = new String[4][];
    /**
     * One download folder per file type 2 to 5. Every entry must be non-null when
     * serializeSettings or buildSettingsTable runs, because writeUTF and Hashtable both reject
     * null.
     */
    private static String downloadDirs[] = new String[4];
    /**
     * Its value is written to the settings record after storageTargets; initSettings reads that
     * slot and discards it, so isFlagged reports only this in-memory element.
     */
    private static final boolean flagged[] = new boolean[1];
    private static long lastSyncTime;
    private static String syncAccountName;
    private static String deviceId;
    /**
     * Held in plain form in memory. On disk it is XOR-ed with secretXorKey and then
     * Base64-encoded.
     */
    private static String secret;
    // XOR key used to obscure the stored secret
    private static byte secretXorKey = 87;
    /**
     * -1 means not yet computed. Since each computed value is at least 1, the lookup runs once per
     * cache.
     */
    private static int pimChunkCache = -1;
    private static int pimOutChunkCache = -1;
    /**
     * -1 means not yet read from File-Download-Chunk-Size.
     */
    private static int downloadChunkSize = -1;
    private static int debugLevel = 2;
    /**
     * Also compared with "2.3" in isProtocol23.
     */
    private static String protocolVersion = "2.0";
    /**
     * Set by initSettings from Max-Identify-Device-Retries, default 3.
     */
    private static int maxIdentifyRetries;
    public static String inboxDir = "Inbox";
    public static String outboxDir = "Outbox";
    private static String language = "en";
    public static boolean preloadedClient = false;
    public static boolean removeValuesBeforeCopy;
    public static boolean reimportContactIfPhotoChanged;
    public static boolean categoriesTreatment;
    public static boolean addSummaryToEvent;
    public static boolean addRepeatEndlessly;
    public static boolean fixYearlyRepeatRule;
    public static boolean deviceColorSchema;
    public static boolean exportContactPhoto = false;
    public static boolean exportPhotoInPhotoTag = false;
    public static boolean supportBluetooth = true;
    public static boolean disableDailySync = false;
    public static boolean commitItemAfterRemoveValues = false;
    public static boolean alwaysReimportContacts = false;
    public static boolean addNewPhotoFromFile = false;
    public static boolean fitStringsToScreen = false;
    public static boolean useJsr234 = false;
    public static int contactThumbnailHeight = 100;
    public static int contactThumbnailWidth = 100;
    /**
     * Stays -1 until initSettings sets it from Line-Size, default 22.
     */
    public static int lineSize = -1;
    public static boolean generateThumbnail = true;
    /**
     * The enable* switches come from properties. When a switch is off, the matching per-type flags
     * read from the record or from applySettingsTable are forced to false.
     */
    private static boolean enableSyncContacts = true;
    private static boolean enableSyncEvents = true;
    private static boolean enableSyncMessages = false;
    private static boolean enableSyncFolders = true;
    private static boolean supportFileSystem = true;
    private static boolean enableManualDownload = true;
    private static boolean enableManualUpload = true;
    private static boolean enableSync = true;
    private static boolean enableBackup = true;
    private static boolean enableRestore = true;
    private static boolean enableSyncCalendar = true;
    private static boolean reimportEvents = false;
    private static boolean useDefaultRootDir = true;
    public static boolean showThumbnailsForDownload = true;
    public static boolean useExternalUrl = false;
    public static boolean filterSimContacts = false;
    public static boolean getThumbnailFromFile = false;
    public static boolean screenCommandsBeforeItemCommands = false;
    public static boolean backgroundMode = false;
    public static boolean removePhotoUrl = false;
    public static boolean showAlerts = true;
    public static boolean progressTimeoutForever = true;
    public static boolean enableViewLog = true;
    public static boolean addItemWhileReimport = true;
    public static boolean useBoldFont = false;
    public static int commitRetries = 3;
    /**
     * Replaced in initSettings by Max-Photo-Size, whose default 0x16e360 is the same 1,500,000.
     */
    private static int maxPhotoSize = 1500000;
    /**
     * 0 until initSettings sets it from File-Chunk-Size, default 0x10000 = 65536.
     */
    private static int fileChunkSize;
    private static int copyRetries = 5;
    /**
     * Filled lazily by getDefaultRootDir from RemoteSync.getRootDir.
     */
    private static String defaultRootDir = null;
    public static int defaultInterval = 15;
    /**
     * 0 normally; setTcpServerUrl sets 1 and resetServerUrl returns it to 0.
     */
    public static int connectionMode = 0;
    public static int maxPhotoSizeForThumbnail = 60000;
    private static String syncTag;
    public static int backgroundColor;
    public static int foregroundColor;
    public static int selectedBackgroundColor;
    public static int selectedForegroundColor;
    /**
     * From Sync-Timeframe split on ';', else timeframeDays itself.
     */
    public static String syncTimeframes[];
    public static String timeframeDays[] = {
        "0", "1", "7", "14", "28"
    };
    /**
     * initSettings overwrites this from Enable-Folder-View with default false, so the true here
     * holds only until then.
     */
    public static boolean enableFolderView = true;
    /**
     * -1 until a settings record is read.
     */
    private static int syncState = -1;
    /**
     * Also the fallback in setTimeout and when the record ends before the timeout field.
     */
    private static int timeout = 40000;
    /**
     * Persisted; isSettingsEnabled also requires the Enable-Settings property.
     */
    private static boolean settingsEnabled = true;
    public static boolean showSyncTicker = true;

    private SyncSettings() {
    }

    /**
     * Gives 0 when UI-Mode is absent or exactly "Agent" (case-sensitive) and 1 for any other
     * value. Mode 1 forces all seven sync types on in loadStoredConfig and applySettingsTable.
     */
    public static int getUiMode() {
        String s = getPropertyOr("UI-Mode", "Agent");
        if (s.equals("Agent")) {
            return 0;
        } else {
            return 1;
        }
    }

    public static boolean isMemoryCardPresent() {
        return memoryCardPresent;
    }

    public static String getMemCardRoot() {
        return memCardRoot;
    }

    /**
     * Gives 0 when Packet-Size is absent, with parsing left to TextUtil.parseLongOr.
     */
    public static long getPacketSize() {
        return getLongProperty("Packet-Size", 0L);
    }

    public static int getMaxPhotoSize() {
        return maxPhotoSize;
    }

    /**
     * Read once and cached. The default 0x16e360 is 1,500,000. A property value of -1 equals the
     * unset marker, so it would be looked up again on every call.
     */
    public static long getDownloadChunkSize() {
        if (downloadChunkSize == -1) {
            downloadChunkSize = getIntProperty("File-Download-Chunk-Size", 0x16e360);
        }
        return downloadChunkSize;
    }

    /**
     * Constant true, so the record-store checks in loadStoredConfig and getDeviceIdentity never
     * take their other branch.
     */
    public static boolean isRecordStoreEnabled() {
        return true;
    }

    public static int getDebugLevel() {
        return debugLevel;
    }

    public static boolean isEnableSyncContacts() {
        return enableSyncContacts;
    }

    public static boolean isEnableSyncEvents() {
        return enableSyncEvents;
    }

    public static boolean isEnableSyncMessages() {
        return enableSyncMessages;
    }

    public static boolean isEnableSyncFolders() {
        return enableSyncFolders;
    }

    /**
     * Constant index helpers returning 0 to 5; 2 to 5 are the file-type numbers used with
     * hasExtensions, resolveDownloadDir and the folder arrays.
     */
    public static int getIndexZero() {
        return 0;
    }

    public static int getIndexOne() {
        return 1;
    }

    public static int getIndexTwo() {
        return 2;
    }

    public static int getIndexThree() {
        return 3;
    }

    public static int getIndexFour() {
        return 4;
    }

    public static int getIndexFive() {
        return 5;
    }

    public static boolean isSupportFileSystem() {
        return supportFileSystem;
    }

    public static boolean isReimportEvents() {
        return reimportEvents;
    }

    /**
     * 0 before initSettings has run.
     */
    public static int getFileChunkSize() {
        return fileChunkSize;
    }

    public static int getCopyRetries() {
        return copyRetries;
    }

    /**
     * Resets both flag arrays on every call, loads the yjconfig map, and gives false when the
     * store is missing or its record fails to parse; the flags and URL are set in either case.
     */
    public static boolean loadStoredConfig(MIDlet m) {
        // Must be set before getUiMode, which reads properties through it.
        midlet = m;
        // Outside UI mode 1, only contacts and events start allowed; the other five slots stay
        // false until initSettings reads the record.
        syncPermittance = new boolean[7];
        syncPermittance[0] = true;
        syncPermittance[1] = true;
        if (getUiMode() == 1) {
            syncPermittance = new boolean[] {
                true, true, true, true, true, true, true
            };
        }
        syncDirections = new boolean[] {
            true, true, true, true, true, true, true
        };
        // Read before the yjconfig map is loaded, so on a first call only the MIDlet property
        // counts; initSettings later replaces it from the settings record when one parses.
        serverUrl = getPropertyOr("Server-URL", "");
        if (serverUrl.length() == 0) {
            serverUrl = "";
        }
        defaultServerUrl = serverUrl;
        syncAccountName = "";
        protocolVersion = getPropertyOr("Protocol-Version", "2.0");
        if (!isRecordStoreEnabled()) {
            return true;
        }
        try {
            // With create set to false, a missing store throws, and the catch below gives false.
            RecordStore store = RecordStore.openRecordStore("yjconfig", false);
            byte buf[] = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            // Record layout: an int count, then that many UTF key and value pairs, the same layout
            // serializeConfig writes.
            int mapSize = dis.readInt();
            // The map is reused and cleared so that keys from an earlier load do not survive. If
            // parsing fails part way, the pairs read so far remain.
            if (storedConfig == null) {
                storedConfig = new Hashtable();
            } else {
                storedConfig.clear();
            }
            for (int i = 0; i < mapSize; i++) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                storedConfig.put(key, value);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println(ex);
            return false;
        }
    }

    /**
     * Reads every option (MIDlet property first, then the stored map), resolves folders, then
     * loads yjsettings. A read that fails at any field takes the catch, which builds defaults and
     * rewrites the record. force deletes the store first to reach that path. SecurityException
     * passes through; any other Throwable becomes SyncException.
     */
    public static void initSettings(MIDlet m, boolean force) throws SyncException, SecurityException {
        midlet = m;
        // A userId already set, e.g. by setUserId, is kept over the property. The record read
        // further down still replaces it.
        if (!TextUtil.isNotBlank(userId)) {
            userId = getPropertyOr("User-ID", "");
        }
        // The password is taken from the property on every call. A parsed record then replaces it.
        password = getPropertyOr("Password", "");
        protocolVersion = getPropertyOr("Protocol-Version", "2.0");
        removeValuesBeforeCopy = getBooleanProperty("Remove-Values-Before-Copy", true);
        reimportContactIfPhotoChanged = getBooleanProperty("Reimport-Contact-if-photo-changed", false);
        getBooleanProperty("Subsequent-Contact-List-Read", false);
        categoriesTreatment = getBooleanProperty("Categories-Treatment", true);
        categoriesTreatment = true;
        addSummaryToEvent = getBooleanProperty("Add-Summary-To-Event", false);
        fixYearlyRepeatRule = getBooleanProperty("Fix-Yearly-Repeat-Rule", false);
        addRepeatEndlessly = getBooleanProperty("Add-Repeat-Endlessly", false);
        enableSyncContacts = getBooleanProperty("Enable-Sync-Contacts", true);
        enableSyncEvents = getBooleanProperty("Enable-Sync-Events", true);
        enableSyncMessages = getBooleanProperty("Enable-Sync-Messages", false);
        enableSyncFolders = getBooleanProperty("Enable-Sync-Folders", true);
        enableManualDownload = getBooleanProperty("Enable-ManualDownload", true);
        enableManualUpload = getBooleanProperty("Enable-ManualUpload", true);
        enableSync = getBooleanProperty("Enable-Sync", true);
        enableBackup = getBooleanProperty("Enable-Backup", true);
        enableRestore = getBooleanProperty("Enable-Restore", true);
        enableSyncCalendar = getBooleanProperty("Enable-SyncCalendar", true);
        getBooleanProperty("Show-Security-Information", false);
        supportFileSystem = getBooleanProperty("Support-File-System", true);
        useExternalUrl = getBooleanProperty("Use-External-URL", false);
        removePhotoUrl = getBooleanProperty("Remove-Photo-URL", false);
        backgroundMode = getBooleanProperty("Background-Mode", false);
        preloadedClient = getBooleanProperty("Preloaded-Client", false);
        showAlerts = getBooleanProperty("Show-Alerts", true);
        enableViewLog = getBooleanProperty("Enable-View-Log", true);
        filterSimContacts = getBooleanProperty("Filter-SIM-Contacts", false);
        reimportEvents = getBooleanProperty("Reimport-Events", false);
        getThumbnailFromFile = getBooleanProperty("Get-Thumbnail-From-File", false);
        deviceColorSchema = getBooleanProperty("Device-Color-Schema", true);
        exportContactPhoto = getBooleanProperty("Export-Contact-Photo", false);
        getBooleanProperty("Export-Contact-Formatted-Name", false);
        exportPhotoInPhotoTag = getBooleanProperty("Export-Photo-In-Photo-Tag", false);
        addNewPhotoFromFile = getBooleanProperty("Add-New-Photo-From-File", false);
        getBooleanProperty("Set-Photo-Field-From-Photo-Tag", false);
        progressTimeoutForever = getBooleanProperty("set-Prgress-Timeout-Forever", true);
        supportBluetooth = getBooleanProperty("Support-Bluetooth", true);
        disableDailySync = getBooleanProperty("Disable-Daily-Sync", false);
        commitItemAfterRemoveValues = getBooleanProperty("Commit-Item-After-Remove-Values", false);
        alwaysReimportContacts = getBooleanProperty("Always-Reimport-Contacts", false);
        useJsr234 = getBooleanProperty("Use-JSR-234", false);
        contactThumbnailHeight = getIntProperty("Contact-Thumbnail-Height", 100);
        contactThumbnailWidth = getIntProperty("Contact-Thumbnail-Width", 100);
        getBooleanProperty("Export-Dalarm-From-API", false);
        fitStringsToScreen = getBooleanProperty("Fit-Strings-To-Screen", false);
        addItemWhileReimport = getBooleanProperty("Add-Item-While-Reimport", true);
        commitRetries = getIntProperty("Commit-Retries", 3);
        lineSize = getIntProperty("Line-Size", 22);
        useBoldFont = getBooleanProperty("Use-Bold-Font", false);
        screenCommandsBeforeItemCommands = getBooleanProperty("Screen-Comands-Before-Item-Commands", false);
        generateThumbnail = getBooleanProperty("Generate-Thumbnail", true);
        // Each list property is split on ';', e.g. "jpg;png" gives {"jpg","png"}. A blank or
        // absent value keeps the current row, so a second call starts from the rows the previous
        // call left.
        extensions[0] = parseListOr(getAppProperty("Extensions-Image"), extensions[0]);
        extensions[1] = parseListOr(getAppProperty("Extensions-Video"), extensions[1]);
        extensions[2] = parseListOr(getAppProperty("Extensions-Audio"), extensions[2]);
        extensions[3] = parseListOr(getAppProperty("Extensions-Other"), extensions[3]);
        // An absent or blank value gives a new empty array, not the previous row.
        notSupportedOpenExtensions[0] = parseListOr(getAppProperty("Not-Support-Open-Extensions-Image"), new String[0]);
        notSupportedOpenExtensions[1] = parseListOr(getAppProperty("Not-Support-Open-Extensions-Video"), new String[0]);
        notSupportedOpenExtensions[2] = parseListOr(getAppProperty("Not-Support-Open-Extensions-Audio"), new String[0]);
        notSupportedOpenExtensions[3] = parseListOr(getAppProperty("Not-Support-Open-Extensions-Other"), new String[0]);
        forbiddenFolders = parseListOr(getAppProperty("Forbidden-Folders"), forbiddenFolders);
        // Defaults are 0x16e360 = 1,500,000 and 0x7a120 = 500,000.
        maxPhotoSize = getIntProperty("Max-Photo-Size", 0x16e360);
        maxPhotoSizeForThumbnail = getIntProperty("Max-Photo-Size-To-Get-Thumbnail", 0x7a120);
        menuOptionsMask = getIntProperty("Menu-Options-Mask", 65535);
        useDefaultRootDir = getBooleanProperty("Use-Default-Root-Dir", true);
        showThumbnailsForDownload = getBooleanProperty("Show-Thumbnails-For-Download", true);
        showSyncTicker = getBooleanProperty("Show-Sync-Ticker", true);
        fileChunkSize = getIntProperty("File-Chunk-Size", 0x10000);
        copyRetries = getIntProperty("Copy-Retries", 5);
        debugLevel = getIntProperty("Debug-Level", 2);
        // Each color string goes through TextUtil.parseIntOrHex with -1 passed as the fallback.
        backgroundColor = TextUtil.parseIntOrHex(getPropertyOr("Background-Color", Messages.DEFAULT_BACKGROUND_COLOR), -1);
        foregroundColor = TextUtil.parseIntOrHex(getPropertyOr("Foreground-Color", Messages.DEFAULT_FOREGROUND_COLOR), -1);
        selectedBackgroundColor = TextUtil.parseIntOrHex(getPropertyOr("Selected-Background-Color", Messages.DEFAULT_SELECTED_BACKGROUND_COLOR), -1);
        selectedForegroundColor = TextUtil.parseIntOrHex(getPropertyOr("Selected-Foreground-Color", Messages.DEFAULT_SELECTED_FOREGROUND_COLOR), -1);
        getBooleanProperty("Use-Motorola-Image-Scaling", false);
        syncTimeframes = parseListOr(getAppProperty("Sync-Timeframe"), timeframeDays);
        enableFolderView = getBooleanProperty("Enable-Folder-View", false);
        inboxDir = getPropertyOr("Sms-Inbox-Dir", "Inbox");
        outboxDir = getPropertyOr("Sms-Outbox-Dir", "Outbox");
        smsImplementationType = getIntProperty("Sms-Implementation-Type", 0);
        getIntProperty("Exit-Wait-Timeout", 5000);
        maxIdentifyRetries = getIntProperty("Max-Identify-Device-Retries", 3);
        // The MIDlet or stored property wins over the system property; both may be missing,
        // leaving null.
        memCardRoot = getAppProperty("Mem-Card-Root");
        if (memCardRoot == null) {
            memCardRoot = System.getProperty("fileconn.dir.memorycard");
        }
        try {
            // Tests only the fileconn.dir.memorycard system property, not a memCardRoot that came
            // from Mem-Card-Root.
            memoryCardPresent = detectMemoryCard();
            // i runs over file types 2 to 5, and each writes slot i-2 of both folder arrays.
            for (int i = 2; i <= 5; i++) {
                String card;
                String phone;
                switch (i) {
                case 2:
                    phone = "Image-Phone-Dir";
                    card = "Image-Card-Dir";
                    break;

                case 3:
                    phone = "Video-Phone-Dir";
                    card = "Video-Card-Dir";
                    break;

                case 4:
                    phone = "Audio-Phone-Dir";
                    card = "Audio-Card-Dir";
                    break;

                case 5:
                    phone = "Other-Phone-Dir";
                    card = "Other-Card-Dir";
                    break;

                default:
                    phone = null;
                    card = null;
                    break;
                }
                // A semicolon list of phone folders. A blank value falls back to the single
                // default root folder, and each entry has its file scheme stripped.
                String dir = getAppProperty(phone);
                if (dir != null) {
                    phoneFolderPaths[i - 2] = parseListOr(dir, new String[] {
                        getDefaultRootDir()
                    });
                    for (int j = 0; j < phoneFolderPaths[i - 2].length; j++) {
                        phoneFolderPaths[i - 2][j] = TextUtil.stripFileScheme(phoneFolderPaths[i - 2][j]);
                    }

                } else {
                    // With no property, the platform's fileconn.dir.<folder> system property is
                    // used, else the default root folder; either way the row has exactly one
                    // entry.
                    String phoneDir = System.getProperty(TextUtil.concat("fileconn.dir.", folderNames[i - 2]));
                    phoneFolderPaths[i - 2] = new String[] {
                        phoneDir != null ? TextUtil.stripFileScheme(phoneDir) : getDefaultRootDir()
                    };
                }
                // A card list that is blank falls back to {""}.
                dir = getAppProperty(card);
                if (dir != null) {
                    cardFolderPaths[i - 2] = parseListOr(dir, new String[] {
                        ""
                    });
                    for (int j = 0; j < cardFolderPaths[i - 2].length; j++) {
                        cardFolderPaths[i - 2][j] = TextUtil.stripFileScheme(cardFolderPaths[i - 2][j]);
                    }

                } else {
                    // With no card property, the row is the card root without its scheme, or ""
                    // when there is no root. Every row is therefore non-null after this loop.
                    String path = memCardRoot;
                    if (path == null) {
                        path = "";
                    }
                    if (path != null) {
                        path = TextUtil.stripFileScheme(path);
                    }
                    cardFolderPaths[i - 2] = new String[] {
                        path
                    };
                }
            }

            // Deleting the store makes the read below fail, so defaults are rebuilt. A failed
            // delete, e.g. of a store that does not exist, is ignored.
            if (force) {
                try {
                    RecordStore.deleteRecordStore("yjsettings");
                } catch (Exception e) {
                }
            }
            // Zeroed first, so a record that fails before the stamps leaves them at 0.
            contactsStamp = 0L;
            eventsStamp = 0L;
            todosStamp = 0L;
            // Created when missing. A new store has no record 1, so getRecord throws and control
            // goes to the defaults path.
            RecordStore store = RecordStore.openRecordStore("yjsettings", true);
            try {
                byte buf[] = store.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                try {
                    // The field order must match serializeSettings exactly; a shift of one field
                    // misreads every field after it.
                    userId = dis.readUTF();
                    password = dis.readUTF();
                    savePassword = dis.readBoolean();
                    serverUrl = dis.readUTF();
                    defaultServerUrl = serverUrl;
                    syncState = dis.readInt();
                    // A stored flag survives only when its master switch is on; e.g. stored true
                    // with Enable-Sync-Contacts false gives false. The slot order 0, 1, 6, 2, 3,
                    // 4, 5 matches the write order.
                    syncPermittance[0] = dis.readBoolean() ? enableSyncContacts : false;
                    syncPermittance[1] = dis.readBoolean() ? enableSyncEvents : false;
                    syncPermittance[6] = dis.readBoolean() ? enableSyncMessages : false;
                    syncPermittance[2] = dis.readBoolean() ? enableSyncFolders : false;
                    syncPermittance[3] = dis.readBoolean() ? enableSyncFolders : false;
                    syncPermittance[4] = dis.readBoolean() ? enableSyncFolders : false;
                    syncPermittance[5] = dis.readBoolean() ? enableSyncFolders : false;
                    storageTargets[0] = dis.readBoolean();
                    storageTargets[1] = dis.readBoolean();
                    // The flagged slot is read only to keep the stream aligned.
                    dis.readBoolean();
                    syncDirections[0] = dis.readBoolean() ? enableSyncContacts : false;
                    syncDirections[1] = dis.readBoolean() ? enableSyncEvents : false;
                    syncDirections[6] = dis.readBoolean() ? enableSyncMessages : false;
                    syncDirections[2] = dis.readBoolean() ? enableSyncFolders : false;
                    syncDirections[3] = dis.readBoolean() ? enableSyncFolders : false;
                    syncDirections[4] = dis.readBoolean() ? enableSyncFolders : false;
                    syncDirections[5] = dis.readBoolean() ? enableSyncFolders : false;
                    syncPeriod = dis.readInt();
                    downloadDirs[0] = dis.readUTF();
                    downloadDirs[1] = dis.readUTF();
                    downloadDirs[2] = dis.readUTF();
                    downloadDirs[3] = dis.readUTF();
                    lastCommand = dis.readUTF();
                    lastSyncTime = dis.readLong();
                    contactsStamp = dis.readLong();
                    eventsStamp = dis.readLong();
                    todosStamp = dis.readLong();
                    // The second stored copy of userId replaces the one read at the start.
                    userId = dis.readUTF();
                    if (userId.length() == 0) {
                        syncAccountName = null;
                    }
                    syncAccountName = dis.readUTF();
                    if (syncAccountName.length() == 0) {
                        syncAccountName = null;
                    }
                    // An empty stored ID becomes null, so getDeviceIdentity is tried in the catch
                    // path only when this read fails.
                    deviceId = dis.readUTF();
                    if (deviceId.length() == 0) {
                        deviceId = null;
                    }
                    // Reverses serializeSettings: Base64-decode, then XOR with the same key. An
                    // empty stored string gives an empty secret, which becomes null.
                    String secStr = dis.readUTF();
                    byte secEnc[] = TextUtil.decodeBase64(secStr);
                    byte sec[] = TextUtil.xorBytes(secEnc, secretXorKey);
                    secret = new String(sec);
                    if (secret.length() == 0) {
                        secret = null;
                    }
                    syncTag = dis.readUTF();
                    if (syncTag == null && isProtocol23()) {
                        syncTag = "";
                    }
                    // A record that ends right before timeout gets 40000 here instead of falling
                    // into the defaults path.
                    try {
                        timeout = dis.readInt();
                    } catch (Exception ex) {
                        timeout = 40000;
                    }
                    // A record that ends before this last field keeps the default for it.
                    try {
                        settingsEnabled = dis.readBoolean();
                    } catch (Exception ex) {
                    }
                } finally {
                    dis.close();
                }
            } catch (Exception e) {
                // No stored settings yet, or a record that fails to parse: build defaults and
                // store them
                if (deviceId == null) {
                    // deviceId is null here on a fresh start, so it is derived from the device;
                    // getDeviceIdentity can itself give null.
                    deviceId = getDeviceIdentity();
                }
                // For each type, the Download-Dir property wins. Otherwise resolveDownloadDir
                // fills downloadDirs[i-2], which is read back.
                for (int i = 2; i <= 5; i++) {
                    String path = null;
                    String key = null;
                    switch (i) {
                    case 2:
                        key = "Image-Download-Dir";
                        break;

                    case 3:
                        key = "Video-Download-Dir";
                        break;

                    case 4:
                        key = "Audio-Download-Dir";
                        break;

                    case 5:
                        key = "Other-Download-Dir";
                        break;
                    }
                    path = getAppProperty(key);
                    if (path != null) {
                        path = TextUtil.stripFileScheme(path);
                    } else {
                        resolveDownloadDir(i);
                        path = downloadDirs[i - 2];
                    }
                    // null becomes "" so that serializeSettings never passes null to writeUTF.
                    if (path == null) {
                        path = "";
                    }
                    downloadDirs[i - 2] = path;
                }

                storageTargets[0] = true;
                // Since the folder loop gave every card row a value, detected becomes true at the
                // first row whenever a card was detected.
                if (memoryCardPresent) {
                    boolean detected = false;
                    for (int i = 0; !detected && i < cardFolderPaths.length; i++) {
                        detected = cardFolderPaths[i] != null;
                    }
                    storageTargets[1] = detected;
                }
                // true writes the password even when savePassword is false. A record that
                // failed to parse is replaced, so that the next start reads the new one.
                byte array[] = serializeSettings(true);
                // A new or emptied store gets record 1 through addRecord; otherwise record 1 is
                // overwritten.
                if (store.getNumRecords() == 0) {
                    store.addRecord(array, 0, array.length);
                } else {
                    store.setRecord(1, array, 0, array.length);
                }
                // The finally below still closes the store after this return.
                return;
            } finally {
                store.closeRecordStore();
            }
        } catch (SecurityException ex) {
            throw ex;
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new SyncException(Messages.ERROR_LOAD_SETTINGS, ex);
        }
    }

    /**
     * Gives true when the period or any flag differs by TextUtil.arraysEqual. It snapshots the old
     * values first and keeps the caller's array itself, so later edits to that array change the
     * settings. Nothing is saved here; a caller needs saveSettings for that.
     */
    public static boolean updateSyncPeriodAndTypes(boolean syncTypes[], int syncPeriod) {
        boolean dirty = syncPeriod != SyncSettings.syncPeriod;
        if (!dirty) {
            dirty = !TextUtil.arraysEqual(syncTypes, syncPermittance);
        }
        if (dirty) {
            try {
                settingsSnapshot.clear();
                // A failing snapshot is ignored, and the change still applies.
                settingsSnapshot = buildSettingsTable();
            } catch (Exception e) {
            }
            syncPermittance = syncTypes;
            SyncSettings.syncPeriod = syncPeriod;
        }
        return dirty;
    }

    /**
     * Same as updateSyncPeriodAndTypes without the period. It does not save.
     */
    public static boolean updateSyncTypes(boolean syncTypes[]) {
        boolean dirty = !TextUtil.arraysEqual(syncTypes, syncPermittance);
        if (dirty) {
            try {
                settingsSnapshot.clear();
                settingsSnapshot = buildSettingsTable();
            } catch (Exception e) {
            }
            syncPermittance = syncTypes;
        }
        return dirty;
    }

    /**
     * The snapshot is taken even when nothing changes. A null folder argument leaves that folder
     * alone. The result is true when the storage targets or any given folder differ; e.g. only
     * videoDir changed to "/x" gives true. It does not save.
     */
    public static boolean updateDownloadDirs(boolean storage[], String imageDir, String videoDir, String audioDir, String otherDir) {
        boolean dirty = !TextUtil.arraysEqual(storageTargets, storage);
        try {
            settingsSnapshot.clear();
            settingsSnapshot = buildSettingsTable();
        } catch (Exception e) {
        }
        storageTargets = storage;
        if (imageDir != null) {
            dirty = dirty || !TextUtil.equalsNullSafe(downloadDirs[0], imageDir);
            downloadDirs[0] = imageDir;
        }
        if (videoDir != null) {
            dirty = dirty || !TextUtil.equalsNullSafe(downloadDirs[1], videoDir);
            downloadDirs[1] = videoDir;
        }
        if (audioDir != null) {
            dirty = dirty || !TextUtil.equalsNullSafe(downloadDirs[2], audioDir);
            downloadDirs[2] = audioDir;
        }
        if (otherDir != null) {
            dirty = dirty || !TextUtil.equalsNullSafe(downloadDirs[3], otherDir);
            downloadDirs[3] = otherDir;
        }
        return dirty;
    }

    /**
     * Trims and sets both the URL in use and the persisted one; null is ignored.
     */
    public static void setServerUrl(String url) {
        if (url != null) {
            defaultServerUrl = url.trim();
            serverUrl = url.trim();
        }
    }

    /**
     * Drops any temporary override and TCP mode.
     */
    public static void resetServerUrl() {
        serverUrl = defaultServerUrl;
        connectionMode = 0;
    }

    /**
     * Has effect only when Enable-TCP-Stack is true; defaultServerUrl is untouched, so the TCP URL
     * is not persisted.
     */
    public static void setTcpServerUrl(String url) {
        if (url == null) {
            return;
        }
        boolean tcpStackEnabled = getBooleanProperty("Enable-TCP-Stack", false);
        if (tcpStackEnabled) {
            serverUrl = url;
            connectionMode = 1;
        }
    }

    /**
     * A temporary override: not persisted, and connectionMode is unchanged.
     */
    public static void overrideServerUrl(String url) {
        if (url != null) {
            serverUrl = url;
        }
    }

    public static int getConnectionMode() {
        return connectionMode;
    }

    public static String getContentTypeOr(String defaultContentType) {
        return getPropertyOr("Content-Type", defaultContentType);
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setUserId(String uid) {
        userId = uid;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Not persisted until saveSettings, which then writes it only when savePassword is true.
     */
    public static void setPassword(String pwd) {
        password = pwd;
    }

    public static String getPassword() {
        return password;
    }

    public static boolean isSavePassword() {
        return savePassword;
    }

    public static void setSavePassword(boolean save) {
        savePassword = save;
    }

    /**
     * Reads the raw flag with no master-switch check, unlike isTypeEnabled; an index outside 0 to
     * 6 throws.
     */
    public static boolean isSyncEnabled(int idx) {
        return syncPermittance[idx];
    }

    /**
     * Gives the live array, so writes by the caller change the settings.
     */
    public static boolean[] getSyncEnabledTypes() {
        return syncPermittance;
    }

    public static boolean hasAnySyncEnabled() {
        boolean result = false;
        for (int i = 0; i < syncPermittance.length; i++) {
            if (syncPermittance[i]) {
                result = true;
            }
        }

        return result;
    }

    public static int getSyncPeriod() {
        return syncPeriod;
    }

    /**
     * The live array; the caller's writes take effect without updateDownloadDirs.
     */
    public static boolean[] getStorageTargets() {
        return storageTargets;
    }

    public static boolean isSyncDirection(int idx) {
        return syncDirections[idx];
    }

    /**
     * name must be non-null.
     */
    public static boolean isDefaultString(String name) {
        return name.equals(Messages.DEFAULT_NAME);
    }

    /**
     * Unlike the other update methods, this one saves at once and lets failures propagate; when
     * the save fails, syncDirections has already been replaced.
     */
    public static boolean updateSyncDirections(boolean dirs[]) throws SyncException {
        boolean dirty = !TextUtil.arraysEqual(syncDirections, dirs);
        if (dirty) {
            settingsSnapshot.clear();
            settingsSnapshot = buildSettingsTable();
            syncDirections = dirs;
            saveSettings();
        }
        return dirty;
    }

    public static String getLastCommand() {
        return lastCommand;
    }

    /**
     * When the save fails, the in-memory value is reset to "", while the record keeps its previous
     * value.
     */
    public static void setLastCommand(String text) {
        lastCommand = text;
        try {
            saveSettings();
        } catch (Exception ex) {
            lastCommand = "";
        }
    }

    public static boolean isStorageEnabled(int idx) {
        return storageTargets[idx];
    }

    private static String[] getPhoneFolders(int idx) {
        return phoneFolderPaths[idx];
    }

    /**
     * idx 0 to 3 maps to type idx+2; e.g. idx 1 re-resolves the video folder when the stored one
     * does not exist on the device.
     */
    public static String getDownloadDir(int idx) {
        if (!TextUtil.fileExists(downloadDirs[idx])) {
            resolveDownloadDir(idx + 2);
        }
        return downloadDirs[idx];
    }

    /**
     * 0 gives the phone folder rows and 1 the card rows. 2 gives all four download folders as one
     * row, and 3 gives the first three, leaving out type 5. Any other value gives null. Rows 0 to
     * 2 are live arrays.
     */
    public static String[][] getFolders(int destination) {
        switch (destination) {
        case 0:
            return phoneFolderPaths;

        case 1:
            return cardFolderPaths;

        case 2:
            ensureDownloadDirs();
            return (new String[][] {
                downloadDirs
            });

        case 3:
            ensureDownloadDirs();
            // Length 3 for the four-entry download array.
            String filtered[] = new String[downloadDirs.length - 1];
            for (int i = 0; i < filtered.length; i++) {
                filtered[i] = downloadDirs[i];
            }

            return (new String[][] {
                filtered
            });
        }
        return null;
    }

    public static boolean isDeviceColorScheme() {
        return deviceColorSchema;
    }

    /**
     * Both sides are cut to 16 bits. E.g. mask 5 (binary 101) enables item 2 (4&5=4) but not item
     * 1. Items 16 to 31 shift out of the short and give false. Java masks the shift count, so item
     * 32 tests bit 0 again.
     */
    public static boolean isMenuOptionEnabled(int item) {
        boolean result;
        if (((short)menuOptionsMask & (short)(1 << item)) != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static String getLanguage() {
        return language;
    }

    public static boolean isFlagged() {
        return flagged[0];
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Saves only when the time changes; save failures propagate.
     */
    public static void setLastSyncTime(long t) throws SyncException {
        if (lastSyncTime != t) {
            lastSyncTime = t;
            saveSettings();
        }
    }

    public static long getEventsStamp() {
        return eventsStamp;
    }

    public static long getContactsStamp() {
        return contactsStamp;
    }

    public static long getTodosStamp() {
        return todosStamp;
    }

    /**
     * The setters for the three stamps save at once and ignore failures, leaving the new value in
     * memory only.
     */
    public static void setEventsStamp(long stamp) {
        eventsStamp = stamp;
        try {
            saveSettings();
        } catch (Exception ex) {
        }
    }

    public static void setContactsStamp(long stamp) {
        contactsStamp = stamp;
        try {
            saveSettings();
        } catch (Exception ex) {
        }
    }

    public static void setTodosStamp(long stamp) {
        todosStamp = stamp;
        try {
            saveSettings();
        } catch (Exception ex) {
        }
    }

    /**
     * With no property, the heap size in KB picks the value: e.g. 4,194,304 bytes is 4096 KB,
     * above 2048, giving 400. A property of 100000 gives 100000/2048 = 48, and 1000 gives 0, which
     * is raised to 1. An explicit -1 counts as absent.
     */
    public static int getPimInputChunkSize() {
        if (pimChunkCache == -1) {
            long propertyValue = getIntProperty("Pim-Input-Chunk-Size", -1);
            int chunkSize;
            if (propertyValue == -1L) {
                long total = Runtime.getRuntime().totalMemory();
                total /= 1024L;
                chunkSize = total <= 2048L ? 200 : 400;
            } else {
                chunkSize = (int)(propertyValue / 2048L);
            }
            if (chunkSize < 1) {
                chunkSize = 1;
            }
            pimChunkCache = chunkSize;
        }
        return pimChunkCache;
    }

    /**
     * This uses the same derivation as getPimInputChunkSize, reads Pim-Chunk-Size, and stores the
     * result in its own pimOutChunkCache field.
     */
    public static int getPimChunkSize() {
        // The unset marker is -1, the same as the input cache uses; since the clamped result is at
        // least 1, the property and heap are read only on the first call.
        if (pimOutChunkCache == -1) {
            long propertyValue = getIntProperty("Pim-Chunk-Size", -1);
            int chunkSize;
            if (propertyValue == -1L) {
                long total = Runtime.getRuntime().totalMemory();
                total /= 1024L;
                chunkSize = total <= 2048L ? 200 : 400;
            } else {
                chunkSize = (int)(propertyValue / 2048L);
            }
            if (chunkSize < 1) {
                chunkSize = 1;
            }
            pimOutChunkCache = chunkSize;
        }
        return pimOutChunkCache;
    }

    /**
     * A blank secret reads as null.
     */
    public static String getSecret() {
        if (TextUtil.isNotBlank(secret)) {
            return secret;
        } else {
            return null;
        }
    }

    /**
     * A null argument always saves, even when the secret is already null; otherwise it saves only
     * on a change. The saved form of null is an empty string.
     */
    public static void setSecret(String secret) throws SyncException {
        if (secret == null || !TextUtil.equalsNullSafe(SyncSettings.secret, secret)) {
            SyncSettings.secret = secret;
            saveSettings();
        }
    }

    public static String getDeviceId() {
        if (TextUtil.isNotBlank(deviceId)) {
            return deviceId;
        } else {
            return null;
        }
    }

    /**
     * It does not save; the new ID is written at the next saveSettings.
     */
    public static void setDeviceId(String deviceId) throws SyncException {
        if (!TextUtil.equalsNullSafe(SyncSettings.deviceId, deviceId)) {
            SyncSettings.deviceId = deviceId;
        }
    }

    public static String getSyncAccountName() {
        if (TextUtil.isNotBlank(syncAccountName)) {
            return syncAccountName;
        } else {
            return null;
        }
    }

    /**
     * Gives true when the name changed. It does not save.
     */
    public static boolean setSyncAccountName(String syncAccountName) throws SyncException {
        if (!TextUtil.equalsNullSafe(SyncSettings.syncAccountName, syncAccountName)) {
            SyncSettings.syncAccountName = syncAccountName;
            return true;
        } else {
            return false;
        }
    }

    /**
     * type must be 2 to 5, mapping to row type-2; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean hasExtensions(int type) {
        boolean result;
        if (extensions[type - 2].length > 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Exact, case-sensitive String.equals after stripping the file scheme from path; the loop goes
     * on past a match, with the same result.
     */
    public static boolean isForbiddenFolder(String path) {
        boolean result = false;
        for (int i = 0; i < forbiddenFolders.length; i++) {
            if (TextUtil.stripFileScheme(path).equals(forbiddenFolders[i])) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks only the types 2 to 5 whose permittance flag is on. The result is true when filename
     * matches, by TextUtil.equalsNullSafe, an entry of that type's extension row; a blank filename
     * gives false.
     */
    public static boolean isSyncableFile(String filename) {
        if (TextUtil.isNotBlank(filename)) {
            for (int i = 2; i <= 5; i++) {
                if (syncPermittance[i]) {
                    String known[] = extensions[i - 2];
                    for (int k = 0; k < known.length; k++) {
                        if (TextUtil.equalsNullSafe(filename, known[k])) {
                            return true;
                        }
                    }

                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Needs both the allowed flag and the direction flag of the chosen type; e.g. "video/mp4" uses
     * slot 3. The match is a case-sensitive startsWith, so any string beginning "image" selects
     * slot 2.
     */
    public static boolean isSyncableMimeType(String mimeType) {
        if (TextUtil.isNotBlank(mimeType)) {
            if (mimeType.startsWith(mimeTypePrefixes[0])) {
                if (syncPermittance[2] && syncDirections[2]) {
                    return true;
                }
                return false;
            }
            if (mimeType.startsWith(mimeTypePrefixes[1])) {
                if (syncPermittance[3] && syncDirections[3]) {
                    return true;
                }
                return false;
            }
            if (mimeType.startsWith(mimeTypePrefixes[2])) {
                if (syncPermittance[4] && syncDirections[4]) {
                    return true;
                }
                return false;
            }
            if (syncPermittance[5] && syncDirections[5]) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * enableSyncFolders gates every index here, contacts and events included, so with folders off
     * the result is false for any idx; a negative idx throws.
     */
    public static boolean isTypeEnabled(int idx) {
        if (idx >= syncPermittance.length) {
            return false;
        }
        if (enableSyncFolders) {
            return syncPermittance[idx];
        } else {
            return false;
        }
    }

    /**
     * Same gating as isTypeEnabled, and it also requires the direction flag.
     */
    public static boolean isTypeBidirectional(int idx) {
        if (idx >= syncPermittance.length) {
            return false;
        }
        if (enableSyncFolders) {
            return syncPermittance[idx] && syncDirections[idx];
        } else {
            return false;
        }
    }

    /**
     * Order: the system property named by IMEI-Property when non-blank, then the Bluetooth address
     * when Support-Bluetooth is on, then the platform name, then the user agent. The Bluetooth
     * result is returned even when null, so the platform step is reached only when
     * Support-Bluetooth is false.
     */
    public static String getDeviceIdentity() {
        String imeiProperty = null;
        if ((imeiProperty = getAppProperty("IMEI-Property")) != null) {
            String imei = System.getProperty(imeiProperty);
            if (TextUtil.isNotBlank(imei)) {
                return imei;
            }
        }
        if (isRecordStoreEnabled() && supportBluetooth) {
            return getBluetoothAddress();
        }
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            return getUserAgent();
        }
        // Cut to the first 20 characters; e.g. a 25-character platform keeps characters 0 to 19.
        if (platform.length() > 20) {
            return platform.substring(0, 20);
        } else {
            return platform;
        }
    }

    /**
     * The device's microedition.platform, or "Unknown" when it has none.
     */
    public static String getPlatformName() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "Unknown" : platform;
    }

    /**
     * A User-Agent property wins. Otherwise the result is "<platform> Profile/<profiles>
     * Configuration/<configuration>", with "Unknown" for a missing platform; a missing profile or
     * configuration appends the text "null", as StringBuffer.append does.
     */
    public static String getUserAgent() {
        String ua = getAppProperty("User-Agent");
        if (ua != null) {
            return ua;
        }
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "Unknown";
        }
        // The borrowed buffer goes back through toStringAndRelease on the line that builds the
        // result.
        StringBuffer sb = TextUtil.borrowStringBuffer();
        sb.append(platform).append(" Profile/").append(System.getProperty("microedition.profiles")).append(" Configuration/")
            .append(System.getProperty("microedition.configuration"));
        return TextUtil.toStringAndRelease(sb);
    }

    /**
     * "J2ME/" followed by the MIDlet-Version property.
     */
    public static String getClientVersion() {
        return TextUtil.concat("J2ME/", getAppProperty("MIDlet-Version"));
    }

    public static String getProtocolVersion() {
        return protocolVersion;
    }

    public static boolean isReverseStrings() {
        return getBooleanProperty("Reverse-Strings", false);
    }

    /**
     * The property is multiplied by 1024 as a long, so large values do not overflow int; the
     * default 10240 gives 10,485,760.
     */
    public static long getMaxFileSize() {
        return getIntProperty("Max-File-Size", 10240) * 1024L;
    }

    /**
     * A MIDlet property always wins; the stored map is consulted only for keys the MIDlet lacks.
     */
    public static String getAppProperty(String key) {
        String result = midlet.getAppProperty(key);
        if (result == null && storedConfig != null) {
            result = (String)storedConfig.get(key);
        }
        return result;
    }

    public static String getPropertyOr(String key, String defaultValue) {
        String result = getAppProperty(key);
        if (result == null) {
            return defaultValue;
        } else {
            return result;
        }
    }

    /**
     * The default applies only when the key is absent; a present value, even an empty one, goes
     * through TextUtil.parseBoolean.
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String result = getAppProperty(key);
        if (result == null) {
            return defaultValue;
        } else {
            return TextUtil.parseBoolean(result);
        }
    }

    /**
     * Absent and unparseable values are handled by TextUtil.parseIntOr with the given default.
     */
    public static int getIntProperty(String key, int defaultValue) {
        String result = getAppProperty(key);
        return TextUtil.parseIntOr(result, defaultValue);
    }

    public static long getLongProperty(String key, long defaultValue) {
        String result = getAppProperty(key);
        return TextUtil.parseLongOr(result, defaultValue);
    }

    /**
     * Keeps the caller's array; reduceQuotas and getQuota need at least two entries.
     */
    public static void setQuotas(long quotas[]) {
        remainingQuotas = quotas;
    }

    public static long getQuota(int quotaFor) {
        return remainingQuotas[quotaFor];
    }

    /**
     * An overdrawn quota is set to 1, not negative; e.g. 100 minus 150 gives -50, then 1. That
     * keeps the entry positive and distinct from the -1 marker that is skipped.
     */
    public static void reduceQuotas(long storage, long card) {
        if (remainingQuotas[0] != -1L) {
            remainingQuotas[0] -= storage;
            if (remainingQuotas[0] < 0L) {
                remainingQuotas[0] = 1L;
            }
        }
        if (remainingQuotas[1] != -1L) {
            remainingQuotas[1] -= card;
            if (remainingQuotas[1] < 0L) {
                remainingQuotas[1] = 1L;
            }
        }
    }

    /**
     * Writes the count and then each key and value as UTF, the layout loadStoredConfig reads back.
     * Keys and values must be Strings, or the casts throw.
     */
    private static byte[] serializeConfig() throws IOException {
        ByteArrayOutputStream baos = TextUtil.borrowByteStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // A null map gives IOException, which storeConfigAndReload turns into SyncException.
        if (storedConfig == null) {
            throw new IOException("");
        }
        dos.writeInt(storedConfig.size());
        for (Enumeration en = storedConfig.keys(); en.hasMoreElements();) {
            String key = (String)en.nextElement();
            String value = (String)storedConfig.get(key);
            dos.writeUTF(key);
            dos.writeUTF(value);
        }

        byte array[] = baos.toByteArray();
        TextUtil.releaseByteStream(baos);
        return array;
    }

    /**
     * Writes the single "yjsettings" record. The field order here is the only definition of the
     * format. initSettings reads the same fields in the same order, so any field added, removed or
     * moved must change in both places. Type flags are written in slot order 0, 1, 6, 2, 3, 4, 5.
     * writeUTF rejects null, so the download folders and lastCommand must be non-null when this
     * runs.
     */
    private static byte[] serializeSettings(boolean writeFullPassword) throws IOException {
        ByteArrayOutputStream baos = TextUtil.borrowByteStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(userId);
        // writeFullPassword true writes the password. False writes it only when savePassword is
        // set, else ""; e.g. saveSettings with savePassword off stores "".
        dos.writeUTF(!writeFullPassword ? savePassword ? password : "" : password);
        dos.writeBoolean(savePassword);
        // The persisted URL is defaultServerUrl, so overrides from overrideServerUrl and
        // setTcpServerUrl are never stored.
        dos.writeUTF(defaultServerUrl);
        dos.writeInt(syncState);
        dos.writeBoolean(syncPermittance[0]);
        dos.writeBoolean(syncPermittance[1]);
        dos.writeBoolean(syncPermittance[6]);
        dos.writeBoolean(syncPermittance[2]);
        dos.writeBoolean(syncPermittance[3]);
        dos.writeBoolean(syncPermittance[4]);
        dos.writeBoolean(syncPermittance[5]);
        dos.writeBoolean(storageTargets[0]);
        dos.writeBoolean(storageTargets[1]);
        // The slot initSettings reads and discards.
        dos.writeBoolean(flagged[0]);
        dos.writeBoolean(syncDirections[0]);
        dos.writeBoolean(syncDirections[1]);
        dos.writeBoolean(syncDirections[6]);
        dos.writeBoolean(syncDirections[2]);
        dos.writeBoolean(syncDirections[3]);
        dos.writeBoolean(syncDirections[4]);
        dos.writeBoolean(syncDirections[5]);
        dos.writeInt(syncPeriod);
        dos.writeUTF(downloadDirs[0]);
        dos.writeUTF(downloadDirs[1]);
        dos.writeUTF(downloadDirs[2]);
        dos.writeUTF(downloadDirs[3]);
        dos.writeUTF(lastCommand);
        dos.writeLong(lastSyncTime);
        dos.writeLong(contactsStamp);
        dos.writeLong(eventsStamp);
        dos.writeLong(todosStamp);
        // The second userId copy, with null written as ""; initSettings keeps this one.
        dos.writeUTF(userId == null ? "" : userId);
        dos.writeUTF(syncAccountName == null ? "" : syncAccountName);
        dos.writeUTF(deviceId == null ? "" : deviceId);
        // A null secret is written as the Base64 of zero bytes, which reads back as an empty
        // secret and then null.
        byte sec[] = new byte[0];
        if (secret != null) {
            sec = TextUtil.xorBytes(secret.getBytes(), secretXorKey);
        }
        dos.writeUTF(TextUtil.encodeBase64(sec, sec.length));
        dos.writeUTF(syncTag == null ? "" : syncTag);
        dos.writeInt(timeout);
        dos.writeBoolean(settingsEnabled);
        byte array[] = baos.toByteArray();
        TextUtil.releaseByteStream(baos);
        return array;
    }

    /**
     * Writes without the full password (see serializeSettings) and replaces record 1; every
     * failure is wrapped with ERROR_SAVE_SETTINGS.
     */
    public static void saveSettings() throws SyncException {
        try {
            writeRecord("yjsettings", serializeSettings(false), Messages.ERROR_SAVE_SETTINGS);
        } catch (Exception ex) {
            throw new SyncException(Messages.ERROR_SAVE_SETTINGS, ex);
        }
    }

    /**
     * Creates the store when needed and keeps the data as its only record, record 1.
     */
    private static void writeRecord(String storeName, byte array[], String errMsg) throws SyncException {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(array, 0, array.length);
                } else {
                    store.setRecord(1, array, 0, array.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
            throw new SyncException(errMsg, t);
        }
    }

    /**
     * A null or blank input gives the other array itself, not a copy; otherwise the input is split
     * on ';'.
     */
    private static String[] parseListOr(String s, String other[]) {
        if (TextUtil.isNotBlank(s)) {
            return TextUtil.split(s, ';');
        } else {
            return other;
        }
    }

    /**
     * Uses the download folder of the type, which getDownloadDir may re-resolve, else the first
     * phone folder of the type.
     */
    private static String getDefaultDir(int type) {
        String dir = null;
        dir = getDownloadDir(type - 2);
        if (dir == null) {
            dir = getPhoneFolders(type - 2)[0];
        }
        return dir;
    }

    /**
     * A null mimeType gives other. Otherwise the prefix picks the type, e.g. "audio/mpeg" uses
     * type 4 and anything unmatched uses type 5; other is also returned when that lookup gives
     * null.
     */
    public static String getDirForMimeType(String mimeType, String other) {
        String result = null;
        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                result = getDefaultDir(2);
            } else if (mimeType.startsWith("video")) {
                result = getDefaultDir(3);
            } else if (mimeType.startsWith("audio")) {
                result = getDefaultDir(4);
            } else {
                result = getDefaultDir(5);
            }
        }
        if (result != null) {
            return result;
        } else {
            return other;
        }
    }

    /**
     * Keys match those applySettingsTable reads. Contacts, events and messages are ANDed with
     * their master switches, while the four file types are written raw. Hashtable rejects null, so
     * every downloadDirs entry must be set.
     */
    public static Hashtable buildSettingsTable() throws SyncException {
        Hashtable data = new Hashtable();
        data.put("Sync-Period", Integer.toString(syncPeriod));
        data.put("Sync-Contacts", TextUtil.booleanToString(enableSyncContacts && syncPermittance[0]));
        data.put("Sync-Events", TextUtil.booleanToString(enableSyncEvents && syncPermittance[1]));
        data.put("Sync-Sms", TextUtil.booleanToString(enableSyncMessages && syncPermittance[6]));
        data.put("Sync-Images", TextUtil.booleanToString(syncPermittance[2]));
        data.put("Sync-Video", TextUtil.booleanToString(syncPermittance[3]));
        data.put("Sync-Audio", TextUtil.booleanToString(syncPermittance[4]));
        data.put("Sync-Other", TextUtil.booleanToString(syncPermittance[5]));
        data.put("Sync-Direction-Contacts", TextUtil.booleanToString(enableSyncContacts && syncDirections[0]));
        data.put("Sync-Direction-Messages", TextUtil.booleanToString(enableSyncMessages && syncDirections[6]));
        data.put("Sync-Direction-Events", TextUtil.booleanToString(enableSyncEvents && syncDirections[1]));
        data.put("Sync-Direction-Images", TextUtil.booleanToString(syncDirections[2]));
        data.put("Sync-Direction-Video", TextUtil.booleanToString(syncDirections[3]));
        data.put("Sync-Direction-Audio", TextUtil.booleanToString(syncDirections[4]));
        data.put("Sync-Direction-Other", TextUtil.booleanToString(syncDirections[5]));
        data.put("Sync-Memory", TextUtil.booleanToString(storageTargets[0]));
        data.put("Sync-Card", TextUtil.booleanToString(storageTargets[1]));
        data.put("Image-Download-Dir", downloadDirs[0]);
        data.put("Video-Download-Dir", downloadDirs[1]);
        data.put("Audio-Download-Dir", downloadDirs[2]);
        data.put("Other-Download-Dir", downloadDirs[3]);
        return data;
    }

    /**
     * An empty map changes nothing and does not save. A blank or missing entry leaves its field as
     * it is, except Sync-Period. Contact, message and event directions change only when their
     * master switch is on. Mode 1 then forces all types on, the snapshot is cleared and everything
     * is saved.
     */
    public static void applySettingsTable(Hashtable data) throws SyncException {
        if (data.size() == 0) {
            return;
        }
        String value;

        if (TextUtil.isNotBlank((String)data.get("Support-File-System"))) {
            supportFileSystem = TextUtil.parseBoolean((String)data.get("Support-File-System"));
        }
        if (TextUtil.isNotBlank((String)data.get("Reimport-Events"))) {
            reimportEvents = TextUtil.parseBoolean((String)data.get("Reimport-Events"));
        }
        // A missing or unparseable Sync-Period sets the period to 0 instead of leaving it.
        syncPeriod = TextUtil.parseIntOr((String)data.get("Sync-Period"), 0);
        if (TextUtil.isNotBlank((String)data.get("Sync-Contacts"))) {
            syncPermittance[0] = enableSyncContacts && TextUtil.parseBoolean((String)data.get("Sync-Contacts"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Sms"))) {
            syncPermittance[6] = enableSyncMessages && TextUtil.parseBoolean((String)data.get("Sync-Sms"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Events"))) {
            syncPermittance[1] = enableSyncEvents && TextUtil.parseBoolean((String)data.get("Sync-Events"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Images"))) {
            syncPermittance[2] = TextUtil.parseBoolean((String)data.get("Sync-Images"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Video"))) {
            syncPermittance[3] = TextUtil.parseBoolean((String)data.get("Sync-Video"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Audio"))) {
            syncPermittance[4] = TextUtil.parseBoolean((String)data.get("Sync-Audio"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Other"))) {
            syncPermittance[5] = TextUtil.parseBoolean((String)data.get("Sync-Other"));
        }
        if (enableSyncContacts && TextUtil.isNotBlank((String)data.get("Sync-Direction-Contacts"))) {
            syncDirections[0] = enableSyncContacts && TextUtil.parseBoolean((String)data.get("Sync-Direction-Contacts"));
        }
        if (enableSyncMessages && TextUtil.isNotBlank((String)data.get("Sync-Direction-Messages"))) {
            syncDirections[6] = enableSyncMessages && TextUtil.parseBoolean((String)data.get("Sync-Direction-Messages"));
        }
        if (enableSyncEvents && TextUtil.isNotBlank((String)data.get("Sync-Direction-Events"))) {
            syncDirections[1] = enableSyncEvents && TextUtil.parseBoolean((String)data.get("Sync-Direction-Events"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Direction-Images"))) {
            syncDirections[2] = TextUtil.parseBoolean((String)data.get("Sync-Direction-Images"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Direction-Video"))) {
            syncDirections[3] = TextUtil.parseBoolean((String)data.get("Sync-Direction-Video"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Direction-Audio"))) {
            syncDirections[4] = TextUtil.parseBoolean((String)data.get("Sync-Direction-Audio"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Memory"))) {
            storageTargets[0] = TextUtil.parseBoolean((String)data.get("Sync-Memory"));
        }
        if (TextUtil.isNotBlank((String)data.get("Sync-Card"))) {
            storageTargets[1] = TextUtil.parseBoolean((String)data.get("Sync-Card"));
        }
        value = (String)data.get("Image-Download-Dir");
        // A null value leaves that download folder unchanged.
        TextUtil.setIfNotNull(downloadDirs, 0, value);
        value = (String)data.get("Video-Download-Dir");
        TextUtil.setIfNotNull(downloadDirs, 1, value);
        value = (String)data.get("Audio-Download-Dir");
        TextUtil.setIfNotNull(downloadDirs, 2, value);
        value = (String)data.get("Other-Download-Dir");
        TextUtil.setIfNotNull(downloadDirs, 3, value);
        if (getUiMode() == 1) {
            syncPermittance = (new boolean[] {
                true, true, true, true, true, true, true
            });
        }
        settingsSnapshot.clear();
        saveSettings();
    }

    /**
     * The table becomes the live fallback map and is written to yjconfig. initSettings with force
     * then deletes yjsettings, so user choices return to defaults and stamps to 0, while a userId
     * set earlier is kept.
     */
    public static void storeConfigAndReload(Hashtable table, SyncAgent agent) throws SyncException {
        storedConfig = table;
        try {
            writeRecord("yjconfig", serializeConfig(), Messages.ERROR_SAVE_CONFIG);
        } catch (SyncException ex) {
            // A SyncException from writeRecord keeps its own message; other failures are wrapped
            // with ERROR_SAVE_SETTINGS.
            throw ex;
        } catch (Exception ex) {
            throw new SyncException(Messages.ERROR_SAVE_SETTINGS, ex);
        }
        initSettings(midlet, true);
    }

    /**
     * Gives null when the local device cannot be obtained, e.g. when LocalDevice.getLocalDevice
     * throws BluetoothStateException.
     */
    private static String getBluetoothAddress() {
        LocalDevice local = null;
        try {
            local = LocalDevice.getLocalDevice();
        } catch (Exception ex) {
            return null;
        }
        if (local != null) {
            return local.getBluetoothAddress();
        } else {
            return null;
        }
    }

    /**
     * Cached after the first non-null result; a null from RemoteSync.getRootDir is looked up again
     * on the next call.
     */
    private static String getDefaultRootDir() throws SecurityException {
        if (defaultRootDir == null) {
            defaultRootDir = RemoteSync.getRootDir();
        }
        return defaultRootDir;
    }

    /**
     * Runs once per program run; a folder that disappears later is caught by getDownloadDir, not
     * here.
     */
    private static void ensureDownloadDirs() throws SecurityException {
        if (dirsResolved) {
            return;
        }
        for (int i = 2; i <= 5; i++) {
            if (!TextUtil.fileExists(downloadDirs[i - 2])) {
                resolveDownloadDir(i);
            }
        }

        dirsResolved = true;
    }

    /**
     * A Download-Dir property wins; otherwise the first phone folder is used. For type 5 only, a
     * detected card takes the first card folder, or "<card root>/other" when that row is null. The
     * result is never null, since null becomes "".
     */
    private static void resolveDownloadDir(int type) {
        String key = null;
        switch (type) {
        case 2:
            key = "Image-Download-Dir";
            break;

        case 3:
            key = "Video-Download-Dir";
            break;

        case 4:
            key = "Audio-Download-Dir";
            break;

        case 5:
            key = "Other-Download-Dir";
            break;
        }
        String s = null;
        s = getAppProperty(key);
        if (s != null) {
            s = TextUtil.stripFileScheme(s);
        } else {
            s = phoneFolderPaths[type - 2][0];
            if (type == 5) {
                if (memoryCardPresent) {
                    if (cardFolderPaths[type - 2] != null) {
                        s = cardFolderPaths[type - 2][0];
                    } else {
                        // String.valueOf gives "null/other" when memCardRoot is null.
                        s = (new StringBuffer(String.valueOf(memCardRoot))).append("/").append("other").toString();
                    }
                } else if (useDefaultRootDir) {
                    if (phoneFolderPaths[type - 2] == null) {
                        s = getDefaultRootDir();
                    }
                } else if (phoneFolderPaths[0] != null) {
                    s = (new StringBuffer()).append(phoneFolderPaths[0][0]).append("/").append("other")
                        .toString();
                }
            }
        }
        if (s == null) {
            s = "";
        }
        downloadDirs[type - 2] = s;
    }

    /**
     * fileExists decides the result from the fileconn.dir.memorycard system property alone.
     */
    private static boolean detectMemoryCard() throws SecurityException {
        String memCard = System.getProperty("fileconn.dir.memorycard");
        return TextUtil.fileExists(memCard);
    }

    public static boolean isEnableManualDownload() {
        return enableManualDownload;
    }

    public static boolean isEnableManualUpload() {
        return enableManualUpload;
    }

    public static boolean isEnableSync() {
        return enableSync;
    }

    public static boolean isEnableBackup() {
        return enableBackup;
    }

    public static boolean isEnableRestore() {
        return enableRestore;
    }

    public static boolean isEnableSyncCalendar() {
        return enableSyncCalendar;
    }

    public static String getSyncTag() {
        return syncTag;
    }

    public static void setSyncTag(String syncTag) {
        SyncSettings.syncTag = syncTag;
    }

    /**
     * Exact match with "2.3".
     */
    private static boolean isProtocol23() {
        return protocolVersion.equals("2.3");
    }

    public static int getSyncState() {
        return syncState;
    }

    /**
     * Saves at once; a failed save is ignored and the new state stays in memory.
     */
    public static void setSyncState(int i) {
        syncState = i;
        try {
            saveSettings();
        } catch (Exception ex) {
        }
    }

    public static int getMaxIdentifyRetries() {
        return maxIdentifyRetries;
    }

    public static int getTimeout() {
        return timeout;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null too, so any unparseable input gives
     * 40000. It does not save.
     */
    public static void setTimeout(String val) {
        try {
            timeout = Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            timeout = 40000;
        }
    }

    /**
     * Both the persisted flag and Enable-Settings (default true) must be true.
     */
    public static boolean isSettingsEnabled() {
        if (settingsEnabled && getBooleanProperty("Enable-Settings", true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A failed save is only printed; the flag keeps the new value in memory.
     */
    public static void setSettingsEnabled(boolean b) {
        settingsEnabled = b;
        try {
            saveSettings();
        } catch (SyncException ex) {
            ex.printStackTrace();
        }
    }
}
