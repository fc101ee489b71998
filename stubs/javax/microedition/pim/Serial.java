// Part of the JSR-75 PIM stand-in (javax.microedition.pim, which MicroEmulator 2.0.4 lacks): the
// vCard 2.1 and vCalendar 1.0 writer and reader behind PIM.toSerialFormat/fromSerialFormat and the
// list files. Lines end with CRLF. Written, in this order:
//   contact: N, FN, NICKNAME, ORG, TITLE, TEL, EMAIL;INTERNET, ADR, URL, BDAY (yyyyMMdd), NOTE, CLASS,
//            PHOTO;ENCODING=BASE64;TYPE=JPEG|PNG|GIF (folded, ended by an empty line),
//            PHOTO;VALUE=URL (PHOTO_URL), UID, REV, CATEGORIES (comma separated)
//   event:   SUMMARY, LOCATION, DESCRIPTION (NOTE), DTSTART, DTEND, AALARM (START - ALARM seconds),
//            CLASS, UID, LAST-MODIFIED, CATEGORIES (semicolon separated), EXDATE, RRULE (last)
//   to-do:   SUMMARY, DESCRIPTION, DUE, PRIORITY, STATUS:COMPLETED|NEEDS ACTION (COMPLETED),
//            COMPLETED (COMPLETION_DATE), CLASS, UID, LAST-MODIFIED, CATEGORIES
// Date-times are UTC (yyyyMMdd'T'HHmmss'Z'); read date-times without Z and plain dates are local.
// Value attributes become parameters (HOME, WORK, CELL, FAX, PAGER, CAR, PREF, MSG, X-ASSISTANT,
// X-OTHER). Text with line breaks is written QUOTED-PRINTABLE, non-ASCII text gets CHARSET=UTF-8,
// backslashes are escaped (and ';' inside N/ADR parts). RRULE uses the vCalendar 1.0 grammar
// (D, W, MP, MD, YM, YD with interval, "#n" count or an end date); a rule with neither COUNT nor END is
// written without a duration and read back as endless, as is "#0". Reading also takes vCard 3.0
// (TYPE=..., ENCODING=b, backslash escapes), folded lines and unknown properties (skipped).
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

final class Serial {
    static final String VCARD = "VCARD/2.1";
    static final String VCALENDAR = "VCALENDAR/1.0";
    private static final String CRLF = "\r\n";

    /** Per list type: field ids in write order, and their property names. */
    private static final int[][] FIELDS = {
        null,
        {Contact.NAME, Contact.FORMATTED_NAME, Contact.NICKNAME, Contact.ORG, Contact.TITLE, Contact.TEL, Contact.EMAIL,
            Contact.ADDR, Contact.URL, Contact.BIRTHDAY, Contact.NOTE, Contact.CLASS, Contact.PHOTO, Contact.PHOTO_URL,
            Contact.UID, Contact.REVISION},
        {Event.SUMMARY, Event.LOCATION, Event.NOTE, Event.START, Event.END, Event.ALARM, Event.CLASS, Event.UID, Event.REVISION},
        {ToDo.SUMMARY, ToDo.NOTE, ToDo.DUE, ToDo.PRIORITY, ToDo.COMPLETED, ToDo.COMPLETION_DATE, ToDo.CLASS, ToDo.UID,
            ToDo.REVISION},
    };
    private static final String[][] PROPERTIES = {
        null,
        {"N", "FN", "NICKNAME", "ORG", "TITLE", "TEL", "EMAIL", "ADR", "URL", "BDAY", "NOTE", "CLASS", "PHOTO", "PHOTO", "UID", "REV"},
        {"SUMMARY", "LOCATION", "DESCRIPTION", "DTSTART", "DTEND", "AALARM", "CLASS", "UID", "LAST-MODIFIED"},
        {"SUMMARY", "DESCRIPTION", "DUE", "PRIORITY", "STATUS", "COMPLETED", "CLASS", "UID", "LAST-MODIFIED"},
    };
    private static final int[] ATTRIBUTES = {Contact.ATTR_HOME, Contact.ATTR_WORK, Contact.ATTR_MOBILE, Contact.ATTR_FAX,
        Contact.ATTR_PAGER, Contact.ATTR_AUTO, Contact.ATTR_PREFERRED, Contact.ATTR_SMS, Contact.ATTR_ASST, Contact.ATTR_OTHER};
    private static final String[] ATTRIBUTE_NAMES = {"HOME", "WORK", "CELL", "FAX", "PAGER", "CAR", "PREF", "MSG",
        "X-ASSISTANT", "X-OTHER"};
    private static final String[] CLASSES = {"CONFIDENTIAL", "PRIVATE", "PUBLIC"};
    private static final String[] WEEKDAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private Serial() {
    }

