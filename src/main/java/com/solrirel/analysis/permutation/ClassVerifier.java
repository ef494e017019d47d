/*
 * Non-instantiable holder of a static verify method whose body does nothing.
 */
package com.solrirel.analysis.permutation;

final class ClassVerifier {
  private ClassVerifier() {
  }

  public static void verify(final Class<?> clazz, final int line) {
  }
}
