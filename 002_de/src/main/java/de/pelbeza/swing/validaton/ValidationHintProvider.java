package de.pelbeza.swing.validaton;

import de.pelbeza.core.validation.ValidatorException;

import javax.swing.text.JTextComponent;

public interface ValidationHintProvider {
	void showHints(JTextComponent comp, ValidatorException vex);

	void hideHints(JTextComponent comp);
}
