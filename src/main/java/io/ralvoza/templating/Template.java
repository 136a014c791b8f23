package io.ralvoza.templating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed template containing fragments.
 */
public class Template implements Iterable<TemplateFragment> {

  private static final TemplateOptions DEFAULT_OPTIONS = TemplateOptions.builder().build();

  /**
   * Always the optimized list: adjacent text is merged, so every text fragment is non-empty and no
   * two text fragments are adjacent.
   */
  private final List<TemplateFragment> fragments;
  private final String materializedText;
  private final TemplateOptions options;

  private Template(@NotNull List<TemplateFragment> fragments) {
    this(fragments, DEFAULT_OPTIONS);
  }

  private Template(@NotNull List<TemplateFragment> fragments, @NotNull TemplateOptions options) {
    List<TemplateFragment> optimizedFrags = optimize(Objects.requireNonNull(fragments));
    // Materialized means the output never depends on keys: "" when there are no fragments, the
    // single text otherwise, and null while any placeholder remains.
    if (optimizedFrags.isEmpty()) {
      this.materializedText = "";
    } else if (optimizedFrags.size() == 1 && optimizedFrags.get(0).isText()) {
      this.materializedText = optimizedFrags.get(0).getValue();
    } else {
      this.materializedText = null;
    }
    this.fragments = optimizedFrags;
    this.options = options;
  }

  /**
   * Creates a template from some fragments.
   */
  public static Template fromFragments(@Nullable List<TemplateFragment> fragments) {
    if (fragments == null) {
      return new Template(Collections.emptyList());
    }
    // The constructor rebuilds the list through optimize, so later changes to the caller's list do
    // not reach this template.
    return new Template(Collections.unmodifiableList(fragments));
  }

  /**
   * Compiles a string into a template using the default options. Any template parameters
   * that are' {{escaped}} ' by a preceding backslash will be output literally without
   * creating a template fragment.
   */
  public static Template compile(@NotNull String text) {
    return compile(text, null);
  }

  /**
   * Compiles a string into a template using the default options. Any template parameters
   * that match a key in `context` will be eagerly replaced with their context value.
   * Any template parameters that are' {{escaped}} ' by a preceding backslash will be
   * output literally without creating a template fragment.
   */
  public static Template compile(@NotNull String text, @Nullable Map<String, Object> context) {
    return compile(text, context, DEFAULT_OPTIONS);
  }

  /**
   * Compiles a string into a template using the given options. Any template parameters
   * that match a key in `context` will be eagerly replaced with their context value.
   * Any template parameters that are' {{escaped}} ' by a preceding backslash will be
   * output literally without creating a template fragment.
   */
  public static Template compile(@NotNull String text, @Nullable Map<String, Object> context, @NotNull TemplateOptions options) {
    return compile(
        text,
        options.getPattern().matcher(text),
        options,
        context);
  }

  private static Template compile(@NotNull String text, @NotNull Matcher matcher, @NotNull TemplateOptions options, @Nullable Map<String, Object> context) {
    String restKey = options.getRestKey();
    Objects.requireNonNull(text, "text is required for Template#compile");
    Objects.requireNonNull(matcher, "matcher is required for Template#compile");
    List<TemplateFragment> fragments = new ArrayList<>();
    int prevEnd = 0;

    // placeholders with an empty key are named by their position, counting from 1
    int placeholderCounter = 0;

    while (matcher.find()) {
      int start = matcher.start();

      boolean isEscape = false;
      // The start > 0 check keeps charAt in range; moving start back drops the backslash from the
      // preceding text.
      if (start > 0 && text.charAt(start - 1) == '\\') {
        isEscape = true;
        start--;
      }

      // append the actual text first
      if (start != prevEnd) {
        fragments.add(TemplateFragment.create(text.subSequence(prevEnd, start).toString()));
      }

      if (isEscape) {
        // append the placeholder as a static fragment
        fragments.add(TemplateFragment.create(matcher.group(1)));
      } else {
        placeholderCounter += 1;
        String key = matcher.group(2);
        // The rest placeholder also advances the counter but keeps restKey as its key.
        if (key.equals(restKey)) {
          // the rest key can only appear at the end of a template
          if (matcher.end() != text.length()) {
            throw new InvalidTemplateException("Rest placeholder can only appear at the end of a template.");
          }
          fragments.add(TemplateFragment.create(matcher.group(3), restKey));
        } else {
          // an empty key is replaced by the placeholder's position
          if (key.isEmpty()) {
            key = Integer.toString(placeholderCounter);
          }
          if (context != null && context.containsKey(key)) {
            fragments.add(TemplateFragment.create(String.valueOf(context.get(key))));
          } else {
            // append the placeholder with its key and optional default
            fragments.add(TemplateFragment.create(matcher.group(3), key));
          }
        }
      }

      prevEnd = matcher.end();
    }

    // Trailing text after the last match; like the text before each match, it is added only when
    // non-empty.
    if (prevEnd < text.length()) {
      fragments.add(TemplateFragment.create(text.subSequence(prevEnd, text.length()).toString()));
    }

    return new Template(fragments, options);
  }

