package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * The device's default storage root.
 */
public final class RemoteSync {

    private RemoteSync() {
    }

    /**
     * The first file system root as "/<root>/", without the file scheme, or null when the device
     * lists no root.
     */
    public static String getRootDir() throws SecurityException {
        final Enumeration roots = FileSystemRegistry.listRoots();
        return roots.hasMoreElements() ? TextUtil.concat("/", (String) roots.nextElement()) : null;
    }
}
