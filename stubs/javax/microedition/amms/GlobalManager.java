// Stand-in for JSR-234 (AMMS) javax.microedition.amms.GlobalManager, which MicroEmulator 2.0.4
// lacks; only createMediaProcessor, for the image types javax.imageio reads (image/jpeg, image/png,
// image/gif, ...). The processor is an ImageProcessor.
package javax.microedition.amms;

import javax.imageio.ImageIO;
import javax.microedition.media.MediaException;

public class GlobalManager {
    private GlobalManager() {
    }

    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        if (contentType == null || !ImageIO.getImageReadersByMIMEType(contentType).hasNext()) {
            throw new MediaException("no media processor for " + contentType);
        }
        return new ImageProcessor(contentType);
    }
}
