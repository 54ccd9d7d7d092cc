package app.functional;

import app.func.Function;

/**
 * A function that combines two arguments.
 *
 */
public interface Combiner extends Function {

  /**
   * Returns one value built from both arguments, which are passed in the given order.
   */
  Object combine(Object value1, Object value2);
}
