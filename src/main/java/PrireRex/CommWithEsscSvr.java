package PrireRex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One call to the key server over TCP. The request is a 4-byte length, then the caller's ID
 * (2-digit length and the ID), the 3-digit service code and the field package; the answer is a
 * 4-byte response code, negative when the server refuses, a 4-byte length and the answer package.
 */
public class CommWithEsscSvr {
    /**
     * Set only by a call whose response code is not negative; a refused or failed call leaves the
     * previous answer in place.
     */
    public String returnPackage;
    private String ip;
    private int port;
    private int timeOut;
    private String gunionIDOfEsscAPI;

    public CommWithEsscSvr(String ip, int port, int timeOut, String gunionIDOfEsscAPI) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.gunionIDOfEsscAPI = gunionIDOfEsscAPI;
    }

    public int UnionCommWithEsscSvr(String serviceCode, String packageBuf, int len) throws Exception {
        // ISO-8859-1 turns each char below 256 into exactly one byte, so binary field values
        // carried in a String reach the wire unchanged.
        return UnionBitCommWithEsscSvr(serviceCode, packageBuf.getBytes("ISO-8859-1"), len);
    }

    public int UnionBitCommWithEsscSvr(String serviceCode, byte[] packageBuf, int len) throws Exception {
        // The ID length is sent as two digits, e.g. "TE" gives "02TE", so the ID must be shorter
        // than 100 characters.
        String idLen = String.format("%02d", gunionIDOfEsscAPI.length());
        byte[] head = (idLen + gunionIDOfEsscAPI + serviceCode).getBytes("ISO-8859-1");
        try (Socket socket = new Socket()) {
            // timeOut is in seconds and bounds both the connect and each read; 0 means wait
            // without limit.
            socket.connect(new InetSocketAddress(ip, port), timeOut * 1000);
            socket.setSoTimeout(timeOut * 1000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The length covers the head and the package, e.g. ID "TE" with service "100" gives
            // the 7-byte head "02TE100", plus len.
            out.writeInt(head.length + len);
            out.write(head);
            out.write(packageBuf, 0, len);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int responseCode = in.readInt();
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            if (responseCode < 0) {
                return responseCode;
            }
            returnPackage = new String(answer, "ISO-8859-1");
            // One char per byte in ISO-8859-1, so this count equals returnPackage.length().
            return answer.length;
        }
    }
}
