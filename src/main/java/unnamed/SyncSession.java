/*
 * Keeps a device's session with a sync server over HTTP and SMS. It identifies the device until an
 * account name and secret are stored, negotiates a session by answering a server challenge,
 * fetches and stores settings, posts action and result reports, and runs a worker loop that starts
 * a sync for each queued message. Both identify paths end by waiting on this object until
 * applyServerParams or applyKeyParam sets keyReceived and wakes it. The SMS path first waits on a
 * private lock that its sending thread notifies. The request flags are read and cleared after
 * server dialogs are handled.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements Runnable so that startWorker can run the queued-message loop on a background thread.
 */
public final class SyncSession implements Runnable {

	/**
	 * Receives notices, errors, exit calls and sync starts, and is passed to every dialog read.
	 */
	public SyncAgent syncAgent;

	// internal state
	public boolean keyReceived = false;
	/**
	 * Checked and cleared in startNegotiation after a dialog is handled; when set, it leads to
	 * another identify round and a settings fetch instead of the requested command.
	 */
	private boolean settingsRequested; // settings will be retrieved during negotiation
	/**
	 * Checked only after the first negotiation response; when set, startNegotiation reports the
	 * session completed and returns false.
	 */
	private boolean completionRequested; // session will be completed during negotiation
	/**
	 * Read by attemptIdentify, awaitSmsIdentify and startNegotiation; each reader clears it before
	 * ending, so one request ends one operation.
	 */
	private boolean endRequested = false; // indicates the session should end
	/**
	 * Also the monitor the worker waits on and that enqueueMessage and stopWorker wake.
	 */
	private final Vector pendingMessages = new Vector(); // queued messages for the worker loop
	/**
	 * Set only by stopWorker(true) and cleared by startWorker.
	 */
	private boolean stopped = false; // indicates whether the worker loop is stopped
	private Thread worker; // the latest worker loop; one that a resume outran ends when it sees another
	// for authentication SMS
	private String deviceId;
	/**
	 * These three fields and deviceId are copied by sendIdentifySms before its thread starts and
	 * are read from that thread to build the SMS text.
	 */
	private String userAgent;
	private String appInfo;
	private String smsAddress;
	/**
	 * awaitSmsIdentify holds this monitor while starting the send thread and waiting; the thread
	 * notifies it on success and on every failure.
	 */
	private Object lock = new Object();
	/**
	 * Non-security error from the SMS send thread; reset to null before each send.
	 */
	private Throwable failure = null;
	/**
	 * SecurityException from the SMS send; awaitSmsIdentify rethrows it without retrying.
	 */
	private SecurityException securityFailure = null;
	// error storage
	public String lastError = null;

	/**
	 * No worker starts here; startWorker must be called for queued messages to be processed.
	 */
	public SyncSession(SyncAgent agent) {
		syncAgent = agent;
	}

	// ---------------------------------------------------------------------------------
	// methods
	// ---------------------------------------------------------------------------------

	public final void requestSettings() {
		// Only sets a flag; the effect happens when startNegotiation next checks it after handling
		// a server response.
		settingsRequested = true;
	}

	public final void requestCompletion() {
		completionRequested = true;
	}

	/**
	 * A request made while nothing reads the flag stays set until the next identify or negotiation
	 * reads it.
	 */
	public final void requestEnd() {
		endRequested = true;
	}

	// ---------------------------------------------------------------------------------
	// operations
	// ---------------------------------------------------------------------------------

	public final synchronized void syncWithRetries(boolean secondaryChance) throws IOException, SyncException, Throwable {
		// identify the device until an account name and a secret are known

		int retry = -1;
		// A device that already has both an account name and a secret skips the loop and only
		// saves settings.
		boolean identified = SyncSettings.getSyncAccountName() != null && SyncSettings.getSecret() != null;

		// retry starts at -1 and is incremented first, so attempts are numbered from 0; with a
		// maximum of 3 the loop runs attempts 0, 1, 2 and 3 before the condition fails.
		while (retry < SyncSettings.getMaxIdentifyRetries() && !identified) {
			try {
				retry++;

				// if client was preloaded, identify via SMS
				if (SyncSettings.preloadedClient && !secondaryChance) {
					// Preloaded clients identify by SMS; passing secondaryChance as true forces
					// the HTTP identify path.
					awaitSmsIdentify(retry);
				} else {
					attemptIdentify(retry);
				}

			} catch (SyncException e) {
				// retry after a timeout, give up on the fourth attempt
				if (e.getMessage() != null && e.getMessage().equals(Messages.identifyTimeout)) {
					// retry counts from 0, so a timeout on attempt 3 is rethrown; timeouts on
					// other attempts start the next attempt at once.
					if (retry == 3) {
						throw e;
					}
					// else try immediately
				} else {
					// Any other SyncException ends identification right away, without saving
					// settings.
					throw e;
				}
			}

			// Re-checked after each attempt, because the account and secret may arrive through
			// response headers or through applyServerParams.
			identified = SyncSettings.getSyncAccountName() != null && SyncSettings.getSecret() != null;
		}

		// persist the settings
		SyncSettings.saveSettings();
	}

