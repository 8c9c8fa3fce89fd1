/*
 * Checks the program's translations. One test starts it twice on a generated recording and reads
 * window titles, button texts and column headings from the running app: the first start chooses
 * German, and the second start answers the German dialog and chooses Chinese. The other test
 * collects every translate("...") and tr("...") literal in the main package, plus the build date,
 * and requires translations.tsv to hold exactly those texts, each with a Chinese and a German
 * column.
 */
package dalvaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanguageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void chosenLanguageIsShownAndComesBackAtTheNextStart() throws Exception {
		File bin = Recording.write(folder.newFile("tone.bin"), 1.0, new double[] {4000, 20000, 0, 0, Recording.DISTANCE});
		BeamformingApp app = TestApp.start(folder.getRoot(), "language=Deutsche magnification_of=100 data=File frames=10 transform=1024 maximum=10 buffer=10 special=None eingabe=["
				+ bin.getPath() + "] sekunden=0");
		TestApp.waitForEnd(app);
		assertEquals("Spektrogramm", app.spectrogramImage.getTitle());
		assertEquals("Steuerung", app.controlFrame.getTitle());
		assertEquals("Stopp", app.stopButton.getText());
		// The first 22 characters are the three German headings and their two tabs: 6 + 1 + 5 + 1
		// + 9.
		assertEquals("Zeit_s\tFreq.\tSpitze dB", app.peakWindow.getTextPanel().getColumnHeadings().substring(0, 22));

		// The German Operating Mode dialog is answered by its German keys; Chinese is chosen there.
		app = TestApp.start(folder.getRoot(), "sprache=\u4E2D\u6587 \u8F93\u5165=[" + bin.getPath() + "] \u8DF3\u8FC7\u79D2\u6570=0");
		TestApp.waitForEnd(app);
		// The mode dialog still comes up in German, the language the first run saved; the texts
		// after it are Chinese, the language chosen in it.
		assertEquals("Betriebsmodus...", app.modeDialog.getTitle());
		assertEquals("\u58F0\u8C31\u56FE", app.spectrogramImage.getTitle());
		assertEquals("\u5F00\u59CB", app.startButton.getText());
	}

	@Test
	public void everyTranslatedTextHasChineseAndGerman() throws Exception {
		TreeSet<String> texts = new TreeSet<>();
		texts.add(new BeamformingApp().buildDate);
		// The \b keeps names that only end in tr, such as str(, from matching; the group keeps
		// escapes like \" as written in the source.
		Pattern literal = Pattern.compile("(?:translate|\\btr)\\(\"((?:[^\"\\\\]|\\\\.)*)\"\\)");
		for (File source : new File("src/main/java/dalvaRex").listFiles()) {
			Matcher m = literal.matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
			while (m.find())
				texts.add(m.group(1));
		}
		Map<String, String[]> table = new HashMap<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Translator.class.getResourceAsStream("/dalvaRex/translations.tsv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;)
				table.put(line.split("\t", -1)[0], line.split("\t", -1));
		}
		for (String text : texts) {
			String[] row = table.get(text);
			assertTrue("no line for \"" + text + "\"", row != null && row.length == 3 && !row[1].isEmpty() && !row[2].isEmpty());
		}
		// Texts and keys must match both ways, so a line for a text the code no longer translates
		// also fails.
		assertEquals("lines only for texts the code translates", texts, new TreeSet<>(table.keySet()));
	}
}
