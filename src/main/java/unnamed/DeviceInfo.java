package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Syncs the media files (images, videos, sounds and other files) between the device folders and
 * the server. Listings are "file-list" documents of "file" records read into LocalFile objects;
 * files travel as raw bytes with PutFile and GetFile, in pieces of File-Chunk-Size and
 * File-Download-Chunk-Size bytes.
 */
public final class DeviceInfo extends AbstractSyncSession {
    /**
     * Transfer progress: file name, file number, file count, kB done, kB total.
     */
    private static final String progressFormat = "%0 (%1 of %2): %3 of %4 kB";
    /**
     * Records of the last listing, filled by applyRecord.
     */
    private Vector files = new Vector();

    /**
     * Only stores the agent: it runs inside SyncAgent's constructor, before the settings exist.
     */
    public DeviceInfo(final SyncAgent agent) {
        super(4, "file-list", "file", "Files", agent);
    }

    /**
     * Shows the server's files (ListServer) or the device's files (ListUpload) in the file browser.
     */
    public final void sendListCommand(final String command) throws SyncException {
        try {
            this.resetErrors();
            final Vector listed = this.list(command);
            this.agent.showEditList(command.equals("ListUpload") ? this.scanFolders(true, listed) : listed);
        } catch (final Throwable e) {
            throw this.failure(e);
        }
    }

    /**
     * Downloads the files the server lists for command: with all, those not yet on the device;
     * otherwise those whose handle is in selection (LocalFile objects of an earlier listing).
     */
    public final void downloadFiles(final String command, final boolean all, final Vector selection) throws SyncException {
        try {
            this.resetErrors();
            final Vector listed = this.list(command);
            for (int i = 0; i < listed.size(); i++) {
                final LocalFile file = (LocalFile) listed.elementAt(i);
                boolean wanted = all && !file.exists;
                for (int j = 0; !all && j < selection.size(); j++) {
                    wanted = wanted || ((LocalFile) selection.elementAt(j)).handle == file.handle;
                }
                if (wanted) {
                    this.transfer(file, false, i + 1, listed.size());
                }
            }
        } catch (final Throwable e) {
            throw this.failure(e);
        }
    }

    /**
     * Uploads the files whose URLs are in selection. upload is true for both upload commands;
     * replace asks the server to overwrite its file of the same name instead of keeping both.
     */
    public final void uploadFiles(final Vector selection, final boolean upload, final boolean replace) throws SyncException {
        try {
            this.resetErrors();
            for (int i = 0; i < selection.size(); i++) {
                this.transfer(selection.elementAt(i), replace, i + 1, selection.size());
            }
        } catch (final Throwable e) {
            throw this.failure(e);
        }
    }

    /**
     * Uploads the files of the enabled types and storages that the server holds no current copy
     * of (Sync and Back up).
     */
    public final void uploadChangedFiles() throws SyncException {
        try {
            this.resetErrors();
            final Vector found = this.scanFolders(false, this.list("ListUpload"));
            final Vector urls = new Vector();
            for (int i = 0; i < found.size(); i++) {
                final LocalFile file = (LocalFile) found.elementAt(i);
                if (!file.exists && file.size <= SyncSettings.getMaxFileSize()) {
                    urls.addElement(file.url);
                }
            }
            this.uploadFiles(urls, true, true);
        } catch (final Throwable e) {
            throw this.failure(e);
        }
    }

    /**
     * The wipe: deletes the files of the enabled types and storages from the device, offline.
     */
    public final void finishSync() throws SyncException {
        try {
            final Vector found = this.scanFolders(false, new Vector());
            for (int i = 0; i < found.size(); i++) {
                final String url = ((LocalFile) found.elementAt(i)).url;
                try {
                    final FileConnection connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                    connection.delete();
                    connection.close();
                    ++this.deletedCount;
                } catch (final IOException e) {
                    this.logStatus(TextUtil.format(Messages.deleteFailed[this.kind], url));
                    this.recordThrowable(e);
                }
            }
        } catch (final Throwable e) {
            throw this.failure(e);
        }
    }