	/**
	 * Identifies over HTTP. It posts an identify request and handles any dialog in the body, then
	 * copies the user, account, device id and key from the response headers into settings. If no
	 * key is known by then, it waits on this object for the configured timeout.
	 */
	private final void attemptIdentify(int retry) throws IOException, SyncException, SecurityException, Throwable {
		// clear the session
		SyncHttpClient.clearSession();
		SyncHttpClient.setLanguage(SyncSettings.getLanguage());

		try {
			// wait 0.05 sec before attempting to send
			ThreadUtil.sleep(50L);
			// indicate not logged in
			keyReceived = false;

			SyncHttpClient identifyClient = new SyncHttpClient();

			// send the SMSC id when the platform exposes it
			String smscId;
			// The SMSC property is optional, so the header is sent only when the platform reports
			// it.
			if ((smscId = System.getProperty("wireless.messaging.sms.smsc")) != null) {
				identifyClient.putHeader("YJ-SmscID", smscId);
			}
			// Tells the server which attempt this is, 0 for the first.
			identifyClient.putLongHeader("YJ-IdentifyDeviceRetryNumber", retry);

			// A nonblank stored password selects the PC variant of the operation.
			identifyClient.fetch(
								SyncSettings.getServerUrl(), 
								TextUtil.isNotBlank(SyncSettings.getPassword())
									? "IdentifyPCDevice"
									: "IdentifyDevice",
								null, 
								true);

			InputStreamReader responseStream = new InputStreamReader(identifyClient.openInputStream(), "UTF-8");
			TagReader responseData = new TagReader();
			responseData.setInput(responseStream);

			// When this stays null, readParam reads values from the HTTP headers instead of the
			// table, and the body is checked for the YJSync root before its dialog is read.
			Hashtable headerList = null;
			try {
				// A failed header read repeats the same request once on a fresh fetch; a second
				// failure propagates.
				headerList = SyncHttpClient.readHeaders(responseData);
			} catch (SyncException e) {
				identifyClient.closeConnection();

				identifyClient.fetch(
									SyncSettings.getServerUrl(), 
									TextUtil.isNotBlank(SyncSettings.getPassword())
										? "IdentifyPCDevice"
										: "IdentifyDevice",
									null, 
									true);

				responseStream = new InputStreamReader(identifyClient.openInputStream(), "UTF-8");
				responseData = new TagReader();
				responseData.setInput(responseStream);
				headerList = SyncHttpClient.readHeaders(responseData);
			}

			// Only a true result leads to reading the body dialog; the header reads below happen
			// in both cases.
			if (identifyClient.checkResponse(false, headerList)) {
				try {
					// Without a header block the code checks for and enters the YJSync root itself
					// before handing the reader to the dialog handler.
					if (headerList == null) {
						responseData.require(XmlPullParser.START_TAG, null, "YJSync");
						responseData.enter();
					}
					handleResponse(responseData);
				} catch (SyncProtocolException p) {
					// Protocol errors inside the dialog are wrapped so that callers see a
					// SyncException.
					throw new SyncException("", p);
				}
				// check for termination request
				if (endRequested) {
					// Cleared before throwing, so a later identify is not ended by the same
					// request.
					endRequested = false;
					throw new SyncException(Messages.sessionEnded);
				}
			}

			// Read straight from the HTTP headers, not from headerList; a value here changes the
			// wait used further down.
			String timeoutStr = identifyClient.getHeader("YJ-IdentificationCirTimeout");
			if (timeoutStr != null) {
				SyncSettings.setTimeout(timeoutStr);
			}

			// readParam uses headerList when it exists; otherwise it reads the HTTP header.
			String headerData = readParam(identifyClient, headerList, "YJ-UserID");
			if (TextUtil.isNotBlank(headerData)) {
				SyncSettings.setUserId(headerData);
			}
			headerData = readParam(identifyClient, headerList, "YJ-UKey");
			if (TextUtil.isNotBlank(headerData)) {
				SyncSettings.setSyncAccountName(headerData);
			}
			headerData = readParam(identifyClient, headerList, "YJ-DeviceID");
			if (TextUtil.isNotBlank(headerData)) {
				SyncSettings.setDeviceId(headerData);
			}
			// save settings, ukey and did
			SyncSettings.saveSettings();

			// A key in the response marks it received and reinitializes the client with no cookie
			// or session id.
			headerData = readParam(identifyClient, headerList, "YJ-Key");
			if (TextUtil.isNotBlank(headerData)) {
				keyReceived = true;
				SyncSettings.setSecret(headerData);

				SyncHttpClient.init(null, null);
			}

			identifyClient.closeConnection();
			// Runs even when no key came back, so cookie and session id are reset once the
			// identify connection is closed.
			SyncHttpClient.init(null, null);

			// A secret already in settings also counts as received, whether it came from this
			// response or was set earlier, so no wait is needed.
			if (TextUtil.isNotBlank(SyncSettings.getSecret())) {
				keyReceived = true;
			}

			// The wait below ends early when applyServerParams or applyKeyParam calls wakeUp on
			// this object.
			if (!keyReceived) {
				// wait until result obtained
				syncAgent.showNotice(Messages.awaitingIdentification);
				// sleep until some time
				ThreadUtil.waitOn(this, SyncSettings.getTimeout());
				// After the wait only keyReceived decides; a wake-up without a key still throws
				// the timeout error that syncWithRetries treats as retryable.
				if (!keyReceived) {
					throw new SyncException(Messages.identifyTimeout); // time limit exceeded
				}
			}
			// Reset so that the next identify starts from false.
			keyReceived = false;

		} catch (SyncProtocolException e) {
			// Catches protocol errors from the header reads and the root check, which are wrapped
			// the same way.
			e.printStackTrace();
			throw new SyncException("", e);
		}

	}

	/**
	 * Identifies by SMS. It asks the server for the number to text, raises the stored sync state,
	 * sends the device identity from a background thread, and waits on lock until that thread
	 * finishes. It then waits on this object for the key, as attemptIdentify does. A send failure
	 * reruns the whole method until the sync state reaches the retry limit.
	 */
	private final void awaitSmsIdentify(int retry) throws IOException, SyncException, SecurityException, Throwable {
		// clear the session
		SyncHttpClient.clearSession();
		SyncHttpClient.setLanguage(SyncSettings.getLanguage());

		// indicate not logged in
		keyReceived = false;

		// Each SMS attempt, reruns included, adds one to the stored state; for example, a state of
		// 1 sends a retry number of 2 and is then stored as 2.
		int nextSyncState = SyncSettings.getSyncState() + 1;

		String smsAddress = fetchServerAccount(retry, nextSyncState);
		// Stored only once fetchServerAccount returns, so an exception there leaves the state
		// unchanged.
		SyncSettings.setSyncState(nextSyncState);

		// check for termination request
		if (endRequested || smsAddress == null) {
			System.out.println("end session");
			endRequested = false;
			throw new SyncException(Messages.sessionEnded);
		}

		String deviceData = SyncSettings.getDeviceIdentity();

		// Cleared so that results of an earlier send do not carry into this one.
		failure = null;
		securityFailure = null;

		// The send thread is started while this monitor is held and notifies under the same
		// monitor, so its notifyAll cannot run before wait has released the lock.
		synchronized (lock) {

			try {
				sendIdentifySms(deviceData, smsAddress);
				lock.wait();
				
			} catch (InterruptedException ie) {
				// Interruption ends the attempt without an error; syncWithRetries then re-checks
				// the settings and loops.
				ie.printStackTrace();
				syncAgent.logError(ie);
				return;
			}
		}

		if (!keyReceived) {
			// A failure below the retry limit reruns the method, which fetches a new address and
			// raises the sync state by one; once the state reaches the limit, the failure is
			// thrown.
			if (failure != null) { // check for error
				if (nextSyncState >= SyncSettings.getMaxIdentifyRetries()) {
					throw failure;
				} else { // quietly recover
					awaitSmsIdentify(retry);
					return;
				}
			}
			// check for security exception
			if (securityFailure != null) {
				// A security failure is thrown whatever the sync state, so a denied send is never
				// retried.
				throw securityFailure;
			}
			// wait until result obtained
			syncAgent.showNotice(Messages.awaitingIdentification);
			// sleep until some time
			ThreadUtil.waitOn(this, SyncSettings.getTimeout());
			// Same retryable timeout as the HTTP path.
			if (!keyReceived) {
				throw new SyncException(Messages.identifyTimeout); // time limit exceeded
			}
		}
		keyReceived = false;
	}

