package PrireRex;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaDataServiceTest extends StandInTest {
    static final unionStr US = new unionStr();
    static String publicKey;

    @BeforeAll
    static void makePairAndKeys() throws Exception {
        publicKey = api.UnionGeneRsaPK("app1", "07", 1024);
        api.UnionGenerateKeyMerely("d.zek");
    }

    static PublicKey read(String hex) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(US.aschex_to_bcdhex(hex)));
    }

    @Test
    void rsaPairIsMadeAndItsPublicKeyRead() throws Exception {
        assertEquals(1024, ((java.security.interfaces.RSAPublicKey) read(publicKey)).getModulus().bitLength());
        assertEquals(publicKey, api.UnionGetPKValue("app1", "07"));
        assertThrows(Exception.class, () -> api.UnionGetPKValue("app1", "99"));
    }

    @Test
    void signatureIsMadeAndVerified() throws Exception {
        String sign = api.UnionGenerateSignature("app1", "1", 12, "pay 100 CNY.");
        assertEquals(0, api.UnionVerifySignature("app1", "1", 12, "pay 100 CNY.", sign, sign.length()));
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(read(publicKey));
        jdk.update("pay 100 CNY.".getBytes());
        assertTrue(jdk.verify(US.aschex_to_bcdhex(sign)));
        assertThrows(Exception.class, () -> api.UnionVerifySignature("app1", "1", 12, "pay 900 CNY.", sign, sign.length()));
    }

    @Test
    void newSignatureIsMadeAndVerifiedAsBinary() throws Exception {
        String sign = api.UnionNewGenerateSignature("app1", "1", "01", 12, "pay 100 CNY.");
        assertTrue(sign.matches("[0-9A-F]{256}"), sign);
        assertEquals(0, api.UnionNewVerifySignature("app1", "1", "01", 12, "pay 100 CNY.", sign, sign.length()));
        assertThrows(Exception.class, () -> api.UnionNewVerifySignature("app1", "1", "01", 12, "pay 900 CNY.", sign, sign.length()));
        String accented = api.UnionNewGenerateSignature("app1", "1", "01", 12, "caf\u00E9 100 EUR");
        assertEquals(0, api.UnionNewVerifySignature("app1", "1", "01", 12, "caf\u00E9 100 EUR", accented, accented.length()));
    }

    @Test
    void answerFieldAfterABinaryFieldIsReadAtItsWireOffset() throws Exception {
        String answer = "002" + "0010002\u00C8\u0001" + "0020002\u00E9\u00FF";
        assertEquals("E9FF", api.UnionBitReadSpecFldFromStr(answer, answer.length(), 2));
        assertEquals("\u00E9\u00FF", api.UnionReadSpecFldFromStr(answer, answer.length(), 2));
    }

    @Test
    void dataIsEncryptedAndDecryptedInEcbAndCbc() throws Exception {
        String plainHex = US.bcdhex_to_aschex("account 6222021234567890123".getBytes());
        String ecb = api.UnionEncryptData("d.zek", 27, "account 6222021234567890123", "0000000000000000", "1");
        String cbc = api.UnionEncryptData("d.zek", 27, "account 6222021234567890123", "0102030405060708", "2");
        assertTrue(ecb.matches("[0-9A-F]{64}") && !ecb.equals(cbc), ecb + " " + cbc);
        assertEquals(plainHex, api.UnionDecryptData("d.zek", 64, ecb, "0000000000000000", "1"));
        assertEquals(plainHex, api.UnionDecryptData("d.zek", 64, cbc, "0102030405060708", "2"));
        assertThrows(Exception.class, () -> api.UnionEncryptData("d.zek", 4, "data", "0000000000000000", "3"));
    }

    @Test
    void dataUnderZekByPkIsMovedUnderNamedZek() throws Exception {
        String zek = "00112233445566778899AABBCCDDEEFF";
        String encData = api.UnionEncryptOrDecrypt(zek, "card 6222021234567890123", 1);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, read(publicKey));
        String zekByPk = US.bcdhex_to_aschex(rsa.doFinal(US.aschex_to_bcdhex(zek)));
        String checkValue = api.UnionGenerateKey("d2.zek")[1];

        String moved = api.UnionTransEncDataByZekName(zekByPk, checkValue, encData, "07", "d2.zek");
        assertEquals(US.bcdhex_to_aschex("card 6222021234567890123".getBytes()),
                api.UnionDecryptData("d2.zek", moved.length(), moved, "0000000000000000", "1"));
        assertThrows(Exception.class, () -> api.UnionTransEncDataByZekName(zekByPk, "0000000000000000", encData, "07", "d2.zek"));
    }
}
