/*
 * Checks that a RendererSpec answers only keys that carry its prefix, hands what follows the
 * prefix to its function, and rejects a null prefix or function.
 */
package io.ralvoza.templating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RendererSpecTest {

  @Test
  void rendersKeysWithItsPrefix() {
    RendererSpec env = RendererSpec.create("env.", name -> name.toLowerCase());
    assertFalse(env.matches("HOME"));
    // env.HOME renders as home, so the prefix is dropped before lowercasing; x gets null, which a
    // non-strict render turns into empty text.
    assertEquals("/home/", Template.compile("/{{env.HOME}}/{{x}}")
        .render(key -> env.matches(key) ? env.render(key) : null, false));
    assertThrows(NullPointerException.class, () -> RendererSpec.create(null, name -> name));
    assertThrows(NullPointerException.class, () -> RendererSpec.create("env.", null));
  }
}
