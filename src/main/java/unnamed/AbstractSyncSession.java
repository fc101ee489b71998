/*
 * Runs one sync session for one kind of record. It parses the server's XML replies with a shared
 * pull parser, hands each item element to subclass hooks, and builds outgoing XML with a shared
 * writer. Incoming data goes receiveChunks → syncRecords → createRecord then storeRecord or
 * applyRecord, or applyBatch in batch mode; the reply's summary element sets the counters that
 * getStatistics formats. Outgoing changes go sendChanges → writeHeader → writeItem or
 * writeDeletedItem per element → writeFooter → a "Map" request. The parser, writer and
 * lastEventType are static and shared by every session, so only one parse and one write can run at
 * a time.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import org.xmlpull.v1.XmlPullParser;

public abstract class AbstractSyncSession {
    /**
     * Shared by every session. getAttribute and the subclass hooks read the current event of this
     * parser, so they only see the element syncRecords is positioned on.
     */
    public static final TagReader parser = new TagReader();
    private static int lastEventType;
    /**
     * writeElement, endElement, writeEncodedText and writeEntry always write here, and writeHeader
     * or writeFooter fall back to it when passed null, so all of them must target the same output.
     */
    public static final XmlWriter writer = new XmlWriter();
    /**
     * Indexes the Messages format arrays (summaryFormats, addedFormats, updatedFormats,
     * deletedFormats, sendFailed), so it must be a valid index into each.
     */
    public final int kind;
    /**
     * recordType names the list element inside YJSync, both received and sent; tag names each item
     * element inside it.
     */
    public final String recordType;
    public final String tag;
    public final String syncUrl;
    public SyncAgent agent;
    /**
     * recordThrowable and logAndCount increase this count, resetErrors clears it, and hasErrors
     * and logErrorSummary report it.
     */
    private int errorCount = 0;
    /**
     * These three are overwritten from the reply's summary element in syncRecords and cleared by
     * close.
     */
    public int addedCount = 0;
    public int updatedCount = 0;
    public int deletedCount = 0;
    public int notSentCount = 0;
    /**
     * getErrors reports these three counts and returns an empty string while all of them are zero.
     */
    public int sentAddCount = 0;
    public int sentUpdateCount = 0;
    public int sentDeleteCount = 0;
    /**
     * Reused by copyStream, whose chunk size is capped at this same length. bytesRead keeps the
     * count from the last read, so a skipRead call writes the earlier contents again.
     */
    public byte[] buffer = new byte[10240];
    public int bytesRead;

    public AbstractSyncSession(final int kind, final String recordType, final String tag, final String syncUrl, final SyncAgent agent) {
        this.kind = kind;
        this.recordType = recordType;
        this.tag = tag;
        this.syncUrl = syncUrl;
        this.agent = agent;
    }

    /**
     * Logs count through format only when condition holds; logErrorSummary uses this to stay quiet
     * when there are no errors.
     */
    public final void logIf(final boolean condition, final int count, final String format) {
        if (condition) {
            this.logFormatted(count, format);
        }

    }

    public final void logFormatted(final int count, final String format) {
        this.logLine(TextUtil.format(format, Integer.toString(count)));
    }

    public final void logLine(final String message) {
        this.agent.logMessage(message);
    }

    /**
     * Goes to the agent's showNotice rather than its message log. The connecting, receiving,
     * working and progress texts all pass through here.
     */
    public final void logWarning(final String message) {
        this.agent.showNotice(message);
    }

    /**
     * Level 2 is also used for item errors; logOpen and logClose log at level 1.
     */
    public final void logStatus(final String message) {
        this.agent.addMessage(message, 2);
    }

    public final void logWithLevel(final String message, final int level) {
        this.agent.addMessage(message, level);
    }

    public final void logThrowable(final Throwable error) {
        this.agent.showVerboseError(error);
    }

    /**
     * Logs the error, shows it in full and counts it, so hasErrors turns true.
     */
    public final void recordThrowable(final Throwable error) {
        this.agent.logError(error);
        this.logThrowable(error);
        ++this.errorCount;
    }

    public final void logAndCount(final String message) {
        this.logWithLevel(message, 2);
        ++this.errorCount;
    }

    private void logPrefixed(final String prefix, final String message) {
        this.logWithLevel(TextUtil.concat(prefix, message), 1);
    }

    public final void logOpen(final String message) {
        this.logPrefixed("[<] ", message);
    }

    public final void logClose(final String message) {
        this.logPrefixed("[-] ", message);
    }

    /**
     * Clears only the received counters; errorCount and the sent counters keep their values.
     */
    public final void close() {
        this.addedCount = 0;
        this.deletedCount = 0;
        this.updatedCount = 0;
        this.notSentCount = 0;
    }

    public final void resetErrors() {
        this.errorCount = 0;
    }

    /**
     * Returns "" when added, updated and deleted are all zero. Otherwise it fills the kind's
     * summary format with three parts, each left empty when its count is zero. With added 3,
     * updated 0 and deleted 1, it passes the added text for "3", "", and the deleted text for "1",
     * then appends a newline.
     */
    public final String getStatistics() {
        System.out.println(new StringBuffer("added ").append(this.addedCount).append(" updated ").append(this.updatedCount).append("deleted ").append(this.deletedCount).append("notSent ").append(this.notSentCount).toString());
        if (this.addedCount == 0 && this.updatedCount == 0 && this.deletedCount == 0) {
            return "";
        } else {
            final StringBuffer report = new StringBuffer();
            report.append(TextUtil.format(Messages.summaryFormats[this.kind], this.addedCount == 0 ? "" : TextUtil.format(Messages.addedFormats[this.kind], Integer.toString(this.addedCount)), this.updatedCount == 0 ? "" : TextUtil.format(Messages.updatedFormats[this.kind], Integer.toString(this.updatedCount)), this.deletedCount == 0 ? "" : TextUtil.format(Messages.deletedFormats[this.kind], Integer.toString(this.deletedCount))));
            report.append("\n");
            return report.toString();
        }
    }

    /**
     * Uses the same summary format as getStatistics, but passes the three sent counts as bare
     * numbers instead of formatted parts.
     */
    public final String getErrors() {
        return this.sentAddCount == 0 && this.sentUpdateCount == 0 && this.sentDeleteCount == 0 ? "" : (new StringBuffer(String.valueOf(TextUtil.format(Messages.summaryFormats[this.kind], Integer.toString(this.sentAddCount), Integer.toString(this.sentUpdateCount), Integer.toString(this.sentDeleteCount))))).append('\n').toString();
    }

    public final boolean hasErrors() {
        if (this.errorCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Logs the error count followed by a blank line, and does neither when errorCount is zero.
     */
    public final void logErrorSummary() {
        this.logIf(this.errorCount > 0, this.errorCount, Messages.errorCountFormat);
        if (this.errorCount > 0) {
            this.logLine("");
        }

    }

    /**
     * Builds a record from the item element the parser is on; syncRecords passes deleted records
     * to storeRecord and all others to applyRecord.
     */
    public abstract SyncItem createRecord() throws SyncProtocolException, IOException, SyncException;

    public abstract void applyRecord(SyncItem record, boolean force) throws SyncException;

    public abstract void storeRecord(SyncItem record) throws SyncException;

    /**
     * Batch-mode counterpart to createRecord; it gets the item's listname and luid attributes
     * along with the shared records vector.
     */
    public abstract void applyBatch(Vector records, String listName, String luid) throws SyncException;

    public abstract void finishSync() throws SyncException;

    /**
     * Clears deletedCount and errorCount before finishSync, so the error summary logged afterwards
     * covers only that call.
     */
    public final void wipe() throws SyncException {
        this.deletedCount = 0;
        this.resetErrors();
        this.finishSync();
        this.logErrorSummary();
    }

    /**
     * Shows the connecting notice, then returns a new client that the caller must close.
     */
    public final SyncHttpClient openRequest() {
        this.logWarning(Messages.connectingText);
        return new SyncHttpClient();
    }

    /**
     * Parses chunks of the reply until the byte count announced in YJ-TotalSize is reached, or
     * after the first chunk when firstChunkOnly is set. It returns true when the total exceeds the
     * last chunk's size, meaning more than one chunk was involved. With total 25000 and chunk
     * 10000, received becomes 10000, 20000 and then 30000, so it takes three passes and returns
     * true. Missing headers parse as 0, which gives one pass and false.
     */
    public final boolean receiveChunks(final SyncHttpClient request, final Vector records, final boolean batchMode, final int maxChunkSize, final boolean force, final boolean firstChunkOnly) throws UnsupportedEncodingException, SyncProtocolException, SyncException, IOException, Throwable {
        if (!batchMode) {
            this.logWarning(Messages.receivingText);
        }

        int received = 0;
        int chunkIndex = 0;
        // Read once from the first reply; later passes read only the chunk headers.
        final int totalSize = TextUtil.parseIntOr(request.getHeader("YJ-TotalSize"), 0);

        int chunkSize;
        do {
            chunkSize = TextUtil.parseIntOr(request.getHeader("YJ-ChunkSize"), 0);
            final int chunkOffset = TextUtil.parseIntOr(request.getHeader("YJ-ChunkOffset"), 0);
            request.getContentType();
            checkAbort();
            // Decodes the body as UTF-8 and points the shared parser at it before syncRecords
            // reads it.
            final InputStreamReader reader = new InputStreamReader(request.openInputStream(), "UTF-8");
            parser.setInput(reader);
            checkAbort();

            try {
                this.syncRecords(records, batchMode, force);
            } catch (final Exception e) {
                throw new SyncException(Messages.parseError, e);
            }

            // Advances by the announced chunk size, not by the number of bytes parsed.
            received += chunkSize;
            // request the next chunk until the announced total size has been received
            if (!batchMode && received < totalSize) {
                request.closeConnection();
                // The follow-up request carries the maximum chunk size and the offset header from
                // the current reply, and is sent as "GetChunk" to the server URL.
                request.putLongHeader("YJ-MaxChunkSize", maxChunkSize);
                request.putLongHeader("YJ-ChunkOffset", chunkOffset);
                request.fetch(SyncSettings.getServerUrl(), "GetChunk", this.syncUrl, false);
            }
        } while (received < totalSize && !firstChunkOnly);

        request.closeConnection();
        if (totalSize > chunkSize) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects a YJSync document and returns the number of items handled without an exception. An
     * empty root returns 0. A leading "gd" element is shown through readDialog before the records.
     * Each item failure is reported and skipped, so one bad item does not stop the rest.
     */
    private final int syncRecords(final Vector records, final boolean batchMode, final boolean force) throws IOException, SyncProtocolException, SyncException {
        checkAbort();
        parser.next();

        try {
            // If the root start tag is absent, the current event must be the YJSync end tag, or
            // require throws.
            parser.require(XmlPullParser.START_TAG, (String) null, "YJSync");
        } catch (final SyncProtocolException e) {
            parser.require(XmlPullParser.END_TAG, (String) null, "YJSync");
            return 0;
        }

        parser.nextTag();
        if (parser.name.equals("gd")) {
            checkAbort();
            readDialog(parser, this.agent);
            checkAbort();
            // These three steps move past the dialog. The element reached must then be recordType,
            // or else the reply must close YJSync and end.
            parser.next();
            parser.next();
            parser.next();
            if (!parser.name.equals(this.recordType)) {
                parser.require(XmlPullParser.END_TAG, (String) null, "YJSync");
                parser.next();
                parser.require(XmlPullParser.END_DOCUMENT, (String) null, (String) null);
                return 0;
            }
        } else {
            try {
                parser.require(XmlPullParser.START_TAG, (String) null, this.recordType);
            } catch (final SyncProtocolException e) {
                parser.require(XmlPullParser.END_TAG, (String) null, "YJSync");
                return 0;
            }
        }

        String sizeText;
        // The list's size attribute only fills the progress text ("count+1" of size), and is empty
        // when absent.
        if ((sizeText = parser.getAttributeValue((String) null, "size")) == null) {
            sizeText = "";
        }

        int count = 0;

        // Walks every event up to the list's end tag and handles only start tags named tag; deeper
        // events are skipped by this loop or consumed by the hooks.
        while (advanceTo(parser, this.recordType)) {
            checkAbort();
            if (isTag(parser, this.tag)) {
                try {
                    checkAbort();
                    if (SyncSettings.showAlerts) {
                        this.agent.showNotice(TextUtil.format(Messages.progressFormat, Integer.toString(count + 1), sizeText));
                    } else {
                        this.logWarning(Messages.workingText);
                    }

                    if (batchMode) {
                        this.applyBatch(records, getAttribute("listname"), getAttribute("luid"));
                    } else {
                        final SyncItem record;
                        if ((record = this.createRecord()).isDeleted()) {
                            this.storeRecord(record);
                        } else {
                            this.applyRecord(record, force);
                        }
                    }

                    // Reached only when the hook did not throw, so failed items are not counted.
                    ++count;
                } catch (final SyncException e) {
                    this.agent.addMessage(TextUtil.format(Messages.itemSyncError, this.tag), 2);
                    this.agent.showVerboseError(e);
                    e.printStackTrace();
                } catch (final Throwable e) {
                    this.agent.addMessage(TextUtil.format(Messages.itemError, this.tag), 2);
                    this.agent.showVerboseError(e);
                    e.printStackTrace();
                }
            }
        }

        checkAbort();
        // Scans forward until it finds summary or reaches the YJSync end, and overwrites the
        // counters only when summary is found.
        if (seekTag(parser, "summary")) {
            this.addedCount = TextUtil.parseIntOr(getAttribute("added"), 0);
            this.updatedCount = TextUtil.parseIntOr(getAttribute("updated"), 0);
            this.deletedCount = TextUtil.parseIntOr(getAttribute("deleted"), 0);
            seekTag(parser, "YJSync");
        }

        // Whichever path was taken, the parser must now be on the YJSync end tag and then the end
        // of the document, or require throws SyncProtocolException.
        parser.require(XmlPullParser.END_TAG, (String) null, "YJSync");
        parser.next();
        parser.require(XmlPullParser.END_DOCUMENT, (String) null, (String) null);
        return count;
    }

    public static void readNameType(final TagReader reader, final ActionData action) throws IOException, SyncProtocolException, SyncException {
        action.inputName = reader.getAttributeValue((String) null, "name");
        action.setInputType(reader.getAttributeValue((String) null, "type"));
    }

    /**
     * Fills seven button slots: 0 label, 1 dialog code, 2 action type, 3 URL for ExitURL or
     * BackgroundURL, 4 opcode for OperationContinue or SendInput, 5 send-result, 6 confirmation.
     * Parameters are collected only for the last two types and stay null otherwise. A parameter
     * without a name is skipped, and a repeated name keeps the later value.
     */
    public static void readDialogButton(final TagReader reader, final int index, final String buttonTag, final ActionData action, final String code) throws IOException, SyncProtocolException, SyncException {
        final String[] fields = new String[7];
        Hashtable parameters = null;
        fields[1] = code;
        fields[0] = readText(reader, "label", buttonTag);
        // Two steps move from the label to the action element, whose type attribute is read next.
        reader.next();
        reader.next();
        fields[2] = reader.getAttributeValue((String) null, "type");
        if (fields[2].equals("ExitURL") || fields[2].equals("BackgroundURL")) {
            fields[3] = readValue(reader, "action");
        }

        if (fields[2].equals("OperationContinue") || fields[2].equals("SendInput")) {
            fields[4] = readText(reader, "opcode", "action");
            parameters = new Hashtable();

            // Scans the rest of action for parameters-list and collects each parameter start tag
            // inside it.
            while (advanceTo(reader, "action")) {
                String name;
                if ((name = reader.name) != null && name.equals("parameters-list")) {
                    while (advanceTo(reader, "parameters-list")) {
                        if (isTag(reader, "parameter")) {
                            final String paramName = reader.getAttributeValue((String) null, "name");
                            final String paramValue = reader.getAttributeValue((String) null, "value");
                            if (paramName != null) {
                                parameters.put(paramName, paramValue);
                            }
                        }
                    }
                }
            }
        }

        // Searched only up to the end of the button element; null when send-result is absent.
        fields[5] = findValueAfter(reader, "send-result", buttonTag);
        fields[6] = readText(reader, "confirmation", buttonTag);
        action.setButton(index, fields, parameters);
    }

    /**
     * Builds an ActionData from a "gd" element and shows it through agent.showActionForm. The
     * element holds the code, message, title, an optional input, yes and no buttons, and an
     * optional stop-dialog. Every read moves the shared parser forward, so the reads must follow
     * the element order of the reply.
     */
    public static void readDialog(final TagReader reader, final SyncAgent agent) throws IOException, SyncProtocolException, SyncException {
        reader.require(XmlPullParser.START_TAG, (String) null, "gd");
        final ActionData action = new ActionData();
        final String code = reader.getAttributeValue((String) null, "code");
        final String message = readText(reader, "message", "gd");
        reader.next();
        final String title = readText(reader, "title", "gd");
        String stopLabel = null;
        boolean stopDefault = false;

        String name;
        // Skips events until it reaches a yes, no or input element, or the gd element.
        while ((name = reader.name) != "gd" && (name == null || !name.equals("yes") && !name.equals("no") && !name.equals("input"))) {
            reader.next();
        }

        if (reader.name.equals("input")) {
            readNameType(reader, action);
            reader.next();
            reader.next();
        }

        if (reader.name.equals("yes")) {
            readDialogButton(reader, 0, "yes", action, code);

            // Drains whatever is left of the yes element, so the no check below starts after it.
            while (advanceTo(reader, "yes")) {
                ;
            }

            reader.next();
        }

        if (reader.name.equals("no")) {
            readDialogButton(reader, 1, "no", action, code);
        }

        reader.next();
        if ((name = reader.name) != null && name.equals("stop-dialog")) {
            reader.next();
            stopLabel = readText(reader, "label", "stop-dialog");
            stopDefault = TextUtil.parseBoolean(readText(reader, "default", "stop-dialog"));
        }

        // Texts are passed in the order title, message, stop label; the label is null when there
        // is no stop-dialog.
        action.setTexts(new String[]{title, message, stopLabel}, stopDefault);
        agent.showActionForm(action, true);
    }

    public static boolean isTag(final TagReader reader, final String tagName) throws SyncProtocolException {
        return matchesTag(reader, tagName, XmlPullParser.START_TAG);
    }

    /**
     * Compares the event type and then the name, with TextUtil.equalsNullSafe, so a null tagName
     * matches an event that has no name.
     */
    private static boolean matchesTag(final TagReader reader, final String tagName, final int eventType) throws SyncProtocolException {
        if (reader.getEventType() == eventType && TextUtil.equalsNullSafe(tagName, reader.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves forward until a start tag named tagName and returns its text; returns null if
     * parentTag closes or the document ends first.
     */
    public static String findValueAfter(final TagReader reader, final String tagName, final String parentTag) throws SyncProtocolException, IOException {
        do {
            if (!advanceTo(reader, parentTag)) {
                return null;
            }
        } while (!isTag(reader, tagName));

        return reader.nextText();
    }

    /**
     * Returns the first text event between the current position and the end of parentTag,
     * whichever element holds it, URL-decoded; returns null when there is none.
     */
    public static String readText(final TagReader reader, final String tagName, final String parentTag) throws SyncProtocolException, IOException {
        String value;
        if ((value = readValue(reader, parentTag)) == null) {
            return null;
        } else {
            return TextUtil.urlDecode(value);
        }
    }

    /**
     * Checks the current event before moving, so a parser already on text returns that text
     * without advancing.
     */
    public static String readValue(final TagReader reader, final String parentTag) throws SyncProtocolException, IOException {
        do {
            // event type 4 is character data
            if (reader.getEventType() == XmlPullParser.TEXT) {
                return reader.getText();
            }
        } while (advanceTo(reader, parentTag));

        return null;
    }

    /**
     * Matches on name alone, so an end tag with that name also counts. The search stops at the
     * YJSync end tag or the end of the document.
     */
    public static boolean seekTag(final TagReader reader, final String tagName) throws SyncProtocolException, IOException {
        while (reader.type != XmlPullParser.END_DOCUMENT && !matchesTag(reader, "YJSync", XmlPullParser.END_TAG)) {
            final String name;
            if ((name = reader.name) != null && name.equals(tagName)) {
                return true;
            }

            reader.next();
        }

        return false;
    }

    /**
     * Advances one event and returns whether the parser is still inside parentTag. If the parser
     * is already on the document end or on parentTag's end tag, it returns false without moving,
     * so a loop such as "while (advanceTo(...))" ends there.
     */
    public static boolean advanceTo(final TagReader reader, final String parentTag) throws SyncProtocolException, IOException {
        lastEventType = reader.getEventType();
        boolean inside;
        // stops at the end of the document or at the closing tag of parentTag
        if (inside = lastEventType != XmlPullParser.END_DOCUMENT && !matchesTag(reader, parentTag, XmlPullParser.END_TAG)) {
            lastEventType = reader.next();
            inside = !matchesTag(reader, parentTag, XmlPullParser.END_TAG);
        }

        return inside;
    }

    /**
     * Reads from the shared parser's current event, so it must be called before the parser moves
     * off the element.
     */
    public static String getAttribute(final String attribute) {
        return parser.getAttributeValue((String) null, attribute);
    }

    /**
     * Writes the XML declaration and a YJSync start tag with version 2.0 and the timestamp, plus
     * rootTag when it is given. It leaves them open for writeFooter to close with the same
     * rootTag.
     */
    public static void writeHeader(final XmlWriter target, final OutputStream stream, final String rootTag, final long timestamp) throws IOException {
        XmlWriter out = target;
        if (target == null) {
            out = writer;
        }

        out.setOutput(stream, "UTF-8");
        out.startDocument((String) null, Boolean.FALSE);
        out.startTag((String) null, "YJSync").attribute((String) null, "version", "2.0").attribute((String) null, "timestamp", Long.toString(timestamp));
        if (rootTag != null) {
            out.startTag((String) null, rootTag);
        }

    }

    /**
     * Closes rootTag, YJSync and the document, then flushes; the stream is complete only after
     * this call.
     */
    public static void writeFooter(final XmlWriter target, final String rootTag) throws IOException {
        XmlWriter out = target;
        if (target == null) {
            out = writer;
        }

        if (rootTag != null) {
            out.endTag((String) null, rootTag);
        }

        out.endTag((String) null, "YJSync").endDocument();
        out.flush();
    }

    /**
     * This and the writers below always use the shared writer, so they belong between writeHeader
     * with a null target and writeFooter on the shared writer.
     */
    public static void writeElement(final String name) throws IOException {
        writer.startTag((String) null, name);
    }

    public static void endElement(final String name) throws IOException {
        writer.endTag((String) null, name);
    }

    public static void writeEncodedText(final String text) throws IOException {
        writer.text(TextUtil.escapeXml(text));
    }

    /**
     * Same escaping as writeEncodedText, but the writer emits the result as raw text.
     */
    public static void writeEncodedRawText(final String text) throws IOException {
        writer.rawText(TextUtil.escapeXml(text));
    }

    /**
     * Escapes the value with TextUtil.escapeXml before it becomes an attribute of the open
     * element.
     */
    public static void writeEntry(final String name, final String value) throws IOException {
        writer.attribute((String) null, name, TextUtil.escapeXml(value));
    }

    public static void writeLongEntry(final String name, final long value) throws IOException {
        writeEntry(name, Long.toString(value));
    }

    /**
     * Copies with write errors rethrown and reading enabled; the return value of copyStream is
     * dropped.
     */
    public final void transferStream(final InputStream in, final OutputStream out, final String format, final String label, final long offset, final long length, final long total) throws IOException, SyncException {
        this.copyStream(in, out, format, label, (String) null, (String) null, offset, length, total, true, false);
    }

    public final void transferStreamWithLabels(final InputStream in, final OutputStream out, final String format, final String label, final String extra1, final String extra2, final long offset, final long length, final long total) throws IOException, SyncException {
        this.copyStream(in, out, format, label, extra1, extra2, offset, length, total, true, false);
    }

    /**
     * Copies length bytes in chunks of at most 10240 and reports progress in KB as offset plus
     * bytes copied, out of total. With offset 20480, length 15000 and total 51200, the two chunks
     * report 30 and then 34 of 50. It returns true when done or when the input ends early, and
     * false when a write fails and rethrowWriteErrors is false.
     */
    public final boolean copyStream(final InputStream in, final OutputStream out, final String format, final String label, final String extra1, final String extra2, final long offset, final long length, final long total, final boolean rethrowWriteErrors, final boolean skipRead) throws IOException, SyncException {
        final int totalKb = (int) total / 1024;
        final int offsetKb = (int) offset / 1024;
        int chunk = length > 10240L ? 10240 : (int) length;
        int copied = 0;

        boolean result;
        try {
            while (copied < length) {
                if (!skipRead) {
                    this.bytesRead = 0;
                    // The last chunk shrinks to the bytes still left.
                    chunk = length - copied > chunk ? chunk : (int) length - copied;
                    this.bytesRead = in.read(this.buffer, 0, chunk);
                    // A short input ends the copy as a success; the finally block still runs.
                    if (this.bytesRead < 0) {
                        return true;
                    }
                }

                try {
                    out.write(this.buffer, 0, this.bytesRead);
                } catch (final IOException e) {
                    if (rethrowWriteErrors) {
                        throw e;
                    }

                    return false;
                }

                final int doneKb = offsetKb + (copied + this.bytesRead) / 1024;
                // With extra1 set, the format gets five arguments (label, extra1, extra2, done,
                // total); without it, three.
                if (extra1 != null) {
                    if (SyncSettings.showAlerts) {
                        this.logWarning(TextUtil.format(format, label, extra1, extra2, Integer.toString(doneKb), Integer.toString(totalKb)));
                    } else {
                        this.logWarning(Messages.workingText);
                    }
                } else if (SyncSettings.showAlerts) {
                    this.logWarning(TextUtil.format(format, label, Integer.toString(doneKb), Integer.toString(totalKb)));
                } else {
                    this.logWarning(Messages.workingText);
                }

                checkAbort();
                copied += this.bytesRead;
            }

            result = true;
        } catch (final IOException e) {
            in.close();
            throw e;
        } finally {
            // the input is closed here only when this call covers the whole transfer
            if (length == total) {
                try {
                    in.close();
                } catch (final Exception ignored) {
                }
            }

        }

        return result;
    }

    /**
     * Writes the body of one item element on the shared writer; sendChanges has already opened the
     * tag element.
     */
    public abstract void writeItem(Object item) throws IOException;

    public abstract void writeDeletedItem(Object item) throws IOException;

    /**
     * Does nothing when enabled is false. Otherwise it writes changed items, then deleted items,
     * each wrapped in a tag element under recordType, and posts the bytes as a "Map" request. A
     * SyncException passes through, and any other failure is wrapped with the kind's sendFailed
     * text. The connection is closed whenever a request was opened.
     */
    public final void sendChanges(final boolean enabled, final Enumeration changed, final Enumeration deleted, final long timestamp) throws SyncException {
        if (enabled) {
            SyncHttpClient request = null;

            try {
                final ByteArrayOutputStream stream = TextUtil.borrowByteStream();
                writeHeader((XmlWriter) null, stream, this.recordType, timestamp);
                Object item;
                if (changed != null) {
                    while (changed.hasMoreElements()) {
                        writeElement(this.tag);
                        item = changed.nextElement();
                        this.writeItem(item);
                        endElement(this.tag);
                    }
                }

                if (deleted != null) {
                    while (deleted.hasMoreElements()) {
                        writeElement(this.tag);
                        item = deleted.nextElement();
                        this.writeDeletedItem(item);
                        endElement(this.tag);
                    }
                }

                writeFooter(writer, this.recordType);
                (request = this.openRequest()).sendData("Map", this.syncUrl, stream.toByteArray());
                // The borrowed stream is released only after a successful send.
                TextUtil.releaseByteStream(stream);
            } catch (final SyncException e) {
                throw e;
            } catch (final Throwable e) {
                throw new SyncException(Messages.sendFailed[this.kind], e);
            } finally {
                if (request != null) {
                    request.closeConnection();
                }

            }

        }
    }

    public static void suspendTransfers() {
        SyncHttpClient.suspend();
    }

    public static void resumeTransfers() {
        SyncHttpClient.resume();
    }

    /**
     * Delegates to SyncHttpClient.checkSuspended; any EventListException it raises ends the
     * current parse, copy or send.
     */
    public static void checkAbort() throws EventListException {
        SyncHttpClient.checkSuspended();
    }

    /**
     * Returns true only when the free space is known and smaller than required, so an unknown size
     * counts as enough room.
     */
    public static boolean hasLowSpace(final FileConnection connection, final long required) {
        long available;
        // -1 means the available size is unknown
        if ((available = connection.availableSize()) != -1L && available < required) {
            return true;
        } else {
            return false;
        }
    }
}
