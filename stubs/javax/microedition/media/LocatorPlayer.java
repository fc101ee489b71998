// Part of the MMAPI stand-in (replacement javax.microedition.media.Manager, see there): the Player
// that Manager.createPlayer(String) returns, since MicroEmulator 2.0.4 has none.
//
// It makes no sound and shows no pictures, but runs the JSR-135 life cycle on the real media:
// realize() reads the whole locator through Connector (MediaException if it cannot) and takes the
// duration from the data where the JVM can (WAV/AU/AIFF through javax.sound.sampled, MIDI through
// javax.sound.midi; otherwise TIME_UNKNOWN). start() runs a clock: media time advances in real time
// and at the duration END_OF_MEDIA follows (with TIME_UNKNOWN it plays until stopped). Listeners get
// STARTED, STOPPED, END_OF_MEDIA, VOLUME_CHANGED and CLOSED on a thread of the player's own, in order.
// Controls: VolumeControl always; VideoControl for video/* content (by file extension), whose
// USE_GUI_PRIMITIVE item is an ImageItem showing a black frame of the display size (176x144 until
// setDisplaySize).
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Of VideoControl this player offers only initDisplayMode and setDisplaySize, while MMAPI's
 * VideoControl also declares getSnapshot, setVisible, setDisplayLocation and setDisplayFullScreen,
 * among others.
 */
