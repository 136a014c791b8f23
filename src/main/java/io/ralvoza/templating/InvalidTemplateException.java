/*
 * Unchecked exception for malformed templates; Template.compile throws it when a rest placeholder
 * is not last.
 */
package io.ralvoza.templating;

/**
 * A template violated some template syntax.
 */
public class InvalidTemplateException extends RuntimeException {
  public InvalidTemplateException() {
  }

  public InvalidTemplateException(String msg) {
    super(msg);
  }

  /**
   * Keeps the cause for chained stack traces.
   */
  public InvalidTemplateException(String msg, Throwable t) {
    super(msg, t);
  }

}
