/*
 * Stand-in for MicroEmulator 2.0.4's DisplayableImplUI (microemu-javase), which the host's screens extend; it comes
 * before that jar on the classpath. It keeps a screen's commands in priority order and hands them to the shared
 * CommandManager as the host's does, but one at a time: there two threads that change commands at once (the file
 * browser's loader and the event thread) break the shared command menu, while MIDP lets any thread call lcdui.
 */
package org.microemu.device.impl.ui;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

public class DisplayableImplUI implements DisplayableUI {
	private static final Object LOCK = new Object();

	protected Displayable displayable;

	private Vector commands = new Vector();

	protected DisplayableImplUI(Displayable displayable) {
		this.displayable = displayable;
	}

	public void addCommandUI(CommandUI cmd) {
		synchronized (LOCK) {
			if (commands.contains(cmd)) {
				return;
			}
			int i = 0;
			while (i < commands.size()
					&& cmd.getCommand().getPriority() >= ((CommandUI) commands.elementAt(i)).getCommand().getPriority()) {
				i++;
			}
			commands.insertElementAt(cmd, i);
		}
		if (displayable.isShown()) {
			updateCommands();
		}
	}

	public void removeCommandUI(CommandUI cmd) {
		synchronized (LOCK) {
			commands.removeElement(cmd);
		}
		if (displayable.isShown()) {
			updateCommands();
		}
	}

	public void setCommandListener(CommandListener l) {
	}

	public void hideNotify() {
	}

	public void showNotify() {
		updateCommands();
	}

	public void invalidate() {
	}

	public Vector getCommandsUI() {
		return commands;
	}

	private void updateCommands() {
		synchronized (LOCK) {
			CommandManager.getInstance().updateCommands(getCommandsUI());
		}
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
		if (da != null) {
			da.repaint();
		}
	}
}
