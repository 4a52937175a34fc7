/*
 * Command-line demo that takes a password and a key. It hashes the password with SCrypt and
 * verifies it, along with a wrong variant. It then prints SHA-256, SM3 and HMAC-SM3 hex digests, a
 * random password, and the DDL generated for ExampleTable.
 */
package jwos.utility;

import jwos.utility.data.ExampleTable;
import jwos.utility.data.generator.Ddl;
import jwos.utility.security.HashUtility;
import jwos.utility.security.HmacUtility;
import jwos.utility.security.RandomUtility;
import jwos.utility.security.hash.SCrypt;

/**
 * 示例：mvn -B -q test-compile exec:java -Dexec.args="密码 密钥"
 */
public class Example {
    public static void main(String[] args) {
        // With fewer than two arguments this throws ArrayIndexOutOfBoundsException before anything
        // is printed.
        String password = args[0];
        String key = args[1];
        String hash = SCrypt.hashPassword(password);
        System.out.println("SCrypt:        " + hash);
        System.out.println("verify:        " + SCrypt.verify(password, hash));
        System.out.println("verify other:  " + SCrypt.verify(password + "x", hash));
        System.out.println("SHA-256:       " + HashUtility.sha256(password, null).getHexString());
        System.out.println("SM3:           " + HashUtility.sm3(password, null).getHexString());
        System.out.println("HMAC-SM3:      " + HmacUtility.hmacSM3(key, password, null).getHexString());
        System.out.println("password:      " + RandomUtility.getPassword());
        System.out.println(new Ddl().generateCreateTableSql(ExampleTable.class));
    }
}
