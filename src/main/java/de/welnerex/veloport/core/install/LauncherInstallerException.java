/*
 * Unchecked exception for launcher install or removal failures, wrapping the underlying cause.
 */
package de.welnerex.veloport.core.install;

public class LauncherInstallerException extends RuntimeException {

  public LauncherInstallerException(String message, Throwable cause) {
    super(message, cause);
  }
}
