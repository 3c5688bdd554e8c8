/*
 * Declares a final class with no fields and only a no-argument constructor.
 */
package com;

final class EmptyHolder {

  EmptyHolder() {
  }
}
