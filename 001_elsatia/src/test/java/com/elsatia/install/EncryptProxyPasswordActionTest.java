/*
 * Checks EncryptProxyPasswordAction by decrypting its output independently. The action reads
 * proxyPassword and containerid and writes two property lines: an emptied clear-text line and an
 * encrypted line. The decrypt helper derives the key from the whole containerid value with PBKDF2
 * and opens the AES/GCM text. A passing test therefore shows that the stored format and the key
 * derivation match.
 */
package com.elsatia.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.install4j.runtime.installer.context.InstallerContextImpl;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Encrypting the proxy password with the container id line as key (through crypto.CryptoUtil).
 */
public class EncryptProxyPasswordActionTest {

    /**
     * The full property line, not just the id, is the key material; the test shows that the bare
     * id fails.
     */
    private static final String CONTAINER_ID = "com.elsatia.container.id=cid-42";

    private final InstallerContextImpl context = new InstallerContextImpl(new File("target"));

    @Test
    public void testEncryptsTheProxyPassword() throws Exception {
        context.setVariable("containerid", CONTAINER_ID);
        context.setVariable("proxyPassword", "pr0xy secret");
        assertTrue(new EncryptProxyPasswordAction().install(context));
        // After encryption the clear-text property line is still written, but its value is empty.
        assertEquals("com.elsatia.container.proxyPassword=", context.getVariable(InstallConstants.PROXY_PASSWORD));
        String line = (String) context.getVariable(InstallConstants.PROXY_PASSWORD_ENCRYPTED);
        String prefix = "com.elsatia.container.proxyPassword.encrypted=";
        assertTrue(line, line.startsWith(prefix) && line.length() > prefix.length());
        String encrypted = line.substring(prefix.length());
        assertEquals("pr0xy secret", decrypt(CONTAINER_ID, encrypted));

        // a fresh salt and IV each time; only the whole container id line opens it
        assertTrue(new EncryptProxyPasswordAction().install(context));
        // Compared with the first run's line to show that the output differs for the same
        // password.
        assertNotEquals(line, context.getVariable(InstallConstants.PROXY_PASSWORD_ENCRYPTED));
        try {
            // With the wrong key, GCM tag verification fails and doFinal throws
            // AEADBadTagException, which is a GeneralSecurityException.
            decrypt("cid-42", encrypted);
            fail("decrypted with the bare id");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void testWithoutPasswordOrContainerIdOnlyTheEmptyLineIsSet() throws Exception {
        for (String password : new String[] {null, ""}) {
            context.setVariable("proxyPassword", password);
            assertTrue(new EncryptProxyPasswordAction().install(context));
            // Null and empty passwords both give the encrypted line with an empty value, and the
            // action still succeeds.
            assertEquals("com.elsatia.container.proxyPassword.encrypted=", context.getVariable(InstallConstants.PROXY_PASSWORD_ENCRYPTED));
        }
        // a password but no containerid yet: the action fails and the clear text is left alone
        context.setVariable("proxyPassword", "secret");
        assertFalse(new EncryptProxyPasswordAction().install(context));
        assertEquals("com.elsatia.container.proxyPassword.encrypted=", context.getVariable(InstallConstants.PROXY_PASSWORD_ENCRYPTED));
        assertNull(context.getVariable(InstallConstants.PROXY_PASSWORD));
    }

    /** The format CryptoUtil documents: Base64 of a 16-byte salt, a 12-byte IV and AES/GCM ciphertext. */
    private static String decrypt(String key, String encoded) throws Exception {
        // Layout: bytes 0 to 15 are the salt, 16 to 27 the IV, and 28 to the end the ciphertext
        // ending in the 16-byte GCM tag; e.g. the 12-character test password gives 28 + 12 + 16 =
        // 56 bytes.
        byte[] all = Base64.getDecoder().decode(encoded);
        // The 10000 iterations and the 128-bit key length must equal the action's, or the derived
        // key differs and the tag check fails.
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), Arrays.copyOfRange(all, 0, 16), 10000, 128);
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCMParameterSpec reads the 12 IV bytes from offset 16 of the same array; 128 is the tag
        // length in bits.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, all, 16, 12));
        // doFinal decrypts from offset 28 to the end and verifies the tag before returning any
        // plain text.
        return new String(cipher.doFinal(all, 28, all.length - 28), "UTF-8");
    }
}
