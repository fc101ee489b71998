// Part of the JSR-234 (AMMS) stand-in, which MicroEmulator 2.0.4 lacks: the image MediaProcessor of
// GlobalManager.createMediaProcessor, which is also its own ImageTransformControl (the only control
// getControl hands out). complete() reads the input image (length bytes, or to the end for -1),
// scales it to the target size when the effect is enabled and a target size is set (the whole
// image, aspect ratio not kept, bilinear), and writes it to the output stream in the input's content
// type (PNG when javax.imageio cannot write that type). Rotation is not supported: only 0.
package javax.microedition.amms;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

final class ImageProcessor implements MediaProcessor, ImageTransformControl {
    private final String contentType;
    private InputStream input;
    private int inputLength;
    private OutputStream output;
    private boolean enabled;
    private int targetWidth;
    private int targetHeight;

    ImageProcessor(String contentType) {
        this.contentType = contentType;
    }

    public void setInput(InputStream input, int length) throws MediaException {
        if (input == null) throw new IllegalArgumentException("input is null");
        this.input = input;
        this.inputLength = length;
    }

    public void setOutput(OutputStream output) {
        if (output == null) throw new IllegalArgumentException("output is null");
        this.output = output;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String controlType) {
        return "javax.microedition.amms.control.imageeffect.ImageTransformControl".equals(controlType) ? this : null;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public void setEnforced(boolean enforced) {
        // the effect is always applied when enabled
    }

    public void setTargetSize(int width, int height, int rotation) {
        if (rotation != 0) throw new IllegalArgumentException("rotation " + rotation + " is not supported");
        targetWidth = width;
        targetHeight = height;
    }

    public void complete() throws MediaException {
        if (input == null || output == null) throw new IllegalStateException("input or output not set");
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (inputLength < 0 || data.size() < inputLength)
                    && (n = input.read(buffer, 0, inputLength < 0 ? buffer.length : Math.min(buffer.length, inputLength - data.size()))) > 0; ) {
                data.write(buffer, 0, n);
            }
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(data.toByteArray()));
            if (source == null) throw new MediaException("cannot decode the " + contentType + " input");
            Iterator writers = ImageIO.getImageWritersByMIMEType(contentType);
            String format = writers.hasNext() ? ((ImageWriter) writers.next()).getOriginatingProvider().getFormatNames()[0] : "png";
            boolean opaque = format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("bmp");
            boolean scale = enabled && targetWidth > 0 && targetHeight > 0;
            int width = scale ? targetWidth : source.getWidth();
            int height = scale ? targetHeight : source.getHeight();
            BufferedImage target = new BufferedImage(width, height, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = target.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, width, height, null);
            g.dispose();
            if (!ImageIO.write(target, format, output)) throw new MediaException("cannot write " + format);
            output.flush();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }
}
