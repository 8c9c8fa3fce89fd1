/*
 * Builds the control window and stores each button, checkbox, scrollbar, field, combo box and
 * label it creates in the owner's fields, where the rest of the program reaches them, with
 * listeners that call the owner's handlers. Rows go into two GridBagLayout panels: full-width rows
 * stack in panel, and label and control pairs stack in grid, which is itself one row of panel. The
 * position, frequency and decay controls only seek while owner.playbackLocked is false. Closing
 * the window calls owner.shutDown.
 */
package dalvaRex;

import ij.IJ;
import ij.util.Tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

////////////////////////////////////////////////////////////////////////////////
// class ControlFrame
// control window: creates the owner's buttons, sliders and fields and wires
// them to the owner's handlers
////////////////////////////////////////////////////////////////////////////////
class ControlFrame extends JFrame {
final BeamformingApp owner;
private final JPanel panel = new JPanel(new GridBagLayout());
private final JPanel grid = new JPanel(new GridBagLayout());
/**
 * Next free gridy in panel and in grid; each addRow call takes one and increments it.
 */
private int rows = 0;
private int gridRows = 0;

ControlFrame(BeamformingApp own, String title) {
	super(title);
	owner = own;
	// Nothing closes by default, so the listener below decides, and closing always goes through
	// owner.shutDown.
	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			owner.shutDown();
		}
	});

	owner.startButton = new JButton(tr("Start"));
	owner.startButton.addActionListener(e -> owner.resume());
	owner.startButton.setEnabled(false);
	owner.stopButton = new JButton(tr("Stop"));
	// Stop only raises a flag; the acquisition loop calls endCapture when it next checks it,
	// between blocks.
	owner.stopButton.addActionListener(e -> owner.pendingStop = true);
	owner.sweepButton = new JButton(tr("fSweep"));
	owner.sweepButton.addActionListener(e -> owner.sweepFrequencies());
	owner.sweepButton.setEnabled(false);
	// saveChoice 0 or 2 labels the button .mp4, any other value .tif.
	boolean mp4 = owner.saveChoice == 0 || owner.saveChoice == 2;
	owner.saveButton = new JButton(tr("Save") + (mp4 ? " .mp4" : " .tif"));
	owner.saveButton.addActionListener(e -> owner.toggleRecording());
	owner.logButton = new JButton(tr("Log .bin data"));
	owner.logButton.addActionListener(e -> owner.toggleLog());
	addRow(flow(owner.startButton, owner.stopButton, owner.sweepButton, owner.saveButton, owner.logButton));

	// Checked mutes the sound line, as setCaptureState and resumeReplay set it; run() opens the
	// line muted, so the box starts checked.
	owner.playbackCheckBox = new JCheckBox(tr("Mute playback"), true);
	owner.playbackCheckBox.addItemListener(e -> {
		if (owner.muteControl != null) owner.muteControl.setValue(owner.playbackCheckBox.isSelected());
	});
	owner.projectionCheckBox = new JCheckBox(tr("Projection"), false);
	owner.projectionCheckBox.setEnabled(false);
	addRow(flow(owner.playbackCheckBox, owner.projectionCheckBox));
	// grid is placed now, as panel's third row; the labelled rows added below go inside it.
	addRow(grid);

	// Value 0, visible amount 1, range 0 to columnCount, so the reachable values are 0 to
	// columnCount - 1.
	owner.positionScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, owner.columnCount);
	owner.positionScrollbar.addAdjustmentListener(e -> {
		if (!owner.playbackLocked) owner.seekFrame(owner.positionScrollbar.getValue(), false);
	});
	addRow(tr("Position"), owner.positionScrollbar);

	// Reaches 0 to freqCount - 1, one step per entry of owner.freqs.
	owner.frequencySlider = new Scrollbar(Scrollbar.HORIZONTAL, owner.currentIndex, 1, 0, owner.freqCount);
	owner.frequencySlider.addAdjustmentListener(e -> {
		if (owner.playbackLocked) return;
		int value = owner.frequencySlider.getValue();
		owner.currentIndex = value;
		owner.centerFrequency = owner.freqs[value];
		// Engine order is the frequency over revolutions per second: 3000 Hz at 1500 RPM (25 per
		// second) gives 120.
		owner.eoValue = owner.centerFrequency/(owner.pulseRate/60F);
		owner.seekFrame(owner.positionScrollbar.getValue(), true);
	});
	addRow(tr("Frequency"), owner.frequencySlider);

	owner.decayField = new TextField(IJ.d2s(owner.decayTime, 3), 8);
	// The value applies both on Enter and when the field loses focus.
	owner.decayField.addActionListener(e -> applyDecayTime());
	owner.decayField.addFocusListener(new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			applyDecayTime();
		}
	});
	addRow(tr("Decay time, s"), owner.decayField);

	owner.resolutionComboBox = new JComboBox<>(owner.levelNames);
	owner.resolutionComboBox.setSelectedItem(owner.levelNames[owner.resolutionLevel]);
	// refreshLevelLabels refills the list one item at a time and setResolution may select the
	// clamped level; neither is a user choice, so only a complete list with a new index counts.
	owner.resolutionComboBox.addActionListener(e -> {
		int index = owner.resolutionComboBox.getSelectedIndex();
		if (index < 0 || index == owner.resolutionLevel || owner.resolutionComboBox.getItemCount() != owner.levelNames.length)
			return;
		owner.setResolution(index, false);
	});
	addRow(tr("Resolution"), owner.resolutionComboBox);

	owner.timeLabel = new JLabel("0.000");
	addRow(tr("Time, s"), owner.timeLabel);

	owner.statusLabel = new JLabel("");
	applyFont(owner.statusLabel);
	FontMetrics fm = owner.statusLabel.getFontMetrics(owner.statusLabel.getFont());
	// Fixes the label at 60 widths of '0' so that longer or shorter status text does not resize
	// the window.
	owner.statusLabel.setPreferredSize(new Dimension(fm.charWidth('0') * 60, fm.getHeight()));
	addRow(owner.statusLabel);

	add(panel);
	pack();
}

