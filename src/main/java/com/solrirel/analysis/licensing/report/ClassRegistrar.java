/*
 * Offers a static register hook that takes a class and a depth and ignores both.
 */
package com.solrirel.analysis.licensing.report;

final class ClassRegistrar {

  private ClassRegistrar() {
  }

  public static void register(final Class<?> clazz, final int depth) {
    // no-op
  }
}