  @Override
  @NotNull
  public Iterator<TemplateFragment> iterator() {
    return fragments.iterator();
  }

  @Override
  public Spliterator<TemplateFragment> spliterator() {
    return fragments.spliterator();
  }

  public int size() {
    return fragments.size();
  }

  public boolean isEmpty() {
    return fragments.isEmpty();
  }

  public boolean isMaterialized() {
    return materializedText != null;
  }

  public String getMaterializedText() {
    return materializedText;
  }

  public TemplateOptions getOptions() {
    return options;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder(fragments.size());
    for (TemplateFragment frag : fragments) {
      builder.append(frag.toString());
    }
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Template template = (Template) o;
    return fragments.equals(template.fragments) && options.equals(template.options);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fragments, options);
  }

  /**
   * Renders the template using the given function to resolve keys to values.
   *
   * @param keyToValue a function to return a value for a given key.
   * @param strict     if true and a key has no value, a MissingValueException will
   *                   be thrown.
   * @throws MissingValueException if a key has no value and strict is true.
   */
  public String render(@NotNull Function<String, String> keyToValue, boolean strict) {
    StringBuilder builder = new StringBuilder();
    for (TemplateFragment frag : fragments) {
      String key = frag.getKey(), value;
      if (key == null) {
        // a text fragment
        value = frag.getValue();
      } else {
        value = keyToValue.apply(key);
        // Only null counts as missing; an empty string is used as is, and a default takes
        // precedence over strict.
        if (value == null) {
          if (frag.hasDefault()) {
            value = frag.getValue();
          } else if (strict) {
            throw new MissingValueException(key);
          } else {
            value = ""; // default to the empty string for missing values
          }
        }
      }
      builder.append(value);
    }
    return builder.toString();
  }

  /**
   * Extracts values for each fragment from the given string.
   *
   * @return a map of keys to values if matched, null if the given text is not a match.
   */
  public Map<String, String> extract(@NotNull String text) {
    Objects.requireNonNull(text);
    if (isMaterialized()) {
      // materialized template, we can test with a much faster regionMatches rather than regex
      // Equal lengths plus a full regionMatches amount to string equality; a match yields an empty
      // map, a mismatch null.
      if (materializedText.length() == text.length()
          && materializedText.regionMatches(0, text, 0, materializedText.length())) {
        return Collections.emptyMap();
      } else {
        return null;
      }
    }

    // Sized for templates that alternate text and placeholders, where about half the fragments are
    // keys.
    Map<String, String> result = new HashMap<>(size() / 2 + 1);

    int currentOffset = 0;
    int lastFragmentIndex = fragments.size() - 1;
    String restKey = options.getRestKey();
    for (int i = 0; i < fragments.size(); i++) {
      TemplateFragment frag = fragments.get(i);
      if (frag.isText()) {
        String fragValue = frag.getValue();
        int regionLength = fragValue.length();
        if (!text.regionMatches(currentOffset, fragValue, 0, regionLength)) {
          return null; // no match
        }
        currentOffset += regionLength;
      } else {
        if (frag.getKey().equals(restKey)) {
          // The rest placeholder takes everything left, possibly empty, and ends matching before
          // the trailing-text check.
          result.put(frag.getKey(), text.substring(currentOffset));
          return result;
        }
        int nextTextPos = 0;
        if (i == lastFragmentIndex) {
          // the last placeholder must not contain the last delimiter
          nextTextPos = text.indexOf(options.getLastDelimiter(), currentOffset);
          if (nextTextPos >= 0) {
            // mismatch: there are more characters in the given text
            return null;
          } else {
            nextTextPos = text.length();
          }
        } else {
          TemplateFragment nextFragment = fragments.get(i + 1);
          if (nextFragment.isText()) {
            // Only the first character of the next text is searched, at its first occurrence; the
            // next iteration's regionMatches checks the rest. With placeholder a followed by text
            // "-x", input "p-q-x" sets a to "p", then fails on "-q" and returns null. Optimized
            // text fragments are never empty, so charAt(0) is in range.
            nextTextPos = text.indexOf(nextFragment.getValue().charAt(0), currentOffset);
          } else {
            if (!frag.hasDefault()) {
              // two consecutive placeholders can never match because there is no
              // way to perform a greedy match to separate the two segments.
              return null;
            }
            // this fragment has a default, so use it without matching the given text
            result.put(frag.getKey(), frag.getValue());
            continue;
          }
        }
        if (nextTextPos < 0) {
          // next text not found, mismatch
          return null;
        } else if (currentOffset == nextTextPos) {
          // empty text, only match if this fragment has a default
          if (frag.hasDefault()) {
            result.put(frag.getKey(), frag.getValue());
          } else {
            return null;
          }
        } else {
          // substring contains only text from the given string
          String substring = text.substring(currentOffset, nextTextPos);
          result.put(frag.getKey(), substring);
          // advance to next text
          currentOffset = nextTextPos;
        }
      }
    }

    // Text left after the last fragment means the input is longer than the template allows.
    if (currentOffset < text.length()) {
      // mismatch, not all text was consumed
      return null;
    }

    return result;
  }

  /**
   * Returns a pattern string suitable for java.util.Pattern.
   */
  public String toRegexString() {
    // Follows the same rules as extract: a placeholder stops before the first character of the
    // following text, the last one excludes the last delimiter, and the rest placeholder takes
    // everything.
    if (isMaterialized()) {
      return String.format("^%s$", Pattern.quote(materializedText));
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("^");
      int lastFragmentIndex = fragments.size() - 1;
      String restKey = options.getRestKey();
      for (int i = 0; i < fragments.size(); i++) {
        TemplateFragment frag = fragments.get(i);
        if (frag.isText()) {
          sb.append(Pattern.quote(frag.getValue()));
        } else {
          if (frag.getKey().equals(restKey)) {
            // pass through the rest fragment
            sb.append(String.format("(?<%s>.*)", restKey));
            // Nothing after the rest fragment is emitted, as extract also returns there.
            break;
          }
          sb.append("(?<");
          sb.append(frag.getKey());
          sb.append('>');
          if (i == lastFragmentIndex) {
            // the last placeholder excludes the last delimiter
            if (options.getLastDelimiter() == ']') {
              sb.append("[^\\]]+");
            } else {
              sb.append(String.format("[^%c]+", options.getLastDelimiter()));
            }
          } else {
            TemplateFragment nextFragment = fragments.get(i + 1);
            if (nextFragment.isText()) {
              char nextChar = nextFragment.getValue().charAt(0);
              sb.append("[^");
              if (nextChar == ']') {
                sb.append("\\]");
              } else {
                sb.append(nextChar);
              }
              sb.append("]+");
            } else {
              sb.append("()"); // two placeholders in a row only match the empty string
            }
          }
          // A default makes the whole named group optional.
          sb.append(frag.hasDefault() ? ")?" : ')');
        }
      }
      sb.append("$");
      return sb.toString();
    }
  }

  /**
   * Optimizes the fragments for fast rendering by merging adjacent text fragments.
   */
  static List<TemplateFragment> optimize(List<TemplateFragment> fragments) {
    // One builder collects a run of text and is flushed before each placeholder and at the end, so
    // an empty run never becomes a fragment.
    StringBuilder stringBuilder = new StringBuilder();
    List<TemplateFragment> newFragments = new ArrayList<>(fragments.size());
    for (TemplateFragment frag : fragments) {
      if (frag.isText()) {
        stringBuilder.append(frag.getValue());
      } else {
        // not text, so end any current string
        if (stringBuilder.length() > 0) {
          newFragments.add(TemplateFragment.create(stringBuilder.toString()));
          stringBuilder.setLength(0);
        }
        // append the non-text fragment
        newFragments.add(frag);
      }
    }
    if (stringBuilder.length() > 0) {
      // add remaining string segment
      newFragments.add(TemplateFragment.create(stringBuilder.toString()));
    }
    return newFragments;
  }

}
