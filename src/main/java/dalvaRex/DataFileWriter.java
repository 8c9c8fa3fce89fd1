/*
 * Writes the recording header as a single writeUTF string of key=value lines, with the keys sorted
 * so their order does not depend on the Properties table. An IOException gives false instead of
 * propagating.
 */
package dalvaRex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TreeSet;

/** Writes the header of a .bin recording: the data keys of the owner's dataStore. */
class DataFileWriter {
	final BeamformingApp owner;

	DataFileWriter(BeamformingApp owner) {
		this.owner = owner;
	}

	boolean writeHeader(OutputStream stream, DataOutputStream dataOut) {
		StringBuilder header = new StringBuilder();
		for (String key : new TreeSet<>(owner.dataStore.values.stringPropertyNames()))
			header.append(key).append('=').append(owner.dataStore.values.getProperty(key)).append('\n');
		try {
			dataOut.writeUTF(header.toString());
			dataOut.flush();
			stream.flush();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
