// Stand-in for the array's camera (device) and the Windows-only grabber that opened it; plain replacement so the program runs without the hardware.
// Delivers a test pattern (colour bars with a band that moves down one line a frame) as 8-bit BGR frames at the frame rate (30 per second unless set).
package camera;

import java.nio.ByteBuffer;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class StandInCameraGrabber extends FrameGrabber {
    private static final int[] BARS = { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000 };

    private final int deviceNumber;
    private Frame frame;
    private long frameNumber;
    private long nextFrameNanos;

    public StandInCameraGrabber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void start() throws Exception {
        if (!Boolean.getBoolean("ccm.standin.connected")) throw new Exception("no camera " + deviceNumber + " connected");
        if (imageWidth <= 0) imageWidth = 640;
        if (imageHeight <= 0) imageHeight = 480;
        if (frameRate <= 0) frameRate = 30;
        frame = new Frame(imageWidth, imageHeight, Frame.DEPTH_UBYTE, 3);
        frameNumber = 0;
        nextFrameNanos = System.nanoTime();
    }

    @Override
    public void stop() {
        frame = null;
    }

    @Override
    public void trigger() {
    }

    /** Waits until the next frame is due (at most one frame period), then draws it. */
    @Override
    public Frame grab() throws Exception {
        if (frame == null) throw new Exception("camera not started");
        long wait;
        while ((wait = nextFrameNanos - System.nanoTime()) > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                throw new Exception("interrupted", e);
            }
        }
        nextFrameNanos = Math.max(nextFrameNanos, System.nanoTime()) + (long) (1e9 / frameRate);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        int band = (int) (frameNumber++ % imageHeight);
        for (int y = 0; y < imageHeight; y++) {
            int row = y * frame.imageStride;
            for (int x = 0; x < imageWidth; x++) {
                int rgb = BARS[x * BARS.length / imageWidth];
                if (Math.abs(y - band) < 8) rgb = 0x808080;
                pixels.put(row + 3 * x, (byte) rgb);
                pixels.put(row + 3 * x + 1, (byte) (rgb >> 8));
                pixels.put(row + 3 * x + 2, (byte) (rgb >> 16));
            }
        }
        frame.timestamp = System.currentTimeMillis() * 1000L;
        return frame;
    }

    @Override
    public void release() {
        stop();
    }
}
