/*
 * Plain stand-in of the key server and the security module behind it, for the tests and the demo:
 * not the real server. It keeps keys and RSA pairs in memory under a random LMK of its own and
 * computes every answer from the request with the JDK's crypto, as ../shared/services.md says.
 * Start it with: java -cp target/classes:target/test-classes PrireRex.EsscSvrStub [port]
 */
package PrireRex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EsscSvrStub implements Runnable {
    private static final String ISO = "ISO-8859-1";
    private static final int ENC = Cipher.ENCRYPT_MODE;
    private static final int DEC = Cipher.DECRYPT_MODE;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] lmk = new byte[16];
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
    // an RSA pair is kept under its key index and under its app ID
    private final Map<String, KeyPair> pairs = new ConcurrentHashMap<>();
    private final esscFldTagDef tag = new esscFldTagDef();
    private final UnionAPI api = new UnionAPI("", 0, 0, "");
    private final unionStr us = new unionStr();

    public EsscSvrStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        random.nextBytes(lmk);
    }

    /** Starts a stand-in in the background; port 0 takes a free one. */
    public static EsscSvrStub start(int port) throws IOException {
        EsscSvrStub stub = new EsscSvrStub(port);
        Thread thread = new Thread(stub, "EsscSvrStub");
        thread.setDaemon(true);
        thread.start();
        return stub;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        new EsscSvrStub(args.length > 0 ? Integer.parseInt(args[0]) : 26102).run();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                String message = new String(request, ISO);
                int idLen = Integer.parseInt(message.substring(0, 2));
                String service = message.substring(2 + idLen, 5 + idLen);
                int code = 0;
                String answer = "";
                try {
                    answer = answer(service, fields(message.substring(5 + idLen)));
                } catch (Exception e) {
                    System.err.println("EsscSvrStub refuses " + service + ": " + e);
                    code = -1;
                }
                byte[] bytes = answer.getBytes(ISO);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(code);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (Exception e) {
                System.err.println("EsscSvrStub: " + e);
            }
        }
    }

    private static Map<Integer, String> fields(String pkg) {
        Map<Integer, String> req = new HashMap<>();
        int offset = 3;
        for (int i = Integer.parseInt(pkg.substring(0, 3)); i > 0; i--) {
            int fldLen = Integer.parseInt(pkg.substring(offset + 3, offset + 7));
            req.put(Integer.parseInt(pkg.substring(offset, offset + 3)), pkg.substring(offset + 7, offset + 7 + fldLen));
            offset += 7 + fldLen;
        }
        return req;
    }

    private String answer(String service, Map<Integer, String> req) throws Exception {
        switch (service) {
            case "100": {
                String cmd = get(req, tag.conEsscFldDirectHsmCmdReq);
                String res = cmd.charAt(0) + "" + (char) (cmd.charAt(1) + 1) + "00" + (cmd.startsWith("NC") ? checkValue(lmk) : "");
                return pack(tag.conEsscFldDirectHsmCmdRes, res);
            }
            case "281":
            case "285": {
                byte[] key = newKey(get(req, tag.conEsscFldKeyName));
                return service.equals("281") ? keyAnswer(key) : pack();
            }
            case "282":
                return keyAnswer(key(req, tag.conEsscFldKeyName));
            case "283":
                return store(req, lmk);
            case "286":
                return store(req, key(req, tag.conEsscFldZMKName));
            case "519": {
                byte[] zmk = key(req, tag.conEsscFldZMKName);
                byte[] key = newKey(get(req, tag.conEsscFldKeyName));
                return pack(tag.conEsscFldKeyValue, hex(ecb(ENC, zmk, key)));
            }
            case "302":
            case "335":
                return pack(tag.conEsscFldMac, mac(key(req, tag.conEsscFldKeyName), get(req, tag.conEsscFldMacData)));
            case "332":
            case "336":
                check(mac(key(req, tag.conEsscFldKeyName), get(req, tag.conEsscFldMacData)).equalsIgnoreCase(get(req, tag.conEsscFldMac)), "MAC");
                return pack();
            case "337": {
                byte[] key = ecb(DEC, key(req, tag.conEsscFldZMKName), bytes(get(req, tag.conEsscFldKeyValue)));
                return pack(tag.conEsscFldMac, mac(key, get(req, tag.conEsscFldMacData)));
            }
            case "501":
                return pack(tag.conEsscFldVisaCVV, cvv(req));
            case "502":
                check(cvv(req).equals(get(req, tag.conEsscFldVisaCVV)), "CVV");
                return pack();
            case "433":
                return pack(tag.conEsscFldEncryptedPinByZPK, pinBlock(key(req, tag.conEsscFldKeyName), get(req, tag.conEsscFldPlainPin), get(req, tag.conEsscFldAccNo)));
            case "301": {
                String accNo = get(req, tag.conEsscFldAccNo);
                String pin = pinOf(key(req, tag.conEsscFldFirstWKName), get(req, tag.conEsscFldEncryptedPinByZPK1), accNo);
                return pack(tag.conEsscFldEncryptedPinByZPK2, pinBlock(key(req, tag.conEsscFldSecondWKName), pin, accNo));
            }
            case "310":
            case "510": {
                String pin = pinOf(key(req, tag.conEsscFldFirstWKName), get(req, tag.conEsscFldEncryptedPinByZPK1), get(req, tag.conEsscFldAccNo1));
                return pack(tag.conEsscFldEncryptedPinByZPK2, pinBlock(key(req, tag.conEsscFldSecondWKName), pin, get(req, tag.conEsscFldAccNo2)));
            }
            case "431":
                return pack(tag.conEsscFldEncryptedPinByLMK0203, pinBlock(lmk, get(req, tag.conEsscFldPlainPin), get(req, tag.conEsscFldAccNo)));
            case "401": {
                String pin = "";
                for (int i = Integer.parseInt(get(req, tag.conEsscFldForPinLength)); i > 0; i--) {
                    pin += random.nextInt(10);
                }
                return pack(tag.conEsscFldEncryptedPinByLMK0203, pinBlock(lmk, pin, get(req, tag.conEsscFldAccNo)));
            }
            case "306": {
                String accNo = get(req, tag.conEsscFldAccNo);
                String pin = pinOf(key(req, tag.conEsscFldKeyName), get(req, tag.conEsscFldEncryptedPinByZPK), accNo);
                return pack(tag.conEsscFldEncryptedPinByLMK0203, pinBlock(lmk, pin, accNo));
            }
            case "465": {
                String accNo = get(req, tag.conEsscFldAccNo);
                String pin = pinOf(key(req, tag.conEsscFldKeyName), get(req, tag.conEsscFldEncryptedPinByZPK), accNo);
                check(pin.equals(pinOf(lmk, get(req, tag.conEsscFldEncryptedPinByLMK0203), accNo)), "PIN");
                return pack();
            }
            case "303":
                return pack(tag.conEsscFldVisaPVV, pvv(req));
            case "304":
                check(pvv(req).equals(get(req, tag.conEsscFldVisaPVV)), "PVV");
                return pack();
            case "404":
                return pack(tag.conEsscFldIBMPinOffset, pinOffset(req, tag.conEsscFldFirstWKName, tag.conEsscFldSecondWKName));
            case "461":
                check(pinOffset(req, tag.conEsscFldFirstWKName, tag.conEsscFldSecondWKName).equals(get(req, tag.conEsscFldIBMPinOffset)), "PIN offset");
                return pack();
            case "520":
                return pack(tag.conEsscFldPinOffset, pinOffset(req, tag.conEsscFldKeyName, tag.conEsscFldPVKName));
            case "516": {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(Integer.parseInt(get(req, tag.conEsscFldLengthOfKey)));
                KeyPair pair = generator.generateKeyPair();
                pairs.put(get(req, tag.conEsscFldKeyIndex), pair);
                pairs.put(get(req, tag.conEsscFldIDOfApp), pair);
                return pack(tag.conEsscFldKeyValue, hex(pair.getPublic().getEncoded()));
            }
            case "517":
                return pack(tag.conEsscFldKeyValue, hex(pair(req, tag.conEsscFldKeyIndex).getPublic().getEncoded()));
            case "134": {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(pair(req, tag.conEsscFldIDOfApp).getPrivate());
                signer.update(get(req, tag.conEsscFldSignData).getBytes(ISO));
                byte[] sign = signer.sign();
                return pack(tag.conEsscFldSign, req.containsKey(tag.conEsscFldAlgorithmMode) ? new String(sign, ISO) : hex(sign));
            }
            case "133": {
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(pair(req, tag.conEsscFldKeyName).getPublic());
                verifier.update(get(req, tag.conEsscFldSignData).getBytes(ISO));
                String sign = get(req, tag.conEsscFldSign);
                check(verifier.verify(req.containsKey(tag.conEsscFldAlgorithmMode) ? sign.getBytes(ISO) : bytes(sign)), "signature");
                return pack();
            }
            case "703":
                return pack(tag.conEsscFldCiperData, new String(data(req, ENC, get(req, tag.conEsscFldPlainData).getBytes(ISO)), ISO));
            case "704":
                return pack(tag.conEsscFldPlainData, new String(data(req, DEC, bytes(get(req, tag.conEsscFldCiperData))), ISO));
            case "518": {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(DEC, pair(req, tag.conEsscFldKeyIndex).getPrivate());
                byte[] zek = rsa.doFinal(bytes(get(req, tag.conEsscFldZekByPK)));
                byte[] data = Union3DesAlgorithm.decryptMode(zek, bytes(get(req, tag.conEsscFldCiperData)));
                byte[] zek2 = key(req, tag.conEsscFldKeyName);
                check(checkValue(zek2).equalsIgnoreCase(get(req, tag.conEsscFldKeyCheckValue)), "check value");
                return pack(tag.conEsscFldCiperData, hex(Union3DesAlgorithm.encryptMode(zek2, data)));
            }
            default:
                throw new Exception("unknown service");
        }
    }

    private static String get(Map<Integer, String> req, int fldTag) throws Exception {
        String value = req.get(fldTag);
        if (value == null) {
            throw new Exception("field " + fldTag + " missing");
        }
        return value;
    }

    private static void check(boolean matches, String what) throws Exception {
        if (!matches) {
            throw new Exception(what + " does not match");
        }
    }

    private String pack(Object... tagsAndValues) throws Exception {
        String packageBuf = api.printCStyle(3, tagsAndValues.length / 2);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            String value = (String) tagsAndValues[i + 1];
            packageBuf += api.UnionPutFldIntoStr((Integer) tagsAndValues[i], value, value.length());
        }
        return packageBuf;
    }

    private byte[] key(Map<Integer, String> req, int fldTag) throws Exception {
        byte[] key = keys.get(get(req, fldTag));
        if (key == null) {
            throw new Exception("unknown key " + get(req, fldTag));
        }
        return key;
    }

    private KeyPair pair(Map<Integer, String> req, int fldTag) throws Exception {
        KeyPair pair = pairs.get(get(req, fldTag));
        if (pair == null) {
            throw new Exception("unknown RSA pair " + get(req, fldTag));
        }
        return pair;
    }

    private byte[] newKey(String name) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        keys.put(name, key);
        return key;
    }

    private String keyAnswer(byte[] key) throws Exception {
        return pack(tag.conEsscFldKeyValue, hex(ecb(ENC, lmk, key)), tag.conEsscFldKeyCheckValue, checkValue(key));
    }

    private String store(Map<Integer, String> req, byte[] kek) throws Exception {
        byte[] key = ecb(DEC, kek, bytes(get(req, tag.conEsscFldKeyValue)));
        check(checkValue(key).equalsIgnoreCase(get(req, tag.conEsscFldKeyCheckValue)), "check value");
        keys.put(get(req, tag.conEsscFldKeyName), key);
        return pack();
    }

    private String hex(byte[] bytes) {
        return us.bcdhex_to_aschex(bytes);
    }

    private byte[] bytes(String hex) {
        return us.aschex_to_bcdhex(hex);
    }

    /** DESede; a 16-byte key is used as K1 K2 K1, an 8-byte one as single DES. */
    private static byte[] crypt(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        byte[] key24 = new byte[24];
        for (int i = 0; i < 24; i++) {
            key24[i] = key[i % key.length];
        }
        Cipher cipher = Cipher.getInstance("DESede/" + transformation);
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        } else {
            cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private static byte[] ecb(int mode, byte[] key, byte[] data) throws Exception {
        return crypt("ECB/NoPadding", mode, key, null, data);
    }

    private String checkValue(byte[] key) throws Exception {
        return hex(ecb(ENC, key, new byte[8])).substring(0, 16);
    }

    private String mac(byte[] key, String macData) throws Exception {
        byte[] data = macData.getBytes(ISO);
        byte[] out = crypt("CBC/NoPadding", ENC, key, new byte[8], Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        return hex(Arrays.copyOfRange(out, out.length - 8, out.length));
    }

    private byte[] data(Map<Integer, String> req, int mode, byte[] data) throws Exception {
        byte[] key = key(req, tag.conEsscFldKeyName);
        String algorithm = get(req, tag.conEsscFldAlgorithmMode);
        if (algorithm.equals("1")) {
            return crypt("ECB/PKCS5Padding", mode, key, null, data);
        }
        if (algorithm.equals("2")) {
            return crypt("CBC/PKCS5Padding", mode, key, bytes(get(req, tag.conEsscFldIV)), data);
        }
        throw new Exception("unknown algorithm " + algorithm);
    }

    private static void xor(byte[] block, byte[] other) {
        for (int i = 0; i < block.length; i++) {
            block[i] ^= other[i];
        }
    }

    /** The account's 12 digits left of the check digit, zero-padded, as ISO format 0 wants them. */
    private byte[] accountField(String accNo) {
        String acc = "0000000000000" + accNo;
        return bytes("0000" + acc.substring(acc.length() - 13, acc.length() - 1));
    }

    /** An ISO 9564 format 0 PIN block encrypted under the key, as hex. */
    private String pinBlock(byte[] key, String pin, String accNo) throws Exception {
        byte[] block = bytes(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        xor(block, accountField(accNo));
        return hex(ecb(ENC, key, block));
    }

    private String pinOf(byte[] key, String pinBlock, String accNo) throws Exception {
        byte[] block = ecb(DEC, key, bytes(pinBlock));
        xor(block, accountField(accNo));
        String clear = hex(block);
        String pin = clear.substring(2, Math.min(16, 2 + Integer.parseInt(clear.substring(1, 2), 16)));
        check(clear.startsWith("0") && pin.matches("\\d{4,12}"), "PIN block format");
        return pin;
    }

    /** Digits of the hex text left to right, then its letters A to F as 0 to 5. */
    private static String decimalize(String hex, int count) {
        String digits = hex.replaceAll("[A-F]", "");
        for (char c : hex.toCharArray()) {
            if (c >= 'A') {
                digits += (char) (c - 'A' + '0');
            }
        }
        return digits.substring(0, count);
    }

    /** The Visa CVV method: account, card period and service code under the CVK's two halves. */
    private String cvv(Map<Integer, String> req) throws Exception {
        byte[] cvk = key(req, tag.conEsscFldKeyName);
        String digits = get(req, tag.conEsscFldAccNo) + get(req, tag.conEsscFldCardPeriod) + get(req, tag.conEsscFldServiceID);
        digits = (digits + "00000000000000000000000000000000").substring(0, 32);
        byte[] block = ecb(ENC, Arrays.copyOf(cvk, 8), bytes(digits.substring(0, 16)));
        xor(block, bytes(digits.substring(16)));
        return decimalize(hex(ecb(ENC, cvk, block)), 3);
    }

    /** The Visa PVV method with PVK index 1. */
    private String pvv(Map<Integer, String> req) throws Exception {
        String accNo = get(req, tag.conEsscFldAccNo);
        String pin = pinOf(key(req, tag.conEsscFldFirstWKName), get(req, tag.conEsscFldEncryptedPinByZPK), accNo);
        String acc = "000000000000" + accNo;
        String tsp = acc.substring(acc.length() - 12, acc.length() - 1) + "1" + pin.substring(0, 4);
        return decimalize(hex(ecb(ENC, key(req, tag.conEsscFldSecondWKName), bytes(tsp))), 4);
    }

    /** The IBM 3624 offset, decimalisation table 0123456789012345, the account's last 16 digits as validation data. */
    private String pinOffset(Map<Integer, String> req, int zpkTag, int pvkTag) throws Exception {
        String accNo = get(req, tag.conEsscFldAccNo);
        String pin = pinOf(key(req, zpkTag), get(req, tag.conEsscFldEncryptedPinByZPK), accNo);
        String acc = "0000000000000000" + accNo;
        String natural = hex(ecb(ENC, key(req, pvkTag), bytes(acc.substring(acc.length() - 16))));
        String offset = "";
        for (int i = 0; i < pin.length(); i++) {
            int naturalDigit = "0123456789012345".charAt(Character.digit(natural.charAt(i), 16)) - '0';
            offset += (pin.charAt(i) - '0' - naturalDigit + 10) % 10;
        }
        return offset;
    }
}
