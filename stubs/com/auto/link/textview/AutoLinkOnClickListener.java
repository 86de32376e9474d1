// Stand-in for the com.auto.link.textview library (not served by any registry): told which word
// was clicked.
package com.auto.link.textview;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode mode, String matchedText);
}
