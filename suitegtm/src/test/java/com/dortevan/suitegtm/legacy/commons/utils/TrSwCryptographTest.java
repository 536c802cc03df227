/*
 * Checks the two cipher utilities. For TrSwCryptograph it covers the encrypt/decrypt round trip,
 * the space padding kept in the stored ciphertext and the Base64 UTF-8 helpers. For
 * TrSwTaxitCryptograph it covers randomised output and the refusal of altered data. The first test
 * builds its own decrypting Cipher from the cryptographKey bundle so it sees the stored plaintext
 * with its padding, which TrSwCryptograph.decrypt strips.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortevan.suitegtm.legacy.commons.utils.exception.TrSwCryptographException;

import java.util.Base64;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TrSwCryptographTest {

    @Test
    void encryptsTextCompletedWithSpacesToWholeBlocks() throws Exception {
        // The bundle's algorithm and key entries must match what TrSwCryptograph uses, or the raw
        // decryption below yields garbage; the key bytes come from the platform default charset.
        ResourceBundle bundle = ResourceBundle.getBundle("cryptographKey");
        Cipher cipher = Cipher.getInstance(bundle.getString("algorithm"));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bundle.getString("key").getBytes(), "DES"),
                new IvParameterSpec(new byte[8]));
        String text = "";
        // Lengths 0 to 20 cover empty text, exact multiples of 8 and every remainder in between.
        for (int length = 0; length <= 20; length++) {
            String encrypted = TrSwCryptograph.encrypt(text);
            assertEquals(text, TrSwCryptograph.decrypt(encrypted));
            String padded = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)));
            // (8 - length % 8) % 8 is the number of spaces up to the next 8-byte block: length 3
            // gives 5, length 8 gives 0, and length 0 gives 0 rather than 8.
            assertEquals(text + "        ".substring(0, (8 - length % 8) % 8), padded);
            // Appends the next letter, so at step n the text is the first n letters starting from
            // a.
            text += (char) ('a' + length);
        }
        assertNull(TrSwCryptograph.encrypt(null));
        // A Base64 value that is not valid ciphertext must surface as TrSwCryptographException,
        // not as a raw cipher exception.
        assertThrows(TrSwCryptographException.class, () -> TrSwCryptograph.decrypt("bm90IGNpcGhlcg=="));
    }

    @Test
    void encodesAndDecodesBase64Utf8() throws Exception {
        assertEquals("U29mdHdheQ==", TrSwCryptograph.encode("Softway"));
        assertEquals("Importação", TrSwCryptograph.decode(TrSwCryptograph.encode("Importação")));
        assertThrows(TrSwCryptographException.class, () -> TrSwCryptograph.encode(null));
    }

    @Test
    void taxitEncryptsWithARandomIvAndRefusesAlteredData() throws Exception {
        String first = TrSwTaxitCryptograph.encrypt("senha do banco");
        String second = TrSwTaxitCryptograph.encrypt("senha do banco");
        // Equal plaintexts giving different output shows a fresh IV per call, yet both still
        // decrypt.
        assertNotEquals(first, second);
        assertEquals("senha do banco", TrSwTaxitCryptograph.decrypt(first));
        assertEquals("senha do banco", TrSwTaxitCryptograph.decrypt(second));
        assertNull(TrSwTaxitCryptograph.encrypt(null));

        byte[] altered = Base64.getDecoder().decode(first);
        // Flipping one bit of the last byte must make decryption fail instead of returning altered
        // text.
        altered[altered.length - 1] ^= 1;
        assertThrows(Exception.class, () -> TrSwTaxitCryptograph.decrypt(Base64.getEncoder().encodeToString(altered)));
        assertThrows(Exception.class, () -> TrSwTaxitCryptograph.decrypt("c2hvcnQ="));
    }
}