final class LocatorPlayer implements Player, VolumeControl, VideoControl {
    private static final String CONTROLS = "javax.microedition.media.control.";
    /** file extension -> content type */
    private static final String[][] TYPES = {
        {"wav", "audio/x-wav"}, {"au", "audio/basic"}, {"mp3", "audio/mpeg"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
        {"amr", "audio/amr"}, {"aac", "audio/aac"}, {"m4a", "audio/mp4"}, {"ogg", "audio/ogg"}, {"wma", "audio/x-ms-wma"},
        {"3gp", "video/3gpp"}, {"mp4", "video/mp4"}, {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"avi", "video/x-msvideo"},
        {"wmv", "video/x-ms-wmv"}, {"mov", "video/quicktime"},
    };

    private final String locator;
    private final String contentType;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private Thread dispatcher;
    /** microseconds */
    private long duration = TIME_UNKNOWN;
    /** media time in microseconds when the clock was (re)started or stopped */
    private long mediaTime;
    /** wall clock (ms) when the clock was started */
    private long startedAt;
    /** bumped whenever the clock stops or restarts, so an old clock thread does nothing */
    private int clockRun;
    private int loopCount = 1;
    private int loopsLeft;
    private int level = 100;
    private boolean muted;
    private ImageItem videoItem;

    LocatorPlayer(String locator) {
        this.locator = locator;
        String name = locator.toLowerCase();
        if (name.indexOf('?') >= 0) name = name.substring(0, name.indexOf('?'));
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String type = "application/octet-stream";
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i][0].equals(extension)) type = TYPES[i][1];
        }
        contentType = type;
    }

    private void checkNotClosed() {
        if (state == CLOSED) throw new IllegalStateException("player is closed");
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) throw new IllegalStateException("player is not realized");
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state != UNREALIZED) return;
        byte[] data;
        try {
            InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
            try {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
                data = out.toByteArray();
            } finally {
                connection.close();
            }
        } catch (IOException e) {
            throw new MediaException("cannot read " + locator + ": " + e);
        } catch (ClassCastException e) {
            throw new MediaException("cannot read " + locator + ": not an input connection");
        }
        duration = durationOf(data);
        state = REALIZED;
    }

    private static long durationOf(byte[] data) {
        try {
            javax.sound.sampled.AudioFileFormat format = javax.sound.sampled.AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0) {
                return (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            // not sampled audio the JVM knows
        }
        try {
            return javax.sound.midi.MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
        } catch (Exception e) {
            return TIME_UNKNOWN;
        }
    }

    public synchronized void prefetch() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        checkNotClosed();
        if (state == STARTED) return;
        prefetch();
        if (duration != TIME_UNKNOWN && mediaTime >= duration) mediaTime = 0;
        loopsLeft = loopCount;
        runClock();
    }

    /** Enters STARTED at the current media time and, with a known duration, schedules its end. */
    private void runClock() {
        state = STARTED;
        startedAt = System.currentTimeMillis();
        final int run = ++clockRun;
        post(PlayerListener.STARTED, new Long(mediaTime));
        if (duration == TIME_UNKNOWN) return;
        final long wait = (duration - mediaTime) / 1000;
        Thread clock = new Thread("player clock " + locator) {
            public void run() {
                try {
                    Thread.sleep(Math.max(0, wait));
                } catch (InterruptedException e) {
                    return;
                }
                endOfMedia(run);
            }
        };
        clock.setDaemon(true);
        clock.start();
    }

    private synchronized void endOfMedia(int run) {
        if (run != clockRun || state != STARTED) return;
        mediaTime = duration;
        post(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
        if (loopsLeft == -1 || --loopsLeft > 0) {
            mediaTime = 0;
            runClock();
        } else {
            state = PREFETCHED;
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state != STARTED) return;
        mediaTime = getMediaTime();
        clockRun++;
        state = PREFETCHED;
        post(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // stop() of this player does not fail
            }
        }
        if (state == PREFETCHED) state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED) return;
        clockRun++;
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        boolean running = state == STARTED;
        mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        if (running) {
            clockRun++;
            runClock();
        }
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        if (state != STARTED) return mediaTime;
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return duration;
    }

    public String getContentType() {
        checkRealized();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        if (state == STARTED) throw new IllegalStateException("player is started");
        loopCount = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) listeners.addElement(listener);
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        // one object is this player's VolumeControl and, for video, its VideoControl
        return new Control[] {this};
    }

    /** "VolumeControl" or "VideoControl", with or without the javax.microedition.media.control. prefix. */
    public Control getControl(String controlType) {
        checkRealized();
        // A null controlType fails here with NullPointerException from indexOf, whereas MMAPI's
        // Controllable.getControl throws IllegalArgumentException for null.
        String name = controlType.indexOf('.') < 0 ? CONTROLS + controlType : controlType;
        if (name.equals(CONTROLS + "VolumeControl")) return this;
        if (name.equals(CONTROLS + "VideoControl") && contentType.startsWith("video/")) return this;
        return null;
    }

    /** Queues an event for the listeners; the dispatcher thread delivers the queue in order. */
    private void post(String event, Object data) {
        synchronized (events) {
            events.addElement(new Object[] {event, data, listeners.clone()});
            events.notifyAll();
            if (dispatcher != null) return;
            dispatcher = new Thread("player events " + locator) {
                public void run() {
                    dispatch();
                }
            };
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
    }

    private void dispatch() {
        while (true) {
            Object[] event;
            synchronized (events) {
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            Vector targets = (Vector) event[2];
            for (int i = 0; i < targets.size(); i++) {
                ((PlayerListener) targets.elementAt(i)).playerUpdate(this, (String) event[0], event[1]);
            }
            if (PlayerListener.CLOSED.equals(event[0])) return;
        }
    }

    // VolumeControl

    public void setMute(boolean mute) {
        if (muted != mute) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int value) {
        value = Math.max(0, Math.min(100, value));
        if (value != level) {
            level = value;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public int getLevel() {
        return level;
    }

    // VideoControl

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (videoItem != null) throw new IllegalStateException("display mode already set");
        // USE_DIRECT_VIDEO, which MMAPI's VideoControl accepts with a Canvas as arg, is rejected
        // here with IllegalArgumentException, so only the Item form of video display works.
        if (mode != USE_GUI_PRIMITIVE || (arg != null && !"javax.microedition.lcdui.Item".equals(arg))) {
            throw new IllegalArgumentException("only USE_GUI_PRIMITIVE with an lcdui Item is supported");
        }
        videoItem = new ImageItem(null, frame(176, 144), Item.LAYOUT_CENTER, locator);
        return videoItem;
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        if (videoItem == null) throw new IllegalStateException("initDisplayMode was not called");
        if (width < 1 || height < 1) throw new IllegalArgumentException("size " + width + "x" + height);
        videoItem.setImage(frame(width, height));
    }

    private static Image frame(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        return Image.createImage(image);
    }
}
