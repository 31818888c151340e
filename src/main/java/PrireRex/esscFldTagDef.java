package PrireRex;

/**
 * Field tags of the key server's field package: each a 3-digit tag, all different.
 */
public class esscFldTagDef {
    // keys
    public final int conEsscFldKeyName = 1;
    /**
     * Carries a key as hex: encrypted under the LMK or a ZMK, or, for an RSA pair, the encoded
     * public key.
     */
    public final int conEsscFldKeyValue = 2;
    public final int conEsscFldKeyCheckValue = 3;
    public final int conEsscFldZMKName = 4;
    public final int conEsscFldFirstWKName = 5;
    public final int conEsscFldSecondWKName = 6;
    public final int conEsscFldPVKName = 7;
    public final int conEsscFldKeyIndex = 8;
    public final int conEsscFldLengthOfKey = 9;
    public final int conEsscFldIDOfApp = 10;
    public final int conEsscFldZekByPK = 11;
    // security module commands
    public final int conEsscFldDirectHsmCmdReq = 20;
    public final int conEsscFldDirectHsmCmdRes = 21;
    // cards and PINs
    public final int conEsscFldAccNo = 30;
    public final int conEsscFldAccNo1 = 31;
    public final int conEsscFldAccNo2 = 32;
    public final int conEsscFldCardPeriod = 33;
    public final int conEsscFldServiceID = 34;
    public final int conEsscFldVisaCVV = 35;
    public final int conEsscFldVisaPVV = 36;
    public final int conEsscFldPlainPin = 37;
    public final int conEsscFldForPinLength = 38;
    public final int conEsscFldEncryptedPinByZPK = 39;
    public final int conEsscFldEncryptedPinByZPK1 = 40;
    public final int conEsscFldEncryptedPinByZPK2 = 41;
    public final int conEsscFldEncryptedPinByLMK0203 = 42;
    public final int conEsscFldIBMPinOffset = 43;
    public final int conEsscFldPinOffset = 44;
    // MACs, signatures and data
    public final int conEsscFldMacData = 50;
    public final int conEsscFldMac = 51;
    public final int conEsscFldSignData = 52;
    public final int conEsscFldSign = 53;
    public final int conEsscFldSignDataPadFlag = 54;
    /**
     * Its value picks ECB ("1") or CBC ("2") for data encryption; for signatures, its mere
     * presence makes the signature travel as raw bytes instead of hex.
     */
    public final int conEsscFldAlgorithmMode = 55;
    public final int conEsscFldAlgorithm01Mode = 56;
    public final int conEsscFldAlgorithm02Mode = 57;
    public final int conEsscFldPlainData = 58;
    public final int conEsscFldCiperData = 59;
    public final int conEsscFldIV = 60;
}