private String tr(String text) {
	// Text with no translation row comes back unchanged.
	return owner.translator.translate(text);
}

private void applyFont(Component comp) {
	// With no dialogFont the component keeps its default font.
	if (owner.dialogFont != null) comp.setFont(owner.dialogFont);
}

private JPanel flow(Component... comps) {
	JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	for (Component comp : comps) {
		applyFont(comp);
		p.add(comp);
	}
	return p;
}

private void addRow(Component comp) {
	GridBagConstraints c = new GridBagConstraints();
	c.gridy = rows++;
	c.anchor = GridBagConstraints.WEST;
	c.insets = new Insets(2, 4, 2, 4);
	// Only grid stretches to the panel's width; other rows keep their preferred width, anchored
	// left.
	if (comp == grid) {
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
	}
	applyFont(comp);
	panel.add(comp, c);
}

/**
 * Label in column 0, control in column 1, both on the same gridy.
 */
private void addRow(String label, Component comp) {
	GridBagConstraints c = new GridBagConstraints();
	c.gridy = gridRows++;
	c.anchor = GridBagConstraints.WEST;
	c.insets = new Insets(2, 0, 2, 8);
	JLabel l = new JLabel(label);
	applyFont(l);
	grid.add(l, c);
	c.gridx = 1;
	// weightx 1 hands any extra width to the control column.
	c.weightx = 1;
	c.insets = new Insets(2, 0, 2, 0);
	if (comp instanceof Scrollbar) {
		c.fill = GridBagConstraints.HORIZONTAL;
		// ipadx adds 300 pixels to the scrollbar's minimum width so the sliders are long enough to
		// use.
		c.ipadx = 300;
	}
	applyFont(comp);
	grid.add(comp, c);
}

private void applyDecayTime() {
	// Text that does not parse gives NaN here, which the check below rejects.
	double value = Tools.parseDouble(owner.decayField.getText());
	// Negative input is clamped: "-2" becomes 0.
	if (value < 0) value = 0;
	// Rejected or unchanged input only restores the field's text, so the settings are not written
	// and nothing is redrawn; "1.5" while decayTime is 1.5 just reads back as "1.500".
	if (Double.isNaN(value) || value == owner.decayTime) {
		owner.decayField.setText(IJ.d2s(owner.decayTime, 3));
		return;
	}
	owner.decayTime = value;
	owner.decayField.setText(IJ.d2s(owner.decayTime, 3));
	// Stored in the settings under optinav.decayTime, the key the value is kept under.
	owner.settings.set("optinav.decayTime", owner.decayTime);
	// Recomputes the shown position so the new decay takes effect at once.
	if (!owner.playbackLocked) owner.seekFrame(owner.positionScrollbar.getValue(), false);
}
}
