package io.ralvoza.templating;

import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * The placeholder syntax of a template. The pattern's group 1 is the whole placeholder, group 2
 * the key and group 3 the default (absent when there is none).
 */
public class TemplateOptions {

  private final Pattern pattern;
  private final String restKey;
  private final char lastDelimiter;

  public static Builder builder() {
    return new Builder();
  }

  private TemplateOptions(@NotNull Pattern pattern, @NotNull String restKey, char lastDelimiter) {
    this.pattern = Objects.requireNonNull(pattern, "pattern is required");
    this.restKey = Objects.requireNonNull(restKey, "restKey is required");
    this.lastDelimiter = lastDelimiter;
  }

  /**
   * The pattern that finds placeholders.
   */
  public Pattern getPattern() {
    return pattern;
  }

  /**
   * The key of the placeholder that takes the rest of the text.
   */
  public String getRestKey() {
    return restKey;
  }

  /**
   * The character that closes a placeholder; the last placeholder's value never holds it.
   */
  public char getLastDelimiter() {
    return lastDelimiter;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TemplateOptions that = (TemplateOptions) o;
    return pattern.pattern().equals(that.pattern.pattern()) && pattern.flags() == that.pattern.flags()
        && restKey.equals(that.restKey) && lastDelimiter == that.lastDelimiter;
  }

  @Override
  public int hashCode() {
    return Objects.hash(pattern.pattern(), pattern.flags(), restKey, lastDelimiter);
  }

  /**
   * Builds options; by default {@code {{key}}} and {@code {{key:default}}}, rest key "rest" and
   * last delimiter '}'.
   */
  public static class Builder {

    private Pattern pattern = Pattern.compile("(\\{\\{([\\w.]*)(?::([^}]*))?\\}\\})");
    private String restKey = "rest";
    private char lastDelimiter = '}';

    private Builder() {
    }

    public Builder pattern(@NotNull Pattern pattern) {
      this.pattern = pattern;
      return this;
    }

    public Builder restKey(@NotNull String restKey) {
      this.restKey = restKey;
      return this;
    }

    public Builder lastDelimiter(char lastDelimiter) {
      this.lastDelimiter = lastDelimiter;
      return this;
    }

    public TemplateOptions build() {
      return new TemplateOptions(pattern, restKey, lastDelimiter);
    }
  }
}
