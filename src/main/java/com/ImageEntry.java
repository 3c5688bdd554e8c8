/*
 * Pairs an LCDUI Image, null until assigned, with integer width and height fields.
 */
package com;

import javax.microedition.lcdui.Image;

final class ImageEntry {

  Image image = null;
  int width;
  int height;

  ImageEntry() {
  }
}
