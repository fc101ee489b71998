package com.evrozo.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Server dialogs (protocol.md §5): a gd in a reply shows a form; each button's handler runs and answers GDOperation. */
public class DialogTest {
	static String answers() throws Exception {
		return Harness.read(new File(Harness.serverData, "dialog-answers.log"));
	}

	/** A dialog with a yes button of action type yes and, if no is given, a no button (both with send-result). */
	static String gd(String code, String yes, String no) {
		return "<gd code=\"" + code + "\"><message>Dialog=20" + code + "</message><title>T</title><yes><label>Yes</label><action type=\""
			+ yes + "\"/><send-result>true</send-result></yes>"
			+ (no == null ? "" : "<no><label>No</label><action type=\"" + no + "\"/><send-result>true</send-result></no>") + "</gd>";
	}

	/** Synchronise with this dialog in the StartNegotiation reply, then presses button; returns the server log meanwhile. */
	static String press(String gd, String button) throws Exception {
		int from = Harness.serverLog().length();
		Harness.write(new File(Harness.serverData, "dialog.xml"), gd);
		Harness.select("Synchronise");
		Harness.waitFor("Dialog ", 20000);
		Harness.fire(button);
		Thread.sleep(1500);
		if (MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("SyncAgent")) {
			Harness.waitIdle(60000);
		}
		return Harness.serverLog().substring(from);
	}

	@Test
	public void handlersAndAnswers() throws Exception {
		Harness.prepare("dialog");
		Harness.start(null);
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(30000);
		// OperationContinue with the stop box ticked, then a Continue asking for confirmation: the job goes on
		Harness.write(new File(Harness.serverData, "dialog-StartNegotiation.xml"), "<gd code=\"D1\"><message>Your=20plan=20expires</message>"
			+ "<title>Notice</title><yes><label>Renew</label><action type=\"OperationContinue\"><opcode>renew</opcode><parameters-list>"
			+ "<parameter name=\"plan\" value=\"basic\"/></parameters-list></action></yes><no><label>Later</label><action type=\"Continue\"/>"
			+ "<send-result>true</send-result></no><stop-dialog><label>Do not show again</label><default>false</default></stop-dialog></gd>");
		Harness.write(new File(Harness.serverData, "dialog-CompleteNegotiation.xml"), "<gd code=\"D2\"><message>Go=20on?</message>"
			+ "<title>Question</title><yes><label>Go</label><action type=\"Continue\"/><send-result>true</send-result>"
			+ "<confirmation>Are you sure?</confirmation></yes></gd>");
		Harness.select("Back up");
		Harness.waitFor("Your plan expires", 20000);
		((ChoiceGroup) ((Form) Harness.current()).get(1)).setSelectedIndex(0, true);
		Harness.fire("Renew");
		Harness.waitFor("Go on?", 20000);
		Harness.fire("Go");
		Harness.waitFor("Are you sure?", 5000);
		Harness.fire("Cancel");
		Harness.waitFor("Go on?", 5000);
		Harness.fire("Go");
		Harness.waitFor("Are you sure?", 5000);
		Harness.fire("OK");
		Thread.sleep(1500);
		Harness.waitIdle(60000);
		assertTrue(answers(), answers().contains("<gd-action opcode=\"renew\"><parameter name=\"plan\" value=\"basic\" /><stop /></gd-action>")
			&& answers().contains("<gd-result code=\"D2\"><result>yes</result></gd-result>"));
		assertTrue(Harness.serverLog(), Harness.serverLog().contains("Backup Todo"));
		// EndSession on the no button: the answer is "no" and the session stops before CompleteNegotiation
		String log = press(gd("D3", "Continue", "EndSession"), "No");
		assertTrue(answers(), answers().contains("<gd-result code=\"D3\"><result>no</result></gd-result>"));
		assertFalse(log, log.contains("CompleteNegotiation"));
		assertTrue(press(gd("D4", "OperationRepeat", null), "Yes").contains("RetrieveSettings Settings"));
		log = press(gd("D5", "IdentifyDevice", null), "Yes");
		assertTrue(log, log.contains("IdentifyDevice") && !answers().contains("D5"));
		press(gd("D6", "ExitURL", null).replace("\"/><send", "\">http://example.org/renew</action><send"), "Yes");
		assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("SyncAgent"));
	}
}
