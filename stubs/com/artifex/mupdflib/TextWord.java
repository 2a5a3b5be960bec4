// Stand-in for MuPDF's TextWord (com.artifex.mupdflib), a word of a page's text; the native MuPDF library is not
// served by any registry here. Only the word's text is kept.
package com.artifex.mupdflib;

public class TextWord {
    private final String w;

    public TextWord(String w) {
        this.w = w;
    }

    public String getW() {
        return w;
    }
}
