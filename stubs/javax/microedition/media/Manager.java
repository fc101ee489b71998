// Replacement for MicroEmulator 2.0.4's javax.microedition.media.Manager (microemu-midp), whose
// createPlayer(String) returns null. It comes first on the classpath (target/classes before the
// microemu-midp jar) and so shadows the original. createPlayer(String) returns a LocatorPlayer (see
// there); every other member does what MicroEmulator's does: createPlayer(InputStream, String) plays
// audio/x-wav, audio/basic, audio/mpeg and audio/midi through MicroEmulator's own players (null for
// other types), playTone goes to MicroEmulator's PCTone (MicroEmulator's tone player calls it), and no
// content types or protocols are listed.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /** A player for any locator Connector can open for reading (file://, http://, ...). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator is null");
        Player player = new LocatorPlayer(locator);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
