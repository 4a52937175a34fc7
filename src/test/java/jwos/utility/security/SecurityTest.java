package jwos.utility.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SecurityTest {

    @Test
    void hashesKnownDigests() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtility.md5("abc", null).getHexString());
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                HashUtility.sha256("abc".getBytes(StandardCharsets.US_ASCII)).getHexString());
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                HashUtility.sm3("abc", StandardCharsets.UTF_8).getHexString());
        assertEquals(HashUtility.sha256("密码".getBytes(StandardCharsets.UTF_8)).getHexString(), HashUtility.sha256("密码", null).getHexString());
    }

    @Test
    void signsHmac() {
        String key = "\u000b".repeat(20);
        assertEquals("B0344C61D8DB38535CA8AFCEAF0BF12B881DC200C9833DA726E9376C2E32CFF7",
                HmacUtility.hmacSha256(key, "Hi There", null).getHexString());
        String sm3 = HmacUtility.hmacSM3("key1", "data", null).getHexString();
        assertEquals(64, sm3.length());
        assertNotEquals(sm3, HmacUtility.hmacSM3("key2", "data", null).getHexString());
        assertThrows(RuntimeException.class, () -> HmacUtility.hmacSha256("", "data", null));
        assertThrows(RuntimeException.class, () -> HmacUtility.hmacSM3("", "data", null));
    }

    @Test
    void convertsCipherText() {
        byte[] bytes = {10, -1, 0};
        assertEquals("0AFF00", new CipherText(bytes).getHexString());
        assertEquals("0A:FF:00", new CipherText(bytes, ":").getHexString());
        assertArrayEquals(bytes, new CipherText(CipherType.HEX, "0aff00").getOriginal());
        assertArrayEquals(bytes, new CipherText(CipherType.HEX, "0A:FF:00", ":").getOriginal());
        assertEquals("Cv8A", new CipherText(bytes).getBase64String());
        assertArrayEquals(bytes, new CipherText(CipherType.BASE64, "Cv8A").getOriginal());
    }

    @Test
    void randomStringsAndPasswords() {
        String unique = RandomUtility.getString(62, false, true, false);
        Set<Character> chars = new HashSet<>();
        unique.chars().forEach(c -> chars.add((char) c));
        assertEquals(62, chars.size());
        assertThrows(IllegalArgumentException.class, () -> RandomUtility.getString(63, false, true, false));

        for (int i = 0; i < 20; i++) {
            String password = RandomUtility.getPassword(8);
            assertEquals(8, password.length());
            assertTrue(password.matches(".*[a-z].*") && password.matches(".*[A-Z].*")
                    && password.matches(".*[0-9].*") && password.matches(".*[^a-zA-Z0-9].*"), password);
        }
        boolean lastVaries = false;
        for (int i = 0; i < 100 && !lastVaries; i++) {
            String password = RandomUtility.getPassword();
            lastVaries = !Character.isLowerCase(password.charAt(password.length() - 1));
        }
        assertTrue(lastVaries, "the first character drawn always ends the password");
        assertThrows(IllegalArgumentException.class, () -> RandomUtility.getRandom(5, 5, true));
    }
}
