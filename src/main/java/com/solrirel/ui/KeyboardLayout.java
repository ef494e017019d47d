/*
 * Enumerates the supported keyboard layouts, giving each a translated label and a remapping of the
 * letter keys it swaps.
 */
package com.solrirel.ui;

import com.solrirel.common.i18n.Messages;

import javafx.scene.input.KeyCode;

/**
 * Contains Keyboard layouts.
 */
public enum KeyboardLayout {
  QUERTY, QUERTZ, AZERTY;
  
  /**
   * The default branch only runs if a constant is added without a matching case here.
   */
  public String getDescription() {
    switch(this) {
    case QUERTY:
      return Messages.PreferencesDialog_querty.translation();
    case QUERTZ:
      return Messages.PreferencesDialog_quertz.translation();
    case AZERTY:
      return Messages.PreferencesDialog_azerty.translation();
    default:
      throw new IllegalArgumentException();
    }
  }
  
  /**
   * Swaps keys in pairs, so applying it twice gives back the input; AZERTY maps A to Q and Q to A,
   * while QUERTY and unlisted keys pass through unchanged.
   */
  public KeyCode translateKeyCode(KeyCode code) {
    // QUERTZ layout
    if (code == KeyCode.Z && this == QUERTZ) {
      return KeyCode.Y;
    } else if (code == KeyCode.Y && this == QUERTZ) {
      return KeyCode.Z;
    }
    // AZERTY layout
    else if (code == KeyCode.A && this == AZERTY) {
      return KeyCode.Q;
    } else if (code == KeyCode.Q && this == AZERTY) {
      return KeyCode.A;
    } else if (code == KeyCode.W && this == AZERTY) {
      return KeyCode.Z;
    } else if (code == KeyCode.Z && this == AZERTY) {
      return KeyCode.W;
    }
    // normal case
    else {
      return code;
    }
  }
}
