package PrireRex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PinMacServiceTest extends StandInTest {
    /**
     * Two 19-digit account numbers are used because a PIN block depends on its account, so the
     * tests that move a PIN between accounts need both.
     */
    static final String ACC = "6222021234567890123";
    static final String ACC2 = "6228480011223344556";

    @BeforeAll
    static void makeKeys() throws Exception {
        // Each name becomes a random key at the server, and the tests refer to these keys only by
        // name.
        for (String name : new String[] {"t.zak", "t2.zak", "t.zmk", "t.cvk", "t.zpk", "t2.zpk", "t.pvk"}) {
            api.UnionGenerateKeyMerely(name);
        }
    }

    @Test
    void macIsGeneratedAndVerified() throws Exception {
        // 11 is the length of "0200 100.00": four characters, a space and six more.
        String mac = api.UnionGenerateMac_Old("t.zak", 11, "0200 100.00");
        assertTrue(mac.matches("[0-9A-F]{16}"), mac);
        assertEquals(0, api.UnionVerifyMac("t.zak", 11, "0200 100.00", mac));
        // A changed amount and a different key must both fail, and the API reports the mismatch as
        // an exception rather than a return code.
        assertThrows(Exception.class, () -> api.UnionVerifyMac("t.zak", 11, "0200 900.00", mac));
        assertThrows(Exception.class, () -> api.UnionVerifyMac("t2.zak", 11, "0200 100.00", mac));
    }

    @Test
    void chinaPayMacIsGeneratedVerifiedAndMadeWithKeyByZmk() throws Exception {
        String mac = api.UnionGenerateChinaPayMac("t.zak", 8, "ABCDEFGH");
        assertEquals(0, api.UnionVerifyChinaPayMac("t.zak", 8, "ABCDEFGH", mac));
        assertThrows(Exception.class, () -> api.UnionVerifyChinaPayMac("t.zak", 8, "ABCDEFGX", mac));
        assertThrows(Exception.class, () -> api.UnionVerifyChinaPayMac("t2.zak", 8, "ABCDEFGH", mac));

        // The new key is stored at the server as t3.zak and also returned encrypted under t.zmk,
        // so a MAC from the stored key must equal one computed from the ZMK-encrypted copy.
        String keyByZmk = api.UnionGenerateKeyByZMK("t3.zak", "t.zmk");
        assertEquals(api.UnionGenerateChinaPayMac("t3.zak", 8, "ABCDEFGH"),
                api.UnionGenerateChinaPayMacUsingKeyByZmk("t.zmk", keyByZmk, 8, "ABCDEFGH"));
    }

    @Test
    void cvvIsGeneratedAndVerified() throws Exception {
        // 2712 is the card period and 101 the service code; the answer must be three decimal
        // digits.
        String cvv = api.UnionGenerateCVV("t.cvk", "2712", "101", ACC);
        assertTrue(cvv.matches("\\d{3}"), cvv);
        assertEquals(0, api.UnionVerifyCVV("t.cvk", "2712", "101", ACC, cvv));
        // Adds one modulo 1000 and pads to three digits, so 999 becomes 000 and 041 becomes 042:
        // this is always a different three-digit CVV.
        String otherCvv = String.format("%03d", (Integer.parseInt(cvv) + 1) % 1000);
        assertThrows(Exception.class, () -> api.UnionVerifyCVV("t.cvk", "2712", "101", ACC, otherCvv));
        // Keeping the CVV but changing the card period from 2712 to 2812 must also fail.
        assertThrows(Exception.class, () -> api.UnionVerifyCVV("t.cvk", "2812", "101", ACC, cvv));
    }

    @Test
    void pinBlockIsTranslatedBetweenKeysAndAccounts() throws Exception {
        String block = api.UnionEncryptPin("t.zpk", "123456", ACC);
        assertTrue(block.matches("[0-9A-F]{16}"), block);
        String moved = api.UnionTranslatePin("t.zpk", "t2.zpk", block, ACC);
        // Moving the block to t2.zpk must change it, and moving it back must return the original,
        // so the PIN survives both steps.
        assertNotEquals(block, moved);
        assertEquals(block, api.UnionTranslatePin("t2.zpk", "t.zpk", moved, ACC));

        // Translating here also moves the PIN from ACC to ACC2, and reversing both the keys and
        // the accounts must restore the first block.
        String toAcc2 = api.UnionTranslatePinWith2AccNo("t.zpk", "t2.zpk", block, ACC, ACC2);
        assertEquals(block, api.UnionTranslatePinWith2AccNo("t2.zpk", "t.zpk", toAcc2, ACC2, ACC));
        // With its last two arguments set to "1", the 2Arith variant must give exactly the block
        // of the plain two-account translation.
        assertEquals(toAcc2, api.UnionTranslatePinWith2AccNo2Arith("t.zpk", "t2.zpk", block, ACC, ACC2, "1", "1"));
        // Blocks of 18 and 4 hex digits are not one 8-byte block, so both calls must be refused.
        assertThrows(Exception.class, () -> api.UnionTranslatePin("t.zpk", "t2.zpk", block + "00", ACC));
        assertThrows(Exception.class, () -> api.UnionTranslatePinWith2AccNo2Arith("t.zpk", "t2.zpk", "1234", ACC, ACC2, "1", "1"));
    }

    @Test
    void pinUnderLmkMatchesThePinUnderZpk() throws Exception {
        String block = api.UnionEncryptPin("t.zpk", "2468", ACC);
        String pinByLmk = api.UnionEncryptPinByLmk(16, "2468", ACC);
        // Deriving the LMK form from the ZPK block must equal encrypting the same PIN directly
        // under the LMK, so both encryptions must be deterministic for one PIN and account.
        assertEquals(pinByLmk, api.UnionDerivePinByLmkFromPinByZpk("t.zpk", block, ACC));
        assertEquals(0, api.UnionVerifyPinByLmkAndPinByZpk("t.zpk", block, ACC, pinByLmk));
        // A PIN one digit off, 2469, must fail the comparison.
        assertThrows(Exception.class, () -> api.UnionVerifyPinByLmkAndPinByZpk("t.zpk", block, ACC, api.UnionEncryptPinByLmk(16, "2469", ACC)));
        // A random PIN of 6 digits can never equal the 4-digit 2468, so comparing it must fail.
        String random = api.UnionGeneratePinRandomly(6, ACC);
        assertTrue(random.matches("[0-9A-F]{16}"), random);
        assertThrows(Exception.class, () -> api.UnionVerifyPinByLmkAndPinByZpk("t.zpk", block, ACC, random));
    }

    @Test
    void pvvIsDerivedAndVerified() throws Exception {
        String block = api.UnionEncryptPin("t.zpk", "1357", ACC);
        // The PVV must be four decimal digits, derived from the PIN inside the block and from
        // t.pvk.
        String pvv = api.UnionDerivePVVFromPinByZpk("t.zpk", "t.pvk", block, ACC);
        assertTrue(pvv.matches("\\d{4}"), pvv);
        assertEquals(0, api.UnionVerifyPVVAndPinByZpk("t.zpk", "t.pvk", block, ACC, pvv));
        String otherPin = api.UnionEncryptPin("t.zpk", "1358", ACC);
        // A PVV made from PIN 1357 is expected to be refused for PIN 1358.
        assertThrows(Exception.class, () -> api.UnionVerifyPVVAndPinByZpk("t.zpk", "t.pvk", otherPin, ACC, pvv));
    }

    @Test
    void pinOffsetIsDerivedBothWaysAndVerified() throws Exception {
        String block = api.UnionEncryptPin("t.zpk", "975310", ACC);
        // The offset has one digit per PIN digit, so PIN 975310 gives six digits.
        String offset = api.UnionDerivePinOffsetFromPinByZpk("t.zpk", "t.pvk", block, ACC);
        assertTrue(offset.matches("\\d{6}"), offset);
        // The two offset services must agree for the same keys, block and account, and the offset
        // must then verify the PIN it came from but not 975311.
        assertEquals(offset, api.UnionDerivePinOffsetFromPinByIBM("t.zpk", "t.pvk", block, ACC));
        assertEquals(0, api.UnionVerifyPinOffsetAndPinByZpk("t.zpk", "t.pvk", block, ACC, offset));
        String otherPin = api.UnionEncryptPin("t.zpk", "975311", ACC);
        assertThrows(Exception.class, () -> api.UnionVerifyPinOffsetAndPinByZpk("t.zpk", "t.pvk", otherPin, ACC, offset));
    }
}