    /**
     * A server file: handle, name, mime, size, modified, and path when this device uploaded it;
     * the text, if any, is a base64 thumbnail. Its full path is where it is saved: its old path,
     * or the download folder of its type.
     */
    public final SyncItem createRecord() throws SyncProtocolException, IOException, SyncException {
        final LocalFile file = new LocalFile(TextUtil.parseLongOr(getAttribute("handle"), 0L), null);
        file.mimeType = getAttribute("mime");
        file.size = TextUtil.parseLongOr(getAttribute("size"), 0L);
        file.modified = TextUtil.parseLongOr(getAttribute("modified"), 0L);
        final String path = getAttribute("path");
        file.setFilePath(path != null ? TextUtil.ensureFileScheme(path) : TextUtil.joinFileUri(
                SyncSettings.getDirForMimeType(file.mimeType, RemoteSync.getRootDir()), getAttribute("name")));
        file.exists = TextUtil.fileExists(file.getFullPath());
        final String thumbnail = readValue(parser, this.tag);
        if (thumbnail != null) {
            file.setContent(thumbnail);
        }
        return file;
    }

    public final void applyRecord(final SyncItem record, final boolean force) {
        this.files.addElement(record);
    }

    public final void storeRecord(final SyncItem record) {
    }

    public final void applyBatch(final Vector records, final String listName, final String luid) {
    }

    public final void writeItem(final Object item) {
    }

    public final void writeDeletedItem(final Object item) {
    }

    /**
     * Sends command and returns the files of the server's answer.
     */
    private Vector list(final String command) throws Throwable {
        this.files = new Vector();
        final SyncHttpClient client = this.openRequest();
        try {
            client.fetch(SyncSettings.getServerUrl(), command, this.syncUrl, false);
            this.receiveChunks(client, this.files, false, (int) SyncSettings.getDownloadChunkSize(), false, false);
        } finally {
            client.closeConnection();
        }
        return this.files;
    }

    /**
     * Lists the media files under the phone (0) and card (1) folders of each type, skipping
     * forbidden folders: with all, every storage and type; otherwise the enabled storages and the
     * syncable types. A file is marked exists when held has a copy of it with the same
     * modification time.
     */
    private Vector scanFolders(final boolean all, final Vector held) throws IOException {
        this.logWarning(Messages.readingItems[this.kind]);
        final Vector found = new Vector();
        for (int storage = 0; storage < 2; storage++) {
            final String[][] folders = SyncSettings.getFolders(storage);
            for (int type = 2; type <= 5; type++) {
                for (int i = 0; (all || SyncSettings.isStorageEnabled(storage)) && i < folders[type - 2].length; i++) {
                    if (TextUtil.isNotBlank(folders[type - 2][i])) {
                        this.scan(TextUtil.ensureFileScheme(folders[type - 2][i]), type, all, found, held);
                    }
                }
            }
        }
        return found;
    }

    private void scan(final String url, final int type, final boolean all, final Vector found, final Vector held) throws IOException {
        final FileConnection folder = TextUtil.openFileConnection(url);
        try {
            if (SyncSettings.isForbiddenFolder(url) || !folder.exists()) {
                return;
            }
            for (final Enumeration names = folder.list(); names.hasMoreElements();) {
                final String name = (String) names.nextElement();
                final String child = TextUtil.concat(url, name);
                final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                if (name.endsWith("/")) {
                    this.scan(child, type, all, found, held);
                } else if (isOneOf(extension, SyncSettings.extensions[type - 2])
                        && (all || SyncSettings.isSyncableFile(extension)) && find(found, child) == null) {
                    final LocalFile file = new LocalFile(child);
                    final FileConnection connection = TextUtil.openFileConnection(child);
                    file.size = connection.fileSize();
                    file.modified = connection.lastModified();
                    connection.close();
                    final LocalFile copy = find(held, child);
                    file.exists = copy != null && copy.modified == file.modified;
                    found.addElement(file);
                }
            }
        } finally {
            folder.close();
        }
    }

