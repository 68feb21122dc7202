/*
 * Four alternative validation behaviors as enum constants; each value holds exactly one.
 */
package de.pelbeza.swing.validaton;

public enum ValidationBehavior {

    SHOW_MESSAGE_BOX,

    SET_VISUAL_HINTS,

    THROW_EXCEPTION,

    VALIDATION_ONLY

}
