package com.garridor.android.view.info;

/**
 * The API 14 side of NodeInfoWrapper. Nothing in the app creates a wrapper or hands it an info
 * object, so there is no info type to forward to and each setter leaves the object as it is.
 */
class NodeInfoApi14
{
  static void setNumber(Object info, int number) {
  }
  static void setLabel(Object info, CharSequence label) {
  }
  static void setFlag(Object info, boolean flag) {
  }
}
