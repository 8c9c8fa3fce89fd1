package dalvaRex;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Named values: the user's settings, kept in the prefs file, or the header of a .bin recording,
 * which DataFileWriter writes and readHeader reads back.
 */
class PropertyStore {
	final Properties values = new Properties();
	final String directory;
	final String path;

	PropertyStore() {
		this(null, null);
	}

	PropertyStore(String directory, String path) {
		this.directory = directory;
		this.path = path;
	}

	void load() {
		try (InputStream in = new FileInputStream(path)) {
			values.load(in);
		} catch (IOException e) {
		}
	}

	void save() throws IOException {
		new File(directory).mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			values.store(out, null);
		}
	}

	/**
	 * The header is one string, as DataOutputStream.writeUTF writes it: "key=value" lines. It is
	 * accepted when it names the data version.
	 */
	boolean readHeader(DataInputStream in) {
		try {
			for (String line : in.readUTF().split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) values.setProperty(line.substring(0, eq), line.substring(eq + 1));
			}
		} catch (IOException e) {
			return false;
		}
		return values.containsKey("data.version");
	}

	double get(String key, double defaultValue) {
		try {
			return Double.parseDouble(values.getProperty(key));
		} catch (NullPointerException | NumberFormatException e) {
			return defaultValue;
		}
	}

	boolean get(String key, boolean defaultValue) {
		String value = values.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	String get(String key, String defaultValue) {
		return values.getProperty(key, defaultValue);
	}

	void set(String key, double value) {
		values.setProperty(key, Double.toString(value));
	}

	void set(String key, int value) {
		values.setProperty(key, Integer.toString(value));
	}

	void set(String key, boolean value) {
		values.setProperty(key, Boolean.toString(value));
	}

	void set(String key, String value) {
		values.setProperty(key, value);
	}
}
