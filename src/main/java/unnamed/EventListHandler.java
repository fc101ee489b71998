/*
 * Moves events between the device's PIM event list and the sync stream in both directions.
 * createRecord reads incoming event elements from the parser, undoes local vCalendar tweaks and
 * parses each one into an EventRecord. pushItem filters a local event by the past and future
 * windows set through setTimeframe, serializes it with serializeItem and writes it as an element
 * holding either the vCalendar body or, in fast sync, a hash. serializeItem and createRecord work
 * as a pair: the " #0" marker appended to endlessly repeating events on the way out is removed on
 * the way in. Several steps are switched on or off by flags in SyncSettings.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;

public final class EventListHandler extends PimSyncBase
{
  /**
   * Window widths in milliseconds, shared by every handler through static state; -1 means
   * unbounded. Until setTimeframe runs both are 0, so pushItem's lower and upper limits both equal
   * the current time.
   */
  private static long pastWindowMillis = 0;
  private static long futureWindowMillis = 0;

  /**
   * Creates a new EventListHandler.
   */
  public EventListHandler(SyncAgent syncSource) {
    super(PIM.EVENT_LIST, "event-list", "event",
        "Events", syncSource);

    // serializeItem fetches the format again if this is still null.
    serialFormat = getSerialFormat(PIM.EVENT_LIST);
  }

  /**
   * exceptionDays is accepted but not stored. Because pastDays is a long the product is computed
   * in long, e.g. 7 days gives 604,800,000 ms. -1 days is kept as -1, meaning no bound.
   */
  public static void setTimeframe(long pastDays, long futureDays, long exceptionDays) {
    pastWindowMillis = pastDays == -1 ? -1 : pastDays * 24 * 60 * 60 * 1000;
    futureWindowMillis = futureDays == -1 ? -1 : futureDays * 24 * 60 * 60 * 1000;
  }
  
  /**
   * Builds one EventRecord from the current element's attributes, then parses every nested event
   * vCalendar into that same record.
   */
  public final SyncItem createRecord()
      throws SyncProtocolException, java.io.IOException, SyncException {
    // Read the ID
    String sguid = getAttribute("guid");
    long guid = -1;
    // A missing guid attribute leaves -1; a non-numeric one makes parseLong throw.
    if (sguid != null) guid = Long.parseLong(sguid);
    
    // Get listname and luid
    EventRecord rec = new EventRecord(guid, getAttribute("listname"), getAttribute("luid"));
    
    // Read the authorization
    String auth = getAttribute("authorization");
    if (auth != null) rec.setAccessLevel(auth);
    
    // Read incoming item status
    String status = getAttribute("status");
    if (status != null) rec.setStatus(status);

    // Read each vCal
    while (advanceTo(parser, "event")) {
      String vcal = null;
      
      // With the record store on, the element text is read as is; otherwise the value inside a
      // vcal child is taken.
      if (SyncSettings.isRecordStoreEnabled()) {
        vcal = readValue(parser, "event");
      } else {
        vcal = findValueAfter(parser, "vcal", "event");
      }
      
      if (vcal == null) continue;
        
      // This check runs before newline normalization, and a body without a VEVENT block fails the
      // whole record rather than being skipped.
      int startIdx = vcal.indexOf("BEGIN:VEVENT");
      if (startIdx < 0) {
        throw new SyncException(Messages.missingEvent);
      }
      vcal = TextUtil.normalizeNewlines(vcal);
      
      // Move the DTNOTE value into the note
      if (SyncSettings.addSummaryToEvent && vcal.indexOf("DTNOTE") != -1) {
        int noteStart = vcal.indexOf("DTNOTE");
        if (noteStart != -1) {
          int lineEnd = vcal.indexOf('\n', noteStart);
          if (lineEnd != -1) {
            int colonIdx = vcal.indexOf(':', noteStart);
            if (colonIdx != -1 && colonIdx < lineEnd) {
              rec.note = vcal.substring(colonIdx + 1, lineEnd).trim();
            }
          
            StringBuffer sb = TextUtil.borrowStringBuffer();
            sb.append(vcal.substring(0, noteStart));
            sb.append(vcal.substring(lineEnd + 1));
            vcal = sb.toString();
            TextUtil.releaseStringBuffer(sb);
          }
        }
      }

      // Remove the endless repeat marker
      if (SyncSettings.addRepeatEndlessly) {
        int rruleIndex = vcal.indexOf("RRULE:");
        if (rruleIndex != -1) { 
          // The search runs over the whole text, not only after the RRULE, and removes only the
          // first match.
          int countIdx = vcal.indexOf(" #0");
          if (countIdx != -1) {
            StringBuffer sb = TextUtil.borrowStringBuffer();
            sb.append(vcal.substring(0, countIdx));
            // Drops the first " #0", undoing the marker added in serializeItem.
            sb.append(vcal.substring(countIdx + " #0".length()));
            vcal = sb.toString();
            TextUtil.releaseStringBuffer(sb);
          }
        }
      }
      
      try {
        // Parse errors are swallowed, so one bad vCalendar does not stop the remaining ones from
        // being read.
        rec.parse(vcal);
      } catch (Throwable e) {
        // ignored
      }
    }
    
    return rec;
  }

  public final String itemKey(PIMItem item) {
    // Returns the SUMMARY text, or "Unknown" when the item is null or has no summary; pushItem
    // uses this as the default luid.
    if (item == null) return "Unknown";
    String key = getFirstString(item, Event.SUMMARY);
    return (key != null) ? key : "Unknown";
  }

  public final void removeItem(PIMList list, PIMItem item) throws PIMException {
    ((EventList)list).removeEvent((Event)item);
  }

  /**
   * Produces the vCalendar text for a local event and applies the SyncSettings rewrites in order.
   * On a SyncException it falls back as described below. The result stays null only when the first
   * serialization and every fallback fail.
   */
  public final String serializeItem(PIMItem item) {
    Event event =(Event)item;
    if (serialFormat == null) serialFormat = getSerialFormat(PIM.EVENT_LIST);

    // Check whether the repeat rule has neither COUNT nor END
    boolean repeatsEndlessly = false;
    try {
      RepeatRule rule = event.getRepeat();
      if (rule != null) {
        // A rule counts as endless only when both the COUNT read and the END read throw. count
        // stays -1 and until becomes -1 only through those exceptions, so a rule with a real value
        // for either is not marked.
        int count = -1;
        long until = 0;
        
        try {
          count = rule.getInt(RepeatRule.COUNT);
        } catch (Exception nothing) {
          // ignored
        }
        
        try {
          until = rule.getDate(RepeatRule.END);
        } catch (Throwable tr) {
          until = -1;
        }
        
        if (until == -1 && count == -1) {
          repeatsEndlessly = true;
        } 
      }
    } catch (Exception e) {
      // A failure reading the repeat rule clears it on the event itself, not just for this output.
      event.setRepeat(null);
    }
    
    String serializedStr = null;   
    try {
      serializedStr = EventRecord.serialize(event, serialFormat);

      // A doubled version value is collapsed, e.g. "VERSION:1.0:1.0" becomes "VERSION:1.0".
      int verIdx = serializedStr.indexOf("VERSION:1.0:1.0");
      if (verIdx != -1) {
        serializedStr = 
            serializedStr.substring(0, verIdx + "VERSION:1.0".length())
            + serializedStr.substring(verIdx + "VERSION:1.0:1.0".length());
      }
      
      // Mark the event as repeating endlessly if it doesn't have UNTIL/COUNT
      if (SyncSettings.addRepeatEndlessly && repeatsEndlessly) {
        // Inserting before the CRLF appends " #0" to the end of the last property line, which
        // createRecord strips when it sees an RRULE.
        int endIdx = serializedStr.indexOf("\r\nEND:VEVENT");
        if (endIdx != -1) {
          StringBuffer sb = TextUtil.borrowStringBuffer();
          sb.append(serializedStr.substring(0, endIdx));
          sb.append(" #0");
          sb.append(serializedStr.substring(endIdx));
          serializedStr = sb.toString();
          TextUtil.releaseStringBuffer(sb);
        }
      }
      
      // Turn a bare "1" RRULE into a yearly rule
      if (SyncSettings.fixYearlyRepeatRule) {
        int rruleIdx = serializedStr.indexOf("RRULE");
        if (rruleIdx != -1) {
          int ruleEnd = rruleIdx + "RRULE".length();
          // Compares the three characters that follow the one character after "RRULE". For
          // "RRULE:1\r\n" they are "1\r\n", and the text becomes "RRULE:YD1 #0\r\n".
          int i = ruleEnd + "1\r\n".length();
          String freq = serializedStr.substring(ruleEnd + 1, i + 1);
          if (freq.equals("1\r\n")) {
            StringBuffer sb = TextUtil.borrowStringBuffer();
            sb.append(serializedStr.substring(0, ruleEnd + 1));
            sb.append("YD");
            sb.append(serializedStr.substring(ruleEnd + 1, i - 1));
            sb.append(" #0");
            sb.append(serializedStr.substring(i - 1));
            serializedStr = sb.toString();
            TextUtil.releaseStringBuffer(sb);
          }
        }
      }

      // Set location field
      if (SyncSettings.addSummaryToEvent) {
        // Add location to meeting
        if (serializedStr.indexOf("CATEGORIES:MEETING") != -1) {
          // Applies only to events in the MEETING category with a non-blank location; the LOCATION
          // line is placed before the first END:VEVENT.
          String locStr = getFirstString(event, Event.LOCATION);
          
          if (TextUtil.isNotBlank(locStr)) {
            int endLoc = serializedStr.indexOf("END:VEVENT");
            if (endLoc != -1) {
              StringBuffer sb = TextUtil.borrowStringBuffer();
              sb.append(serializedStr.substring(0, endLoc));
              sb.append("LOCATION:");
              sb.append(locStr);
              sb.append("\r\n");
              sb.append(serializedStr.substring(endLoc));
              serializedStr = sb.toString();
              TextUtil.releaseStringBuffer(sb);
            }
          }
        }
        
        // Rewrite phone call summary
        if (serializedStr.indexOf("CATEGORIES:PHONE CALL") != -1) {
          // For phone calls, the first SUMMARY line is cut out and rebuilt as the note text, a
          // space and the summary, followed by a NOTE line. E.g. note "Call back" and summary
          // "Dentist" give "SUMMARY;CHARSET=UTF-8:Call back Dentist" and "NOTE;CHARSET=UTF-8:Call
          // back".
          String displayName = getFirstString(event, Event.SUMMARY);
          String text = getFirstString(event, Event.NOTE);

          if (displayName != null) {
            // Remove the existing SUMMARY field
            int sumIdx = serializedStr.indexOf("SUMMARY");
            if (sumIdx != -1) {
              int sumEndIdx = serializedStr.indexOf('\n', sumIdx);
              if (sumEndIdx != -1) {
                StringBuffer sb = TextUtil.borrowStringBuffer();
                sb.append(serializedStr.substring(0, sumIdx));
                sb.append(serializedStr.substring(sumEndIdx + 1));
                serializedStr = sb.toString();
                TextUtil.releaseStringBuffer(sb);
              }
            }
            
            // Create and insert SUMMARY
            int vcalend = serializedStr.indexOf("END:VEVENT");
            if (vcalend != -1) {
              StringBuffer sb = TextUtil.borrowStringBuffer();
              sb.append(serializedStr.substring(0, vcalend));
              sb.append("SUMMARY;CHARSET=UTF-8:");
              if (text != null) {
                sb.append(text);
                sb.append(' ');
              }
              sb.append(displayName);
              sb.append("\r\n");
              if (text != null) {
                sb.append("NOTE;CHARSET=UTF-8:");
                sb.append(text);
                sb.append("\r\n");
              }
              sb.append(serializedStr.substring(vcalend));
              serializedStr = sb.toString();
              
              try {
                // Round-trips through UTF-8 to drop a single trailing zero byte when one is
                // present.
                byte[] data = serializedStr.getBytes("UTF-8");
                if (data.length > 0 && data[data.length - 1] == 0) {
                  serializedStr = new String(data, 0, data.length - 1, "UTF-8");
                }
              } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
              }
              TextUtil.releaseStringBuffer(sb);
            }
          }
        }
      }
    } catch (SyncException se) {
      // Retry without the repeat rule
      // The rule is taken off only for this attempt and set back afterwards.
      RepeatRule rule = event.getRepeat();
      // First fallback: serialize with the repeat rule cleared, then restore the rule. If that
      // also fails, the fields and the rule are copied into a fresh event from the same list,
      // which is serialized up to twice before the error is recorded.
      try {
        // Remove the repeat rule and recreate the vcalendar
        event.setRepeat(null);
        serializedStr = EventRecord.serialize(event, serialFormat);
        // Add the repeat rule back
        event.setRepeat(rule);
      } catch (SyncException se2) {
        // Copy the fields into a new event and try again
        event.setRepeat(rule);
        Event newEvent = ((EventList)event.getPIMList()).createEvent();
        copyFields(event, newEvent, true, null);
        newEvent.setRepeat(rule);
        
        try {
          serializedStr = EventRecord.serialize(newEvent, serialFormat);
        } catch (SyncException se3) {
          try {
            serializedStr = EventRecord.serialize(newEvent, serialFormat);
          } catch (SyncException se4) {
            recordThrowable(se4);
          }
        }
      }
    }

    return serializedStr;
  }

  /**
   * Imports the record's PIM item into the device list and keeps the imported event on the record
   * so later steps can reach it.
   */
  public final PIMItem createItem(PIMList list, SyncItem record) {
    // Create the item
    Event item = ((EventList)list).importEvent((Event) getPimItem(record));
    ((EventRecord)record).item = item;
    return item;
  }

  public final boolean applyPhoto(PIMItem item, SyncItem rec) throws java.io.IOException {
    return false;
  }

  public final boolean fillEmptyAddress(PIMItem incoming, PIMItem target) {
    return false;
  }

  public final boolean isItemChanged(SyncItem rec, PIMItem item) {
    // Ignores both arguments; whether an event counts as changed depends only on the reimport
    // setting.
    return SyncSettings.isReimportEvents();
  }

  public final boolean isSyncedField(int id) {
    // REVISION, UID and NOTE are kept out of field syncing; revision and UID are read separately
    // by revisionOf and uidOf.
    return (id != Event.REVISION && id != Event.UID && id != Event.NOTE);
  }

  public final long revisionOf(PIMList list, PIMItem item, long def) {
    // Falls back to def when the list lacks the field or the item has no value for it; uidOf does
    // the same.
    return list.isSupportedField(Event.REVISION) && item.countValues(Event.REVISION) > 0
        ? item.getDate(Event.REVISION, 0) : def;
  }

  public final String uidOf(PIMList list, PIMItem item, String def) {
    return list.isSupportedField(Event.UID) && item.countValues(Event.UID) > 0
        ? item.getString(Event.UID, 0) : def;
  }

  public final boolean isSingleList() {
    return true;
  }

  /**
   * Writes one local event to the sync stream. It returns 1 when an element was written and 0 when
   * the time window skips the event.
   */
  public final int pushItem(PIMItem item, boolean fastsync)
      throws java.io.IOException {
    // With no past bound the lower limit is 0; with no future bound the upper limit is -1. E.g. a
    // 1-day past window at time T gives a lower limit of T minus 86,400,000 ms.
    long lowerWindow = (pastWindowMillis == -1) ? 0 : System.currentTimeMillis() - pastWindowMillis;
    long upperWindow = (futureWindowMillis == -1) ? -1 : System.currentTimeMillis() + futureWindowMillis;
    
    Event event = (Event) item;
    EventList list = (EventList)item.getPIMList();
    
    // Resolve the item's UID
    String key = itemKey(item);
    String luid = uidOf(list, item, key);
    
    boolean push = true;
    String serializedStr = serializeItem(event);
        
    long end = 0;
    try {
      // An unsupported END field yields lowerWindow itself, which never counts as too old. An
      // event without an END value gives -1 and is always kept past this check.
      end = readDateField(Event.END, list, item, lowerWindow);
    } catch (Throwable tr) {
      end = -1;
    }
    
    // Only push if endtime is greater than the lower window
    if (end != -1 && end < lowerWindow) {
      // An event that ended before the lower limit is kept only in two cases. With a repeat rule,
      // the rule must still produce a date from its end up to the lower limit plus searchSpan.
      // With no rule, its text must contain both RRULE and RDATE.
      RepeatRule rule = event.getRepeat();
      if (rule != null) {
        // Skip the event if it has no occurrence within the search range
        final long searchSpan = 5785344000L;
        Enumeration dates = rule.dates(end, end, lowerWindow + searchSpan);
        try {
          // An exception from the enumeration leaves push true, so the event is sent.
          if (!dates.hasMoreElements()) push = false;
        } catch (Exception e) {
          // ignored
        }
        
        // Check if evaluation can be skipped
        if (!push) {
          return 0;
        }
      } else {
        // Keep only events that have both RRULE and RDATE
        boolean keep = false;
        if (serializedStr != null && serializedStr.indexOf("RRULE") != -1 &&
            serializedStr.indexOf("RDATE") != -1) {
          keep = true;
        }
        
        if (!keep) {
          return 0;
        }
      }
    }
    
    // Check if start is over the upper window
    long start = readDateField(Event.START, list, item, upperWindow);
    if (upperWindow >= 0 && start > upperWindow) {
      return 0;
    }

    // Write start of event
    writeElement(tag);
    
    // A null serialization still writes the opening and closing tag with no content.
    if (serializedStr != null) {
      itemKey(event);
      
      String crc = null;
      // The sync-side list name comes from listIndexByName, keyed by the device list name.
      String listname = (String) listIndexByName.get(list.getName());
      writeEntry("listname", listname);

      writeEntry("luid", luid);
      
      // Falls back to syncTimestamp when the event has no revision date.
      writeLongEntry("revision", revisionOf(list, item, syncTimestamp));
      if (fastsync) {
        // In fast sync, only a hash of list name, luid and vCalendar goes out instead of the body.
        crc = Integer.toString(cachedHash(listname, luid, serializedStr));
        writeEntry("crc", crc);
      } else {
        String encoded = null;
        // Without the record store the vCalendar is XML-escaped and written raw; with it, the
        // unescaped text goes through writeEncodedText.
        if (!SyncSettings.isRecordStoreEnabled()) {
          encoded = escapeXml(serializedStr);
        } else {
          encoded = serializedStr;
        }
      
        writeElement("vcal");
        if (SyncSettings.isRecordStoreEnabled()) {
          writeEncodedText(encoded);
        } else {
          writeEncodedRawText(encoded);
        }
        endElement("vcal");
      }
    }

    // Write end of event
    endElement(tag);
    
    return 1;
  }

  /**
   * Returns the field's first date, -1 when the field is supported but empty, and def when the
   * list does not support it.
   */
  private static long readDateField(int field, PIMList list, PIMItem item, long def) {
    if (list.isSupportedField(field)) {
      return (item.countValues(field) > 0) ? item.getDate(field, 0) : -1;
    }
    
    return def;
  }
}
