/*
 * Shows a scrollable, selectable list of files on the device, in one of three modes: a folder tree
 * starting from the file system roots, media categories gathered recursively across all roots, or
 * a supplied vector of synced items. Each listing runs on a background thread through startTask
 * and run, which fill the items vector with Entry rows while the started flag keeps a second
 * listing from overlapping. paint draws the rows with icons or thumbnails, check boxes and size
 * labels. commandAction routes every command from the canvas and from its preview, info and sort
 * screens. Selected rows are kept in selectedItems after quota and free-space checks, and getItems
 * hands their files to the caller.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts as its own command listener, as the player listener that swaps Play and Stop on the preview
 * form, and as the Runnable that startTask hands to a background thread.
 */
public final class FileBrowser extends Canvas implements CommandListener, PlayerListener, Runnable {
	/**
	 * Browse modes: a folder tree from the roots, media categories searched across all roots, or
	 * the synced-items vector.
	 */
	private static final int MODE_FOLDERS = 0;
	private static final int MODE_CATEGORIES = 1;
	private static final int MODE_SYNC_ITEMS = 2;

	/**
	 * Row kinds. Kinds 0 to 3 are files and get a check box. imageType values up to 8 pick a cell
	 * of the horizontal icon strip ico_menu, each cell ico_size wide, and larger values are drawn
	 * as the TYPE_FOLDER cell. imageType 4 is given to amr and wav audio. Category kinds minus
	 * TYPE_IMAGES give the extension category index: the Videos row, kind 7, lists category 1,
	 * which equals TYPE_VIDEO.
	 */
	private static final int TYPE_IMAGE = 0;
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_AUDIO = 2;
	private static final int TYPE_CONTACT = 3;
	private static final int TYPE_FOLDER = 5;
	private static final int TYPE_IMAGES = 6;
	private static final int TYPE_VIDEOS = 7;
	private static final int TYPE_AUDIOS = 8;
	private static final int TYPE_CALENDARS = 9;
	private static final int TYPE_FILE_ROOT = 10;
	private static final int TYPE_MEMCARD_ROOT = 11;
	private static final int TYPE_LINK = 12;

	/**
	 * Anchors are set once in initFonts to mirror text and the storage icon for right-to-left
	 * languages.
	 */
	private static int txt_anchor;
	private static int ico_anchor;

	private Font fnt_list;
	private Font fnt_mini;

	private int fnt_height;
	private int mnt_height;
	private int ico_size;	
	/**
	 * row_height1 is the unrounded row height used for horizontal layout, while row_height is
	 * rounded up to an even number and steps the rows vertically.
	 */
	private int row_height1;
	private int row_height;

	/**
	 * Strip of row icons, indexed by Entry.imageType in drawIcon and makeIcon.
	 */
	private Image ico_menu;
	private Image ico_phone;
	private Image ico_card;
	private Image ico_sync;
	private Image ico_check0;
	private Image ico_check1;
	private int chk_width;

	/**
	 * Monitor that checkQuota waits on while the quota confirmation is open, and that
	 * commandAction wakes.
	 */
	private Object m_lock = new Object();
	/**
	 * What run lists: null for the top level (roots or categories), a folder URL String in folder
	 * mode, or an Integer category kind.
	 */
	private Object task;
	private Command okCmd;
	private Command backCmd;
    private Command playCmd;
    private Command stopCmd;
    private Command selAllCmd;
	private Command desAllCmd;
	private Command sortFilesCmd;
    private Command fileModeCmd;
    private Command folderModeCmd;
    private Command selItemCmd;
	private Command desItemCmd;
	private Command info;
	private Command openItemCmd;
    private Command previewCmd;
	private List sort_menu;
	private Form info_form;
	private Form img_form;
	private int img_form_width;
	private int img_form_height;
	private StringItem name_item;
	/**
	 * Flipped after every sort and only read by the date comparison, so sorting by date again
	 * gives the opposite order.
	 */
	private boolean sort_reversed;
	private StringItem size_item;
	private StringItem date_item;
	private StringItem extension_item;
	private StringItem type_item;
	/**
	 * Positions returned by info_form.append, kept so Back deletes the same optional items that
	 * the Info command added.
	 */
	private int size_item_index;
	private int date_item_index;
	private int extension_item_index;
	private int type_item_index;
	/**
	 * While non-empty, paint shows this text centred and draws no rows.
	 */
	private String message;
	/**
	 * Chooses the card quota check instead of the device free-space check in checkQuota.
	 */
	public boolean useCardStorage;
	private boolean quotaConfirmed;
	/**
	 * True from startTask until run finishes; startTask polls it so that listings never overlap.
	 */
	private boolean started;
    private Alert alert_item;
	/**
	 * Extension to category index, filled by the constructor from SyncSettings.extensions. The
	 * table is static, so an extension listed in two categories keeps the later one. filter_ext
	 * likewise marks extensions whose preview is not offered for that category.
	 */
	static private final Hashtable extensions = new Hashtable();	
	static private final Hashtable filter_ext = new Hashtable();	
	/**
	 * Indexed by a category kind minus TYPE_IMAGES, as run does when it appends the category rows.
	 */
	static private final String[] category_names = {Messages.categoryImages,
		Messages.categoryVideos, Messages.categoryAudio, Messages.categoryOther};
	/**
	 * Scaled thumbnails by URL; cacheImage trims it relative to the visible window.
	 */
	private final Hashtable icons_table = new Hashtable();
	/**
	 * Commands from the owner that are shown only while at least one row is selected.
	 */
	private final Vector extraCommands = new Vector();
	private final Vector rootUrls = new Vector();
    private final Display display;
	private int bgColor;
	private int fgColor;
	private final int BGSEL_COLOR;
	private final int FGSEL_COLOR;
	/**
	 * Rows in display order. sy is the first visible row, index is the current row and itemCount
	 * is the number of full rows that fit below the header.
	 */
	private final Vector items = new Vector();
	private int sy;
	private int index;
	private int itemCount;
	private int m_width;
	private int m_height;
	private final int startX;
	private final int imageX;
	private final int iconOffsetY;
	private final int midX;
	private final int checkBoxImageStartX;
	/**
	 * Selected Entry objects. Rows are matched to them by URL through getFileByUrl, so a reloaded
	 * row reuses the selected object.
	 */
	private final Vector selectedItems = new Vector();
    private CommandListener listener;
	private SyncAgent syncAgent;
    private Player player;
	/**
	 * Set by the owner. registeredFiles must be non-null before a listing reaches a file with a
	 * known extension, because findRegistered reads its size.
	 */
	public Vector syncedItems;
	public Vector registeredFiles;
	/**
	 * Folder URLs opened in folder mode; the top is the folder shown, and Back pops it and reloads
	 * the new top.
	 */
	private final Stack history = new Stack();
	private int browseMode = MODE_CATEGORIES;
    /**
     * Sort key of the current order, or -1 when unsorted; sortEntries skips a request for the key
     * already in use.
     */
    private int lastSorting = -1;
	private int categoryFilter;
	private boolean showAllThumbnails = false;
	
	/**
	 * One row. url is null for category rows. file holds the URL String for device rows and a
	 * LocalFile for synced rows. checked marks an already-synced file, drawn with the sync icon.
	 * command is the row's main command and altCommand a second one, both shown only while the row
	 * is current.
	 */
	static final class Entry {	
        public int kind = -1;
        public int imageType = -1;
    	public String url;
		public String fileName;
		public String extension;
		public long modificationTime = -1;
		public String timeLabel;
		public long fileSize = -1;
		public String sizeLabel;
		public boolean fLoadError = false;
		public boolean checked;
		public Image img;
		public byte[] content;
		public Command command;
		public Command altCommand;
		public Object file;
	}

	/**
	 * Fonts and icons must load before the final layout fields are computed, since those read
	 * row_height and ico_size. Each final field is assigned once in both colour and both direction
	 * branches.
	 */
	public FileBrowser(Display display, CommandListener listener,
        SyncAgent syncAgent)
    {
        setTitle(" ");
        this.m_width = getWidth();
        this.m_height = getHeight();
        this.display = display;
		sy = 0;
		index = 0;
		initCommands();
		loadIcons();
		initFonts();
		initItems();
		// Either fixed colours from settings or the device theme colours.
		if (!SyncSettings.deviceColorSchema) {
			bgColor = SyncSettings.backgroundColor;
			fgColor = SyncSettings.foregroundColor;
			BGSEL_COLOR = SyncSettings.selectedBackgroundColor;
			FGSEL_COLOR = SyncSettings.selectedForegroundColor;
		} else {
			bgColor = Messages.displayColor(display, Display.COLOR_BACKGROUND);
			fgColor = Messages.displayColor(display, Display.COLOR_FOREGROUND);
			BGSEL_COLOR = Messages.displayColor(display, Display.COLOR_HIGHLIGHTED_BACKGROUND);
			FGSEL_COLOR = Messages.displayColor(display, Display.COLOR_HIGHLIGHTED_FOREGROUND);
		}
		// Centres the icon vertically in a row.
		iconOffsetY = (row_height - ico_size)/2;
		// Layout for right-to-left mirrors the left-to-right case. In left-to-right with
		// row_height1 40 and ico_size 32: imageX is 4, startX is 44 and midX is 20, and the check
		// box sits chk_width plus 4 from the right edge.
		if (Messages.isRtl) {
			startX = m_width - row_height1 - 4 + 1;
			imageX = m_width - ((row_height1 - ico_size) / 2) - ico_size;
			midX = m_width - (row_height1 >> 1);
			checkBoxImageStartX = chk_width + 4;
		} else {
			startX = row_height1 + 4;
			imageX = (row_height1 - ico_size)/2;
			midX = row_height1 >> 1;
			checkBoxImageStartX = m_width - chk_width - 4;
		}
		this.syncAgent = syncAgent;
        super.setCommandListener(this);
        this.listener = listener;
		// Fills the static extension table with each extension's category index.
		for (int catIndex = 0; catIndex < SyncSettings.extensions.length;
            catIndex++)
        {
			Integer catInt = new Integer(catIndex);
			int extCount = SyncSettings.extensions[catIndex].length;
			for (int i = 0; i < extCount; i++) {
				extensions.put(SyncSettings.extensions[catIndex][i], catInt);
			}
		}
		for (int catIndex = 0; catIndex < SyncSettings.notSupportedOpenExtensions.length; catIndex++) {
			Integer catInt = new Integer(catIndex);
			int extCount = SyncSettings.notSupportedOpenExtensions[catIndex].length;
			for (int i = 0; i < extCount; i++) {
				filter_ext.put(SyncSettings.notSupportedOpenExtensions[catIndex][i], catInt);
			}
		}
		// When true, paint draws thumbnails on every image row, not only on the current one.
		showAllThumbnails = TextUtil.parseBoolean(SyncSettings
            .getPropertyOr("Show-All-Thumbnails", "false"));

		sort_menu.append(Messages.sortByName, null);
		sort_menu.append(Messages.sortByDate, null);
		sort_menu.append(Messages.sortByExtension, null);
        sort_menu.append(Messages.sortBySize, null);
		sort_menu.addCommand(backCmd);
		sort_menu.setCommandListener(this);
		
		if (okCmd != null) {
            img_form.addCommand(okCmd);
        }
		img_form.addCommand(backCmd);
		img_form.setCommandListener(this);

		info_form.append(name_item);
		name_item.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
		info_form.addCommand(backCmd);
		info_form.setCommandListener(this);
		
		// Rows that fit under the header line. For example, with height 320, fnt_height 20 and
		// row_height 40: (320 - 24) / 40 = 7.
		itemCount = (m_height - fnt_height - 4) / row_height;
		loadRoots();
	}
	
