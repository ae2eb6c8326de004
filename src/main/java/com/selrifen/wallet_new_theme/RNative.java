/*
 * Loads the native toolChecker library once per process and exposes a native root check.
 */
package com.selrifen.wallet_new_theme;

public class RNative {

  private static boolean loaded = false;

  static {
    try {
      System.loadLibrary("toolChecker");
      loaded = true;
    } catch(UnsatisfiedLinkError e) {
      // library not available; loaded stays false
    }
  }

  public boolean isLoaded() { return loaded; }

  /**
   * Calling this while isLoaded is false throws UnsatisfiedLinkError.
   */
  public native int checkForRoot(Object[] pString);
}
