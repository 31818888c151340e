package PrireRex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class KeyServiceTest extends StandInTest {

    @Test
    void demoPrintsTheKeyUnderLmkAndItsCheckValue() throws Exception {
        EsscSvrStub.start(26102);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            UnionAPI.main(new String[] {"127.0.0.1"});
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().matches("zzzd\\.20000001\\.zpk\\R"
                + "unapi\\[0\\]:[0-9A-F]{32}\\R" + "unapi\\[1\\]:[0-9A-F]{16}\\R"), printed.toString());
    }

    @Test
    void fieldPackageIsBuiltAndRead() throws Exception {
        String pkg = api.printCStyle(3, 2) + api.UnionPutFldIntoStr(1, "zzzd.1.zpk", 10) + api.UnionPutFldIntoStr(999, "AB", 2);
        assertEquals("002" + "0010010zzzd.1.zpk" + "9990002AB", pkg);
        assertEquals("AB", api.UnionReadSpecFldFromStr(pkg, pkg.length(), 999));
        assertEquals("zzzd.1.zpk", api.UnionReadSpecFldFromStr(pkg, pkg.length(), 1));

        byte[] bit = api.bytePlusByte("001".getBytes(), api.UnionBitPutFldIntoStr(53, new byte[] {0, (byte) 0xFE}, 2));
        assertEquals("0010530002\u0000\u00FE", new String(bit, "ISO-8859-1"));
        assertEquals("00FE", api.UnionBitReadSpecFldFromStr(new String(bit, "ISO-8859-1"), bit.length, 53));
    }

    @Test
    void fieldPackageRefusesBadTagsAndValues() throws Exception {
        assertThrows(Exception.class, () -> api.UnionPutFldIntoStr(1000, "A", 1));
        assertThrows(Exception.class, () -> api.UnionPutFldIntoStr(1, "", 0));
        assertThrows(Exception.class, () -> api.UnionBitPutFldIntoStr(-1, new byte[] {1}, 1));
        assertThrows(Exception.class, () -> api.UnionBitPutFldIntoStr(1, new byte[0], 0));
        String pkg = "001" + api.UnionPutFldIntoStr(1, "A", 1);
        assertThrows(Exception.class, () -> api.UnionReadSpecFldFromStr(pkg, pkg.length(), 2));
        assertThrows(Exception.class, () -> api.UnionBitReadSpecFldFromStr(pkg, pkg.length(), 2));
        assertThrows(Exception.class, () -> api.UnionReadSpecFldFromStr("000", 3, 1));
    }

    @Test
    void directHsmCmdAnswersTheLmkCheckValue() throws Exception {
        assertTrue(api.UnionDirectHsmCmd("NC", 2).matches("ND00[0-9A-F]{16}"));
    }

    @Test
    void keysAreGeneratedAndRead() throws Exception {
        String[] generated = api.UnionGenerateKey("k1.zpk");
        assertTrue(generated[0].matches("[0-9A-F]{32}") && generated[1].matches("[0-9A-F]{16}"));
        assertArrayEquals(generated, api.UnionReadKey("k1.zpk"));
        assertEquals(0, api.UnionGenerateKeyMerely("k2.zpk"));
        assertNotEquals(generated[1], api.UnionReadKey("k2.zpk")[1]);
        assertThrows(Exception.class, () -> api.UnionReadKey("nobody.zpk"));
        assertThrows(Exception.class, () -> api.UnionGenerateKey(""));
    }

    @Test
    void keyIsStoredFromItsValueUnderLmk() throws Exception {
        String[] key = api.UnionGenerateKey("k3.zak");
        assertEquals(0, api.UnionStoreKey("k3copy.zak", key[0], key[1]));
        assertArrayEquals(key, api.UnionReadKey("k3copy.zak"));
        assertThrows(Exception.class, () -> api.UnionStoreKey("k3bad.zak", key[0], "0000000000000000"));
        assertThrows(Exception.class, () -> api.UnionReadKey("k3bad.zak"));
        assertThrows(Exception.class, () -> api.UnionStoreKey("k3bad.zak", key[0], ""));
    }

    @Test
    void keyGeneratedUnderZmkIsStoredUnderAnotherName() throws Exception {
        api.UnionGenerateKeyMerely("k4.zmk");
        String keyByZmk = api.UnionGenerateKeyByZMK("k5.zpk", "k4.zmk");
        assertTrue(keyByZmk.matches("[0-9A-F]{32}"), keyByZmk);
        String checkValue = api.UnionReadKey("k5.zpk")[1];
        assertEquals(0, api.UnionStoreKeyBySpecZmk("k5copy.zpk", "k4.zmk", keyByZmk, checkValue));
        assertEquals(checkValue, api.UnionReadKey("k5copy.zpk")[1]);
        assertThrows(Exception.class, () -> api.UnionStoreKeyBySpecZmk("k5bad.zpk", "k4.zmk", keyByZmk, "0000000000000000"));
        assertThrows(Exception.class, () -> api.UnionGenerateKeyByZMK("k6.zpk", "nobody.zmk"));
    }

    @Test
    void localTripleDesRoundTrips() throws Exception {
        String key = "0123456789ABCDEFFEDCBA9876543210";
        String cipherText = api.UnionEncryptOrDecrypt(key, "card data 123", 1);
        Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new unionStr().aschex_to_bcdhex(key + key.substring(0, 16)), "DESede"));
        assertEquals(new unionStr().bcdhex_to_aschex(des.doFinal("card data 123".getBytes())), cipherText);
        assertEquals("card data 123", api.UnionEncryptOrDecrypt(key, cipherText, 2));
    }
}