    // ---------------------------------------------------------------- writing

    static String write(ItemImpl item) {
        StringBuffer sb = new StringBuffer();
        if (item.type == PIM.CONTACT_LIST) {
            // The header says VERSION:2.1, yet the NICKNAME, CLASS and CATEGORIES lines this
            // writer may add are vCard 3.0 properties that vCard 2.1 does not define.
            sb.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
            writeFields(sb, item);
            writeCategories(sb, item, ',');
            sb.append("END:VCARD").append(CRLF);
        } else {
            String component = item.type == PIM.EVENT_LIST ? "VEVENT" : "VTODO";
            sb.append("BEGIN:VCALENDAR").append(CRLF).append("VERSION:1.0").append(CRLF);
            sb.append("BEGIN:").append(component).append(CRLF);
            writeFields(sb, item);
            writeCategories(sb, item, ';');
            if (item.repeat != null) writeRepeat(sb, item.repeat);
            sb.append("END:").append(component).append(CRLF).append("END:VCALENDAR").append(CRLF);
        }
        return sb.toString();
    }

    private static void writeFields(StringBuffer sb, ItemImpl item) {
        int[] fields = FIELDS[item.type];
        for (int f = 0; f < fields.length; f++) {
            int field = fields[f];
            String name = PROPERTIES[item.type][f];
            int count = item.countValues(field);
            for (int i = 0; i < count; i++) {
                String params = attributeParams(item.getAttributes(field, i));
                switch (ListImpl.describe(item.type, field)[0]) {
                    case PIMItem.STRING:
                        if (item.type == PIM.CONTACT_LIST && field == Contact.PHOTO_URL) params = ";VALUE=URL" + params;
                        if (item.type == PIM.CONTACT_LIST && field == Contact.EMAIL) params = ";INTERNET" + params;
                        writeText(sb, name, params, escape(item.getString(field, i), false));
                        break;
                    case PIMItem.STRING_ARRAY: {
                        String[] parts = item.getStringArray(field, i);
                        StringBuffer value = new StringBuffer();
                        for (int p = 0; p < parts.length; p++) {
                            if (p > 0) value.append(';');
                            if (parts[p] != null) value.append(escape(parts[p], true));
                        }
                        writeText(sb, name, params, value.toString());
                        break;
                    }
                    case PIMItem.DATE: {
                        long date = item.getDate(field, i);
                        boolean dateOnly = item.type == PIM.CONTACT_LIST && field == Contact.BIRTHDAY;
                        sb.append(name).append(params).append(':').append(dateOnly ? formatDay(date) : formatUtc(date)).append(CRLF);
                        break;
                    }
                    case PIMItem.INT: {
                        int value = item.getInt(field, i);
                        if (isClassField(item.type, field)) {
                            if (value >= Contact.CLASS_CONFIDENTIAL && value <= Contact.CLASS_PUBLIC) {
                                sb.append(name).append(':').append(CLASSES[value - Contact.CLASS_CONFIDENTIAL]).append(CRLF);
                            }
                        } else if (item.type == PIM.EVENT_LIST && field == Event.ALARM) {
                            if (item.countValues(Event.START) > 0) {
                                sb.append(name).append(':').append(formatUtc(item.getDate(Event.START, 0) - value * 1000L)).append(CRLF);
                            }
                        } else {
                            sb.append(name).append(params).append(':').append(value).append(CRLF);
                        }
                        break;
                    }
                    case PIMItem.BOOLEAN:
                        sb.append(name).append(':').append(item.getBoolean(field, i) ? "COMPLETED" : "NEEDS ACTION").append(CRLF);
                        break;
                    case PIMItem.BINARY: {
                        byte[] data = item.getBinary(field, i);
                        String encoded = Base64.getEncoder().encodeToString(data);
                        sb.append(name).append(";ENCODING=BASE64;TYPE=").append(imageType(data)).append(params).append(':').append(CRLF);
                        for (int p = 0; p < encoded.length(); p += 76) {
                            sb.append(' ').append(encoded.substring(p, Math.min(encoded.length(), p + 76))).append(CRLF);
                        }
                        sb.append(CRLF);
                        break;
                    }
                }
            }
        }
    }

