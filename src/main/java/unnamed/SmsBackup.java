/*
 * Backs up text messages from the phone's inbox and outbox folders to a sync server, and parses a
 * server message list into a text log. requestAnchor reads a YJ-TimeStamp anchor from the server,
 * closes that connection, then calls backupSince with the value. backupSince counts the newer text
 * messages, writes them one by one through backupMessage into a pooled byte buffer via the
 * inherited writer, and posts the buffer in chunks with total, offset and count headers. The
 * public fields hold the values of the message being written and are overwritten as backupMessage
 * runs.
 */
package unnamed;

import com.motorola.smsaccess.SMSFolder;
import com.motorola.smsaccess.SMSMessage;
import com.evrozo.client.SyncAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class SmsBackup
extends AbstractSyncSession
implements BackupHandler  {
	/**
	 * Collects the text that createRecord and appendLog add to it.
	 */
	private String log = "";
	
    public String messageType="";
    public String folderName="";
    public String fromAddress="";
    public String toAddress="";
    public String timestamp="";
    public String body="";
    public int[] messageIds=null;
    /**
     * Raw zone offset in milliseconds, read once at construction; backupMessage adds it to a
     * message time to get the local time of day.
     */
    public long timeOffset=TimeZone.getDefault().getRawOffset();
    public boolean daylightSaving=TimeZone.getDefault().useDaylightTime();

    public SmsBackup() {
          super(0, "message-list", "message", "Messages", null);
    }
    public final void setSyncAgent(SyncAgent agent) {
          this.agent=agent;
    }

	public final void applyBatch(Vector items,String listName,String luid)
    throws SyncException {
    }

	public final void applyRecord(SyncItem item,boolean force)
    throws SyncException {
    }

	public final void writeItem(Object item)
    throws IOException {
    }

	public final void writeDeletedItem(Object item)
	throws IOException {
    }

	public final void finishSync()
    throws SyncException {
    }

	public final void storeRecord(SyncItem item)
    throws SyncException {
    }

	/**
	 * Returns false at the first inbox or outbox folder that holds any message, of any type.
	 * Returns true when both are empty, and also when listing folders throws SecurityException or
	 * IOException, because those are only printed and control falls through to the final return.
	 */
	public final boolean hasNoMessages() {
		try {
			SMSFolder[] folders=SMSFolder.getFolders();
			int cnt=folders.length;
			int total=0;
            for (int folder=0; folder<cnt; folder++) {
            
            	String folderName=folders[folder].getName();
            	
            	if (folderName.equals(SyncSettings.inboxDir) || 
            	    folderName.equals(SyncSettings.outboxDir)) 
               { 
            	  total=total+folders[folder].getList().length;
                  if (total>0)
                	  return false;
            	}
           }
		}
		catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return true;
	}
	
    /**
     * Parses the YJ-TimeStamp response header as a long, passing 0L as the parser's fallback. The
     * finally closes the connection whether or not parsing succeeds. A SyncException passes
     * through unchanged, and any other Throwable becomes a SyncException with the anchor error
     * text.
     */
    public final static long readTimestamp(SyncHttpClient client) throws SyncException {
        long timestamp=0;
        try {
      	  timestamp=StringUtil.parseLongOr(client.getHeader("YJ-TimeStamp"), 0L);
        } //try
        catch (SyncException e) {
             throw e;
        }
        catch (Throwable e) {
              throw new SyncException(UserMessages.anchorError, e);
        }
        finally {
              client.closeConnection();
        }
        return timestamp;
    }

    /**
     * Fetches the anchor with YJ-Command set to GetMsgsAnchor, then backs up messages newer than
     * it. Failures from either step are caught here and not rethrown, so the caller gets no sign
     * of them.
     */
    public final void requestAnchor()  {
       SyncHttpClient client=null;
       try {
     	   client=new SyncHttpClient();
     	   
    	   client.fetch( SyncSettings.getServerUrl(), "GetMsgsAnchor", "YJ-Command", false);
    	   // readTimestamp has already closed this connection before backupSince opens its own
    	   // client.
    	   long timestamp=readTimestamp(client);
    	   backupSince(timestamp);
       }
       catch (SyncException se) { if (client != null) { client.closeConnection(); } }
       catch (Throwable ex) { if (client != null) { client.closeConnection(); } }
       finally {
      	 if (client != null) { client.closeConnection(); }
       }
    }
	
    private void appendLog(String folder,String time,String to,String from,String body) {
    	log=log.concat("\n"+" Folder: "+folder+" Time: "+time+" To: "+to+" From: "+from+" Body: "+body);       
    }
	/**
	 * Sends every inbox and outbox message of type 1 whose time is strictly after since, in two
	 * passes. The first pass counts them so every chunk can report the total, and the second
	 * serializes and sends them. When the count is zero nothing is sent, and the finally still
	 * closes the client and releases the buffer.
	 */
	public final void backupSince(long since)
    throws SyncException {
        SMSFolder[] folders=null;
        int folder=0;
        int messageCnt=0; 
		SyncHttpClient client=null;
		int chunkCount=0;
		int chunkSize=0;
		int totalSize=0;
		int chunkOffset=0;
		ByteArrayOutputStream byteBuffer=null;
		boolean started=false;
		int msgTotal=0;
		
		
        try {

        	checkAbort();

        	// The chunk limit comes from settings when the record store is enabled, and is 30240
        	// bytes otherwise.
        	long maxFileSize= (SyncSettings.isRecordStoreEnabled()) 
    	    ? SyncSettings.getFileChunkSize() 
    	    : 30240;
        	
        	client=new SyncHttpClient();
      	  	// The buffer is borrowed from a shared pool and must be given back with
      	  	// releaseByteStream. writer.begin must be called on every new buffer before anything
      	  	// is written into it.
      	  	byteBuffer=StringUtil.borrowByteStream();
      	  	writer.begin(byteBuffer, "UTF-8");

        	folders=SMSFolder.getFolders();
        	int cnt=folders.length;
        	checkAbort();
        	
        	/* Determine total number to report to the server */
        	for (folder=0; folder<cnt; folder++) {
        	  String name=folders[folder].getName();
        	  if (name.equals(SyncSettings.inboxDir) || name.equals(SyncSettings.outboxDir)) { 
        		  int[] list = folders[folder].getList();
                  for (int messageIndex=0, x=list.length; messageIndex<x; 
                       messageIndex++) {
                	  // This count uses the same type and time tests as the send loop, so
                	  // YJ-TotalSize matches the number of messages sent.
                	  SMSMessage message=new SMSMessage(folders[folder].getMessage(list[messageIndex]));
      				  if (message.getTimestamp().getTime()>since) {
      					if (message.getType()==1) {
                            messageCnt++;
      					}
      				  } 
                 }
        	  }
            }//for

        	if (messageCnt==0)
        		return;

        	checkAbort();
        	
        	int messageBytesSize=0;
        	/* Now write the messages to the server */          			
        	for (folder=0; folder<cnt; folder++) {
        		folderName=folders[folder].getName();
        		if (folderName.equals(SyncSettings.inboxDir) || folderName.equals(SyncSettings.outboxDir)) { 
        			messageIds = folders[folder].getList();
        			for (int messageIndex=0, x=messageIds.length; messageIndex<x; 
        			messageIndex++) {
        				checkAbort();
        				SMSMessage message=new SMSMessage(folders[folder].getMessage(messageIds[messageIndex]));
        				if (message.getTimestamp().getTime()>since) {
        					if (message.getType()==1) {
        						// The size estimate is the body's byte count in the platform
        						// default charset, and the check below adds a fixed 150 to it.
        						// Only type 1 reaches this line, so the estimate is zero only for
        						// a null body.
        						messageBytesSize=(message.getType()==1 && message.getBodyText() != null) 
        						? message.getBodyText().getBytes().length 
        								: 0;

        						// started marks an open chunk. A header is written for the first
        						// message of each chunk, and the flush clears started so the next
        						// accepted message opens a new chunk with a new header.
        						if (!started) {
        							// write header for data
        							started=true;
        							writeHeader(null, byteBuffer,
        									recordType, System.currentTimeMillis());
        						} //if
        						
        						// A message joins the chunk while the sum stays below maxFileSize,
        						// or alone in an empty chunk. For example, with a limit of 30240, a
        						// chunkSize of 30000 and 100 body bytes, the total of 30250 forces a flush.
        						if (chunkCount == 0 || chunkSize + messageBytesSize + 150 < maxFileSize) { 
        							logWarning(UserMessages.backupProgress);
        							
									// backupMessage writes the element into byteBuffer through the
									// writer. chunkSize is then read from the buffer's real size,
									// not from the estimate.
									backupMessage(messageIds[messageIndex],folders[folder],since);
									chunkCount++;
									msgTotal++;
									chunkSize=byteBuffer.size();
        						} else if (started) {
        							// chunk is full: send it and handle this message again in the next one
        							messageIndex--;
            						started=false;
            						
            						// write footer for data
            						writeFooter(null, recordType);
            						
            						// Gives the position of this chunk's first message among all
            						// messages sent. With 25 written so far and 10 in this chunk,
            						// the offset is 15.
            						chunkOffset=msgTotal - chunkCount;
            						totalSize=messageCnt;
            						
            						// send a block of backup data to the server
            						byte[] data=byteBuffer.toByteArray();
            						// Every chunk carries the command, the first-pass total, this
            						// chunk's offset and its message count (not bytes) under
            						// YJ-ChunkSize.
            						client.putHeader("YJ-Command", "BackupMsgsDelta");
            						client.putLongHeader("YJ-TotalSize", totalSize);
            						client.putLongHeader("YJ-ChunkOffset", chunkOffset);
            						client.putLongHeader("YJ-ChunkSize", chunkCount);
            						client.sendData("BackupMsgsDelta","Messages",data);
            						client.checkResponse(false, null);
            						// chunkCount is back at zero, so the message revisited after
            						// the index steps back is accepted even if its body alone
            						// exceeds the limit, and the loop cannot stall on it.
            						chunkCount=0;
            						chunkSize=0;
                					StringUtil.releaseByteStream(byteBuffer);
        							byteBuffer=StringUtil.borrowByteStream();
        				      	  	writer.begin(byteBuffer, "UTF-8");
                 				}               			        				
        					} 
        				} 
        			}                 			
        		}
        	}//for
        	
        	// Sends the last, partly filled chunk with the same offset rule: 25 sent with 5 in
        	// this chunk gives 20.
        	if (started) {
				// write footer for data
				writeFooter(null, recordType);
				
				chunkOffset= msgTotal - chunkCount;
				totalSize=messageCnt;
				
				// send a block of backup data to the server
				byte[] data=byteBuffer.toByteArray();
				client.putHeader("YJ-Command", "BackupMsgsDelta");
				client.putLongHeader("YJ-TotalSize", totalSize);
				client.putLongHeader("YJ-ChunkOffset", chunkOffset);
				client.putLongHeader("YJ-ChunkSize", chunkCount);
				client.sendData("BackupMsgsDelta","Messages",data);
				client.checkResponse(false, null);
				StringUtil.releaseByteStream(byteBuffer);
				byteBuffer=StringUtil.borrowByteStream();
			  	writer.begin(byteBuffer, "UTF-8");
			}				
		              
        } catch (EventListException ele) {
            // EventListException is rethrown as it is; the other failures below are wrapped in
            // SyncException with a user message.
            throw ele;
        } catch (SecurityException se) {
           throw new SyncException(StringUtil.format(UserMessages.accessError, "Access Exception"), se);
        } catch (IllegalArgumentException iae) {
          throw new SyncException(StringUtil.format(UserMessages.messageError, "Illegal argument"), iae);
        } catch (IOException ioe) {
            throw new SyncException(StringUtil.format(UserMessages.messageError, "IOException"), ioe);
        }
        catch (Throwable th) {
      	    throw new SyncException(UserMessages.recordErrors[recordKind], th);
        }
        finally {
             if (client != null) {
                 client.closeConnection();
             }
             if (byteBuffer != null) {
                 StringUtil.releaseByteStream(byteBuffer);
             }
        }
    }
	
    /**
     * Writes one message element into the current buffer, or nothing if the message is older than
     * since. Values go into the public fields first and are then written as type, folder, from or
     * to, timestamp and body.
     */
    public final void backupMessage(int msgId,SMSFolder folder, long since)throws SyncException {
        try {

              SMSMessage message=new SMSMessage(folder.getMessage(msgId));
              timestamp=String.valueOf(message.getTimestamp().getTime());
              
              // the zone's offset in effect at the message's time, daylight saving hour included
              Calendar local=Calendar.getInstance();
              local.setTime(message.getTimestamp());
              // The arguments are era 1, the local date from the Calendar, and the time of day,
              // which is the UTC time plus the raw offset, modulo one day. A message at 23:30 UTC
              // with a raw offset of 3600000 gives 1800000, half an hour past midnight.
              long offset=TimeZone.getDefault().getOffset(1, local.get(Calendar.YEAR),
                      local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                      local.get(Calendar.DAY_OF_WEEK), (int)((Long.parseLong(timestamp)+timeOffset)%86400000));
          	  // The check compares the message's own time, as the caller does, while the written
          	  // timestamp adds the offset. With a raw offset of 3600000 in daylight time, the offset
          	  // is 7200000, so a message at T is kept if T >= since and is written as T + 7200000.
          	  if (Long.parseLong(timestamp)<since) {
          	        return;	  
          	  } 
          	  else {
                  timestamp=String.valueOf(Long.parseLong(timestamp)+offset);  
          	  }
              
              folderName=folder.getName();
              
              // body is replaced only for type 1, so for other types the field keeps its earlier
              // value.
              if (message.getType()==1) {
              	this.body= message.getBodyText();
              }
              if (folderName.equals(SyncSettings.inboxDir)) {
              	  // A sender is recorded for inbox messages and a recipient for outbox messages.
              	  this.fromAddress=message.getFromAddress().toString();
              }
              if (folderName.equals(SyncSettings.outboxDir)) {
                  this.toAddress=message.getToAddress().toString();
              }
              
              messageType=( (message.getType()==1)? "text" : "mms");
             
              writeElement(this.tag);
              writeEntry("type", messageType);
              writeEntry("folder", folderName);
              if (folderName.equals(SyncSettings.inboxDir)) {
                  writeEntry("from", fromAddress);
              }
              if (folderName.equals(SyncSettings.outboxDir)) {
                  writeEntry("to", toAddress);
              }
              writeEntry("timestamp", timestamp);
              // Body text is written only for type 1 with a non-empty body. When the body is empty
              // or null, a type 3 message gets an empty text entry and other types get none.
              if (this.body != null && !this.body.equals("") && this.body.length()>0) {
                  if ((message.getType()==1)) {
                    writeEncodedText(body);
              }
              }
              else {
                if (message.getType()==3)
                    writeEncodedText("");
              }              
             endElement(this.tag);

        }
              catch (SecurityException se) {
            		throw new SyncException(StringUtil.format(UserMessages.accessError, "Access Exception"), se);
              }
              catch (IllegalArgumentException iae) {
            		throw new SyncException(StringUtil.format(UserMessages.messageError, "Illegal argument"), iae);
              }
              catch (IOException ioe) {
            		throw new SyncException(StringUtil.format(UserMessages.messageError, "IOException"), ioe);
              }
              catch (Throwable th) {
            		throw new SyncException(StringUtil.format(UserMessages.messageError, "General error"), th);
              }  
    }
        
	/**
	 * Moves the parser through the message-list element, and for each message tag reads the
	 * folder, from or to, timestamp and body into the log. Folder "0" is read with a from
	 * attribute, and any other folder with a to attribute. Returns null once advanceTo returns
	 * false.
	 */
	public final SyncItem createRecord()
	throws SyncProtocolException, IOException, SyncException {

		while (advanceTo(parser, "message-list")) {
			if (isTag(parser, "message")) {
				log+="\n Stage 7 ";
				getAttribute("text");
				String folder=getAttribute("folder");
				String from="";
				String to="";
				if (folder.equals("0")) {
					from= getAttribute("from");
				}
				else {
					to = getAttribute("to");
				}
				String time = getAttribute("timestamp"); 
				String body = readText(parser, this.tag);
				log+="\n Total: "+0L+" Total count: "+0L+" Chunksize: "+0L+" ChunkOffset: "+0L;
   			    appendLog(folder,time,to,from,body); 
   			    log+="\n Stage 8 ";
			}
		}
		return null;
	}
}
