package com.callazo.green.security;

import java.util.Arrays;

/**
 * A secret (a password) kept as characters that are cleared when no longer needed, instead of a
 * String that stays in memory. The characters are handed out only to an accessor, for the time of
 * its call.
 */
public class SecureString {
    /** Works with the secret's characters; they must not be kept beyond the call. */
    public interface CharsAccessor<T> {
        T execute(char[] chars) throws Exception;
    }

    private char[] chars;

    /** Takes the characters over (the caller should not use them any longer). */
    public SecureString(char[] chars) {
        this.chars = chars == null ? new char[0] : chars;
    }

    /**
     * Runs the accessor on a copy of the characters; the copy is cleared afterwards.
     * @throws IllegalStateException when the secret was disposed
     */
    public <T> T execute(CharsAccessor<T> accessor) throws Exception {
        char[] copy;
        synchronized (this) {
            if (chars == null)
                throw new IllegalStateException("The secret was disposed");
            copy = chars.clone();
        }
        try {
            return accessor.execute(copy);
        } finally {
            Arrays.fill(copy, '\0');
        }
    }

    /** Clears the characters; the secret cannot be used afterwards. */
    public synchronized void dispose() {
        if (chars != null) {
            Arrays.fill(chars, '\0');
            chars = null;
        }
    }
}