	/**
	 * Parses an identify reply: it drops everything up to and including the first space, splits
	 * the rest on ';' into key:value pairs, stores the nonblank values, then reinitializes the
	 * client and wakes the identify wait. For example, "IdentifyDevice UK:a;K:b" stores account a
	 * and secret b and sets keyReceived. Without a space, indexOf gives -1, so the whole payload
	 * is parsed.
	 */
	public final void applyServerParams(String payload) throws SyncException {

		// deserialize the information
		// sample input text message: IdentifyDevice UK:<ukey>;K:<key>
		String message = payload.substring(payload.indexOf(" ") + 1);
		String[] keyValues = TextUtil.split(message, ';');

		for (int i = 0; i < keyValues.length; i++) {
			String[] pair = TextUtil.split(keyValues[i], ':');

			// check if valid pair
			if (pair.length != 2) {
				continue;
			}

			// Unknown keys are ignored; a UID value sets keyReceived just as K does, even when no
			// secret comes with it.
			if (pair[0].equals("UK")) {
				String syncAccountName = pair[1];
				if (TextUtil.isNotBlank(syncAccountName)) {
					SyncSettings.setSyncAccountName(syncAccountName);
				}
			} else if (pair[0].equals("DID")) {
				String did = pair[1];
				if (TextUtil.isNotBlank(did)) {
					SyncSettings.setDeviceId(did);
				}
			} else if (pair[0].equals("K")) {
				String key = pair[1];
				if (TextUtil.isNotBlank(key)) {
					keyReceived = true;
					SyncSettings.setSecret(key);
				}
			} else if (pair[0].equals("UID")) {
				String userId = pair[1];
				if (TextUtil.isNotBlank(userId)) {
					keyReceived = true;
					SyncSettings.setUserId(userId);
				}
			}
		}

		// The wake happens even when no pair matched; the waiter then re-checks keyReceived.
		SyncHttpClient.init(null, null);
		ThreadUtil.wakeUp(this);
	}

	/**
	 * Stores the key as given, without a blank check, marks it received and wakes the identify
	 * wait.
	 */
	public final void applyKeyParam(String key) throws SyncException {
		keyReceived = true;
		SyncSettings.setSecret(key);

		SyncHttpClient.init(null, null);
		ThreadUtil.wakeUp(this);

	}

