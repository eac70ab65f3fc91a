// Stand-in for the Workplace class of this name: a password and how its text is encrypted.
package com.itac.util.text;

public final class Password {
    public enum Encryption { NONE }

    private final String text;

    /** Only NONE exists here, so the text is kept as given. */
    public Password(Encryption encryption, String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
