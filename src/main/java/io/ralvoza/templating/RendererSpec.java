package io.ralvoza.templating;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A renderer combined with a matching prefix.
 */
public class RendererSpec {

  private final String prefix;
  private final Function<String, String> renderer;

  public static RendererSpec create(@NotNull String prefix, @NotNull Function<String, String> renderer) {
    return new RendererSpec(prefix, renderer);
  }

  private RendererSpec(@NotNull String prefix, @NotNull Function<String, String> renderer) {
    // Both fields are checked here, so a spec never holds a null prefix or renderer.
    this.prefix = Objects.requireNonNull(prefix, "prefix is required");
    this.renderer = Objects.requireNonNull(renderer, "renderer is required");
  }

  /**
   * Determines if the key matches the renderer.
   */
  public boolean matches(@NotNull String key) {
    return key.startsWith(prefix);
  }

  /**
   * Renders the value for the given key.
   */
  public String render(@NotNull String key) {
    // Strips this.prefix by length without checking it, so call only after matches holds; with
    // prefix "env." the key "env.HOME" passes "HOME".
    return renderer.apply(key.substring(prefix.length()));
  }
}