    private static boolean isClassField(int type, int field) {
        return type == PIM.CONTACT_LIST ? field == Contact.CLASS : type == PIM.EVENT_LIST ? field == Event.CLASS : field == ToDo.CLASS;
    }

    private static String attributeParams(int attributes) {
        StringBuffer params = new StringBuffer();
        for (int a = 0; a < ATTRIBUTES.length; a++) {
            if ((attributes & ATTRIBUTES[a]) != 0) params.append(';').append(ATTRIBUTE_NAMES[a]);
        }
        return params.toString();
    }

    private static void writeCategories(StringBuffer sb, ItemImpl item, char separator) {
        if (item.categories.isEmpty()) return;
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < item.categories.size(); i++) {
            if (i > 0) value.append(separator);
            value.append(escape((String) item.categories.elementAt(i), false));
        }
        writeText(sb, "CATEGORIES", "", value.toString());
    }

    private static void writeRepeat(StringBuffer sb, RepeatRule rule) {
        StringBuffer value = new StringBuffer();
        int interval = rule.intOr(RepeatRule.INTERVAL, 1);
        switch (rule.intOr(RepeatRule.FREQUENCY, RepeatRule.DAILY)) {
            case RepeatRule.WEEKLY:
                value.append('W').append(interval);
                appendWeekdays(value, rule);
                break;
            case RepeatRule.MONTHLY:
                if (rule.has(RepeatRule.DAY_IN_MONTH) || !rule.has(RepeatRule.DAY_IN_WEEK)) {
                    value.append("MD").append(interval);
                    if (rule.has(RepeatRule.DAY_IN_MONTH)) value.append(' ').append(rule.getInt(RepeatRule.DAY_IN_MONTH));
                } else {
                    value.append("MP").append(interval);
                    int weeks = rule.intOr(RepeatRule.WEEK_IN_MONTH, 0);
                    for (int n = 0; n < 5; n++) {
                        if ((weeks & (RepeatRule.FIRST << n)) != 0) value.append(' ').append(n + 1).append('+');
                        if ((weeks & (RepeatRule.LAST << n)) != 0) value.append(' ').append(n + 1).append('-');
                    }
                    appendWeekdays(value, rule);
                }
                break;
            case RepeatRule.YEARLY:
                if (rule.has(RepeatRule.MONTH_IN_YEAR) && !rule.has(RepeatRule.DAY_IN_YEAR)) {
                    value.append("YM").append(interval);
                    for (int m = 0; m < 12; m++) {
                        if ((rule.getInt(RepeatRule.MONTH_IN_YEAR) & (RepeatRule.JANUARY << m)) != 0) value.append(' ').append(m + 1);
                    }
                } else {
                    value.append("YD").append(interval);
                    if (rule.has(RepeatRule.DAY_IN_YEAR)) value.append(' ').append(rule.getInt(RepeatRule.DAY_IN_YEAR));
                }
                break;
            default:
                value.append('D').append(interval);
        }
        if (rule.has(RepeatRule.COUNT)) {
            value.append(" #").append(rule.getInt(RepeatRule.COUNT));
        } else if (rule.has(RepeatRule.END)) {
            value.append(' ').append(formatUtc(rule.getDate(RepeatRule.END)));
        }
        if (!rule.exceptDates.isEmpty()) {
            sb.append("EXDATE:");
            for (int i = 0; i < rule.exceptDates.size(); i++) {
                if (i > 0) sb.append(';');
                sb.append(formatUtc(((Long) rule.exceptDates.elementAt(i)).longValue()));
            }
            sb.append(CRLF);
        }
        sb.append("RRULE:").append(value).append(CRLF);
    }

    private static void appendWeekdays(StringBuffer value, RepeatRule rule) {
        int days = rule.intOr(RepeatRule.DAY_IN_WEEK, 0);
        for (int d = 1; d <= 7; d++) {
            // MO TU WE TH FR SA SU
            int index = d % 7;
            if ((days & (RepeatRule.SUNDAY >> index)) != 0) value.append(' ').append(WEEKDAYS[index]);
        }
    }

    /** Line breaks make the value QUOTED-PRINTABLE; non-ASCII text declares CHARSET=UTF-8. */
    private static void writeText(StringBuffer sb, String name, String params, String value) {
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 126) ascii = false;
        }
        sb.append(name).append(params);
        if (!ascii) sb.append(";CHARSET=UTF-8");
        if (value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            sb.append(':').append(value).append(CRLF);
            return;
        }
        sb.append(";ENCODING=QUOTED-PRINTABLE:");
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b > 32 && b < 127 && b != '=') sb.append((char) b);
            else sb.append('=').append(Character.toUpperCase(Character.forDigit(b >> 4, 16))).append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
        }
        sb.append(CRLF);
    }

    private static String escape(String text, boolean part) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || (part && c == ';')) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    private static String imageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "PNG";
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return "GIF";
        return "JPEG";
    }

    private static String formatUtc(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date));
    }

    private static String formatDay(long date) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(date));
    }

    // ---------------------------------------------------------------- reading

    /** Every VCARD, VEVENT and VTODO in the text, as items that belong to no list. */
    static Vector read(String text) {
        Vector items = new Vector();
        Vector lines = unfold(text.startsWith("\uFEFF") ? text.substring(1) : text);
        ItemImpl item = null;
        Long alarmAt = null;
        Vector exceptDates = new Vector();
        for (int l = 0; l < lines.size(); l++) {
            String line = (String) lines.elementAt(l);
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String[] head = split(line.substring(0, colon), ';', false);
            String name = head[0].substring(head[0].indexOf('.') + 1).trim().toUpperCase();
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN") || name.equals("END")) {
                String component = value.trim().toUpperCase();
                int type = component.equals("VCARD") ? PIM.CONTACT_LIST : component.equals("VEVENT") ? PIM.EVENT_LIST
                    : component.equals("VTODO") ? PIM.TODO_LIST : 0;
                if (type == 0) continue;
                if (name.equals("BEGIN")) {
                    item = ItemImpl.create(type, null);
                    alarmAt = null;
                    exceptDates.removeAllElements();
                } else if (item != null && item.type == type) {
                    if (alarmAt != null && type == PIM.EVENT_LIST && item.countValues(Event.START) > 0) {
                        item.addInt(Event.ALARM, PIMItem.ATTR_NONE, (int) ((item.getDate(Event.START, 0) - alarmAt.longValue()) / 1000L));
                    }
                    if (item.repeat != null) item.repeat.exceptDates.addAll(exceptDates);
                    items.addElement(item);
                    item = null;
                }
                continue;
            }
            if (item == null) continue;
            try {
                if (item.type == PIM.EVENT_LIST && (name.equals("AALARM") || name.equals("DALARM"))) {
                    alarmAt = new Long(parseDate(split(value, ';', false)[0]));
                } else if (item.type == PIM.EVENT_LIST && name.equals("EXDATE")) {
                    String[] dates = split(value, ';', false);
                    for (int i = 0; i < dates.length; i++) {
                        if (dates[i].trim().length() > 0) exceptDates.addElement(new Long(parseDate(dates[i])));
                    }
                } else {
                    apply(item, name, head, value);
                }
            } catch (IllegalArgumentException e) {
                // a value this reader cannot use is skipped, as are values beyond maxValues
            } catch (FieldFullException e) {
                // as above
            }
        }
        return items;
    }

    /** Joins folded lines, QUOTED-PRINTABLE soft line breaks and vCard 2.1 base64 continuation lines. */
    private static Vector unfold(String text) {
        Vector lines = new Vector();
        String[] raw = text.split("\r\n|\r|\n", -1);
        for (int i = 0; i < raw.length; i++) {
            String line = raw[i];
            if (!lines.isEmpty()) {
                String last = (String) lines.lastElement();
                int colon = last.indexOf(':');
                String head = colon < 0 ? "" : last.substring(0, colon).toUpperCase();
                if (head.indexOf("QUOTED-PRINTABLE") >= 0 && last.endsWith("=")) {
                    lines.setElementAt(last.substring(0, last.length() - 1) + line, lines.size() - 1);
                    continue;
                }
                if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                    lines.setElementAt(last + line.substring(1), lines.size() - 1);
                    continue;
                }
                if (isBase64(head) && line.length() > 0 && line.indexOf(':') < 0) {
                    lines.setElementAt(last + line, lines.size() - 1);
                    continue;
                }
            }
            if (line.trim().length() > 0) lines.addElement(line);
        }
        return lines;
    }

    private static boolean isBase64(String head) {
        String[] params = split(head, ';', false);
        for (int i = 1; i < params.length; i++) {
            String p = params[i].trim();
            if (p.equals("BASE64") || p.equals("ENCODING=BASE64") || p.equals("ENCODING=B")) return true;
        }
        return false;
    }

    private static void apply(ItemImpl item, String name, String[] head, String rawValue) {
        int attributes = 0;
        String encoding = "";
        String charset = "UTF-8";
        for (int i = 1; i < head.length; i++) {
            String param = head[i].trim();
            int eq = param.indexOf('=');
            String key = eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase();
            String val = eq < 0 ? param : param.substring(eq + 1).trim();
            if (key.equals("ENCODING") || (eq < 0 && (val.equalsIgnoreCase("QUOTED-PRINTABLE") || val.equalsIgnoreCase("BASE64")))) {
                encoding = val.toUpperCase();
            } else if (key.equals("CHARSET")) {
                charset = val;
            } else if (key.equals("TYPE")) {
                String[] types = split(val, ',', false);
                for (int t = 0; t < types.length; t++) {
                    for (int a = 0; a < ATTRIBUTE_NAMES.length; a++) {
                        if (ATTRIBUTE_NAMES[a].equalsIgnoreCase(types[t].trim())) attributes |= ATTRIBUTES[a];
                    }
                }
            }
        }
        if (encoding.equals("BASE64") || encoding.equals("B")) {
            if (item.type == PIM.CONTACT_LIST && name.equals("PHOTO")) {
                byte[] data = Base64.getMimeDecoder().decode(rawValue);
                item.addBinary(Contact.PHOTO, attributes, data, 0, data.length);
            }
            return;
        }
        String value = encoding.equals("QUOTED-PRINTABLE") ? decodeQuotedPrintable(rawValue, charset) : rawValue;
        if (name.equals("CATEGORIES")) {
            String[] names = split(value, item.type == PIM.CONTACT_LIST ? ',' : ';', true);
            for (int i = 0; i < names.length; i++) {
                String category = names[i].trim();
                if (category.length() > 0 && !item.categories.contains(category)) item.categories.addElement(category);
            }
            return;
        }
        if (item.type == PIM.EVENT_LIST && name.equals("RRULE")) {
            item.repeat = parseRepeat(value);
            return;
        }
        if (item.type == PIM.CONTACT_LIST && name.equals("PHOTO")) {
            // a photo without base64 data is a reference
            item.addString(Contact.PHOTO_URL, attributes, unescape(value.trim()));
            return;
        }
        int field = 0;
        String[] names = PROPERTIES[item.type];
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                field = FIELDS[item.type][i];
                break;
            }
        }
        if (field == 0) return;
        switch (ListImpl.describe(item.type, field)[0]) {
            case PIMItem.STRING:
                item.addString(field, attributes, unescape(value));
                break;
            case PIMItem.STRING_ARRAY: {
                String[] parts = split(value, ';', true);
                String[] array = new String[ListImpl.describe(item.type, field)[2]];
                for (int i = 0; i < parts.length && i < array.length; i++) {
                    array[i] = parts[i] == null || parts[i].length() == 0 ? null : parts[i];
                }
                item.addStringArray(field, attributes, array);
                break;
            }
            case PIMItem.DATE:
                item.addDate(field, attributes, parseDate(value));
                break;
            case PIMItem.INT:
                if (isClassField(item.type, field)) {
                    for (int c = 0; c < CLASSES.length; c++) {
                        if (CLASSES[c].equalsIgnoreCase(value.trim())) item.addInt(field, attributes, Contact.CLASS_CONFIDENTIAL + c);
                    }
                } else {
                    item.addInt(field, attributes, Integer.parseInt(value.trim()));
                }
                break;
            case PIMItem.BOOLEAN:
                item.addBoolean(field, attributes, value.trim().equalsIgnoreCase("COMPLETED"));
                break;
        }
    }

    /** vCalendar 1.0 RRULE: D, W, MP, MD, YM or YD with interval, then the list, then "#n" or an end date. */
    static RepeatRule parseRepeat(String value) {
        String[] tokens = value.trim().toUpperCase().split("\\s+");
        String first = tokens[0];
        String kind = first.startsWith("MP") || first.startsWith("MD") || first.startsWith("YM") || first.startsWith("YD")
            ? first.substring(0, 2) : first.substring(0, 1);
        RepeatRule rule = new RepeatRule();
        int frequency = kind.equals("D") ? RepeatRule.DAILY : kind.equals("W") ? RepeatRule.WEEKLY
            : kind.startsWith("M") ? RepeatRule.MONTHLY : kind.startsWith("Y") ? RepeatRule.YEARLY : -1;
        if (frequency < 0) throw new IllegalArgumentException("RRULE " + value);
        rule.setInt(RepeatRule.FREQUENCY, frequency);
        String interval = first.substring(kind.length());
        if (interval.length() > 0 && Integer.parseInt(interval) != 1) rule.setInt(RepeatRule.INTERVAL, Integer.parseInt(interval));
        int days = 0;
        int weeks = 0;
        int months = 0;
        for (int i = 1; i < tokens.length; i++) {
            String t = tokens[i];
            int weekday = -1;
            for (int d = 0; d < WEEKDAYS.length; d++) {
                if (WEEKDAYS[d].equals(t)) weekday = d;
            }
            if (t.startsWith("#")) {
                int count = Integer.parseInt(t.substring(1));
                if (count > 0) rule.setInt(RepeatRule.COUNT, count);
            } else if (t.length() >= 8 && Character.isDigit(t.charAt(0))) {
                rule.setDate(RepeatRule.END, parseDate(t));
            } else if (weekday >= 0) {
                days |= RepeatRule.SUNDAY >> weekday;
            } else if (kind.equals("MP") && t.length() == 2 && Character.isDigit(t.charAt(0)) && (t.charAt(1) == '+' || t.charAt(1) == '-')) {
                weeks |= (t.charAt(1) == '+' ? RepeatRule.FIRST : RepeatRule.LAST) << (t.charAt(0) - '1');
            } else if (t.length() > 0 && Character.isDigit(t.charAt(0))) {
                int n = Integer.parseInt(t.replace('+', ' ').replace('-', ' ').trim());
                if (kind.equals("MD") && !rule.has(RepeatRule.DAY_IN_MONTH)) rule.setInt(RepeatRule.DAY_IN_MONTH, n);
                if (kind.equals("YD") && !rule.has(RepeatRule.DAY_IN_YEAR)) rule.setInt(RepeatRule.DAY_IN_YEAR, n);
                if (kind.equals("YM")) months |= RepeatRule.JANUARY << (n - 1);
            }
        }
        if (days != 0) rule.setInt(RepeatRule.DAY_IN_WEEK, days);
        if (weeks != 0) rule.setInt(RepeatRule.WEEK_IN_MONTH, weeks);
        if (months != 0) rule.setInt(RepeatRule.MONTH_IN_YEAR, months);
        return rule;
    }

    /** yyyyMMdd['T'HHmmss['Z']], dashes and colons allowed; without Z in the default time zone. */
    static long parseDate(String text) {
        String s = text.trim().replace("-", "").replace(":", "");
        boolean utc = s.endsWith("Z");
        if (utc) s = s.substring(0, s.length() - 1);
        SimpleDateFormat format = new SimpleDateFormat(s.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("date " + text);
        }
    }

    private static String decodeQuotedPrintable(String text, String charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        try {
            return new String(bytes.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("charset " + charset);
        }
    }

    /** Splits at separators not escaped by a backslash; with unescapeParts each part is unescaped. */
    private static String[] split(String text, char separator, boolean unescapeParts) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) == '\\') {
                i++;
            } else if (i == text.length() || text.charAt(i) == separator) {
                String part = text.substring(start, i);
                parts.addElement(unescapeParts ? unescape(part) : part);
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Undoes the escapes \\ \; \, (and \n, \N: line break); other backslashes stay. */
    private static String unescape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && "\\;,nN".indexOf(text.charAt(i + 1)) >= 0) {
                c = text.charAt(++i);
                if (c == 'n' || c == 'N') c = '\n';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
