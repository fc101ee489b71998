// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.RepeatRule, which
// MicroEmulator 2.0.4 lacks. Public: the JSR-75 constants and the members the MIDlet calls
// (getInt, getDate, dates); the vCalendar reader and writer (Serial) fill and read it through the
// package-private members.
package javax.microedition.pim;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lacks getFields, addExceptDate, removeExceptDate, getExceptDates and equals, which the JSR-75
 * RepeatRule offers publicly; except dates are put straight into exceptDates instead.
 */
public class RepeatRule {
    public static final int FREQUENCY = 0;
    public static final int DAY_IN_MONTH = 1;
    public static final int DAY_IN_WEEK = 2;
    public static final int DAY_IN_YEAR = 4;
    public static final int MONTH_IN_YEAR = 8;
    public static final int WEEK_IN_MONTH = 16;
    public static final int COUNT = 32;
    public static final int END = 64;
    public static final int INTERVAL = 128;

    public static final int DAILY = 0x10;
    public static final int WEEKLY = 0x11;
    public static final int MONTHLY = 0x12;
    public static final int YEARLY = 0x13;

    public static final int FIRST = 0x1;
    public static final int SECOND = 0x2;
    public static final int THIRD = 0x4;
    public static final int FOURTH = 0x8;
    public static final int FIFTH = 0x10;
    public static final int LAST = 0x20;
    public static final int SECONDLAST = 0x40;
    public static final int THIRDLAST = 0x80;
    public static final int FOURTHLAST = 0x100;
    public static final int FIFTHLAST = 0x200;

    public static final int SATURDAY = 0x400;
    public static final int FRIDAY = 0x800;
    public static final int THURSDAY = 0x1000;
    public static final int WEDNESDAY = 0x2000;
    public static final int TUESDAY = 0x4000;
    public static final int MONDAY = 0x8000;
    public static final int SUNDAY = 0x10000;

    public static final int JANUARY = 0x20000;
    public static final int FEBRUARY = 0x40000;
    public static final int MARCH = 0x80000;
    public static final int APRIL = 0x100000;
    public static final int MAY = 0x200000;
    public static final int JUNE = 0x400000;
    public static final int JULY = 0x800000;
    public static final int AUGUST = 0x1000000;
    public static final int SEPTEMBER = 0x2000000;
    public static final int OCTOBER = 0x4000000;
    public static final int NOVEMBER = 0x8000000;
    public static final int DECEMBER = 0x10000000;

    /** field -> Integer (END: Long) */
    final Hashtable values = new Hashtable();
    /** Long dates on which the event does not occur */
    final Vector exceptDates = new Vector();

    /**
     * Only END is refused as a field here: any other field without a value, even a number that is
     * no repeat rule field at all, gives FieldEmptyException, where the JSR-75 class throws
     * IllegalArgumentException for a field that is not an int field.
     */
    public int getInt(int field) {
        if (field == END) throw new IllegalArgumentException("END is a date field");
        Object value = values.get(new Integer(field));
        if (value == null) throw new FieldEmptyException("repeat rule field " + field + " has no value");
        return ((Integer) value).intValue();
    }

    public long getDate(int field) {
        if (field != END) throw new IllegalArgumentException("only END is a date field");
        Object value = values.get(new Integer(END));
        if (value == null) throw new FieldEmptyException("repeat rule has no END");
        return ((Long) value).longValue();
    }

    /**
     * Package-private in this stub, as is setDate, and both store any field and value without
     * checks; the JSR-75 RepeatRule has public setInt and setDate that throw
     * IllegalArgumentException for a field or value they do not accept.
     */
    void setInt(int field, int value) {
        values.put(new Integer(field), new Integer(value));
    }

    void setDate(int field, long value) {
        values.put(new Integer(field), new Long(value));
    }

    boolean has(int field) {
        return values.containsKey(new Integer(field));
    }

    int intOr(int field, int fallback) {
        return has(field) ? getInt(field) : fallback;
    }

