package de.welnerex.veloport.core.logging;

/**
 * Console output for the {@link Logger}. Writes all messages with a level
 * smaller or equal than the constructor parameter {@code messageLevel} 
 * to the console. If {@code level == Logger.ERROR}, output is done to 
 * {@code System.err}, else to {@code System.out}.
 *
 */
public class ConsoleLogTarget implements LogTarget {
    /** 
     * Levels above this level (i.e. with a value greater than {@code messageLevel}), will
     * not be displayed.
     */
    private final int messageLevel;

    public ConsoleLogTarget(int messageLevel) {
        this.messageLevel = messageLevel;
    }
    
    @Override
    public void write(int level, String message) {
        // Lower numbers are more severe, so with messageLevel INFO (2) only ERROR (1) and INFO
        // pass, and DEBUG (3) is dropped.
        if (level > messageLevel) {
            return;
        }

        // Only ERROR goes to the error stream; every other level goes to standard output.
        if (level == Logger.ERROR) {
            System.err.println(message);
        } else {
            System.out.println(message);
        }
    }
}
