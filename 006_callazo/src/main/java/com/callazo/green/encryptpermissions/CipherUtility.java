package com.callazo.green.encryptpermissions;

import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Deciphers the ciphered entries of program files. The cipher and its key are not part of this
 * build (the code names the key only by a placeholder), so no entry can be deciphered here: every
 * call is refused, and callers read such an entry as it is stored.
 */
public class CipherUtility {
    private CipherUtility() {
    }

    /**
     * @throws GeneralSecurityException always, as no cipher key is available
     */
    public static InputStream decryptStream(InputStream inputStream, String key) throws GeneralSecurityException {
        throw new GeneralSecurityException("No cipher key is available to decipher this entry");
    }
}
