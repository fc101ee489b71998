// Stand-in for MMAPI (JSR-135) javax.microedition.media.control.GUIControl, which MicroEmulator
// 2.0.4 (MIDP 2.0 audio subset only) lacks; only the members the MIDlet calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
