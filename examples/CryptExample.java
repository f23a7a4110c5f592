import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.talnevik.commons.crypt.Crypt;

/**
 * Encrypts a text with {@link Crypt#AES256} and decrypts it back.
 */
public class CryptExample {

    /**
     * Prints the cipher text of a text (Base64), then the text decrypted back from it.
     *
     * @param args the password and the text
     */
    public static void main(final String[] args) {
        if (args.length < 2) {
            System.err.println("usage: java -cp \"target/classes:target/dependency/*\" examples/CryptExample.java PASSWORD TEXT");
            System.exit(2);
        }
        final byte[] cipherText = Crypt.AES256.encrypt(args[1].getBytes(StandardCharsets.UTF_8), args[0]);
        System.out.println(Base64.getEncoder().encodeToString(cipherText));
        System.out.println(new String(Crypt.AES256.decrypt(cipherText, args[0]), StandardCharsets.UTF_8));
    }
}
