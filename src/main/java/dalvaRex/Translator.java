package dalvaRex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Translates user interface texts into the chosen language (0 English, 1 Chinese, 2 German).
 * Each line of translations.tsv is English, Chinese and German, separated by tabs; the English
 * column is the text exactly as the code writes it, spaces included.
 */
class Translator {
	private static final Map<String, String[]> table = loadTable();
	private static final String[] dateFormats = { "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日 HH:mm:ss", "dd.MM.yyyy HH:mm:ss" };

	private final int languageIndex;

	Translator(int languageIndex) {
		this.languageIndex = languageIndex;
	}

	String translate(String text) {
		String[] row = table.get(text);
		return row == null ? text : row[languageIndex];
	}

	SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat(dateFormats[languageIndex]);
	}

	private static Map<String, String[]> loadTable() {
		Map<String, String[]> rows = new HashMap<>();
		InputStream stream = Translator.class.getResourceAsStream("/dalvaRex/translations.tsv");
		if (stream == null) return rows;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] row = line.split("\t", -1);
				rows.put(row[0], row);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}
}
