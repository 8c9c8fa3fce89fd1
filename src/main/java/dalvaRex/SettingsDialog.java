/*
 * Builds a GenericDialog whose OK and Cancel labels come from the chosen language and whose font
 * is SansSerif, 12 points times magnification.
 */
package dalvaRex;

import ij.gui.GenericDialog;

import java.awt.Font;

/** A GenericDialog in the chosen language and magnification. */
class SettingsDialog extends GenericDialog {
	SettingsDialog(String title, double magnification, int languageIndex) {
		super(title);
		Translator translator = new Translator(languageIndex);
		setOKLabel(translator.translate("OK"));
		setCancelLabel(translator.translate("Cancel"));
		// The cast truncates: magnification 1.1 gives 13 points.
		setFont(new Font("SansSerif", Font.PLAIN, (int) (12 * magnification)));
	}
}
