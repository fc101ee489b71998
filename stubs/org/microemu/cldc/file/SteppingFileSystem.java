/*
 * Stand-in for MicroEmulator 2.0.4's file:// connection (microemu-jsr-75): the same FileSystemFileConnection, whose
 * setFileConnection there only checks that the connection is open, so a connection cannot step into a folder or back
 * (FileBrowser's listing of a category walks the folders that way). Here it does what JSR-75 says: the connection
 * moves to the named file or folder of its folder, ".." to the parent. The roots are listed in name order (c/ before
 * e/), not in the host folder's order, so that the first root, the default folder, is always the same. Registered by
 *   --impl org.microemu.cldc.file.SteppingFileSystem
 * (in this package for FileSystemFileConnection's package-private constructor).
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SteppingFileSystem extends ConnectorAdapter implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("file", this);
		ImplFactory.register(FileSystemRegistryDelegate.class, new FileSystemRegistryImpl() {
			public Enumeration listRoots() {
				ArrayList roots = Collections.list(super.listRoots());
				Collections.sort(roots);
				return Collections.enumeration(roots);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		return new Stepping(name.substring("file://".length()));
	}

	static class Stepping extends FileSystemFileConnection {
		Stepping(String path) throws IOException {
			super(null, path, null);
		}

		/** Takes over every field of a fresh connection to the new path. */
		public void setFileConnection(String name) throws IOException {
			String path = getURL().substring("file://".length());
			path = name.equals("..") ? path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) : path + name;
			FileSystemFileConnection next = new FileSystemFileConnection(null, path, null);
			if (!next.exists()) {
				throw new IllegalArgumentException(name + " does not exist");
			}
			try {
				for (Field f : FileSystemFileConnection.class.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(this, f.get(next));
					}
				}
			} catch (IllegalAccessException e) {
				throw new IOException(e.toString());
			}
		}
	}
}
