/*
 * Lists the screen activity classes the tests run over and turns them into runner parameters, one
 * {simple name, class} pair each, so every parameterized screen test gets the same set in the same
 * order.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The screens that are built; the screen tests run over each of them. */
final class Screens {
  /**
   * Adding a class here adds it to every parameterized screen test.
   */
  static final List<Class<? extends Activity>> BUILT = Arrays.<Class<? extends Activity>>asList(
      Audio469706.class,
      Audio469708.class,
      Audio469709.class,
      Audio469711.class,
      Audio469713.class,
      Audio469716.class
  );

  /** Parameters for ParameterizedRobolectricTestRunner: {simple name, class}. */
  static Collection<Object[]> parameters() {
    List<Object[]> list = new ArrayList<>();
    for (Class<? extends Activity> screen : BUILT) {
      list.add(new Object[] {screen.getSimpleName(), screen});
    }
    return list;
  }

  private Screens() {}
}