	/**
	 * Negotiates a session in two requests. The first returns the session id, cookie, redirects
	 * and a challenge, and possibly a dialog to run. The second sends a base64 digest of the
	 * challenge and secret and may return another dialog. Returns true when the session is ready,
	 * and false when an end, settings or completion request used it up. Recurses to renegotiate
	 * after settings change.
	 */
	public final boolean startNegotiation(
								MIDlet mainApp, 
								boolean fastSync, 
								String initiator, 
								String command, 
								String syncTag
								) throws SecurityException, SyncException, IOException, Throwable {

		SyncHttpClient negotiationClient = null;

		try {
			SyncHttpClient.clearSession();
			// Reset before each negotiation, so a server override set from YJ-Redirect applies
			// until the next negotiation.
			SyncSettings.resetServerUrl();

			syncAgent.showNotice(Messages.negotiating);
			SyncHttpClient.setLanguage(SyncSettings.getLanguage());

			// put headers
			negotiationClient = new SyncHttpClient();
			// Carries the requested command, such as RetrieveSettings in the recursive call below.
			negotiationClient.putHeader("YJ-Operation", command);
			if (syncTag != null) {
				negotiationClient.putHeader("YJ-ConfigVersion", syncTag);
			}

			negotiationClient.fetch(
								SyncSettings.getServerUrl(), 
								TextUtil.isNotBlank(SyncSettings.getPassword())
									? "StartPCNegotiation"
									: "StartNegotiation", 
								null, 
								true);

			InputStreamReader responseStream = new InputStreamReader(negotiationClient.openInputStream(), "UTF-8");
			TagReader responseData = new TagReader();
			responseData.setInput(responseStream);
			Hashtable headers = null;
			try {
				headers = SyncHttpClient.readHeaders(responseData);
			} catch (SyncException se) {
				negotiationClient.closeConnection();

				// The repeated request carries the same headers and operation as the first.
				negotiationClient.putHeader("YJ-Operation", command);
				if (syncTag != null) {
					negotiationClient.putHeader("YJ-ConfigVersion", syncTag);
				}

				negotiationClient.fetch(
									SyncSettings.getServerUrl(), 
									TextUtil.isNotBlank(SyncSettings.getPassword())
										? "StartPCNegotiation"
										: "StartNegotiation", 
									null, 
									true);

				responseStream = new InputStreamReader(negotiationClient.openInputStream(), "UTF-8");
				responseData = new TagReader();
				responseData.setInput(responseStream);
				headers = SyncHttpClient.readHeaders(responseData);
			}

			// Both values come from the first response; a missing or unparsable
			// YJ-RetrieveSettings counts as false.
			boolean successful = negotiationClient.checkResponse(false, headers);
			String retrieveSettings = readParamRequired(negotiationClient, headers, "YJ-RetrieveSettings", false);
			boolean shouldRetrieveSettings = TextUtil.parseBooleanOr(retrieveSettings, false);

			if (successful) {
				// Both branches enter the root; only the case without a header block checks the
				// tag first.
				if (headers == null) {
					responseData.require(XmlPullParser.START_TAG, null, "YJSync");
					responseData.enter();
				} else {
					responseData.enter();
				}

				// process actions whose tags are between <YJSync> tags
				handleResponse(responseData);

				// check for termination
				if (endRequested) {
					System.out.println("endSession");
					endRequested = false;
					// False tells the caller the session ended during negotiation.
					return false;
				}
				// check for settings request
				if (settingsRequested) {
					// re-sync, then negotiate a settings retrieval
					settingsRequested = false;
					// Identifies again, which is skipped when the account and secret are both set,
					// reloads settings and renegotiates with RetrieveSettings as the command. It
					// fetches settings if that negotiation succeeds; the original command is not
					// carried out.
					syncWithRetries(false);
					SyncSettings.initSettings(mainApp, true);
					if (startNegotiation(mainApp, fastSync, initiator, "RetrieveSettings", syncTag)) {
						retrieveSettings();
					}
					syncAgent.handleBack();
					return false;
				}

				// check for completion request
				if (completionRequested) {
					completionRequested = false;
					// Reports completion with no error text and returns false.
					sendSessionCompleted((String)null);
					syncAgent.handleBack();
					return false;
				}
			}

			// The finally below closes whichever client the block ends with, because the second
			// client replaces the first after the challenge.
			try {
				// get the session identifier header
				String id = readParamRequired(negotiationClient, headers, 
									   "YJ-SessionID", false);

				// get the session cookie
				String cookie = readParamRequired(negotiationClient, headers, 
									   "Set-Cookie", false);

				// Stored for the clients that follow; both values may be null because neither
				// header is required.
				SyncHttpClient.init(cookie, id);

				// switch server if redirect specified
				String redirectServer = readParam(negotiationClient, headers, "YJ-Redirect");
				// Only a nonblank URL that differs from the current one overrides it; the TCP
				// redirect is compared against the same URL but stored separately.
				if (TextUtil.isNotBlank(redirectServer)) {
					if (!TextUtil.equalsNullSafe(redirectServer, SyncSettings.getServerUrl())) {
						SyncSettings.overrideServerUrl(redirectServer);
					}
				}
				redirectServer = readParam(negotiationClient, headers, "YJ-Redirect-TCP");
				if (TextUtil.isNotBlank(redirectServer)) {
					if (!TextUtil.equalsNullSafe(redirectServer, SyncSettings.getServerUrl())) {
						SyncSettings.setTcpServerUrl(redirectServer);
					}
				}

				// answer the challenge with a digest of challenge and secret
				String challenge = readParamRequired(negotiationClient, headers, "YJ-Challenge", true);
				// The digest runs over the bytes of the challenge followed by the secret in the
				// platform default charset; for example, "abc" and "s" digest the bytes of "abcs".
				// A blank challenge has already thrown missingHeader.
				challenge = TextUtil.encodeBase64(new Digester((challenge + SyncSettings.getSecret()).getBytes()).digest());

				// close connection
				negotiationClient.closeConnection();

				// on same session, contact server and finish negotiation
				syncAgent.showNotice(Messages.negotiating);
				// A new client for the second request, sent on the session set by init above.
				negotiationClient = new SyncHttpClient();
				negotiationClient.putHeader("YJ-Challenge", challenge);
				negotiationClient.putHeader("YJ-Initiator", initiator);
				negotiationClient.putHeader("YJ-Operation", command);

				negotiationClient.fetch(SyncSettings.getServerUrl(), "CompleteNegotiation", null, false);

				// Headers of this response are read from HTTP only. Quotas are stored even when
				// the response is not successful, and a missing or unparsable traffic or storage
				// value becomes -1.
				successful = negotiationClient.checkResponse(false, null);

				// once negotiation is completed
				long[] quotas = {
								TextUtil.parseIntOr(readParamRequired(negotiationClient, null, 
																	  "YJ-Traffic", 
																	  false), -1),
								TextUtil.parseIntOr(readParamRequired(negotiationClient, null, 
																	  "YJ-Storage", 
																	  false), -1)
				};
				// set the quotas
				SyncSettings.setQuotas(quotas);

				if (successful) {
					// process data
					InputStream responseBody = negotiationClient.openInputStream();
					// handleStream requires the body to start with the YJSync root.
					handleStream(responseBody);

					// check for settings request
					if (settingsRequested) {
						// retrieve settings if requested and re-sync if necessary
						settingsRequested = false;
						syncWithRetries(false);
						// A settings request made in the second dialog identifies again and
						// renegotiates with the same command, returning that result.
						return startNegotiation(mainApp, fastSync, initiator, command, syncTag);
					} else if (endRequested) {
						// check for negotiation termination
						endRequested = false;
						return false;
					}
				}
			} finally {
				negotiationClient.closeConnection();
			}
			// check for settings
			if (shouldRetrieveSettings) {
				// On a server settings request, this fetches the settings and reports the session
				// completed. It then renegotiates with the returned config version as
				// YJ-ConfigVersion and returns that result.
				negotiationClient.closeConnection();

				String configVersion = retrieveSettings();

				sendSessionCompleted((String)null);

				return startNegotiation(mainApp, fastSync, initiator, command, configVersion);
			}
		} finally {
			// Runs on every exit, including exceptions, for the client in use at that point.
			if (negotiationClient != null) {
				negotiationClient.closeConnection();
				negotiationClient = null;
			}
		}
		// Reached only when negotiation completed without an end, settings or completion request
		// taking over.
		return true;
	}

