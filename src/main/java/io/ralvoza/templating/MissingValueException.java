package io.ralvoza.templating;

/**
 * A strict render found no value for a key.
 */
public class MissingValueException extends RuntimeException {

  public MissingValueException(String key) {
    super("No value for key: " + key);
  }

}
