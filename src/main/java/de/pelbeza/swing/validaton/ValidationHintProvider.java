package de.pelbeza.swing.validaton;

import de.pelbeza.core.validation.ValidatorException;

import javax.swing.text.JTextComponent;

/**
 * Provide and manage validation hints for form fields.
 */
public interface ValidationHintProvider {

    /**
     * Display validation hints for the given component.
     *
     * @param component component to set validation hints for
     */
    void showHints(JTextComponent component, ValidatorException ex);

    /**
     * Hide validation hints for the given component.
     *
     * @param component component to hide validation hints for
     */
    void hideHints(JTextComponent component);

    /**
     * Update the validation hints for a component.
     *
     * @param component component to update validation hints for
     */
    void updateHints(JTextComponent component, ValidatorException ex);
}