	/**
	 * Does nothing when the record store is disabled; otherwise resumes transfers and then reports
	 * completion. A null message sends no error headers.
	 */
	public static void sendSessionCompleted(String message) throws SyncException, Throwable {
		if(! SyncSettings.isRecordStoreEnabled()) {
			return;
		}

		AbstractSyncSession.resumeTransfers();

		SyncHttpClient sessionCompleteClient = new SyncHttpClient();

		// put headers
		if (message != null) {
			try {
				// A message containing the cancelled text is reported at level 0 with fixed text;
				// any other message is reported at level 1 with its own text, base64-encoded from
				// UTF-8.
				if (message != null && message.indexOf(Messages.cancelled) != -1) {
					sessionCompleteClient.putHeader("YJ-ErrorMessage",
							TextUtil.encodeBase64("Cancelled".getBytes("UTF-8")));
					sessionCompleteClient.putHeader("YJ-ErrorLevel", "0");
				} else {
					sessionCompleteClient.putHeader("YJ-ErrorLevel", "1");

					String error_message_base64 = TextUtil.encodeBase64(
							message.getBytes("UTF-8"));

					sessionCompleteClient.putHeader("YJ-ErrorMessage",
							error_message_base64);
				}
			} catch (UnsupportedEncodingException u) {
				// If encoding fails, the report is still sent with whatever headers were put
				// before the failure.
				u = null;
			}
		}

		// The response is not checked; the connection is closed right after the fetch.
		sessionCompleteClient.fetch(
								SyncSettings.getServerUrl(), 
								"SessionCompleted", 
								null,
								false);

		sessionCompleteClient.closeConnection();
	}

	// reads a header, failing when it is required but blank
	private static String readParamRequired(SyncHttpClient client, 
										Hashtable headers, 
										String headerName, 
										boolean required) throws SyncException {
		// Blank counts as missing only when required; otherwise a null or blank value is returned
		// as it is.
		String val = readParam(client, headers, headerName);
		if (!TextUtil.isNotBlank(val) && required) {
			throw new SyncException(Messages.missingHeader, new IllegalArgumentException(headerName));
		}
		return val;
	}

	/**
	 * A header table from the body takes precedence, and a name missing from it gives null with no
	 * HTTP fallback; without a table, a SyncException from getHeader also yields null.
	 */
	private static String readParam(SyncHttpClient client, Hashtable headers, String headerName) {
		String val = null;
		if (headers != null) {
			val = (String)headers.get(headerName);
		} else {
			try {
				val = client.getHeader(headerName);
			} catch (SyncException e) {
				return null;
			}
		}
		return val;
	}

	/*
	 * Retrieves the configuration and setting lists from the server and applies
	 * them. Returns the configuration version sent by the server.
	 */
	public final synchronized String retrieveSettings() throws SyncException {
		// May be returned as null when the response has no YJ-ConfigVersion header.
		String configVersion;
		SyncHttpClient settingsClient = new SyncHttpClient();
		try {
			settingsClient.fetch(SyncSettings.getServerUrl(), "RetrieveSettings", 
					"Settings", false);

			// Stored as the sync tag only when present.
			if ((configVersion = readParamRequired(settingsClient, null, "YJ-ConfigVersion", false)) != null) {
				SyncSettings.setSyncTag(configVersion);
			}

			// get configuration, simply overwrite table values
			InputStreamReader responseStream = new InputStreamReader(settingsClient.openInputStream(), "UTF-8");

			// proceed with parsing and go to root element
			TagReader responseData = new TagReader();
			responseData.setInput(responseStream);

			// move forward to the config list
			AbstractSyncSession.seekTag(responseData, "config-list");

			// If the seek did not stop at config-list, the body must be at the end of YJSync,
			// meaning no lists came, and the version is returned with nothing applied; any other
			// position throws and is reported as retrieveSettingsFailed.
			try {
				responseData.require(XmlPullParser.START_TAG, null, "config-list");
			} catch (SyncProtocolException pe) {
				responseData.require(XmlPullParser.END_TAG, null, "YJSync");
				return configVersion;
			}

			Hashtable configTable = new Hashtable();

			// build configuration table from tags
			while (AbstractSyncSession.advanceTo(responseData, "config-list")) {
				String configName = responseData.getAttributeValue(null, "name");
				String configValue = responseData.getAttributeValue(null, "value");

				// store configuration value in table
				if (configName != null && configValue != null) {
					// Entries without a name or a value are skipped; a repeated name keeps its
					// last value.
					configTable.put(configName, configValue);
				}
				// move from start to end tag
				responseData.nextTag();                        
			}

			// Config is stored and reloaded before the settings list is read, so it stays applied
			// even if the settings part fails.
			SyncSettings.storeConfigAndReload(configTable, syncAgent);

			{
			// apply setting values
			Hashtable settingsTable = new Hashtable();

			AbstractSyncSession.seekTag(responseData, "setting-list");

			// A missing setting-list throws here, and the error is reported as
			// retrieveSettingsFailed.
			responseData.require(XmlPullParser.START_TAG, null, "setting-list");
			// build settings table from tags
			while (AbstractSyncSession.advanceTo(responseData, "setting-list")) 
				{
					String settingName = responseData.getAttributeValue(null, "name");
					String settingValue = responseData.getAttributeValue(null, "value");

					// store configuration value in table
					if (settingName != null && settingValue != null) {
						settingsTable.put(settingName, settingValue);
					}
					// move from start to end tag
					responseData.nextTag();                        
				}

			SyncSettings.applySettingsTable(settingsTable);
			}
			return configVersion;
		} catch (IOException io) {
			// These catches wrap every failure, including a SyncException thrown inside, into
			// retrieveSettingsFailed with the cause attached.
			throw new SyncException(Messages.retrieveSettingsFailed, io);
		} catch (Throwable e) {
			throw new SyncException(Messages.retrieveSettingsFailed, e);
		} finally {
			// The connection is closed on every exit.
			settingsClient.closeConnection();
		}
	}

