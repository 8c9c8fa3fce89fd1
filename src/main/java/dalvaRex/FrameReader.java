package dalvaRex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Plays a .bin recording back in real time. Each record of the file holds fileBlocksPerRecord
 * blocks of elementCount channels of fileBlockSize samples, channel after channel, then the
 * camera frame: a time stamp (high and low int) and width*height RGB pixels. The samples are
 * handed on in blocks of the transform's blockSize, whatever block size the file was written with.
 */
class FrameReader {
	final DataInputStream in;
	final double blockPeriodMs;
	final boolean newFormat;
	final int samplesPerRecord, blockSize, elementCount, fileBlockSize, fileBlocksPerRecord;
	final byte[] bytes;
	final int[] record;
	int recordPosition;
	boolean hasRecord = false;
	boolean ended = false;
	double nextBlockTime = -1;

	FrameReader(DataInputStream in, double blockPeriodMs, int width, int height, boolean newFormat,
			int samplesPerRecord, double framePeriod, int blockSize, int elementCount,
			int fileBlockSize, int fileBlocksPerRecord) {
		this.in = in;
		this.blockPeriodMs = blockPeriodMs;
		this.newFormat = newFormat;
		this.samplesPerRecord = samplesPerRecord;
		this.blockSize = blockSize;
		this.elementCount = elementCount;
		this.fileBlockSize = fileBlockSize;
		this.fileBlocksPerRecord = fileBlocksPerRecord;
		record = new int[samplesPerRecord + 2 + width * height];
		bytes = new byte[4 * record.length];
		recordPosition = fileBlockSize * fileBlocksPerRecord;
	}

	/** Reads the next record. Data older than version 1.1 is little-endian. */
	private void readRecord() throws IOException {
		try {
			in.readFully(bytes);
		} catch (EOFException e) {
			ended = true;
			throw e;
		}
		for (int i = 0, j = 0; i < record.length; i++, j += 4) {
			if (newFormat)
				record[i] = (bytes[j] << 24) | ((bytes[j + 1] & 0xff) << 16) | ((bytes[j + 2] & 0xff) << 8) | (bytes[j + 3] & 0xff);
			else
				record[i] = (bytes[j + 3] << 24) | ((bytes[j + 2] & 0xff) << 16) | ((bytes[j + 1] & 0xff) << 8) | (bytes[j] & 0xff);
		}
		recordPosition = 0;
		hasRecord = true;
	}

	boolean skipFrames(int count) {
		try {
			for (int i = 0; i < count; i++)
				readRecord();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/** Fills block with the next blockSize samples of every channel, when they are due. */
	void readBlock(int[] block) throws IOException {
		for (int t = 0; t < blockSize; t++) {
			if (recordPosition == fileBlockSize * fileBlocksPerRecord)
				readRecord();
			int start = (recordPosition / fileBlockSize) * elementCount * fileBlockSize + recordPosition % fileBlockSize;
			for (int c = 0; c < elementCount; c++)
				block[c * blockSize + t] = record[start + c * fileBlockSize];
			recordPosition++;
		}
		double now = System.nanoTime() / 1e6;
		if (nextBlockTime < 0) nextBlockTime = now;
		nextBlockTime += blockPeriodMs;
		long wait = (long) (nextBlockTime - now);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Copies the camera frame of the record being played to frameBuffer at offset. */
	void readFrame(int offset, int[] frameBuffer) throws IOException {
		if (ended || !hasRecord) throw new EOFException();
		System.arraycopy(record, samplesPerRecord, frameBuffer, offset, record.length - samplesPerRecord);
	}

	/** Playback goes on from now, without making up for the time it was stopped. */
	void prepareCapture() {
		nextBlockTime = -1;
	}
}
