// Stand-in for the com.auto.link.textview library (not served by any registry): the link modes.
// Only the custom mode (the words given to AutoLinkTextView.addCustomWord(String)) is used.
package com.auto.link.textview;

public enum AutoLinkMode {
    MODE_CUSTOM
}
