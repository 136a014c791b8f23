package io.ralvoza.templating;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One piece of a template: either literal text or a placeholder with a key and an optional default.
 */
public class TemplateFragment {

  private final String key;
  private final String value;

  /**
   * Creates a text fragment.
   */
  public static TemplateFragment create(@NotNull String text) {
    return new TemplateFragment(null, Objects.requireNonNull(text, "text is required"));
  }

  /**
   * Creates a placeholder fragment; a null default means the placeholder has none.
   */
  public static TemplateFragment create(@Nullable String defaultValue, @NotNull String key) {
    return new TemplateFragment(Objects.requireNonNull(key, "key is required"), defaultValue);
  }

  private TemplateFragment(@Nullable String key, @Nullable String value) {
    this.key = key;
    this.value = value;
  }

  public boolean isText() {
    return key == null;
  }

  /**
   * The key of a placeholder, null for text.
   */
  @Nullable
  public String getKey() {
    return key;
  }

  /**
   * The text of a text fragment, or the default of a placeholder (null when it has none).
   */
  @Nullable
  public String getValue() {
    return value;
  }

  public boolean hasDefault() {
    return key != null && value != null;
  }

  /**
   * The text itself, or the placeholder in the default syntax.
   */
  @Override
  public String toString() {
    if (isText()) {
      return value;
    }
    return hasDefault() ? "{{" + key + ":" + value + "}}" : "{{" + key + "}}";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TemplateFragment that = (TemplateFragment) o;
    return Objects.equals(key, that.key) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value);
  }
}