	/**
	 * Sends the current settings table as a setting-list of name/value elements, then applies the
	 * same table locally; the table is applied only if the send returned without an exception.
	 */
	public static void storeSettings() throws SyncException {
		Hashtable table = SyncSettings.buildSettingsTable();
		SyncHttpClient storeClient = new SyncHttpClient();
		try {
			// build text to send
			ByteArrayOutputStream settingsText = TextUtil.borrowByteStream();
			XmlWriter settingsXml = new XmlWriter();
			settingsXml.setOutput(settingsText, "UTF-8");
			AbstractSyncSession.writeHeader(settingsXml, settingsText, "setting-list", System.currentTimeMillis());

			for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				String value = (String) table.get(key);

				// Element order follows the Hashtable enumeration, not any fixed order.
				settingsXml.startTag((String)null, "setting")
				.attribute(null, "name", key)
				.attribute(null, "value", value)
				.endTag(null, "setting");
			}
			AbstractSyncSession.writeFooter(settingsXml, "setting-list");

			storeClient.putLongHeader("YJ-ChunkSize", 0L);
			storeClient.sendData("StoreSettings", "Settings", 
					settingsText.toByteArray());

			TextUtil.releaseByteStream(settingsText);

			storeClient.closeConnection();

			SyncSettings.applySettingsTable(table);

		} catch (SyncException ie) {
			// Both catches wrap the cause into storeSettingsFailed.
			throw new SyncException(Messages.storeSettingsFailed, ie);
		} catch (Throwable iw) {
			throw new SyncException(Messages.storeSettingsFailed, iw);
		} finally {
			storeClient.closeConnection();
		}
	}

	/**
	 * The reader must already be inside the YJSync root element.
	 */
	private void handleResponse(TagReader parser) 
	throws java.io.UnsupportedEncodingException, SyncProtocolException, java.io.IOException, SyncException {

		AbstractSyncSession.readDialog(parser, syncAgent);

	}

	/**
	 * Reads a raw UTF-8 body: it moves to the first tag, requires the YJSync root, enters it and
	 * reads the dialog.
	 */
	private void handleStream(InputStream responseStream) throws java.io.UnsupportedEncodingException, SyncProtocolException, java.io.IOException, SyncException
	{
		InputStreamReader r = new InputStreamReader(responseStream, "UTF-8");

		TagReader responseData = new TagReader();
		responseData.setInput(r);

		// move to the first tag
		responseData.nextTag();

		// the body must start with the <YJSync> tag
		responseData.require(XmlPullParser.START_TAG, null, "YJSync");
		responseData.enter();
		AbstractSyncSession.readDialog(responseData, syncAgent);

	}

	/**
	 * Builds a gd-action document with the opcode from column 4 of the action row, one parameter
	 * element per entry and an optional stop element, then posts it on a background thread. lock
	 * is woken when the send ends, whether it succeeded or not, and the app exits afterward if
	 * termCond is set. If building fails, the wake and exit happen right away.
	 */
	public final void sendAction(final Object lock, ActionData actionData, int actionType, boolean stopReception, final boolean termCond) 
	{
		try 
		{
			// open the generic tag
			XmlWriter responseData = new XmlWriter();
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			responseData.setOutput(responseStream, "UTF-8");

			AbstractSyncSession.writeHeader(responseData, responseStream, "gd-action", System.currentTimeMillis());

			// write opcode
			responseData.attribute(null, "opcode", actionData.getCell(actionType, 4));

			// write the data parameters, if any
			Hashtable data = actionData.getParameters(actionType);
			// Parameters come out in Hashtable enumeration order, not insertion order.
			for (Enumeration dataKeys = data.keys(); dataKeys.hasMoreElements();) 
			{
				String key = (String) dataKeys.nextElement();
				String value = (String) data.get(key);
				responseData.startTag((String) null, "parameter").attribute(null, "name", key).attribute(null, "value", value).endTag(null, 
					"parameter");
			}

			if (stopReception) 
			{
				responseData.startTag((String) null, "stop").endTag(null, "stop");
			}

			AbstractSyncSession.writeFooter(responseData, "gd-action");

			// factor out transmission as it could take a while
			final byte[] byteResponse = responseStream.toByteArray();

			// The method returns before the send happens.
			ThreadUtil.runInBackground(new Runnable() 
			{
				public String operation = "Action";
				public byte[] payload = byteResponse;
				public boolean exitFlag = termCond;
				public Object lockRef = lock;

				public final void run() 
				{

					try 
					{
						SyncHttpClient actionSendClient = new SyncHttpClient();
						actionSendClient.sendData("GDOperation", operation, payload);

						// A failed response is only logged by the catch below.
						actionSendClient.checkResponse(false, null);
						actionSendClient.closeConnection();

					}
					catch (Throwable ie) 
					{
						syncAgent.logError(ie);
					} 
					finally 
					{
						// The wake always happens, so a caller waiting on lock is released even
						// after a failed send.
						ThreadUtil.wakeUp(lockRef);
						if (exitFlag) 
						{
							syncAgent.exitApp();
						}
					}
				}
			});
		} 
		catch (Throwable ie) 
		{
			// The send never started, so this path does the wake and the exit itself.
			ThreadUtil.wakeUp(lock);
			syncAgent.logError(ie);
			// the background send exits once it is done; exit here only when it never started
			if (termCond) 
			{
				syncAgent.exitApp();
			}
		}

	}
	
	/**
	 * Builds the same action document with a single "input" parameter holding uid, sends it on the
	 * caller's thread and returns the YJ-ExpectCir header. A SyncException is stored in lastError
	 * and rethrown; other errors are logged and null is returned. With termCond set, the app exits
	 * on every path, including the rethrow.
	 */
	public final String sendActionSync(
						Object lock, 
						ActionData actionData, 
						int actionType, 
						String uid, 
						boolean termCond) throws SyncException {
		
		String expectCir = null;
		
		try {
			// open the generic tag
			XmlWriter responseData = new XmlWriter();
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			responseData.setOutput(responseStream, "UTF-8");

			AbstractSyncSession.writeHeader(responseData, responseStream, "gd-action", System.currentTimeMillis());

			// write opcode
			responseData.attribute(null, "opcode", actionData.getCell(actionType, 4));

			// writes uid param
			responseData.startTag((String) null, "parameter")
				.attribute(null, "name", "input")
				.attribute(null, "value", uid)
				.endTag(null, "parameter");

			// write end tags
			AbstractSyncSession.writeFooter(responseData, "gd-action");

			// factor out transmission as it could take a while
			final byte[] byteResponse = responseStream.toByteArray();
			
			// start the transmission
			SyncHttpClient actionSendClient = new SyncHttpClient();
			actionSendClient.sendData("GDOperation", "Action", byteResponse);
			actionSendClient.checkResponse(false, null);
			expectCir = readParamRequired(actionSendClient, null, "YJ-ExpectCir", false);
			
			// lock is woken before the connection closes.
			ThreadUtil.wakeUp(lock);
			actionSendClient.closeConnection();
			
		} catch (SyncException e) {
			lastError = e.getMessage();
			ThreadUtil.wakeUp(lock);
			throw e;
		} catch (Throwable ie) {
			ThreadUtil.wakeUp(lock);
			syncAgent.logError(ie);
		} finally {
			// if it is operating in local mode, exit the app
			if(termCond) {
				syncAgent.exitApp();
			}
		}
		
		// Null when the header is absent or when an error other than SyncException was logged.
		return expectCir;
	}

	/**
	 * Writes the code from column 1 and, when column 5 parses as true, a result element. For
	 * example, actionType 0 writes "yes" and any other type writes "no"; a missing or unparsable
	 * column 5 writes no result element. It is sent in the background in the same way as
	 * sendAction.
	 */
	public final void sendResult(final Object lock, ActionData actionData, int actionType, boolean stopReception, final boolean termCond) {
		boolean written = TextUtil.parseBooleanOr(actionData.getCell(actionType, 5), false);
		try {
			// open the generic tag
			XmlWriter responseData = new XmlWriter();
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			responseData.setOutput(responseStream, "UTF-8");

			AbstractSyncSession.writeHeader(responseData, responseStream, "gd-result", System.currentTimeMillis());

			// write the error code
			responseData.attribute(null, "code", actionData.getCell(actionType, 1));

			// write the written parameter and stop
			if (written) {
				responseData.startTag((String)null, "result")
				.text(actionType == 0 ? "yes" : "no")
				.endTag(null, "result");
			}

			if (stopReception) {
				responseData.startTag((String)null, "stop").endTag(null, "stop");
			}

			AbstractSyncSession.writeFooter(responseData, "gd-result");

			// factor out transmission as it could take a while
			final byte[] byteResponse = responseStream.toByteArray();

			ThreadUtil.runInBackground(new Runnable() {
				public String operation = "Result";
				public byte[] payload = byteResponse;
				public boolean exitFlag = termCond;
				public Object lockRef = lock;
				public final void run() {
					try {
						SyncHttpClient resultSendClient = new SyncHttpClient();
						resultSendClient.sendData("GDOperation", operation, payload);

						resultSendClient.checkResponse(false, null);
						resultSendClient.closeConnection();
					} catch (Throwable ie) {
						syncAgent.logError(ie);
					} finally {
						ThreadUtil.wakeUp(lockRef);
						// if it is operating in local mode, exit the app
						if(exitFlag) {
							syncAgent.exitApp();
						}
					}
				}
			});

		} catch (Throwable ie) {
			ThreadUtil.wakeUp(lock);
			syncAgent.logError(ie);
			// if it is operating in local mode, exit the app; the background send exits once it is done
			if(termCond) {
				syncAgent.exitApp();
			}
		}
	}

	/**
	 * Rejects a blank address before any thread starts, then copies the device id (null becomes
	 * ""), user agent, client version and address into fields. A new thread builds the identify
	 * text, sends it as a text SMS and notifies lock on every exit.
	 */
	private void sendIdentifySms(String device, String smsAddress) throws SyncException {

		if (!TextUtil.isNotBlank(smsAddress)) {
			throw new SyncException(Messages.smsIdentifyFailed);
		}
		deviceId = (device != null) ? device : "";
		userAgent = SyncSettings.getUserAgent();
		appInfo = SyncSettings.getClientVersion();
		this.smsAddress = smsAddress;

		// start background thread

		(new Thread(new Runnable() {
			public StringBuffer text = new StringBuffer();
			public final void run() {
				try {
					// The connection opened from this URL is closed in the inner finally.
					String url = "sms://" + getSmsAddress(SyncSession.this);

					MessageConnection    connection = (MessageConnection)Connector.open(url);

					try {

						TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);

						// construct the message string
						text.append("IdentifyDevice");
						text.append(" ");

						// Later parts start with ';', so a missing DID gives text beginning
						// "IdentifyDevice ;UA:".
						if (TextUtil.isNotBlank(deviceId)) {
							text.append("DID:");
							text.append(deviceId);
						}
						if (TextUtil.isNotBlank(userAgent)) {
							text.append(";UA:");
							// keep only the part after the last semicolon
							int semicolonLoc = userAgent.lastIndexOf(';');
							// A user agent of "X;Y;Z" sends "Z"; without a semicolon, lastIndexOf
							// gives -1 and the whole string is sent.
							String ua = userAgent.substring(semicolonLoc + 1);
							text.append(ua);
						}
						if (TextUtil.isNotBlank(appInfo)) {
							text.append(";A:");
							text.append(appInfo);
						}

						message.setPayloadText(text.toString());
						connection.send(message);

					} finally {
						connection.close();
					}

				} catch (IOException ie) {
					// An IO failure is recorded as failure, which can be retried; a security
					// failure is recorded separately; anything else is recorded as failure. Each
					// case then notifies.
					ie.printStackTrace();
					syncAgent.logError(ie);
					setFailure(SyncSession.this, ie);
					synchronized (getLock(SyncSession.this))
					{
						getLock(SyncSession.this).notifyAll();
					}
					return;
				} catch (SecurityException se) {
					setSecurityFailure(SyncSession.this, se);
					synchronized (getLock(SyncSession.this))
					{
						getLock(SyncSession.this).notifyAll();
					}
					return;
				} catch (Throwable t) {
					setFailure(SyncSession.this, t);
					synchronized (getLock(SyncSession.this))
					{
						getLock(SyncSession.this).notifyAll();
					}
					return;
				}
				// Notifies after a successful send, with both failure fields left null.
				synchronized (getLock(SyncSession.this))
				{
					getLock(SyncSession.this).notifyAll();
				}
			}
		})).start();

		// Returns at once; the SMS is sent on the new thread.
		return;
	}

	/**
	 * Asks the server for an account number to text, repeating the request once if the header read
	 * fails. When checkResponse is true the body dialog is handled and null is returned; otherwise
	 * the YJ-MSISDN header is returned and may be null.
	 */
	private String fetchServerAccount(int retry, int syncState) throws SyncException, Throwable {
		String smsAddress = null;
		SyncHttpClient retrieveServerAccountClient = null;

		try {
			retrieveServerAccountClient = new SyncHttpClient();

			// send the SMSC id when the platform exposes it
			String smscId;
			if ((smscId = System.getProperty("wireless.messaging.sms.smsc")) != null) {
				retrieveServerAccountClient.putHeader("YJ-SmscID", smscId);
			}
			// send the attempt counters
			retrieveServerAccountClient.putLongHeader("YJ-RetryNumber", syncState);
			retrieveServerAccountClient.putLongHeader("YJ-IdentifyDeviceRetryNumber", retry);

			retrieveServerAccountClient.fetch(
							SyncSettings.getServerUrl(), 
							"RetrieveServerAccount", 
							"YJ-Command", 
							false);

			InputStreamReader responseStream = new InputStreamReader(retrieveServerAccountClient.openInputStream(), "UTF-8");
			TagReader responseData = new TagReader();
			responseData.setInput(responseStream);

			Hashtable headerList = null;
			try {
				headerList = SyncHttpClient.readHeaders(responseData);
			} catch (SyncException se) {
				retrieveServerAccountClient.closeConnection();

				retrieveServerAccountClient.fetch(
						SyncSettings.getServerUrl(), 
						"RetrieveServerAccount", 
						"YJ-Command", 
						false);

				responseStream = new InputStreamReader(retrieveServerAccountClient.openInputStream(), "UTF-8");
				responseData = new TagReader();
				responseData.setInput(responseStream);
				headerList = SyncHttpClient.readHeaders(responseData);
			}

			if (retrieveServerAccountClient.checkResponse(false, headerList)) {
				try {
					if(headerList == null) {
						responseData.require(XmlPullParser.START_TAG, null, "YJSync");
						responseData.enter();
					}
					handleResponse(responseData);
				} catch (SyncProtocolException p) {
					throw new SyncException("", p);
				} catch (UnsupportedEncodingException u) {
					u.printStackTrace();
					throw new SyncException("", u);
				} catch (IOException e) {
					e.printStackTrace();
					throw new SyncException(Messages.smsIdentifyFailed, e);
				}
			} else {
				// Read only when checkResponse is false.
				smsAddress = readParamRequired(retrieveServerAccountClient, headerList, "YJ-MSISDN", false);
			}
		} catch (SyncProtocolException p) {
			p.printStackTrace();
			throw new SyncException("", p);
		} catch (UnsupportedEncodingException u) {
			u.printStackTrace();
			throw new SyncException("", u);
		} finally {
			if (retrieveServerAccountClient != null) {
				retrieveServerAccountClient.closeConnection();
				retrieveServerAccountClient = null;
			}
		}
		return smsAddress;
	}

	/**
	 * Appends to the end of the queue and wakes the worker through the queue's monitor.
	 */
	public final void enqueueMessage(String smsMessage) {
		pendingMessages.addElement(smsMessage);
		ThreadUtil.wakeUp(pendingMessages);
	}
	/**
	 * Takes the oldest message and starts a sync for it, removing it only after startSyncAfterWait
	 * returns, so pendingCount includes a message while its start is running. If the start throws,
	 * the error is logged and the message stays, so the next pass tries it again.
	 */
	public final void run() {
		// Overwritten on each run, so a loop from an earlier run exits on its next check.
		worker = Thread.currentThread();
		while (!stopped && worker == Thread.currentThread()) {
			if (pendingMessages.size() > 0) {
				try {
					String message = (String) pendingMessages.firstElement();
					syncAgent.startSyncAfterWait(message);
					pendingMessages.removeElementAt(0); // counted by pendingCount until it starts
				} catch (Throwable t) {
					syncAgent.logError(t);
				}
			}
			synchronized (pendingMessages) { // an enqueue cannot slip in between the check and the wait
				if (pendingMessages.size() == 0) {
					ThreadUtil.waitOn(pendingMessages, -1L);
				}
			}
		}
	}

	// runs the worker loop in the background
	public final void startWorker() {
		// Clears stopped before starting; a loop already running exits once the new one records
		// itself as the worker.
		stopped = false;
		ThreadUtil.runInBackground(this);
	}

	/**
	 * Suspends transfers on every call. Only force stops and wakes the loop. Returns true when
	 * messages are still queued.
	 */
	public final boolean stopWorker(boolean force) {
		AbstractSyncSession.suspendTransfers();
		if (force) 
		{
			stopped = true;
			ThreadUtil.wakeUp(pendingMessages);
		}
		if (pendingMessages.size() > 0) 
		{
			return true;
		}
		return false;
	}

	/**
	 * Includes a message whose sync start is still running.
	 */
	public final int pendingCount() {
		return pendingMessages.size();
	}

	/**
	 * The SMS send thread uses getSmsAddress, getLock and the two failure setters.
	 */
	public static String getSmsAddress(SyncSession smsSession) {
		return smsSession.smsAddress;
	}

	public static String getDeviceId(SyncSession smsSession) {
		return smsSession.deviceId;
	}

	public static String getUserAgent(SyncSession smsSession) {
		return smsSession.userAgent;
	}

	public static String getAppInfo(SyncSession smsSession) {
		return smsSession.appInfo;
	}

	public static void setFailure(SyncSession smsSession, Throwable t) {
		smsSession.failure = t;
	}

	/**
	 * The monitor shared by awaitSmsIdentify and the SMS send thread.
	 */
	public static Object getLock(SyncSession smsSession) {
		return smsSession.lock;
	}

	public static void setSecurityFailure(SyncSession smsSession, SecurityException se) {
		smsSession.securityFailure = se;
	}
}
