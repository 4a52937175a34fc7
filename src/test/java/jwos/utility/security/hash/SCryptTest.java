/*
 * Tests that SCrypt hashes carry a cost header and verify only the matching password, and that
 * replacing a password checks the old one first and keeps the stored costs when weaker ones are
 * requested unless forced.
 */
package jwos.utility.security.hash;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SCryptTest {

    @Test
    void hashesAndVerifies() {
        String hash = SCrypt.hashPassword("secret", 1024, 8, 1, 32);
        assertTrue(hash.startsWith("$a0801$"), hash);
        assertTrue(SCrypt.verify("secret", hash));
        assertFalse(SCrypt.verify("other", hash));
        // A truncated hash with a valid header must yield false rather than an exception.
        assertFalse(SCrypt.verify("secret", "$a0801$abc"));
    }

    @Test
    void replacesPasswordAfterVerifying() throws Exception {
        String hash = SCrypt.hashPassword("old", 1024, 8, 1, 32);
        // A wrong old password must throw rather than return a new hash.
        assertThrows(Exception.class, () -> SCrypt.validateAndReplacePassword("wrong", hash, "new"));

        String replaced = SCrypt.validateAndReplacePassword("old", hash, "new");
        assertTrue(replaced.startsWith("$a0801$"), replaced);
        assertTrue(SCrypt.verify("new", replaced));
        assertFalse(SCrypt.verify("old", replaced));
    }

    @Test
    void weakerParametersKeepStoredOnesUnlessForced() throws Exception {
        String hash = SCrypt.hashPassword("old", 1024, 8, 1, 32);
        // A first cost of 512 is below the stored 1024, so with false the stored header remains.
        String kept = SCrypt.validateAndReplacePassword("old", hash, "new", 512, 8, 1, 32, false);
        assertTrue(kept.startsWith("$a0801$"), kept);
        // A null force flag acts like false: a weaker second cost keeps the stored header too.
        String weakerR = SCrypt.validateAndReplacePassword("old", hash, "new", 1024, 4, 1, 32, null);
        assertTrue(weakerR.startsWith("$a0801$"), weakerR);
        String forced = SCrypt.validateAndReplacePassword("old", hash, "new", 512, 8, 1, 32, true);
        // Forcing applies 512, which changes the header from $a0801$ to $90801$.
        assertTrue(forced.startsWith("$90801$") && SCrypt.verify("new", forced), forced);
    }
}
