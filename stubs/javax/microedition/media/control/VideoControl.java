// Stand-in for MMAPI (JSR-135) javax.microedition.media.control.VideoControl, which MicroEmulator
// 2.0.4 (MIDP 2.0 audio subset only) lacks; only the members the MIDlet calls. Implemented by the
// players of the replacement javax.microedition.media.Manager.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    void setDisplaySize(int width, int height) throws MediaException;
}
