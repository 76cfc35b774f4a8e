/*
 * Holds the custom JPush message permission string as a constant for code that checks it.
 */
package com.elraro.gszz;

public final class Manifest
  {

    public static final class permission
      {
        public static final java.lang.String JPUSH_MESSAGE = "com.elraro.gszz.permission.JPUSH_MESSAGE";
      }
  }
