// Stand-in for JSR-234 (AMMS) javax.microedition.amms.control.imageeffect.ImageTransformControl,
// which MicroEmulator 2.0.4 lacks; only the members the MIDlet calls.
package javax.microedition.amms.control.imageeffect;

import javax.microedition.amms.control.EffectControl;

public interface ImageTransformControl extends EffectControl {
    void setTargetSize(int width, int height, int rotation);
}
