// Stand-in for the com.auto.link.textview library (not served by any registry): a TextView that
// makes every occurrence of the words given to addCustomWord(String) clickable, drawn in the
// custom mode colour (underlined after enableUnderLine()), and reports the clicked word to its
// AutoLinkOnClickListener. addAutoLinkMode(mode) sets the mode reported with each click.
package com.auto.link.textview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoLinkTextView extends TextView {
    private List<String> words;
    private AutoLinkMode mode = AutoLinkMode.MODE_CUSTOM;
    private boolean underline;
    private int customModeColor = Color.BLUE;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode mode) {
        this.mode = mode;
    }

    public void enableUnderLine() {
        underline = true;
    }

    public void addCustomWord(String word) {
        if (words == null) {
            words = new ArrayList<>();
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        words.add(word);
    }

    public void setCustomModeColor(int color) {
        customModeColor = color;
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    // TextView's constructor calls this before the fields are set, hence the null check.
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (words == null || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        for (String word : words) {
            if (word == null || word.isEmpty()) {
                continue;
            }
            for (int start = plain.indexOf(word); start >= 0; start = plain.indexOf(word, start + word.length())) {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onAutoLinkTextClick(mode, word);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        paint.setColor(customModeColor);
                        paint.setUnderlineText(underline);
                    }
                }, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(spannable, BufferType.SPANNABLE);
    }
}