	/**
	 * Builds the command set. Priorities order the menus: play and stop at 10, select all at 30,
	 * sort and info at 40, mode switches at 50 and back at 100.
	 */
	private void initCommands() {
		backCmd = new Command(Messages.cmdBack, Command.BACK, 100);
        playCmd = new Command(Messages.cmdPlay, Command.SCREEN, 10);
        stopCmd = new Command(Messages.cmdStop, Command.SCREEN, 10);
		selAllCmd = new Command(Messages.cmdSelectAll, Command.SCREEN, 30);
		desAllCmd = new Command(Messages.cmdDeselectAll, Command.SCREEN, 35);
		sortFilesCmd = new Command(Messages.cmdSort, Command.SCREEN, 40);
		fileModeCmd = new Command(Messages.cmdFileMode, Command.SCREEN, 50);
		folderModeCmd = new Command(Messages.cmdFolderMode, Command.SCREEN, 50);
		// With folder view off, both mode commands are null, and the add helpers and open skip
		// them.
		if (!SyncSettings.enableFolderView) {
			folderModeCmd = null;
			fileModeCmd = null;
		}
		selItemCmd = new Command(Messages.cmdSelect, Command.ITEM, 1);
		desItemCmd = new Command(Messages.cmdDeselect, Command.ITEM, 1);
		// Select and Deselect become screen commands on devices where screen commands must come
		// before item commands.
		if (SyncSettings.screenCommandsBeforeItemCommands) {
			selItemCmd = new Command(Messages.cmdSelect, Command.SCREEN, 1);
			desItemCmd = new Command(Messages.cmdDeselect, Command.SCREEN, 1);
		}
		info = new Command(Messages.cmdInfo, Command.SCREEN, 40);
		openItemCmd = new Command(Messages.cmdOpen, Command.SCREEN, 5);
		// Same label as openItemCmd, but a separate object so that commandAction can tell preview
		// from open.
		previewCmd = new Command(Messages.cmdOpen, Command.SCREEN, 5);
		okCmd = new Command("", Command.OK, 10);
	}

	private void loadIcons() {
		ico_menu = TextUtil.loadImage("/icons32.png");
		ico_phone = TextUtil.loadImage("/phone.png");
		ico_card = TextUtil.loadImage("/card.png");
		ico_sync = TextUtil.loadImage("/fsync.png");
        ico_check0 = TextUtil.loadImage("/checkOff.png");
        ico_check1 = TextUtil.loadImage("/checkOn.png");
		// The check box width reserves space on the right of file rows and sets the mirrored check
		// box position.
		chk_width = ico_check1.getWidth();
    }

	/**
	 * Chooses text anchors and fonts, then sizes rows to fit the larger of the icon and two text
	 * lines. For example, icon 32 with fonts 20 and 15 gives row_height1 35 and row_height 36.
	 */
	private void initFonts() {
		if (Messages.isRtl) {
			txt_anchor = Graphics.RIGHT | Graphics.TOP;
			ico_anchor = Graphics.RIGHT | Graphics.BOTTOM;
		} else {
			txt_anchor = Graphics.TOP | Graphics.LEFT;
			ico_anchor = Graphics.BOTTOM | Graphics.LEFT;
		}
		if (SyncSettings.useBoldFont)
			fnt_list = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		else
			fnt_list = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fnt_height = fnt_list.getHeight();
		fnt_mini = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mnt_height = fnt_mini.getHeight();
		// The icon size is the strip height, so loadIcons must run first.
		ico_size = ico_menu.getHeight();
		int mn_area = fnt_height + fnt_mini.getHeight();
		row_height1 = row_height = ico_size > mn_area ? ico_size : mn_area;
		if ((row_height % 2) > 0) {
			row_height++;
		}
    }

	private void initItems() {
		sort_menu = new List(Messages.sortTitle, List.IMPLICIT);
		img_form = new Form("");
		info_form = new Form(Messages.infoTitle);
		// The preview form size is read once and used as the full-size preview image box.
		img_form_width = img_form.getWidth();
		img_form_height = img_form.getHeight();	
		name_item = new StringItem(Messages.nameLabel, null);
		size_item = new StringItem(Messages.sizeLabel, null);
		sort_reversed = false;
		date_item = new StringItem(Messages.dateLabel, null);
		extension_item = new StringItem(Messages.extensionLabel, null);
		type_item = new StringItem(Messages.typeLabel, null);
        message = "";
        useCardStorage = false;
		quotaConfirmed = false;
        started = false;
	}

    /**
     * Records the file URI of each root so that checkQuota can find which storage holds a file.
     */
    private void loadRoots() {
        for (Enumeration en = FileSystemRegistry.listRoots();
            en.hasMoreElements(); )
        {
			String root = (String) en.nextElement();
            rootUrls.addElement(TextUtil.toFileUri(root));
        }
    }

    /**
     * Starts a fresh browse. It clears the selection and shows the mode switch command unless the
     * filter is TYPE_LINK or the synced list is shown. The listing begins at the top level of the
     * chosen mode.
     */
    public final void open(String title, int _browseMode, int _categoryFilter) {
		setTitle(title);
		selectedItems.removeAllElements();
		categoryFilter = _categoryFilter;
		browseMode = _browseMode;
        if (SyncSettings.enableFolderView) {
            removeCommand(_browseMode == MODE_FOLDERS ? fileModeCmd
                : folderModeCmd);
            browseMode = _browseMode;
            if (!(categoryFilter == TYPE_LINK || _browseMode == MODE_SYNC_ITEMS)) {
                addCommand(_browseMode == MODE_FOLDERS ? fileModeCmd
                    : folderModeCmd);
            }
        } else {
            removeCommand(folderModeCmd);
            removeCommand(fileModeCmd);
        }
		startTask(null);
	}
	
	private void clearHistory() {
		if (history != null) {			
			history.removeAllElements();
		}	
	}

    /**
     * Forgets folder history, selection, rows and the owner's extra commands, which are also taken
     * off the canvas.
     */
    public final void reset() {
		clearHistory();
		if (selectedItems != null) {			
			selectedItems.removeAllElements();
		}
		if (items != null) {			
			items.removeAllElements();
		}	
		clearExtraCommands();
	}

    /**
     * Only stores the forwarding target. The constructor registered this object with the canvas,
     * so canvas commands still come here first.
     */
    public final void setCommandListener(CommandListener l) {
        listener = l;
    }