    RepeatRule copy() {
        RepeatRule rule = new RepeatRule();
        rule.values.putAll(values);
        rule.exceptDates.addAll(exceptDates);
        return rule;
    }

    /**
     * The occurrences (java.util.Date) of an event first occurring at startDate that fall within
     * [subsetBeginning, subsetEnding], in the default time zone. startDate itself is the first
     * occurrence. Walks day by day, at most 100 years from startDate.
     */
    public Enumeration dates(long startDate, long subsetBeginning, long subsetEnding) {
        if (subsetBeginning > subsetEnding) throw new IllegalArgumentException("beginning after ending");
        Vector result = new Vector();
        Calendar start = Calendar.getInstance();
        start.setTime(new Date(startDate));
        Calendar day = (Calendar) start.clone();
        int count = intOr(COUNT, 0);
        long last = Math.min(has(END) ? getDate(END) : Long.MAX_VALUE, subsetEnding);
        int found = 0;
        for (int i = 0; i < 36525 && day.getTimeInMillis() <= last; i++) {
            if (matches(start, day)) {
                if (count > 0 && ++found > count) break;
                long time = day.getTimeInMillis();
                if (time >= subsetBeginning && !isExcepted(day)) result.addElement(new Date(time));
            }
            day.add(Calendar.DATE, 1);
        }
        return result.elements();
    }

    private static long dayNumber(Calendar c) {
        return (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L;
    }

    private boolean isExcepted(Calendar day) {
        Calendar except = Calendar.getInstance();
        for (int i = 0; i < exceptDates.size(); i++) {
            except.setTime(new Date(((Long) exceptDates.elementAt(i)).longValue()));
            if (dayNumber(except) == dayNumber(day)) return true;
        }
        return false;
    }

    private boolean matches(Calendar start, Calendar day) {
        long days = dayNumber(day) - dayNumber(start);
        if (days == 0) return true;
        int interval = Math.max(1, intOr(INTERVAL, 1));
        int weekday = SUNDAY >> (day.get(Calendar.DAY_OF_WEEK) - 1);
        switch (intOr(FREQUENCY, DAILY)) {
            case DAILY:
                return days % interval == 0;
            case WEEKLY: {
                long weeks = ((dayNumber(day) - day.get(Calendar.DAY_OF_WEEK)) - (dayNumber(start) - start.get(Calendar.DAY_OF_WEEK))) / 7;
                int mask = intOr(DAY_IN_WEEK, SUNDAY >> (start.get(Calendar.DAY_OF_WEEK) - 1));
                return weeks % interval == 0 && (mask & weekday) != 0;
            }
            case MONTHLY: {
                int months = (day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH)) - (start.get(Calendar.YEAR) * 12 + start.get(Calendar.MONTH));
                return months % interval == 0 && matchesDayInMonth(start, day, weekday);
            }
            case YEARLY: {
                if ((day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) % interval != 0) return false;
                if (has(DAY_IN_YEAR)) return day.get(Calendar.DAY_OF_YEAR) == getInt(DAY_IN_YEAR);
                int month = JANUARY << day.get(Calendar.MONTH);
                int months = intOr(MONTH_IN_YEAR, JANUARY << start.get(Calendar.MONTH));
                return (months & month) != 0 && matchesDayInMonth(start, day, weekday);
            }
            default:
                return false;
        }
    }

    private boolean matchesDayInMonth(Calendar start, Calendar day, int weekday) {
        int dom = day.get(Calendar.DAY_OF_MONTH);
        if (has(DAY_IN_MONTH)) return dom == getInt(DAY_IN_MONTH);
        if (!has(DAY_IN_WEEK)) return dom == start.get(Calendar.DAY_OF_MONTH);
        if ((getInt(DAY_IN_WEEK) & weekday) == 0) return false;
        if (!has(WEEK_IN_MONTH)) return true;
        int fromStart = FIRST << ((dom - 1) / 7);
        int fromEnd = LAST << ((day.getActualMaximum(Calendar.DAY_OF_MONTH) - dom) / 7);
        return (getInt(WEEK_IN_MONTH) & (fromStart | fromEnd)) != 0;
    }
}
