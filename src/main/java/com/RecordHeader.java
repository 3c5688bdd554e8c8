/*
 * Holds a kind byte and five short fields, with no behaviour.
 */
package com;

class RecordHeader {

   byte kind;
   short left;
   short top;
   short right;
   short bottom;
   short span;
}