    /**
     * Builds a row and adds it to items, reusing the selected Entry with the same URL so that its
     * selection carries across reloads. A file that no longer exists or is larger than the maximum
     * file size is dropped without a row. If the file connection fails, the error is reported and
     * the row is still added with default values.
     */
    private void append(int type, String name, String url, Command cmd1,
		Command cmd2, boolean fWasChecked)
	{
		Entry file;
		if ((file = getFileByUrl(url)) == null) {
			file = new Entry();
		}
        file.kind = type;
        file.fileName = name;
        file.url = url;
        file.file = url;
		file.checked = fWasChecked;
        String extension = null;
        if (url != null) {
            try {
                FileConnection fc = TextUtil.openFileConnection(url);
                try {
                    if (!fc.exists()) {
                        file = null;
                        return;
                    }
                    if (name != null) {
                        // The extension is the text after the last dot, or empty when there is
                        // none.
                        int extensionStart = name.lastIndexOf('.');
						extension = (extensionStart == -1)
                            ? "" : name.substring(extensionStart + 1);
						file.extension = extension;
                    }
                    file.modificationTime = fc.lastModified();
                    Date d = TextUtil.borrowDate(file.modificationTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    // Day, month and year joined by dashes; Calendar months start at zero, hence
                    // the added one.
                    file.timeLabel = new StringBuffer().append(
                        cal.get(Calendar.DAY_OF_MONTH)).append('-').append(
                        cal.get(Calendar.MONTH) + 1).append('-').append(
                        cal.get(Calendar.YEAR)).toString();
                    if (!fc.isDirectory()) {
						file.fileSize = fc.fileSize();
						if (file.fileSize > SyncSettings.getMaxFileSize()) {
							file = null;
							return;
						}
					} else {
						// For a folder, the size includes its subdirectories.
						file.fileSize = fc.directorySize(true);
					}
					file.sizeLabel = TextUtil.concat(Integer.toString(TextUtil
                        .bytesToKb(file.fileSize)), "kB");
					file.img = TextUtil.startsWithMemoryCard(url) ? ico_card
						: ico_phone;
                } finally {
                    fc.close();
                }
            } catch (IOException e) {
                reportError("append:", e);
            }
		}
		// Audio other than amr and wav uses the audio icon, amr and wav use icon 4, and both root
		// kinds use the link icon.
		file.imageType = type == TYPE_AUDIO ? (!TextUtil.equalsNullSafe(file
            .extension, "amr") && !TextUtil
            .equalsNullSafe(file.extension, "wav") ? TYPE_AUDIO : 4)
            : type;
		file.imageType = (file.imageType == TYPE_FILE_ROOT
            || file.imageType == TYPE_MEMCARD_ROOT) ? TYPE_LINK
            : file.imageType;
        file.command = cmd1;
        // The second command, normally preview, is attached only when the extension is not
        // filtered for this kind, and for images only when thumbnails are generated.
        if (isFilterAllowed(type, extension) && (
            type != TYPE_IMAGE || SyncSettings.generateThumbnail))
        {
            file.altCommand = cmd2;
        }
        items.addElement(file);
	}

	/**
	 * Returns false only when filter_ext maps the extension to the same category as the type. If x
	 * maps to 1, then x as TYPE_VIDEO is refused and x as TYPE_AUDIO is allowed.
	 */
	private static boolean isFilterAllowed(int type, String extension) {
		if (extension == null) {
            return true;
        }
		Integer filterType;
		if ((filterType = (Integer)filter_ext.get(extension)) == null) {
            return true;
        }
		if (filterType.intValue() != type) {
            return true;
        }
		return false;
	}

	/**
	 * Tries the cache, then in-memory content, then a thumbnail read from the file, and falls back
	 * to the generic icon, which is cached even when fUseCache is false. The result is centred in
	 * the iw by ih box: a 24-pixel-wide image in a 32-pixel box starts 4 pixels in. Running out of
	 * memory sets fLoadError, so later paints go straight to the icon.
	 */
	private void drawImage(Graphics g, Entry file, int x, int y, int iw,
		int ih, boolean fUseCache)
	{
		if (file.fLoadError) {
			drawIcon(g, file, x, y);
			return;
		}
		try {
			Image scaled_image = null;
			Object obj;
			if (fUseCache && (obj = icons_table.get(file.url)) != null) {
				scaled_image = (Image) obj;
			}
			if (scaled_image == null) {
				if (file.content != null) {
					scaled_image = scaleImage(Image.createImage(file.content, 0,
                        file.content.length), iw, ih);
				} else if (SyncSettings.generateThumbnail) {
					scaled_image = loadThumbnail(file, iw, ih);
				}
				if (scaled_image != null && fUseCache) {
					cacheImage(file, scaled_image);
				}
			}
			if (scaled_image == null) {
				scaled_image = makeIcon(file);
				cacheImage(file, scaled_image);
			}
			int ax = x + (iw - scaled_image.getWidth()) / 2;
			int ay = y + (ih - scaled_image.getHeight()) / 2;
			g.drawImage(scaled_image, ax, ay, Graphics.LEFT | Graphics.TOP);
		} catch (OutOfMemoryError ooe) {
			file.fLoadError = true;
			drawIcon(g, file, x, y);
		} catch (Throwable t) {
			drawIcon(g, file, x, y);
		}
	}

	/**
	 * Returns null when the file is gone or too large to decode. Each stream or connection closed
	 * early is set to null so the finally block does not close it twice.
	 */
	private Image loadThumbnail(Entry file, int iw, int ih) throws IOException {
		Image original = null;
		FileConnection fc = null;
		InputStream is = null;
		try {
			fc = TextUtil.openFileConnection(file.url);
			if (!fc.exists()) {
                fc.close();
				fc = null;
				return null;
			}
			is = fc.openInputStream();
			// Path through the optional media API: resize through a MediaProcessor, and on any
			// failure release the buffer and decode the raw stream instead.
			if (SyncSettings.useJsr234) {
				String mimeType = TextUtil.mimeTypeOf(file.url);
				ImageBuffer ib = new ImageBuffer(iw * ih);
				try {
					resizeWithMedia(ib, is, mimeType);
					original = Image.createImage(ib.data, 0, ib.length);
					ib.release();
				} catch (Throwable e) {
					ib.release();
					if (original == null && is != null) {
						original = Image.createImage(is);
					}
				}
				return scaleImage(original, iw, ih);
			} else {
				// Tries the JPEG preview embedded in the file before decoding the whole image.
				if (SyncSettings.getThumbnailFromFile) {
					original =  readJpegPreview(is, fc.fileSize());
					if (original != null) {
						if (is != null) {
							is.close();
							is = null;
						}
						if (fc != null) {
							fc.close();
							fc = null;
						}
					} else {
						// The failed preview scan has consumed part of the stream, so it is
						// reopened from the start for a full decode.
						if (is != null) {
							is.close();
						}
						is = fc.openInputStream();
					}
				}
				if (original == null) {
					// A file above the thumbnail size limit is not decoded.
					if (fc.fileSize() > SyncSettings.maxPhotoSizeForThumbnail ||
						is == null)
					{
						if (is != null) {
							is.close();
							is = null;
						}
						if (fc != null) {
							fc.close();
							fc = null;
						}
						return null;
					} else {
						original = Image.createImage(is);
					}
				}
				return scaleImage(original, iw, ih);
			}
		} finally {
			if (is != null) is.close();
			if (fc != null) fc.close();
		}
	}

	/**
	 * When the cache holds four screens' worth of images, entries more than two screens above sy
	 * and from three screens below it onward are evicted. With itemCount 7 and sy 20, the trim
	 * starts at 28 entries and drops rows 0 to 5 and rows 41 onward.
	 */
	private void cacheImage(Entry file, Image scaled_image) {
		if (icons_table.size() >= (itemCount * 4)) {
			int from = sy - (itemCount * 2);
			if (from > 0) {
				for (int i = 0; i < from; i++) {
					Entry f;
					if ((f = (Entry) items.elementAt(i)) != null) {
						icons_table.remove(f.url);
					}
				}
			}
			for (int i = sy + (itemCount * 3); i < items.size(); i++) {
				Entry f;
				if ((f = (Entry) items.elementAt(i)) != null) {
					icons_table.remove(f.url);
				}
			}
		}
		icons_table.put(file.url, scaled_image);
	}

	/**
	 * Resizes through the optional media API to the canvas size, not to the icon box, so the
	 * caller still scales the result. complete blocks until processing ends. Failures come back as
	 * SyncException so loadThumbnail can fall back.
	 */
	private void resizeWithMedia(ImageBuffer ib, InputStream is,
        final String mimeType) throws SyncException
    {
		try {
			MediaProcessor mediaProcessor =
                GlobalManager.createMediaProcessor(mimeType);
			mediaProcessor.setInput(is, -1);
			mediaProcessor.setOutput(ib);

			ImageTransformControl itc = (ImageTransformControl)mediaProcessor
                .getControl("javax.microedition.amms.control.imageeffect."
                + "ImageTransformControl");
			itc.setTargetSize(m_width, m_height, 0);
			itc.setEnforced(true);
			itc.setEnabled(true);
			mediaProcessor.complete();
			is.close();
			return;
		} catch (MediaException e) {
			throw new SyncException("Error resizing image", e);
		} catch (IOException e) {
			throw new SyncException("Error resizing image", e);
		}
	}

    /**
     * JPEG start-of-image check; bytes are masked because Java bytes are signed.
     */
    private static boolean isJpegStart(byte a0, byte a1) {
		if (((a0 & 0xFF) == 0xFF) && ((a1 & 0xFF) == 0xD8)) {
			return true;
		}
		return false;
	}

    /**
     * Returns null unless the stream starts with FF D8 and a second start marker appears within
     * the first 1024 bytes, or within the whole file when it is smaller. For example, a 500-byte
     * file is scanned fully, and a 200000-byte file only up to 1024 bytes. Any exception,
     * including a preview longer than outBuf, yields null.
     */
    private static Image readJpegPreview(final InputStream jpegStream,
        final long fileSize)
	{
		byte[] outBuf = new byte[16284];
		byte[] buf = new byte[1];
		int outBufPos = 0;
		byte a0;
		byte a1 = 0;
		int bytesRead = 0;
		int maxPreviewExtract = fileSize < 1024 ? (int)fileSize : 1024;
		try {
			jpegStream.read(buf);
			a0 = buf[0];
			jpegStream.read(buf);
			if (isJpegStart(a0, buf[0])) {
				// look for an embedded FF D8 (start of image) marker near the start
				while (true) {
					// Skips to the next FF byte; a signed byte of -1 is FF.
					while((a1 != -1) && bytesRead < maxPreviewExtract) {
						jpegStream.read(buf);
						bytesRead++;
						a1 = buf[0];
					}
					jpegStream.read(buf);
					bytesRead++;
					a1 = buf[0];
					if (((a1 & 0xFF) == 0xD8) || bytesRead >= maxPreviewExtract) {
						break;
					}
				}
				if (bytesRead >= maxPreviewExtract) {
					return null;
				}
				outBuf[outBufPos++] = (byte)0xFF;
				outBuf[outBufPos++] = a1;
				a1 = 0;
				// copy bytes up to the FF D9 (end of image) marker
				while (true) {
					// Copies bytes until an FF is met, then checks whether the following byte ends
					// the image.
					while((a1 != -1) && bytesRead < fileSize) {
						jpegStream.read(buf);
						bytesRead++;
						a1 = buf[0];
						outBuf[outBufPos++] = a1;
					}
					jpegStream.read(buf);
					bytesRead++;
					a1 = buf[0];
					outBuf[outBufPos++] = a1;
					if (((a1 & 0xFF) == 0xD9) || bytesRead >= fileSize) {
						break;
					}
				}
				if (outBufPos > 2) {
					outBuf[outBufPos++] = (byte)0xFF;
					return Image.createImage(outBuf, 0, outBufPos - 1);
				}
				return null;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	// nearest-neighbour downscale, one pixel at a time through the clip
	private static Image scaleImage(Image _im, int iw, int ih) {
		// An image already smaller than the box in both dimensions is returned as is.
		if (_im.getWidth() < iw && _im.getHeight() < ih) {
            return _im;
        }
		int width = _im.getWidth();
		int height = _im.getHeight();

		// Each target dimension is clamped to the box without keeping the aspect ratio, so 640 by
		// 480 into 32 by 32 gives 32 by 32 with scale factors 20 and 15.
		int tw = (width < iw) ? width : iw;
		int th = (height < ih) ? height : ih;

    	Image _smaller = Image.createImage(tw, th);
    	Graphics smaller = _smaller.getGraphics();

        float src_y0 = 0;
        float scale_x = (float) width / tw;
        float scale_y = (float) height / th;
        for (int y0 = 0; y0 < th; y0++, src_y0 += scale_y) {
            float src_x = 0;
            for (int x0 = 0; x0 < tw; x0++, src_x += scale_x) {
                // Adds one half before truncating, which rounds to the nearest source pixel:
                // target (1,1) samples source (20,15) in the example above.
                int t = (int) ((src_x * 2 + 1) / 2);
                int sx = t > width ? width : t;
                t = (int) ((src_y0 * 2 + 1) / 2);
                int sy = t > height ? height : t;
                // Draws a single pixel by clipping to a 1 by 1 area at the target and shifting the
                // source so that the wanted pixel lands there.
                smaller.translate(x0, y0);
                smaller.setClip(0, 0, 1, 1);
                smaller.drawImage(_im, -sx, -sy, Graphics.LEFT | Graphics.TOP);
                smaller.translate(-x0, -y0);
            }
        }
        return _smaller;
	}

	/**
	 * Draws one ico_size cell of the strip by shifting the strip left by imageType cells and
	 * clipping, then restores the full clip. Kinds above 8 are rewritten to the folder cell.
	 */
	private void drawIcon(Graphics g, Entry file, int x, int y) {
		if (file.imageType > 8) {
            file.imageType = TYPE_FOLDER;
        }
		int ax = x - file.imageType * ico_size;
		int ay = y;
		g.setClip(x, y, ico_size, ico_size);
		g.drawImage(ico_menu, ax, ay, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, m_width, m_height);
	}

	/**
	 * Same cell as drawIcon, rendered into its own image so it can be cached like a thumbnail.
	 */
	private Image makeIcon(Entry file) {
		Image image = Image.createImage(ico_size, ico_size);
		Graphics g = image.getGraphics();
		if (file.imageType > 8) {
            file.imageType = TYPE_FOLDER;
        }
		int ax = 0 - file.imageType * ico_size;
		int ay = 0;
		g.setClip(0, 0, ico_size, ico_size);
		g.drawImage(ico_menu, ax, ay, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, m_width, m_height);
		return image;
	}
	
	
	/**
	 * Marks or unmarks the file rows; folder and category rows keep their commands. Stops at the
	 * first row whose selection is refused, so later rows stay as they were.
	 */
	private void setAllChecked(boolean fIsSelected) {
		int max = items.size();
		for (int i = 0; i < max; i++) {
            if (getEntryAt(i).kind <= TYPE_FOLDER
                && !setChecked(getEntryAt(i), fIsSelected, false))
            {
                break;
            }
		}
		// setChecked was told not to refresh, so commands and the screen are updated once here.
		refreshExtraCommands();
		repaint();
	}

	/**
	 * Toggles a row between selected and deselected and swaps its Select or Deselect command.
	 * Deselecting removes the stored Entry found by URL, which may be a different object from
	 * file. Selecting adds the row only when no entry with its URL is selected yet. Returns false
	 * when checkQuota refuses, and the row keeps its old command.
	 */
	private boolean setChecked(Entry file, boolean fIsSelected,
		boolean needRepaintAndUpdate)
	{
		boolean ok = true;
		removeCommand(file.command);
		Entry f = getFileByUrl(file.url);
		if (!fIsSelected) {
			selectedItems.removeElement(f);
            file.command = selItemCmd;
		} else {
			// checkQuota returns true to refuse.
			if (!checkQuota(file)) {
				if (f == null) {
					selectedItems.addElement(file);
                }
                file.command = desItemCmd;
			} else {
				ok = false;
			}
		}
		addCommand(file.command);
        if (needRepaintAndUpdate) {
			refreshExtraCommands();
			repaint();
		}
		return ok;
	}

	/**
	 * Returns true to refuse the file. Folder names ending in a slash are never refused. The quota
	 * total adds the file to all selected sizes: with a file of 200, selected sizes 100 and 200
	 * and a quota of 400, the total of 500 exceeds it. The free-space check runs whenever card
	 * storage is off, even with the record store disabled, while the card quota needs both. An
	 * exception while checking free space lets the file through.
	 */
	private boolean checkQuota(Entry file) {
		long items_size = file.fileSize;
		boolean checkQuota = SyncSettings.isRecordStoreEnabled();
		if (file.fileName.endsWith("/")) {
			return false;
		}
		// With the record store enabled, a single file larger than the maximum is refused
		// outright.
		if (checkQuota && items_size > SyncSettings.getMaxFileSize()) {
			showAlert(TextUtil.format(Messages.fileTooLarge, file.fileName));
			return true;
		}
		// A quota of -1 means no limit.
		long quota = SyncSettings.getQuota(0);
		long total = items_size;
		for (int i = 0; i < selectedItems.size(); i++) {
			total += ((Entry) selectedItems.elementAt(i)).fileSize;
		}
		if (checkQuota && quota > -1 && total > quota) {
			if (SyncSettings.getBooleanProperty("Stop-On-Quota", true)) {
				showAlert(Messages.quotaExceeded);
				return true;
			}
            // Over quota without Stop-On-Quota: ask the user, then block this thread up to 15 s on
            // m_lock. commandAction records the answer in quotaConfirmed and wakes it. The flag is
            // cleared after use so the next over-quota selection asks again, and a timeout or
            // cancel refuses.
            if (!quotaConfirmed) {
				syncAgent.showConfirm(getTitle(), Messages.quotaExceededConfirm, null,
                    this, true);
				ThreadUtil.waitOn(m_lock, 15000L);
                if (!quotaConfirmed) {
                    return true;
                }
                quotaConfirmed = false;
            }
		}
		if (checkQuota && useCardStorage) {
			quota = SyncSettings.getQuota(1);
			if (quota > -1 && total > quota) {
				showAlert(TextUtil.format(Messages.cardQuotaExceeded, file.fileName));
				return true;
			}
		} else {
			if (!useCardStorage) {
				// Device rows hold their URL, server rows a LocalFile.
				String itemPath = file.file instanceof LocalFile
					? ((LocalFile) file.file).getFullPath() : file.url;
				// Falls back to a fixed default root so that the storage prefix lookup has a
				// candidate.
				if (rootUrls.size() == 0) {
					rootUrls.addElement("file:///C:/");
				}
				String prefix = null;
				// Finds the storage root that holds the file; the first matching root wins.
				for (int j = 0; j < rootUrls.size(); j++) {
					if (itemPath.startsWith((String)rootUrls.elementAt(j))) {
						prefix = (String)rootUrls.elementAt(j);
						break;
					}
				}
				if (prefix == null) {
					// Files outside every root use the directory configured for their MIME type,
					// defaulting to the first root.
					prefix = SyncSettings.getDirForMimeType(file.file instanceof LocalFile
						? ((LocalFile)file.file).mimeType : TextUtil.mimeTypeOf(file.url),
						(String)rootUrls.elementAt(0));
				}
				// Only selections on the same storage count toward its free space, unlike the
				// quota total above.
				for (int j = 0; j < selectedItems.size(); j++) {
					Entry selected = (Entry)selectedItems.elementAt(j);
					itemPath = selected.file instanceof LocalFile
						? ((LocalFile) selected.file).getFullPath() : selected.url;
					if (itemPath.startsWith(prefix)) {
						items_size += selected.fileSize;
					}
				}
				
				FileConnection fc = null;
				try {
					fc = TextUtil.openFileConnection(prefix);
					if (AbstractSyncSession.hasLowSpace(fc, items_size)) {
                        showAlert(TextUtil.format(Messages.notEnoughSpace, file.fileName));
						return true;
					}
				} catch (Throwable e) {
					return false;
				} finally {
					try {
						if (fc != null) {
                            fc.close();
                        }
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
		return false;
	}

	/**
	 * Linear search by URL equality; a null URL matches nothing.
	 */
	private Entry getFileByUrl(String aUrl) {
		for (int i = 0; i < selectedItems.size(); i++) {
			if (((Entry) selectedItems.elementAt(i)).url.equals(aUrl)) {
				return (Entry) selectedItems.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Current row's location without the file scheme, or null when there are no rows.
	 */
	public final String getCurrentPath() {
		Entry f;
		if ((f = getCurrentEntry()) == null) {
			return null;
		}
        return TextUtil.stripFileScheme(f.url);
	}

	private Entry getCurrentEntry() {
		return getEntryAt(index);
	}

	/**
	 * Returns null past the end of the rows.
	 */
	private Entry getEntryAt(int _index) {
		Entry f = null;
		if (_index < items.size()) {
			f = (Entry) items.elementAt(_index);
		}
		return f;
	}

	/**
	 * Clears the canvas and draws the header with the selection count and total kB. If a message
	 * is set, it is shown and the rows are skipped. Rows are drawn from sy while i - sy is at most
	 * itemCount, so one extra partial row appears: with itemCount 7, eight rows. The visible file
	 * rows decide whether Select all, Deselect all and Sort are offered. Any error while painting
	 * is swallowed.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, m_width, m_height);
		try {
			g.setColor(bgColor);
			g.setFont(Font.getDefaultFont());
			g.fillRect(0, 0, m_width, m_height);
			if (message.length() > 0) {
				g.setColor(fgColor);
				g.drawString(TextUtil.reverseRunsForRtl(message),
                    m_width / 2, m_height / 2
					- Font.getDefaultFont().getHeight() / 2,
                    Graphics.HCENTER | Graphics.TOP);
			}
			String str = toDisplayText(TextUtil.format(Messages.selectionStatus,
                Integer.toString(selectedItems.size()),
				Integer.toString(getTotalSize(selectedItems))));
			g.setFont(fnt_list);
			g.setColor(fgColor);
			if (Messages.isRtl) {
				g.drawString(str, m_width - 4 + 1, 2, txt_anchor);
			} else {
				g.drawString(str, 4, 2, txt_anchor);
			}
			g.drawLine(0, fnt_height + 2, m_width, fnt_height + 2);

			if (message.length() > 0) {
				return;
			}
			int pos = fnt_height + 4 + 2;
			int rowCount = items.size();
			boolean folders = true;
			boolean anySelected = false;
			boolean anyUnselected = false;
			Entry file;
			for (int i = sy; i < rowCount && i - sy <= itemCount; i++) {
                file = getEntryAt(i);
				if (file.kind <= TYPE_FOLDER) {
					folders = false;
					if (getFileByUrl(file.url) != null) {
						anySelected = true;
					} else {
						anyUnselected = true;
					}
				}
				boolean fIsCurrent = i == index;
				g.setColor(fIsCurrent ? BGSEL_COLOR : bgColor);
				g.fillRect(0, pos, m_width, row_height);
				int vx = imageX;
				int vy = pos + iconOffsetY;
				switch (file.kind) {
                    case TYPE_IMAGE:
                        // An icon is drawn instead of a thumbnail for rows other than the current
                        // one unless all thumbnails are shown, and, without the media API, for
                        // photos at or over the thumbnail size limit.
                        if (!fIsCurrent && !showAllThumbnails || (
                            !SyncSettings.useJsr234
                            && file.fileSize >= SyncSettings.maxPhotoSizeForThumbnail))
                        {
                            drawIcon(g, file, vx, vy);
                            break;
                        }
                        try {
                            drawImage(g, file, vx, vy, ico_size, ico_size, true);
                        } catch (Throwable t) {
                            drawIcon(g, file, vx, vy);
                        }
                        break;
                    default:
                        drawIcon(g, file, vx, vy);
                }
				// Only the four file kinds get a check box.
				boolean drawCheckBox = false;
				boolean drawTextInCenter = true;
				switch (file.kind) {
                    case TYPE_IMAGE:
                    case TYPE_VIDEO:
                    case TYPE_AUDIO:
                    case TYPE_CONTACT:
                        drawCheckBox = true;
                        break;
				}
				// Files and roots put the name at the top with a size line below; category rows
				// centre the name.
				switch (file.kind) {
                    case TYPE_IMAGE:
                    case TYPE_VIDEO:
                    case TYPE_AUDIO:
                    case TYPE_CONTACT:
                    case TYPE_FILE_ROOT:
                    case TYPE_MEMCARD_ROOT:
                    case TYPE_LINK:
                        drawTextInCenter = false;
				}
				g.setFont(fnt_list);
				g.setColor(fIsCurrent ? FGSEL_COLOR : fgColor);
				// Text width leaves out the icon column, 8 pixels of padding and, for files, the
				// check box.
				int maxWidth = m_width - row_height1 - 8;
				if (drawCheckBox) {
					maxWidth -= chk_width + 4;
				}
				String text = TextUtil.truncateToWidth(file.fileName, fnt_list,
                    maxWidth);
				int textY = drawTextInCenter ? pos + (row_height - fnt_height) / 2
                    : pos;
				text = toDisplayText(text);
				g.drawString(text, startX, textY, txt_anchor);

				// The size label starts after the storage icon, which is drawn at startX.
				if (!drawTextInCenter) {
					int x;
					if (Messages.isRtl) {
						x = file.img == null ? startX : startX - file.img.getWidth() - 4;
					} else {
						x = file.img == null ? startX : startX + file.img.getWidth() + 4;
					}
					int y = pos + row_height - mnt_height;
					g.setFont(fnt_mini);
					g.setColor(fIsCurrent ? FGSEL_COLOR : fgColor);
					g.drawString(file.sizeLabel, x, y, txt_anchor);
				}
				if (drawCheckBox) {
					int ax = checkBoxImageStartX;
					int ay = pos + 4;
					// Already-synced files show the sync icon; the others show on or off by
					// whether their URL is selected.
					g.drawImage(
                        file.checked ? ico_sync : getFileByUrl(file.url) != null
                        ? ico_check1 : ico_check0, ax, ay, txt_anchor);
				}
				if (file.img != null) {
					g.drawImage(file.img, startX, pos + row_height - 2,
                        ico_anchor);
				}
				pos += row_height;
			}
			// Bulk and sort commands are rebuilt on every paint from what the visible rows hold.
			removeCommand(selAllCmd);
			removeCommand(desAllCmd);
			removeCommand(sortFilesCmd);
			if (anySelected && rowCount > 0) {
				addCommand(desAllCmd);
            }
			if (anyUnselected && rowCount > 0) {
				addCommand(selAllCmd);
            }
			if (SyncSettings.getBooleanProperty("Enable-Sort", true)
                && rowCount > 0 && !folders)
            {
				addCommand(sortFilesCmd);
			}
		} catch (Throwable t) {
		}
	}

    /**
     * Changes text only in right-to-left mode with string reversal enabled. The part before the
     * first dot goes through reverseRunsForRtl and the rest, from the dot on, is kept as is, so an
     * extension stays readable.
     */
    private static String toDisplayText(String s) {
        if (!Messages.isRtl || !SyncSettings.isReverseStrings()) {
            return s;
        }
        int dot = s.indexOf('.');
        if (dot == -1) {
            return TextUtil.reverseRunsForRtl(s);
        }
        return new StringBuffer(String.valueOf(TextUtil.reverseRunsForRtl(s.substring(0, dot))))
            .append(s.substring(dot)).toString();
    }

    public final void keyPressed(int keyCode) {
		handleGameAction(keyCode);
	}

	public final void keyReleased(int keyCode) {
	}

    /**
     * Helpers that skip null commands, since adding a null command to a Displayable throws.
     */
    private void removeCommandIf(boolean condition, Command command) {
        if (condition) {
            removeCommand(command);
        }
    }

    private void removeCommandIfSet(Command command) {
        removeCommandIf(command != null, command);
    }

    private void addCommandIf(boolean condition, Command command) {
        if (condition) {
            addCommand(command);
        }
    }

    private void addCommandIfSet(Command command) {
        addCommandIf(command != null, command);
    }

    /**
     * Removes the current row's commands. It is called before index changes and paired with
     * attachEntryCommands afterward, so only one row's commands are ever shown.
     */
    private void detachEntryCommands() {
		Entry file;
		if ((file = getCurrentEntry()) == null) {
			return;
		}
		removeCommand(info);
		removeCommandIfSet(file.altCommand);
		removeCommandIfSet(file.command);
	}

	private void attachEntryCommands() {
		Entry file;
		if ((file = getCurrentEntry()) == null) {
			return;
		}
		addCommandIfSet(file.command);
		addCommandIfSet(file.altCommand);
		// Info is offered for file rows and not for the synced list.
		if (browseMode != MODE_SYNC_ITEMS && file.kind <= TYPE_FOLDER) {
            addCommand(info);
        }
	}

    /**
     * Sum of the rows' sizes converted to kB.
     */
    private static int getTotalSize(Vector items) {
		long total = 0;
		for (int i = 0, max = items.size(); i < max; i++) {
			total += ((Entry) items.elementAt(i)).fileSize;
		}
		return TextUtil.bytesToKb(total);
	}

	/**
	 * Synchronised so that key handling never interleaves.
	 */
	private synchronized void handleGameAction(int keyCode) {
		switch (getGameAction(keyCode)) {
            case UP:
				if (index > 0) {
					detachEntryCommands();
					index--;
					attachEntryCommands();
					// Scrolls up when the current row reaches or passes the top row, and only when
					// the rows overflow the screen.
					if (itemCount < items.size() && index <= sy && sy > 0) {
						sy--;
					}
					repaint();
				}
				break;
            case DOWN:
				int max = items.size() - 1;
				if (index < max) {
					detachEntryCommands();
					index++;
					attachEntryCommands();
					// Scrolls down when the current row reaches the last full row: with itemCount
					// 7 and sy 0, moving to row 6 makes sy 1.
					int bottomBorder = sy + itemCount - 1;
					if (itemCount < items.size() && index >= bottomBorder
						&& bottomBorder <= max)
					{
						sy++;
					}
					repaint();
				}
				break;
            case FIRE:
				final Entry cur;
				if ((cur = getCurrentEntry()) == null) {
					return;
				}
                // The row's command runs on its own thread because commandAction can block:
                // startTask polls until an earlier listing ends, and checkQuota waits up to 15 s
                // for a confirmation.
                new Thread() {
					public final FileBrowser browser;
					private final Entry entry;

                    {
						browser = FileBrowser.this;
                        entry = cur;
                    }
					public final void run() {
						browser.commandAction(entry.command, browser);
					}
				}.start();
				break;
		}
	}

	/**
	 * Switches between folder and category browsing, drops folder history and reloads the top
	 * level. Errors are ignored.
	 */
	private void setMode(int _browseMode) {
		try {
	        removeCommand(fileModeCmd);
	        removeCommand(folderModeCmd);
	        browseMode = _browseMode;
	        if (!(categoryFilter == TYPE_LINK || browseMode == MODE_SYNC_ITEMS)) {
	            addCommand(browseMode == MODE_FOLDERS ? fileModeCmd : folderModeCmd);
	        }
	        history.removeAllElements();
			startTask(null);
		} catch (Exception e) {
		}
	}

    public final void commandAction(Command c, Displayable d) {
		Entry cur = getCurrentEntry();
		// The quota confirmation was answered. OK lets the waiting checkQuota accept the file;
		// any other answer refuses it and clears all selections.
		if (d == SyncAgent.confirmAlert) {
            quotaConfirmed = c.getCommandType() == Command.OK;
			ThreadUtil.wakeUp(m_lock);
            if (c.getCommandType() != Command.OK) {
                setAllChecked(false);
            }
			display.setCurrent(this);
			return;
		}
		if (d == this) {
            // Selecting can reach checkQuota, which waits for the confirmation that this thread
            // delivers, so it runs on a new thread, as the fire key's does.
            if (c == selItemCmd) {
                new Thread() {
                    public final void run() {
                        setChecked(cur, true, true);
                        updateExtraCommands();
                    }
                }.start();
				return;
			}
            if (c == desItemCmd) {
				setChecked(cur, false, true);
				updateExtraCommands();
				return;
			}
            // Only roots, folder links and category rows open. A category starts a listing by its
            // kind without history; a folder is pushed onto history and then listed.
            if (c == openItemCmd || c == List.SELECT_COMMAND) {
				if (isViewableType(cur)) {
					addCommand(backCmd);
					int category = cur.kind;
					if (isCategoryType(cur)) {
						startTask(new Integer(category));
						return;
					}
					history.push(cur.url);
					startTask(cur.url);
				}
				return;
			}
			if (c == previewCmd) {
				// An image is drawn uncached at the full preview size and appended to the form.
				// Audio and video get a player on a separate thread, since realizing and
				// prefetching can block.
				switch (cur.kind) {
                    case TYPE_IMAGE: {
                        Image s;
                        Graphics g = (s = Image.createImage(img_form_width,
							img_form_height)).getGraphics();
						drawImage(g, cur, 0, 0, img_form_width,
							img_form_height, false);
						img_form.append(s);
                        break;
                    }
                    case TYPE_VIDEO:
                    case TYPE_AUDIO:
                        new Thread() {

							private Entry file;
							public final FileBrowser browser;

							{
								browser = FileBrowser.this;
                                file = currentEntryOf(FileBrowser.this);
                            }

                            public final void run() {
                                try {
                                    getPreviewForm(browser).deleteAll();
                                    getPreviewForm(browser).append(file.url);
                                    setPlayer(browser,
                                        Manager.createPlayer(file.url));
                                    getPlayer(browser).addPlayerListener(
                                        browser);
                                    getPlayer(browser).realize();
                                    // Video is shown through a form item from its VideoControl,
                                    // sized to the form. Audio shows its icon centred, with the
                                    // volume set to the top of the 0 to 100 range.
                                    if (file.kind == TYPE_VIDEO) {
                                        getPreviewForm(browser).append("VIDEO");
                                        showPreview(browser);
                                        VideoControl videoControl = (VideoControl)
                                            getPlayer(browser)
                                            .getControl("VideoControl");
                                        if (videoControl != null) {
                                            Item videoItem = (Item)videoControl
                                                .initDisplayMode(
                                                VideoControl.USE_GUI_PRIMITIVE, null);
                                            videoControl
                                                .setDisplaySize(
                                                getPreviewForm(browser).getWidth(), 
                                                getPreviewForm(browser).getHeight());
                                            getPreviewForm(browser).append(videoItem);
                                        }
                                    } else {
                                        if (file.kind == TYPE_AUDIO) {
                                            Image img;
                                            Graphics g = (img = Image.createImage(
                                                getPreviewWidth(browser),
                                                getIconSize(browser) + 8)).getGraphics();
                                            int ix = (getPreviewWidth(browser) - getIconSize(browser)) / 2;
                                            drawEntryIcon(browser, g, file, ix, 4);
                                            getPreviewForm(browser).append(img);
                                            Control volumeControl = getPlayer(browser)
                                                .getControl("VolumeControl");
                                            if (volumeControl != null) {
                                                ((VolumeControl)volumeControl).setLevel(100);
                                            }
                                        }
                                    }
                                    // Playback events then reach playerUpdate, which swaps Play
                                    // and Stop.
                                    getPlayer(browser).prefetch();
                                    getPlayer(browser).start();
                                } catch (MediaException e) {
                                    getSyncAgent(browser).logError(e);
                                } catch (IOException e) {
                                    getSyncAgent(browser).logError(e);
                                }
                            }
                        }.start();
                        break;
                }
				showPreviewForm();
				return;
            }
            // Adds the optional detail items only when their values are known, keeping their
            // positions for Back. The name item stays on the form permanently.
            if (c == info) {
				name_item.setText(cur.fileName);
				if (cur.fileSize > 0) {
                    size_item.setText(cur.sizeLabel);
					size_item_index = info_form.append(size_item);
					size_item.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
				}
				if (cur.modificationTime > 0) {
                    date_item.setText(cur.timeLabel);
					date_item_index = info_form.append(date_item);
					date_item.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
				}
				if (TextUtil.isNotBlank(cur.extension)) {
                    extension_item.setText(cur.extension);
					extension_item_index = info_form
                        .append(extension_item);
					extension_item
						.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
				}
				if (cur.url != null) {
					boolean useMemCard = TextUtil.startsWithMemoryCard(cur.url);
                    // No storage label is shown for the synced list.
                    type_item.setText(browseMode == MODE_SYNC_ITEMS
                        ? "" : labelFor(useMemCard));
					type_item_index = info_form.append(type_item);
					type_item.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
				}
                display.setCurrent(info_form);
				return;
            }
            if (c == backCmd) {
                try {
					detachEntryCommands();
					// At the top level there is nothing to go back to inside the browser, so Back
					// is passed to the owner.
					if (task == null) {
		                listener.commandAction(c, d);
						return;
					}
	                // In folder mode the folder shown is popped and its parent, the new top, is
	                // reloaded; when history empties, the roots are listed. For example, history A
	                // then A/B goes back to A. Other modes return to their top level.
	                if (browseMode == MODE_FOLDERS) {
	                    history.pop();
	                    if (history.empty()) {
							startTask(null);
							return;
						}
	                    startTask(history.peek());
	                } else {
                        startTask(null);
                    }
    			} catch (Throwable e) {
    				e.printStackTrace();
    			}
				return;
            }
            if (c == sortFilesCmd) {
                display.setCurrent(sort_menu);
				return;
            }
            if (c == selAllCmd) {
                // Selecting can wait for the quota confirmation, so it runs on a new thread like
                // the single select.
                new Thread() {
                    public final void run() {
                        setAllChecked(true);
                        updateExtraCommands();
                    }
                }.start();
				return;
            }
            if (c == desAllCmd) {
                setAllChecked(false);
				updateExtraCommands();
				return;
            }
            if (c == fileModeCmd) {
                setMode(MODE_CATEGORIES);
				return;
            }
            if (c == folderModeCmd) {
                setMode(MODE_FOLDERS);
				return;
            }
			// Any other command, such as the owner's extra commands, is forwarded.
			if (listener != null) {
                listener.commandAction(c, d);
            }
			return;
		}
		if (d == img_form) {
			switch (cur.kind) {
                case TYPE_VIDEO:
                case TYPE_AUDIO:
		            try {
	                    if (c == backCmd) {
	                        // The command matching the player state is removed, then the player is
	                        // released by state. A started player is only stopped here; its
	                        // STOPPED event makes playerUpdate close it.
	                        int state = player.getState();
	                        img_form.removeCommand(state == Player.STARTED ? stopCmd
	                            : playCmd);
	                        switch (state) {
	                            case Player.CLOSED:
	                                break;
	                            case Player.PREFETCHED:
	                                player.deallocate();
	                                player.close();
	                                break;
	                            case Player.STARTED:
	                                player.stop();
	                                break;
	                            default:
	                                player.close();
	                        }
		                } else if (c == playCmd) {
		                    // Play builds a new player, since the previous one was closed when it
		                    // stopped or ended.
		                    new Thread() {

                                private Entry file;
                                public final FileBrowser browser;

                                {
                                    browser = FileBrowser.this;
                                    file = currentEntryOf(FileBrowser.this);
                                }

                                public final void run() {
                                    try {
                                        getPreviewForm(browser).deleteAll();
                                        getPreviewForm(browser).append(file.url);
                                        setPlayer(browser,
                                            Manager.createPlayer(file.url));
                                        getPlayer(browser).addPlayerListener(
                                            browser);
                                        getPlayer(browser).realize();
                                        if (file.kind == TYPE_VIDEO) {
                                            getPreviewForm(browser).append("VIDEO");
                                            showPreview(browser);
                                            VideoControl videoControl = (VideoControl)
                                                getPlayer(browser)
                                                .getControl("VideoControl");
                                            if (videoControl != null) {
                                                Item videoItem = (Item)videoControl
                                                    .initDisplayMode(
                                                    VideoControl.USE_GUI_PRIMITIVE, null);
                                                videoControl
                                                    .setDisplaySize(
                                                    getPreviewForm(browser).getWidth(), 
                                                    getPreviewForm(browser).getHeight());
                                                getPreviewForm(browser).append(videoItem);
                                            }
                                        } else {
                                            if (file.kind == TYPE_AUDIO) {
                                                Image img;
                                                Graphics g = (img = Image.createImage(
                                                    getPreviewWidth(browser),
                                                    getIconSize(browser) + 8)).getGraphics();
                                                int ix = (getPreviewWidth(browser) - getIconSize(browser)) / 2;
                                                drawEntryIcon(browser, g, file, ix, 4);
                                                getPreviewForm(browser).append(img);
                                                Control volumeControl = getPlayer(browser)
                                                    .getControl("VolumeControl");
                                                if (volumeControl != null) {
                                                    ((VolumeControl)volumeControl).setLevel(100);
                                                }
                                            }
                                        }
                                        getPlayer(browser).prefetch();
                                        getPlayer(browser).start();
                                    } catch (MediaException e) {
                                        getSyncAgent(browser).logError(e);
                                    } catch (IOException e) {
                                        getSyncAgent(browser).logError(e);
                                    }
                                }
                            }.start();
		                } else if (c == stopCmd) {
                            player.stop();
                        }
                    } catch (MediaException e) {
                        syncAgent.logError(e);
                    }
            }
            // Only Back leaves the preview; the form is emptied so the next preview starts clean.
            if (c != backCmd) {
                return;
            }
            img_form.deleteAll();
		} else if (d == info_form) {
			// Deletes in the reverse order of the Info command's appends, so each stored position
			// is still valid when used.
			if (c == backCmd) {
				Entry file;
				if ((file = getCurrentEntry()).url != null) {
					info_form.delete(type_item_index);
                }
				if (TextUtil.isNotBlank(file.extension)) {
					info_form.delete(extension_item_index);
                }
				if (file.modificationTime > 0) {
					info_form.delete(date_item_index);
                }
				if (file.fileSize > 0) {
					info_form.delete(size_item_index);
                }
				display.setCurrent(this);
			}
			return;
		} else {
			if (d != sort_menu) {
				return;
			}
			// List indexes 0 to 3 are name, date, extension and size, matching the cases of
			// compare.
			if (c != backCmd) {
                sortEntries(sort_menu.getSelectedIndex());
            }
		}
		display.setCurrent(this);
	}

	private void showPreviewForm() {
		img_form.setTitle(getCurrentEntry().fileName);
		display.setCurrent(img_form);
	}

	/**
	 * lastSorting is set before the sort because compare reads it. Asking for the key already in
	 * use does nothing until another key is chosen.
	 */
	private void sortEntries(int sorting) {
		if (lastSorting == sorting) {
			return;
        }
		lastSorting = sorting;
		int itemCount = items.size();
		Entry[] entries = new Entry[itemCount];
		items.copyInto(entries);
		items.removeAllElements();
		quickSort(entries, 0, itemCount - 1, sort_reversed);
		sort_reversed = !sort_reversed;
		for (int i = 0; i < itemCount; i++) {
			items.addElement(entries[i]);
        }
	}

    /**
     * Hoare-style quicksort around the middle element, recursing into both sides.
     */
    private void quickSort(Entry[] entries, int low, int high,
        boolean isReversed)
    {
		int i = low;
		int j = high;
		if (high > low) {
			Entry midFile = entries[(low + high) / 2];
			while (i <= j) {
				while (i < high && compare(entries[i], midFile, isReversed) < 0)
					i++;
    			while (j > low && compare(entries[j], midFile, isReversed) > 0)
    				j--;
                if (i <= j) {
                    Entry q = entries[i];
                    entries[i] = entries[j];
                    entries[j] = q;
    				i++;
    				j--;
                }
            }
			if (low < j) {
                quickSort(entries, low, j, isReversed);
            }
            if (i < high) {
                quickSort(entries, i, high, isReversed);
            }
        }
	}

	/**
	 * True for the four category rows.
	 */
	private static boolean isCategoryType(Entry file) {
		if (file.kind != TYPE_IMAGES && file.kind != TYPE_VIDEOS
			&& file.kind != TYPE_AUDIOS && file.kind != TYPE_CALENDARS)
		{
			return false;
		}
		return true;
	}

    /**
     * True for rows that open into a listing: roots, folder links and categories.
     */
    private static boolean isViewableType(Entry file) {
		if (file.kind != TYPE_LINK && file.kind != TYPE_FILE_ROOT
			&& file.kind != TYPE_MEMCARD_ROOT && file.kind != TYPE_IMAGES
			&& file.kind != TYPE_VIDEOS && file.kind != TYPE_AUDIOS
			&& file.kind != TYPE_CALENDARS)
		{
			return false;
		}
		return true;
	}

    /**
     * Rows that open sort before files. Names compare by character codes and extensions
     * null-safely. Sizes sort ascending. Dates put the newest first when isReversed is false: if
     * f1 is newer, dif is positive and the result is -1.
     */
    private int compare(Entry f1, Entry f2, boolean isReversed) {
		boolean f1Viewable = isViewableType(f1);
		if (f1Viewable ^ isViewableType(f2)) {
			return f1Viewable ? -1 : 1;
		}
		switch (lastSorting) {
            case 0:
                return f1.fileName.compareTo(f2.fileName);
            case 1:
                long dif = f1.modificationTime - f2.modificationTime;
                int sign = dif > 0 ? 1 : (dif < 0 ? -1 : 0);
                return sign * (isReversed ? 1 : -1);
            case 2:
                return TextUtil.compareNullSafe(f1.extension, f2.extension);
            case 3:
                return (int) (f1.fileSize - f2.fileSize);
            default:
                throw new IllegalStateException();
        }
    }

	/**
	 * Polls once a second until the running listing finishes, then claims started before handing
	 * this object to a background thread so that later callers wait too.
	 */
	private void startTask(Object _task) {
		while (started) {
			ThreadUtil.sleep(1000L);
        }
		started = true;
		task = _task;
        display.setCurrent(this);
		ThreadUtil.runInBackground(this);
	}

    public final void playerUpdate(Player p, String event, Object eventData) {
        // Started playback offers Stop; end of media or a stop releases the player and offers Play
        // again.
        if (TextUtil.equalsNullSafe(event, PlayerListener.STARTED)) {
			swapCommand(img_form, playCmd, stopCmd);
			return;
		} 
        if (TextUtil.equalsNullSafe(event, PlayerListener.END_OF_MEDIA)
            || TextUtil.equalsNullSafe(event, PlayerListener.STOPPED))
        {
            p.deallocate();
            p.close();
			swapCommand(img_form, stopCmd, playCmd);
        }
    }

    /**
     * Shows the loading message, clears rows, cache and position, then lists by mode and task. In
     * folder mode, categoryFilter passed as the category decides whether folders appear as links
     * or are searched. A SecurityException shows the access-denied message, and other errors just
     * clear the message. started is cleared at the end, releasing any waiting startTask.
     */
    public final void run() {
        started = true;
        message = Messages.loading;
        repaint();
		detachEntryCommands();
		sy = 0;
		index = 0;
		icons_table.clear();
        try {
            if (items.size() > 0) {
                items.removeAllElements();
				sy = 0;
                index = 0;
            }

            if (browseMode == MODE_FOLDERS) {
                if (task == null) {
                    Enumeration en = FileSystemRegistry.listRoots();
					while (en.hasMoreElements()) {
                        String root = (String) en.nextElement();
                        String url = TextUtil.toFileUri(root);
                        boolean isMemcard = TextUtil.startsWithMemoryCard(url);
                        int type = isMemcard ? TYPE_MEMCARD_ROOT : TYPE_FILE_ROOT;
                        append(type, root, url, openItemCmd, null, false);
                    }
                } else {
					browseDirectory((String) task, categoryFilter);
				}
            } else if (task == null) {
				// Three or four category rows; the last name in category_names is used only when
				// SyncSettings.hasExtensions(TYPE_FOLDER) is true.
				int fileTypes = SyncSettings.hasExtensions(TYPE_FOLDER) ? 4 : 3;
				for (int ii = 0; ii < fileTypes; ii++) {
                    append(TYPE_IMAGES + ii, category_names[ii], null,
                        openItemCmd, null, false);
                }
				addCommand(backCmd);
            } else {
				// The category kind minus TYPE_IMAGES is the extension category, searched
				// recursively on every root.
				int category = ((Integer) task).intValue() - TYPE_IMAGES;
				if (browseMode != MODE_SYNC_ITEMS) {
                    for (Enumeration en = FileSystemRegistry.listRoots(); en
                        .hasMoreElements();)
                    {
                        String root = (String) en.nextElement();
                        String url = TextUtil.toFileUri(root);
                        browseDirectory(url, category);
                    }
                } else {
                    addItems(syncedItems, category, false);
                }
			}
			message = "";
			if (items.size() == 0) {
				message = Messages.noItems;
			}
			repaint();
		} catch (SecurityException se) {
			message = Messages.accessDenied;
			repaint();
		} catch (Throwable t) {
			message = "";
			repaint();
		}
		updateExtraCommands();
		if (items.size() > 0) {
			attachEntryCommands();
		}
		started = false;
    }

	/**
	 * Shows the owner's extra commands only while something is selected.
	 */
	private void updateExtraCommands() {
		int extraCmdsCount = extraCommands.size();
		int selectedCount = selectedItems.size();
		for (int i = 0; i < extraCmdsCount; i++) {
			if (selectedCount > 0) {
				addCommand((Command)extraCommands.elementAt(i));
			} else {
				removeCommand((Command)extraCommands.elementAt(i));				
			}
		}		
	}

	/**
	 * Errors are reported rather than thrown, so one unreadable root does not stop the others.
	 */
	private void browseDirectory(String url, int category) {
        try {
            FileConnection fc = TextUtil.openFileConnection(url);
            try {
                listDirectory(fc, url, category);
            } finally {
                fc.close();
            }
        } catch (IOException e) {
            reportError("", e);
        }
    }

    /**
     * Walks a folder with a single connection, stepping into each subfolder and back to the
     * parent, so each recursive call must return to where it started. With category
     * Integer.MAX_VALUE or TYPE_LINK, subfolders become link rows without their trailing slash;
     * otherwise they are searched. Files are skipped under TYPE_LINK. Other files need a known
     * lower-cased extension in the wanted category and a registered entry.
     */
    private void listDirectory(FileConnection fc, String dirFileName,
        int category) throws IOException
    {
		try {
			boolean[] fWasChecked = {true};
			for (Enumeration fileEnum = fc.list(); fileEnum.hasMoreElements();) {
				String name = (String) fileEnum.nextElement();
				String url = TextUtil.concat(dirFileName, name);
                if (name.endsWith("/")) {
					if (category == Integer.MAX_VALUE
                        || category == TYPE_LINK)
                    {
                        name = name.substring(0, name.length() - 1);
                        append(TYPE_LINK, name, url, openItemCmd, null, false);
					} else {
                        setConnectionPath(fc, name, "failedToOpenDirectory",
                            url);
                        listDirectory(fc, url, category);
                        setConnectionPath(fc, "..",
                            "failedToReturnFromDirectory", url);
                    }
				} else {
					if (category != TYPE_LINK) {
						int lastDot = name.lastIndexOf('.');
						if (lastDot >= 0) {
							String ext = name.substring(lastDot + 1)
                                .toLowerCase();
							Object entryType;
							if ((entryType = extensions.get(ext)) != null) {
								int itemType = ((Integer)entryType).intValue();
								// findRegistered runs only for files in the wanted category.
								if (category != Integer.MAX_VALUE
                                    && category != itemType
									|| !findRegistered(name, url, fWasChecked))
                                {
                                    continue;
                                }
								// Already-synced files only get preview; the others get Select or
								// Deselect by current selection, with preview as the second
								// command.
								if (fWasChecked[0]) {
									append(itemType, name, url, previewCmd, null,
										fWasChecked[0]);
								} else {
                                    append(itemType, name, url, getFileByUrl(url) != null ?
                                        desItemCmd : selItemCmd, previewCmd, fWasChecked[0]);
                                }
							}
						}
					}
				}
			}
		} catch (IOException e) {
            // The rethrown error carries only the folder URL.
            throw new IOException(dirFileName);
        }
        // The rows listed so far are sorted again after each folder, newest first.
        lastSorting = -1;
        sort_reversed = false;
        sortEntries(1);
	}

    private boolean findRegistered(String name, String url,
        boolean[] checkedHolder)
    {
		int max = registeredFiles.size();
		String noscheme = url.substring(7);
		for (int i = 0; i < max; i++) {
			LocalFile lf;
			if ((lf = (LocalFile) registeredFiles.elementAt(i)).fileName
                .equals(name) && lf.getFullPath().equals(noscheme))
            {
                checkedHolder[0] = lf.exists;
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds rows from LocalFile objects of one category, reusing selected entries by URL and
	 * taking the selection command from the selection state. Without a URL, the row key becomes
	 * the handle, a slash and the full path. Content is kept for thumbnails only when download
	 * thumbnails are enabled. The rows are then sorted by size, with lastSorting reset to force
	 * it.
	 */
	private void addItems(Vector localFiles, int category, boolean fullPath) {
		for (int i = 0; i < localFiles.size(); i++) {
			LocalFile lf = (LocalFile) localFiles.elementAt(i);
			Integer entryType;
			if ((entryType = (Integer) extensions.get(lf.getExtension())) == null
				|| entryType.intValue() != category)
			{
				continue;
            }
			Entry file;
			if ((file = getFileByUrl(lf.url)) == null) {
				file = new Entry();
			}
			file.extension = lf.getExtension();
			file.kind = category;
			file.checked = lf.exists;
			file.fileName = lf.fileName;
			file.url = fullPath ? lf.getFullPath() : lf.url;
			if (file.url == null) {
				file.url = new StringBuffer(String.valueOf(lf.handle)).append("/")
					.append(lf.getFullPath()).toString();
			}
			file.fileSize = lf.size;
			file.sizeLabel = TextUtil.concat(Integer
                .toString(TextUtil.bytesToKb(file.fileSize)), "kB");
			file.imageType = file.kind == TYPE_AUDIO ? (!TextUtil
                .equalsNullSafe(file.extension, "amr")
                && !TextUtil.equalsNullSafe(file.extension, "wav")
				? TYPE_AUDIO : 4) : file.kind;
			file.imageType = (file.imageType == TYPE_FILE_ROOT
                || file.imageType == TYPE_MEMCARD_ROOT)
                ? TYPE_LINK : file.imageType;
			file.content = SyncSettings.showThumbnailsForDownload ? lf.content
				: null;
			file.command = getFileByUrl(lf.url) == null ? selItemCmd : desItemCmd;
			file.altCommand = null;
			file.file = lf;
			items.addElement(file);
		}
		lastSorting = -1;
		sortEntries(3);
		removeCommand(sortFilesCmd);
		removeCommand(folderModeCmd);
	}

    /**
     * Moves the connection and turns a failure into an IOException whose message is errorKey
     * followed by path.
     */
    private static void setConnectionPath(FileConnection fc, String name,
        String errorKey, String path) throws IOException
    {
        try {
            fc.setFileConnection(name);
        } catch (IOException e) {
            throw new IOException(new StringBuffer(String.valueOf(errorKey)).append(
                path).toString());
        }
    }

    /**
     * Replaces one command with another on a screen.
     */
    private static void swapCommand(Displayable d, Command first,
        Command second)
    {
		d.removeCommand(first);
		d.addCommand(second);
	}

    private static String labelFor(boolean fMemCard) {
        if (fMemCard) {
            return Messages.memoryCard;
        }
        return Messages.phoneMemory;
    }

	private void reportError(String key, Throwable e) {
		syncAgent.addMessage(new StringBuffer(String.valueOf(key)).append(e.toString())
			.toString(), 2);
	}
	
	/**
	 * Returns the underlying file objects of the selection, URL Strings or LocalFile objects, in
	 * selection order.
	 */
	public final Vector getItems() {
		Vector items = new Vector();
		for (int i = 0; i < selectedItems.size(); i++) {
			items.addElement(((Entry)selectedItems.elementAt(i)).file);
		}
		return items;
	}

	/**
	 * Total selected size in kB.
	 */
	public final int getTotalSize() {
		long res = 0;
		for (int i = 0; i < selectedItems.size(); i++) {
			res += ((Entry)selectedItems.elementAt(i)).fileSize;
		}
		return TextUtil.bytesToKb(res);
	}

	/**
	 * Clears the selection only; commands and the screen are not refreshed.
	 */
	public final void clearEntries() {
		selectedItems.removeAllElements();
	}

	public final void addExtraCommand(Command cmd) {
		extraCommands.addElement(cmd);
	}

	/**
	 * Removes and re-adds every extra command, whatever the selection.
	 */
	private void refreshExtraCommands() {
        for (int i = 0; i < extraCommands.size(); i++) {
			removeCommand((Command)extraCommands.elementAt(i));	
		}
		for (int i = 0; i < extraCommands.size(); i++) {
			addCommand((Command)extraCommands.elementAt(i));			
		}		
	}

	/**
	 * Takes the extra commands off the canvas and forgets them.
	 */
	private void clearExtraCommands() {
		if (extraCommands == null) {
            return;
        }
		for (int i = 0; i < extraCommands.size(); i++) {
			removeCommand((Command)extraCommands.elementAt(i));   
		}
		extraCommands.removeAllElements();
	}

	/**
	 * One warning Alert is reused, titled with the MIDlet-Name property, and shown through the
	 * sync agent.
	 */
	private void showAlert(String alertString) {
		if (alert_item == null) {
			alert_item = new Alert(SyncSettings.getPropertyOr("MIDlet-Name", ""));
		}
		alert_item.setType(AlertType.WARNING);
		alert_item.setString(alertString);
        syncAgent.showAlert(alert_item);
	}

    /**
     * Static accessors that the preview threads call on their captured browser to reach its state.
     */
    public static Entry currentEntryOf(FileBrowser fb) {
        return fb.getCurrentEntry();
    }

    public static Form getPreviewForm(FileBrowser fb) {
        return fb.img_form;
    }

    public static void setPlayer(FileBrowser fb, Player p) {
        fb.player = p;
    }

    public static Player getPlayer(FileBrowser fb) {
        return fb.player;
    }

    public static void showPreview(FileBrowser fb) {
        fb.showPreviewForm();
    }

    public static int getPreviewWidth(FileBrowser fb) {
        return fb.img_form_width;
    }

    public static int getIconSize(FileBrowser fb) {
        return fb.ico_size;
    }

    public static void drawEntryIcon(FileBrowser fb, Graphics g, Entry file,
        int x, int y)
    {
        fb.drawIcon(g, file, x, y);
    }

    public static SyncAgent getSyncAgent(FileBrowser fb) {
        return fb.syncAgent;
    }
}
