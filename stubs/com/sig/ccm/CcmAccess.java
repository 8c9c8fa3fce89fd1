// Stand-in for the array vendor's native access library (device); plain replacement so the program runs without the hardware.
// A stand-in 40-microphone array is "connected" only when -Dccm.standin.connected=true; it delivers quiet noise.
package com.sig.ccm;

import java.util.Random;

public class CcmAccess {
    private static final int CHANNELS = 40;

    private int sampleRate = 51200;
    private int blockSize = 2048;
    private boolean timeDomainEnabled;
    private boolean frequencyDomainEnabled;
    private boolean open;
    private boolean started;
    private long nextBlockNanos;
    private final Random random = new Random();

    public CcmAccess() {
    }

    public void open() throws Exception {
        if (!Boolean.getBoolean("ccm.standin.connected")) throw new Exception("no array connected");
        open = true;
    }

    public void close() {
        started = false;
        open = false;
    }

    public void setSampleRate(int rate) throws Exception {
        if (rate != 50000 && rate != 51200) throw new Exception("unsupported sample rate: " + rate);
        sampleRate = rate;
    }

    public CcmVersion getFirmwareVersion() { return new CcmVersion(5, 0, 0); }
    public CcmVersion getServiceVersion() { return new CcmVersion(1, 0, 0); }
    public CcmVersion getLibraryVersion() { return new CcmVersion(1, 0, 0); }

    public String getSerialNumber() throws Exception {
        return System.getProperty("ccm.standin.serial", "STANDIN-0001");
    }

    public void setTimeDomainEnabled(boolean enabled) { timeDomainEnabled = enabled; }
    public void setTimeDomainBlockSize(int samples) { blockSize = samples; }
    public void setFrequencyDomainEnabled(boolean enabled) { frequencyDomainEnabled = enabled; }

    public synchronized void startInput() {
        started = true;
        nextBlockNanos = System.nanoTime();
    }

    public synchronized void stopInput() {
        started = false;
    }

    /** Waits until the next block is due, then fills 40 channels (one after another) of quiet noise. */
    public void readTimeDomainBlock(int[] block) throws Exception {
        long due;
        synchronized (this) {
            if (!started) throw new Exception("input not started");
            nextBlockNanos += (long) blockSize * 1_000_000_000L / sampleRate;
            due = nextBlockNanos;
        }
        long wait;
        while ((wait = due - System.nanoTime()) > 0) {
            Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        int n = Math.min(block.length, CHANNELS * blockSize);
        for (int i = 0; i < n; i++) {
            block[i] = ((int) Math.round(random.nextGaussian() * 2000.0)) << 8;
        }
    }
}