    private static boolean isOneOf(final String value, final String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file in files whose URL or full path is uri, or null.
     */
    private static LocalFile find(final Vector files, final String uri) {
        for (int i = 0; i < files.size(); i++) {
            final LocalFile file = (LocalFile) files.elementAt(i);
            if (uri.equals(file.url) || uri.equals(file.getFullPath())) {
                return file;
            }
        }
        return null;
    }

    /**
     * Downloads a LocalFile or uploads a file URL, trying again up to Copy-Retries times. A file
     * that still fails is reported and counted, and the next one goes on; a cancel ends all.
     */
    private void transfer(final Object file, final boolean replace, final int index, final int count) throws SyncException {
        for (int attempt = 0; ; attempt++) {
            try {
                if (file instanceof LocalFile) {
                    this.download((LocalFile) file, index, count);
                } else {
                    this.upload((String) file, replace, index, count);
                }
                return;
            } catch (final EventListException e) {
                throw e;
            } catch (final Throwable e) {
                if (attempt >= SyncSettings.getCopyRetries()) {
                    this.logStatus(TextUtil.format(Messages.saveItemFailed[this.kind], file instanceof LocalFile ? ((LocalFile) file).fileName : file));
                    this.recordThrowable(e);
                    return;
                }
            }
        }
    }

    private void upload(final String url, final boolean replace, final int index, final int count) throws Throwable {
        final SyncHttpClient client = this.openRequest();
        final FileConnection connection = TextUtil.openFileConnection(url);
        InputStream in = null;
        try {
            final long total = connection.fileSize();
            in = connection.openInputStream();
            client.putHeader("YJ-FilePath", TextUtil.urlEncode(TextUtil.stripFileScheme(url)));
            client.putLongHeader("YJ-FileModified", connection.lastModified());
            client.putHeader("YJ-Replace", TextUtil.booleanToString(replace));
            client.putLongHeader("YJ-TotalSize", total);
            long offset = 0L;
            do {
                final long length = Math.min(SyncSettings.getFileChunkSize(), total - offset);
                client.putLongHeader("YJ-ChunkOffset", offset);
                client.putLongHeader("Content-Length", length);
                this.transferStreamWithLabels(in, client.postStream("PutFile", this.syncUrl), progressFormat, connection.getName(),
                        Integer.toString(index), Integer.toString(count), offset, length, total);
                client.checkResponse(false, null);
                offset += length;
            } while (offset < total);
            SyncSettings.reduceQuotas(total, total);
        } finally {
            client.closeConnection();
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }

    private void download(final LocalFile file, final int index, final int count) throws Throwable {
        final FileConnection folder = TextUtil.openFileConnection(file.directory);
        final boolean lowSpace = hasLowSpace(folder, file.size);
        folder.close();
        if (lowSpace) {
            throw new SyncException(TextUtil.format(Messages.notEnoughSpace, file.fileName));
        }
        final SyncHttpClient client = this.openRequest();
        final FileConnection connection = (FileConnection) Connector.open(file.getFullPath(), Connector.READ_WRITE);
        OutputStream out = null;
        try {
            if (connection.exists()) {
                connection.truncate(0L);
            } else {
                connection.create();
            }
            out = connection.openOutputStream();
            client.putLongHeader("YJ-FileHandle", file.handle);
            client.putLongHeader("YJ-MaxChunkSize", SyncSettings.getDownloadChunkSize());
            long offset = 0L;
            long length;
            long total;
            do {
                client.putLongHeader("YJ-ChunkOffset", offset);
                client.fetch(SyncSettings.getServerUrl(), "GetFile", this.syncUrl, false);
                total = TextUtil.parseLongOr(client.getHeader("YJ-TotalSize"), 0L);
                length = client.getContentLength();
                this.transferStreamWithLabels(client.openInputStream(), out, progressFormat, file.fileName,
                        Integer.toString(index), Integer.toString(count), offset, length, total);
                offset += length;
            } while (length > 0L && offset < total);
            SyncSettings.reduceQuotas(total, 0L);
            ++this.addedCount;
        } finally {
            client.closeConnection();
            if (out != null) {
                out.close();
            }
            connection.close();
        }
    }

    /**
     * A SecurityException passes unchanged, so SyncAgent can show Permissions-Message.
     */
    private SyncException failure(final Throwable e) {
        if (e instanceof SecurityException) {
            throw (SecurityException) e;
        }
        return e instanceof SyncException ? (SyncException) e : new SyncException(Messages.syncFailed[this.kind], e);
    }
}
