/*
 * Exercises Template end to end: compile splits text into TemplateFragment pieces, render fills
 * placeholders from a key lookup, extract and toRegexString run the template backwards over a
 * string, and TemplateOptions swaps in another placeholder syntax. The expectations here act as
 * the spec for parsing and matching.
 */
package io.ralvoza.templating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TemplateTest {

  /**
   * Iteration follows template order, so the list can be compared with an expected sequence.
   */
  private static List<TemplateFragment> fragments(Template template) {
    List<TemplateFragment> list = new ArrayList<>();
    template.forEach(list::add);
    return list;
  }

  @Test
  void compileSplitsTextAndPlaceholders() {
    Template template = Template.compile("Hi {{name}}, {{greeting:hello}}!");
    assertEquals(Arrays.asList(
        TemplateFragment.create("Hi "),
        TemplateFragment.create(null, "name"),
        TemplateFragment.create(", "),
        TemplateFragment.create("hello", "greeting"),
        TemplateFragment.create("!")), fragments(template));
  }

  /**
   * Empty keys take their position among placeholders as key: the first {{}} is 1, b is 2 and the
   * last {{}} is 3, while the escaped one is skipped.
   */
  @Test
  void compileRules() {
    // an escaped placeholder is literal text and takes no position
    assertEquals(Template.fromFragments(List.of(TemplateFragment.create("a {{x}} "),
            TemplateFragment.create(null, "1"), TemplateFragment.create("-"), TemplateFragment.create(null, "b"),
            TemplateFragment.create(null, "3"))),
        Template.compile("a \\{{x}} {{}}-{{b}}{{}}"));
    assertEquals("x{{rest}}", Template.compile("x{{rest}}").toString());
    // The rest placeholder is allowed only as the final fragment; text after it fails compilation.
    assertThrows(InvalidTemplateException.class, () -> Template.compile("{{rest}}x"));
  }

  @Test
  void compileWithContextReplacesKnownKeys() {
    // Keys found in the context are inlined as text at compile time; unknown ones stay
    // placeholders.
    Template template = Template.compile("{{host}}:{{port}}", Map.of("host", "example.org"));
    assertEquals("example.org:{{port}}", template.toString());
    assertEquals("example.org:80", template.render(key -> "80", true));
    // With every key known the template is materialized, and the Integer 8080 is written as its
    // text.
    assertEquals("example.org:8080",
        Template.compile("{{host}}:{{port}}", Map.of("host", "example.org", "port", 8080)).getMaterializedText());
  }

  @Test
  void compileWithOptionsKeepsThem() {
    TemplateOptions options = TemplateOptions.builder()
        .pattern(Pattern.compile("(\\$\\[(\\w*)(?:=([^\\]]*))?\\])")).restKey("tail").lastDelimiter(']').build();
    Template template = Template.compile("a=$[a], b=$[b=2] $[tail]", null, options);
    assertEquals(options, template.getOptions());
    assertEquals(Map.of("a", "1", "b", "5", "tail", ""), template.extract("a=1, b=5 "));
    // b captures nothing here, so extract falls back to its default 2, and tail takes x y after
    // the literal space.
    assertEquals(Map.of("a", "1", "b", "2", "tail", "x y"), template.extract("a=1, b= x y"));
    assertTrue(template.toRegexString().endsWith("(?<tail>.*)$"));
    Template last = Template.compile("<$[a]", null, options);
    // The last placeholder may not contain the configured ']', so this input has no match, while
    // '}' is accepted under these options.
    assertNull(last.extract("<x]"));
    assertFalse(Pattern.matches(last.toRegexString(), "<x]"));
    assertTrue(Pattern.matches(last.toRegexString(), "<x}"));
  }

  @Test
  void fromFragmentsMergesAdjacentText() {
    Template template = Template.fromFragments(List.of(TemplateFragment.create("a"), TemplateFragment.create("b"),
        TemplateFragment.create(null, "k"), TemplateFragment.create("c")));
    assertEquals(3, template.size());
    assertEquals("ab{{k}}c", template.toString());
    assertTrue(Template.fromFragments(null).isEmpty());
  }

  @Test
  void renderUsesValuesThenDefaults() {
    Template template = Template.compile("{{a}}/{{b:B}}/{{c}}");
    assertEquals("1/B/", template.render(Map.of("a", "1")::get, false));
    // An empty string is used as given, even in strict mode; only a null lookup result falls back
    // to the default.
    assertEquals("1//3", template.render(Map.of("a", "1", "b", "", "c", "3")::get, true));
    // Strict mode throws for c, which has neither a value nor a default, and names the key in the
    // message.
    MissingValueException e = assertThrows(MissingValueException.class,
        () -> template.render(Map.of("a", "1")::get, true));
    assertTrue(e.getMessage().contains("c"));
  }

  @Test
  void extractReturnsValues() {
    Template template = Template.compile("{{user}}@{{host}}:{{port:22}}/{{rest}}");
    // The empty port capture falls back to its default 22, while rest takes everything after the
    // slash.
    assertEquals(Map.of("user", "bob", "host", "example.org", "port", "22", "rest", "a/b"),
        template.extract("bob@example.org:/a/b"));
    assertEquals(Map.of("user", "bob", "host", "h", "port", "2222", "rest", ""),
        template.extract("bob@h:2222/"));
    // The defaulted a matches empty and takes x, leaving all of foo to b.
    assertEquals(Map.of("a", "x", "b", "foo"), Template.compile("id-{{a:x}}{{b}}").extract("id-foo"));
  }

  @Test
  void extractMismatchReturnsNull() {
    // Each null is a failed match: a missing separator, an empty a, a '}' in the final value,
    // leftover text, and back-to-back placeholders without defaults.
    assertNull(Template.compile("{{a}}@{{b}}").extract("no-at-sign"));
    assertNull(Template.compile("{{a}}@{{b}}").extract("@b"));
    assertNull(Template.compile("{{a}}@{{b}}").extract("a@b}"));
    assertNull(Template.compile("{{a}}").extract("}x"));
    assertNull(Template.compile("x-{{a}}!").extract("x-a!tail"));
    assertNull(Template.compile("{{a}}{{b}}").extract("ab"));
    assertNull(Template.compile("text").extract("text2"));
    // Plain text matches only itself and yields an empty map.
    assertEquals(Map.of(), Template.compile("text").extract("text"));
  }

  @Test
  void toRegexStringMatchesLikeExtract() {
    Template template = Template.compile("{{user}}@{{host}}:{{port:22}}/{{rest}}");
    Matcher matcher = Pattern.compile(template.toRegexString()).matcher("bob@example.org:2222/a/b");
    assertTrue(matcher.matches());
    assertEquals("example.org", matcher.group("host"));
    assertEquals("a/b", matcher.group("rest"));
    assertTrue(Pattern.matches(template.toRegexString(), "bob@h:/"));
    // The final b cannot contain the default '}' delimiter, so this input fails just as extract
    // would.
    assertFalse(Pattern.matches(Template.compile("{{a}}]{{b}}").toRegexString(), "x]y}"));
    // Literal text is quoted, so the dot matches only a dot.
    assertTrue(Pattern.matches(Template.compile("a.b").toRegexString(), "a.b"));
    assertFalse(Pattern.matches(Template.compile("a.b").toRegexString(), "axb"));
  }

  @Test
  void inspectTemplate() {
    Template template = Template.compile("Hi {{name}}");
    assertEquals(2, template.size());
    assertFalse(template.isMaterialized());
    assertNull(template.getMaterializedText());
    assertEquals("Hi {{name}}", template.toString());
    assertEquals(Template.compile("Hi {{name}}"), template);
    assertEquals(Template.compile("Hi {{name}}").hashCode(), template.hashCode());
    // Equality covers defaults, so adding one makes the templates differ.
    assertNotEquals(Template.compile("Hi {{name:x}}"), template);
    assertEquals("Hi you", Template.compile("Hi {{name}}", Map.of("name", "you")).getMaterializedText());
    assertEquals("", Template.compile("").getMaterializedText());
  }
}
