// Stand-in for the host runtime's security helpers: random bytes from a SecureRandom.
package coldfusion.security;

import java.security.SecureRandom;

public final class SecurityUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecurityUtils() {
    }

    public static byte[] generateRandom(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
