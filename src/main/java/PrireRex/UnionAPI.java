/*
 * Client wrapper that turns each high-level request into a text package, exchanges it with a
 * remote server through CommWithEsscSvr, and pulls the answer out of the reply. A package is a
 * three-digit field count followed by fields. Each field is a three-digit tag, a four-digit length
 * and the value; printCStyle and UnionPutFldIntoStr build them, and a running offset tracks the
 * total length. Each network method appends its fields in a fixed order and builds a fresh
 * CommWithEsscSvr from the four public connection fields. It then sends the package under a
 * three-digit service code and either reads tagged fields from returnPackage or, when no reply
 * field is needed, treats a non-negative return as success and returns 0. One verify call appends
 * a binary field and sends bytes instead of text, and UnionEncryptOrDecrypt works locally through
 * Union3DesAlgorithm without any network exchange. Apart from the four connection fields, no state
 * is kept between calls.
 */
package PrireRex;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances carry only connection settings; every request method builds its package and its
 * CommWithEsscSvr from scratch, so one instance can be reused for any sequence of calls in any
 * order.
 */
public class UnionAPI {
    /**
     * Host handed to every CommWithEsscSvr this class creates; it is read at call time, so
     * reassigning this public field changes where later requests go.
     */
    public String esscIp;
    /**
     * Port handed to each CommWithEsscSvr together with esscIp; it is not range-checked here.
     */
    public int esscPort;
    /**
     * Timeout value passed unchanged to CommWithEsscSvr; its unit and meaning are decided there,
     * not in this class.
     */
    public int timeOut;
    /**
     * Identifier passed as the fourth CommWithEsscSvr constructor argument on every request.
     */
    public String gunionIDOfEsscAPI;
    
    /**
     * Stores the four settings exactly as given, with no validation; a bad host or port only
     * surfaces when a request method first talks to the server.
     */
    public UnionAPI(String ip,int port,int timeOut,String gunionIDOfEsscAPI){
        this.esscIp=ip;
        this.esscPort=port;
        this.timeOut=timeOut;
        this.gunionIDOfEsscAPI=gunionIDOfEsscAPI;
    }
    /**
     * Encodes one text field as tag(3 digits) + length(4 digits) + value, e.g. fldTag 12, value
     * "ABCD", lenOfValue 4 gives "0120004ABCD". The header records lenOfValue as passed while the
     * whole value is appended, so callers must pass the value's real length for the length
     * prefixes of later fields to line up.
     */
    public String UnionPutFldIntoStr(int fldTag,String value,int lenOfValue)throws Exception{
        String tmpBuf;
        // An empty value or negative length is rejected before any formatting; a null value would
        // fail with NullPointerException at value.length() rather than with this message. A length
        // of 0 with a non-empty value passes this test.
        if ((lenOfValue < 0) || value.length() == 0){
              throw new Exception ("in UnionPutFldIntoStr:: parameter error!\n");
        }
        // The limits keep the tag within three digits and the length within four, because
        // printCStyle only pads and never truncates; a tag of 1000 would produce a four-digit tag
        // and shift every fixed-width slice the reader takes.
        if ((fldTag < 0) || (fldTag > 999) ||(lenOfValue > 9999)){
              throw new Exception ("in UnionPutFldIntoStr:: int parameter error!\n");
        }
        // Result length is always 7 + value.length(): three tag digits, four length digits, then
        // the value.
        tmpBuf = (printCStyle(3,fldTag)) + (printCStyle(4,lenOfValue))+ (value);
        return tmpBuf;
    }
    /**
     * Byte version of UnionPutFldIntoStr for binary values: the same seven-digit text header is
     * produced, turned into bytes and followed by the raw value bytes, e.g. tag 5 with 3 value
     * bytes gives "0050003" plus those three bytes.
     */
    public byte[]  UnionBitPutFldIntoStr(int fldTag, byte[] value, int lenOfValue)throws Exception{
        byte[] tmpBuf;
        // Same rules as the text version: negative length or an empty array is refused, and a null
        // array fails at value.length.
        if ((lenOfValue < 0) || value.length == 0){
            throw new Exception("in UnionBitPutFldIntoStr:: parameter error!\n");
        }
        if ((fldTag < 0) || (fldTag > 999) || (lenOfValue > 9999)){
            throw new Exception("in UnionBitPutFldIntoStr:: int parameter error!\n");
        }
        // The header is built as text first so both encoders share printCStyle's zero-padding;
        // only digits appear in it.
        String tagString=printCStyle(3,fldTag)+printCStyle(4,lenOfValue);
        byte[] tagByte=tagString.getBytes();
        // Header bytes come first, then the value, giving an array of 7 + value.length bytes.
        tmpBuf=bytePlusByte(tagByte,value);
        return tmpBuf;
    }
    /**
     * Concatenates two arrays into a new one of combined length, res first then req; neither input
     * is modified.
     */
    public byte[] bytePlusByte(byte[] res,byte[] req)throws Exception{
        byte[] tmpres;
        tmpres = new byte[res.length+req.length];
        int i=0,j=0;
        // After this loop i equals res.length, which is where the second array must start.
        for(i=0;i<res.length;i++) {
        	tmpres[i]=res[i];
        }
        // Each req byte lands at res.length + j, e.g. res of 7 bytes and req of 3 fill indexes 7,
        // 8 and 9.
        for(j=0;j<req.length;j++){
        	tmpres[i+j]=req[j];
        }
        return tmpres;
    }
    
    /**
     * Left-pads the decimal form of value with zeros to at least len characters: printCStyle(3, 7)
     * gives "007" and printCStyle(4, 120) gives "0120".
     */
    public String printCStyle(int len, int value){
        String result = String.valueOf(value);
        // Only pads: a value already wider than len comes back unchanged, e.g. printCStyle(3,
        // 1234) gives "1234", which is why callers bound tags and lengths before calling.
        while( result.length()<len ){
              result = "0" + result;
        }
        return result;
    }
    /**
     * Finds the first field whose tag equals fldTag in a package laid out as count(3) followed by
     * tag(3) + length(4) + value entries, and returns that value. Walking "002" + "0010003abc" +
     * "0020002xy" with len 22 for tag 2: the first header at offset 3 gives tag 1 and length 3,
     * the scan skips to offset 13, the header there gives tag 2 and length 2, and the text at
     * offsets 20 to 21, "xy", is returned.
     */
    public String UnionReadSpecFldFromStr(String data, int len, int fldTag)throws Exception{
        int     fldNum, offset, index, tmpFldTag, fldLen;	
        // len must cover at least the three-digit count; an empty string is refused before any
        // slicing.
        if ((data.length() == 0) || (len < 3)){
            throw new Exception("in UnionReadSpecFldFromStr:: parameter error!\n");
        }
        // The count is parsed from the first three characters; non-digit text there makes
        // Integer.parseInt throw NumberFormatException, and a count of zero or below is refused.
        fldNum = getLenOfFld(data, 0, 3);
        if (fldNum <= 0){
            throw new Exception("in UnionReadSpecFldFromStr:: lenOfFld error!\n");
        }
        offset = 3;
        // At most fldNum headers are examined, so a field placed past the declared count is never
        // found even if it is in the data.
        for (index=0; index<fldNum; index++){ 
            // Before reading a header the seven characters for tag and length must lie within len;
            // otherwise the search stops with a not-exists error instead of reading past the
            // reported length.
            if (offset + 7 > len){
                throw new Exception("in UnionReadSpecFldFromStr:: fldTag "+fldTag+" not exists!\n");
            }
            tmpFldTag = getLenOfFld(data, offset, 3);
            offset += 3;
            fldLen = getLenOfFld(data, offset, 4);
            offset += 4;
            // The first matching tag wins; a later duplicate with the same tag is never returned.
            if (tmpFldTag == fldTag){
                // A length like "-001" parses to -1 and is caught here; only the matching field's
                // length is checked this way.
                if (fldLen < 0){
                    throw new Exception("in UnionReadSpecFldFromStr:: fldLen < 0");
                }
                // ISO-8859-1 maps each character in the 0-255 range to one byte, so character
                // offsets and byte offsets agree when the data stays in that range. If offset +
                // fldLen runs past the data, the String constructor throws
                // IndexOutOfBoundsException because len is not compared with the body length.
                byte[] tmpData=data.getBytes(StandardCharsets.ISO_8859_1);
                String result =new String(tmpData,offset,fldLen,StandardCharsets.ISO_8859_1);
                return result;
            }
            // A non-matching field's value is skipped by adding its length; a negative length here
            // would move the scan backwards.
            offset += fldLen;
        }
        // Reached when all fldNum fields were examined without a match.
        throw new Exception("in UnionReadSpecFldFromStr:: fldTag "+fldTag+" does not exists!\n");
    }

    /**
     * Same tag search as UnionReadSpecFldFromStr, but the matching value is taken as raw
     * characters and passed through unionStr.bcdhex_to_aschex before it is returned, so callers
     * receive whatever that conversion produces rather than the raw field.
     */
    public String UnionBitReadSpecFldFromStr(String data, int len, int fldTag)throws Exception{
        int     fldNum, offset, index, tmpFldTag, fldLen;
        if ((data.length() == 0) || (len < 3)){
            throw new Exception("in UnionBitReadSpecFldFromStr:: parameter error!\n");
        }
        fldNum = getLenOfFld(data, 0, 3);
        if (fldNum <= 0){
            throw new Exception("in UnionBitReadSpecFldFromStr:: lenOfFld error!\n");
        }
        offset = 3;
        for (index=0; index<fldNum; index++){
            if (offset + 7 > len){
                throw new Exception("in UnionBitReadSpecFldFromStr:: fldTag "+fldTag+" not exists!\n");
            }
            tmpFldTag = getLenOfFld(data, offset, 3);
            offset += 3;
            fldLen = getLenOfFld(data, offset, 4);
            offset += 4;
            if (tmpFldTag == fldTag){
                if (fldLen < 0){
                    throw new Exception("in UnionBitReadSpecFldFromStr:: fldLen < 0");
                }
                // substring uses character indexes and throws StringIndexOutOfBoundsException if
                // the value runs past the end of data.
                String result =data.substring(offset,offset+fldLen);
                // The characters are turned back into bytes with ISO-8859-1, one byte per
                // character, so the byte array has exactly fldLen entries for characters in the
                // 0-255 range.
                byte[] res = result.getBytes("ISO-8859-1");
                unionStr us =new unionStr();
                result=us.bcdhex_to_aschex(res);
                return result;
            }
            offset += fldLen;
        }
        throw new Exception("in UnionBitReadSpecFldFromStr:: fldTag "+fldTag+" does not exists!\n");
    }
        
    /**
     * Parses len characters starting at begin as a decimal int, e.g. "0120004" with begin 3 and
     * len 4 gives 4. The whole string is re-encoded on every call, and Integer.parseInt throws
     * NumberFormatException on non-digit text while accepting a leading minus sign.
     */
    public int getLenOfFld(String s, int begin,int len){
        byte[] result = s.getBytes(StandardCharsets.ISO_8859_1);
        String ks = new String(result,begin,len,StandardCharsets.ISO_8859_1);
        return Integer.parseInt(ks);
    }
    /**
     * Sends hsmCmdReq as the single field of service "100" and returns the reply's response field.
     * lenOfHsmCmdReq becomes the field's length header, so it must equal hsmCmdReq.length().
     */
    public String UnionDirectHsmCmd(String hsmCmdReq,int lenOfHsmCmdReq)throws Exception{
        // Field count "001" matches the one field appended below; the reader on the reply side
        // relies on the same count-first layout.
        String packageBuf = printCStyle(3,1);
        int offset=3;
        String packageBufFld;
        // A new tag table is created per call; only its tag values are read.
        esscFldTagDef fldTag = new esscFldTagDef();
        //直接指令
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldDirectHsmCmdReq, hsmCmdReq,lenOfHsmCmdReq);
        if (packageBufFld.length() == 0)  
        {
            throw new Exception("in UnionDirectHsmCmd:: UnionPutFldIntoStr for hsmCmdReq!");
        }
        // offset is the running character length of the package, e.g. "001" (3) plus a
        // 10-character field gives 13, and it is passed as the package length when sending.
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
                
        // A fresh CommWithEsscSvr is built from the current connection fields for every request;
        // nothing is pooled or reused between calls.
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // returnPackage is cleared before sending so that the reply parsed afterwards can only
        // come from this exchange.
        commWithEsscSvr.returnPackage="";
        // The returned int is used as the reply length limit for the field search, so a short or
        // negative value makes the search fail before reading any header.
        int len= commWithEsscSvr.UnionCommWithEsscSvr("100", packageBuf, offset);	
        // The reply is read from returnPackage after the exchange; a missing response field raises
        // the not-exists Exception.
        return  UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, len, fldTag.conEsscFldDirectHsmCmdRes);
    }

    /**
     * Requests a CVV under service "501" from four fields (card period, service code, key name,
     * account number) and returns the reply's CVV field as text.
     */
    public String UnionGenerateCVV(String cvkName ,String period, String serviceCode, String accNo)throws Exception{
        String packageBuf;
        int offset=0;
        String packageBufFld;
        // All four inputs must be non-empty; a null argument fails with NullPointerException at
        // its length() call instead of this message.
        if (period.length() == 0 || accNo.length() == 0 || serviceCode.length() == 0 || cvkName.length() == 0)
        {
            throw new Exception("in UnionGenerateCVV:: parameter error!");
        }
        // Count "004" must match the four fields appended below, because the count is what bounds
        // the field search on the receiving side.
        packageBuf = printCStyle(3,4);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //卡有效期
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCardPeriod, period,period.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldCardPeriod!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //服务代码
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldServiceID, serviceCode, serviceCode.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldServiceID!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //CVK名字
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, cvkName,cvkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //PAN
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateCVV:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;	
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // Service code "501" selects the operation; the returned length bounds the reply search.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("501", packageBuf, offset);	
        // The CVV tag is looked up in the reply; if it is absent the call ends with an Exception
        // rather than returning an empty value.
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldVisaCVV);

    }

    /**
     * Verifies a CVV under service "502" by sending the same four fields as UnionGenerateCVV plus
     * the CVV itself, five in all. The method returns 0 when the exchange reports a non-negative
     * result and throws otherwise; no reply field is read.
     */
    public int  UnionVerifyCVV(String cvkName ,String period, String serviceCode, String accNo, String cvv)throws Exception{
        String packageBuf;
        int offset=0;
        String packageBufFld;
        // Every argument, including cvv, must be non-empty before the package is built.
        if (period.length() == 0 || accNo.length() == 0 || cvv.length() == 0 || serviceCode.length() == 0 || cvkName.length() == 0)
        {
                throw new Exception("in UnionVerifyCVV:: parameter error!");
        }
        // Count "005" covers period, service code, key name, account number and CVV.
        packageBuf = printCStyle(3,5);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //卡有效期
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCardPeriod, period,period.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldCardPeriod!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //服务代码
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldServiceID, serviceCode, serviceCode.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldServiceID!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //CVK名字
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, cvkName,cvkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //PAN
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //CVV
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldVisaCVV, cvv,cvv.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyCVV:: UnionPutFldIntoStr for conEsscFldVisaCVV!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
               
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("502", packageBuf, offset);	
        // Success is judged only by the sign of the exchange result; a negative value is turned
        // into an Exception, and anything thrown inside UnionCommWithEsscSvr propagates unchanged.
        if(Len<0){
            throw new Exception("in UnionVerifyCVV:: UnionCommWithHsmSvr");
        }
        return 0;
    }
    /**
     * Reads a stored key by name through service "282" and returns a two-element array: index 0
     * holds the key value field, index 1 the check value field.
     */
    public String[] UnionReadKey(String fullKeyName)throws Exception{
        if (fullKeyName.length() == 0)
        {
                throw new Exception("in UnionGenerateKey:: parameter error!");
        }
        // One field, the key name, so the count is "001".
        String packageBuf = printCStyle(3,1);
        int offset = 3;
        String packageBufFld ;
        esscFldTagDef fldTag = new esscFldTagDef();
        //密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName,fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionReadKey:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf +=packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";	
        int Len=commWithEsscSvr.UnionCommWithEsscSvr("282", packageBuf, offset);	
        // Both slots start empty and are overwritten below; the method either fills both or
        // throws.
        String results[]={"",""};
        //密文
        results[0]=UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldKeyValue);
        // A key value field that is present but zero-length comes back as "" from the reader and
        // is rejected here, so the caller never gets an empty key value.
        if (results[0].length() == 0)
        {
            throw new Exception("in UnionReadKey:: UnionReadSpecFldFromStr for conEsscFldKeyValue!");
        }
                //校验值
        results[1]=UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldKeyCheckValue);
        // The same empty-field rule applies to the check value read from the same reply.
        if (results[1].length() == 0)
        {
            throw new Exception("in UnionReadKey:: UnionReadSpecFldFromStr for conEsscFldCheckValue!");
        }
        return results;
        
    }
    /**
     * Same package and reply handling as UnionReadKey, but sent under service "281"; the result
     * array holds the returned key value at index 0 and its check value at index 1.
     */
    public String[] UnionGenerateKey(String fullKeyName)throws Exception{
        if (fullKeyName.length() == 0)
        {
                throw new Exception("in UnionGenerateKey:: parameter error!");
        }
        String packageBuf = printCStyle(3,1);
        int offset = 3;
        String packageBufFld ;
        esscFldTagDef fldTag = new esscFldTagDef();
        //密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName,fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateKey:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf +=packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";	
        // The length returned here bounds both reply field searches below.
        int Len=commWithEsscSvr.UnionCommWithEsscSvr("281", packageBuf, offset);	
        String results[]={"",""};
        //密文
        results[0]=UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldKeyValue);
        // A zero-length key value field in the reply is refused.
        if (results[0].length() == 0)
        {
            throw new Exception("in UnionGenerateKey:: UnionReadSpecFldFromStr for conEsscFldKeyValue!");
        }
                //校验值
        results[1]=UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldKeyCheckValue);
        // A zero-length check value field in the reply is refused as well.
        if (results[1].length() == 0)
        {
            throw new Exception("in UnionGenerateKey:: UnionReadSpecFldFromStr for conEsscFldCheckValue!");
        }
        return results;
        
    }
    /**
     * Sends only the key name under service "285" and returns 0 on a non-negative exchange result;
     * unlike UnionGenerateKey it reads nothing from the reply.
     */
    public int UnionGenerateKeyMerely(String fullKeyName)throws Exception{
        if (fullKeyName.length() == 0)
        {
                throw new Exception("in UnionGenerateKey:: parameter error!");
        }
        String packageBuf = printCStyle(3,1);
        int offset = 3;
        String packageBufFld ;
        esscFldTagDef fldTag = new esscFldTagDef();
        //密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName,fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateKeyMerely:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf +=packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";	
        // The exchange result is used only for its sign.
        int Len=commWithEsscSvr.UnionCommWithEsscSvr("285", packageBuf, offset);	
        if(Len<0){
            throw new Exception("in UnionGenerateKeyMerely:: UnionCommWithHsmSvr!");
        }
        return 0;
    }
    /**
     * Sends a key name, key value and check value as three fields under service "283" and returns
     * 0 when the exchange result is non-negative.
     */
    public int UnionStoreKey(String fullKeyName,String keyValue,String checkValue)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        // All three strings must be non-empty before any field is built.
        if (fullKeyName.length() == 0 || keyValue.length() == 0 || checkValue.length() == 0)
        {
             throw new Exception("in UnionStoreKey:: parameter error!");
        }
        // Count "003" matches the three fields that follow, in the order name, value, check value.
        packageBuf = printCStyle(3,3);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKey:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue, keyValue, keyValue.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKey:: UnionPutFldIntoStr for conEsscFldKeyValue!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue, checkValue, checkValue.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKey:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;		
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // returnPackage is neither cleared nor read here; only the returned int matters.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("283", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionStoreKey:: UnionCommWithEsscSvr return result < 0!");
        }
        return 0;
    }
    /**
     * Requests a MAC over macData under service "302" from two fields, the key name and the data,
     * and returns the reply's MAC field.
     */
    public String UnionGenerateMac_Old(String fullKeyName, int lenOfMacData, String macData)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        int MacLen;
        // lenOfMacData must be positive as well as the strings non-empty; it is checked here but
        // not compared with macData.length().
        if (fullKeyName.length() == 0 || macData.length() == 0 ||lenOfMacData <= 0)
        {
                throw new Exception("in UnionGenerateMac:: parameter error!\n");
        }
        packageBuf = printCStyle(3,2);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateMac:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        // lenOfMacData goes into the length header while all of macData is appended, e.g. macData
        // "ABCDEF" with lenOfMacData 6 gives a ten-character body after the seven-digit header, so
        // the two values must agree.
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData, macData, lenOfMacData);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateMac:: UnionPutFldIntoStr for conEsscFldMacData!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The exchange result doubles as the reply length for the MAC field search.
        MacLen = commWithEsscSvr.UnionCommWithEsscSvr("302", packageBuf, offset);	
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, MacLen, fldTag.conEsscFldMac);
    }
    /**
     * Verifies a MAC under service "332" with three fields: key name, MAC data with its declared
     * length, and the MAC. Returns 0 on a non-negative exchange result and throws otherwise.
     */
    public int UnionVerifyMac(String fullKeyName, int lenOfMacData, String macData, String mac)throws Exception{
        String packageBuf;
        int offset;
        String packageBufFld;
        int ret;
        if (fullKeyName.length() == 0 || macData.length() == 0 || lenOfMacData <= 0 || mac.length() == 0)
        {
                throw new Exception("in UnionVerifyMac:: parameter error!\n");
        }
        // Count "003" matches key name, data and MAC.
        packageBuf = printCStyle(3,3);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyMac:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData, macData, lenOfMacData);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyMac:: UnionPutFldIntoStr for conEsscFlMacData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMac, mac, mac.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyMac:: UnionPutFldIntoStr for conEsscFldMac!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;	
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // Only the sign of the result is checked; the reply contents are not parsed.
        ret = commWithEsscSvr.UnionCommWithEsscSvr("332", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionVerifyMac:: UnionCommWithEsscSvr!");
        }
        return 0;
    }

    /**
     * Builds the same two-field package as UnionGenerateMac_Old but sends it under service "335",
     * then returns the reply's MAC field.
     */
    public String UnionGenerateChinaPayMac(String fullKeyName, int lenOfMacData, String macData)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        int MacLen;
        if (fullKeyName.length() == 0 || macData.length() == 0 ||lenOfMacData <= 0)
        {
                throw new Exception("in UnionGenerateChinaPayMac:: parameter error!\n");
        }
        // Two fields: key name and MAC data.
        packageBuf = printCStyle(3,2);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateChinaPayMac:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData, macData, lenOfMacData);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateChinaPayMac:: UnionPutFldIntoStr for conEsscFldMacData!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // Service "335" is the only difference from the "302" request above; parsing is identical.
        MacLen = commWithEsscSvr.UnionCommWithEsscSvr("335", packageBuf, offset);	
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, MacLen, fldTag.conEsscFldMac);
    }
    /**
     * Three-field MAC verification like UnionVerifyMac, sent under service "336"; returns 0 or
     * throws.
     */
    public int UnionVerifyChinaPayMac(String fullKeyName, int lenOfMacData, String macData, String mac)throws Exception{
        String packageBuf;
        int offset;
        String packageBufFld;
        int ret;
        if (fullKeyName.length() == 0 || macData.length() == 0 || lenOfMacData <= 0 || mac.length() == 0)
        {
                throw new Exception("in UnionVerifyChinaPayMac:: parameter error!\n");
        }
        // Count "003": key name, MAC data, MAC.
        packageBuf = printCStyle(3,3);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyChinaPayMac:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData, macData, lenOfMacData);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyChinaPayMac:: UnionPutFldIntoStr for conEsscFlMacData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMac, mac, mac.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyChinaPayMac:: UnionPutFldIntoStr for conEsscFldMac!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // A negative result becomes an Exception; the reply body is not examined.
        ret = commWithEsscSvr.UnionCommWithEsscSvr("336", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionVerifyChinaPayMac:: UnionCommWithEsscSvr!");
        }
        return 0;
    }
    /**
     * Requests a MAC under service "337" using a key supplied as a value tied to a named ZMK
     * instead of a stored key name. The three fields, in order, are the ZMK name, the key value
     * and the MAC data, and the reply's MAC field is returned.
     */
    public String UnionGenerateChinaPayMacUsingKeyByZmk(String zmkName, String keyByZmk, int lenOfMacData, String macData)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        int MacLen;
        // All strings must be non-empty and lenOfMacData positive.
        if (zmkName.length() == 0 || macData.length() == 0 ||lenOfMacData <= 0 || keyByZmk.length() == 0)
        {
                throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: parameter error!\n");
        }
        packageBuf = printCStyle(3,3);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZMKName, zmkName, zmkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: UnionPutFldIntoStr for conEsscFldZMKName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        // keyByZmk travels in the key value field, not the key name field.
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue, keyByZmk, keyByZmk.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldMacData, macData, lenOfMacData);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionGenerateChinaPayMacUsingKeyByZmk:: UnionPutFldIntoStr for conEsscFldMacData!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The result bounds the reply search for the MAC tag.
        MacLen = commWithEsscSvr.UnionCommWithEsscSvr("337", packageBuf, offset);	
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, MacLen, fldTag.conEsscFldMac);
    }

    /**
     * Sends a PIN block with source key, target key and account number under service "301" and
     * returns the reply's second-PIN-block field.
     */
    public String UnionTranslatePin( String fullKeyName1, String fullKeyName2, String pinBlock1, String accNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        // pinBlock1 must be exactly 16 characters; the separate empty test is covered by that
        // length rule as well.
        if (fullKeyName1.length() == 0 || fullKeyName2.length() == 0 ||pinBlock1.length() == 0 || accNo.length() == 0 ||pinBlock1.length() != 16 )
        {
                throw new Exception("in UnionTranslatePin:: parameter error!");
        }
        // Count "004": source key, target key, PIN block and account number.
        packageBuf = printCStyle(3,4);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //原密钥
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName, fullKeyName1, fullKeyName1.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //目的密钥
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, fullKeyName2, fullKeyName2.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //pinBlock
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK1, pinBlock1, 16);
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionTranslatePin:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
               
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The reply length from this call bounds the search for the translated PIN block tag.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("301", packageBuf, offset);	

        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldEncryptedPinByZPK2);

    }
    /**
     * Sends key name, clear PIN and account number under service "433" and returns the reply's
     * PIN-under-ZPK field.
     */
    public String UnionEncryptPin( String fullKeyName, String clearPin, String accNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        if (fullKeyName.length() == 0 || clearPin.length() == 0 || accNo.length() == 0 )
        {
                throw new Exception("in UnionEncryptPin:: parameter error!");
        }
        // Three fields follow, so the count is "003".
        packageBuf = printCStyle(3,3);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        //密钥
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionEncryptPin:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //明文pin
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPlainPin, clearPin, clearPin.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionEncryptPin:: UnionPutFldIntoStr for conEsscFldPlainPin!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //帐号
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionEncryptPin:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The reply field is looked up with the length returned here.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("433", packageBuf, offset);	

        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldEncryptedPinByZPK);

    }
    
    /**
     * Sends ZPK name, PVK name, PIN block and account number under service "303" and returns the
     * reply's PVV field.
     */
    public String UnionDerivePVVFromPinByZpk( String zpkName, String pvkName, String pinBlock, String accNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        if (zpkName.length() == 0 || pvkName.length() == 0 ||pinBlock.length() == 0 || accNo.length() == 0 )
        {
                throw new Exception("in UnionDerivePVVFromPinByZpk:: parameter error!");
        }
        // Count "004" for the four fields below; the ZPK name uses the first-key tag and the PVK
        // name the second-key tag.
        packageBuf = printCStyle(3,4);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //ZPK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName, zpkName, zpkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //PVK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, pvkName, pvkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //pinBlock
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK, pinBlock, pinBlock.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDerivePVVFromPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The returned length bounds the reply search for the PVV tag.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("303", packageBuf, offset);	

        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldVisaPVV);

    }
    
    /**
     * Sends the four fields of UnionDerivePVVFromPinByZpk plus a PVV under service "304"; returns
     * 0 on a non-negative exchange result.
     */
    public int UnionVerifyPVVAndPinByZpk( String zpkName, String pvkName, String pinBlock, String accNo, String pvv)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        if (zpkName.length() == 0 || pvkName.length() == 0 ||pinBlock.length() == 0 || accNo.length() == 0 ||pvv.length() == 0 )
        {
                throw new Exception("in UnionVerifyPVVAndPinByZpk:: parameter error!");
        }
        // Count "005": ZPK name, PVK name, PIN block, account number, PVV.
        packageBuf = printCStyle(3,5);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //ZPK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName, zpkName, zpkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //PVK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, pvkName, pvkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //pinblock
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK, pinBlock, pinBlock.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //PVV
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldVisaPVV, pvv, pvv.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionPutFldIntoStr for conEsscFldVisaPVV!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("304", packageBuf, offset);	
        // A negative exchange result is reported as an Exception; nothing is read from the reply.
        if(Len<0){
            throw new Exception("in UnionVerifyPVVAndPinByZpk:: UnionCommWithEsscSvr!");
        }
        return 0;
    }

    /**
     * Sends ZPK name, PIN block and account number under service "306" and returns the reply's
     * PIN-under-LMK field.
     */
    public String UnionDerivePinByLmkFromPinByZpk( String zpkName, String pinBlock, String accNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        if (zpkName.length() == 0 || pinBlock.length() == 0 ||accNo.length() == 0 )
        {
                throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: parameter error!");
        }
        // Three fields, count "003"; here the ZPK name travels in the plain key name field, not
        // the first-key field used by other PIN calls.
        packageBuf = printCStyle(3,3);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //ZPK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, zpkName, zpkName.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //pinBlock
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK, pinBlock, pinBlock.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionDerivePinByLmkFromPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The reply length returned here bounds the field search.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("306", packageBuf, offset);	
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldEncryptedPinByLMK0203);

    }
    

    /**
     * PIN translation like UnionTranslatePin, but with separate source and target account numbers
     * in two account fields; sent under service "310", it returns the translated PIN block field.
     */
    public  String UnionTranslatePinWith2AccNo( String fullKeyName1, String fullKeyName2, String pinBlock1, String accNo1, String accNo2)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        // pinBlock1 must be exactly 16 characters and all other strings non-empty.
        if (fullKeyName1.length() == 0 || fullKeyName2.length() == 0 || pinBlock1.length() == 0 || accNo1.length() == 0 ||accNo2.length() == 0 || pinBlock1.length() != 16 )
        {
            throw new Exception("in UnionTranslatePinWith2AccNo:: parameter error!");
        }
        // Count "005": two key names, the PIN block and two account numbers.
        packageBuf = printCStyle(3,5);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //原密钥
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName, fullKeyName1, fullKeyName1.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //目的密钥
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, fullKeyName2, fullKeyName2.length());
        if (packageBufFld.length() == 0)
        {
                throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //pinBlock
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK1, pinBlock1, 16);
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //帐号1
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo1, accNo1, accNo1.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldAccNo1!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        //帐号2
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo2, accNo2, accNo2.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTranslatePinWith2AccNo:: UnionPutFldIntoStr for conEsscFldAccNo2!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
             
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The returned length bounds the search for the translated PIN block tag.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("310", packageBuf, offset);	
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldEncryptedPinByZPK2);
    }
    /**
     * Sends a requested PIN length and an account number under service "401" and returns the
     * reply's PIN-under-LMK field.
     */
    public String UnionGeneratePinRandomly(int pinLen, String accNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        if (accNo.length() == 0 )
        {
            throw new Exception("UnionGeneratePinRandomly:: parameter error!");
        }
        packageBuf = printCStyle(3,2);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        // pinLen is sent as its decimal text, e.g. 6 becomes "6" (length 1) and 12 becomes "12"
        // (length 2); no range is enforced here, and a negative pinLen is sent as "-6".
        String bufPinLen=String.valueOf(pinLen);
        //PIN长度
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldForPinLength, bufPinLen, bufPinLen.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGeneratePinRandomly:: UnionPutFldIntoStr for conEsscFldForPinLength!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //帐号
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGeneratePinRandomly:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;				
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The returned length bounds the reply search.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("401", packageBuf, offset);	
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldEncryptedPinByLMK0203);
    }
    /**
     * Sends ZPK name, PVK name, PIN block and account number under service "404" and returns the
     * reply's PIN offset field as text.
     */
    public String UnionDerivePinOffsetFromPinByZpk( String zpkName, String pvkName, String pinBlock, String accNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        if (zpkName.length() == 0 || pvkName.length() == 0 ||pinBlock.length() == 0 || accNo.length() == 0 )
        {
            throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: parameter error!");
        }
        // Count "004" for the four fields below.
        packageBuf = printCStyle(3,4);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //ZPK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName, zpkName, zpkName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //PVK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, pvkName, pvkName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //pinBlock
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK, pinBlock, pinBlock.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;			
        // The account number goes in last; the order matches the other four-field PIN requests in
        // this class.
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());

        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionDerivePinOffsetFromPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
               
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The exchange result bounds the search for the PIN offset tag.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("404", packageBuf, offset);	

        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldIBMPinOffset);

    }
    
    /**
     * Sends the four fields of UnionDerivePinOffsetFromPinByZpk plus a PIN offset under service
     * "461"; returns 0 on a non-negative exchange result.
     */
    public int UnionVerifyPinOffsetAndPinByZpk( String zpkName, String pvkName, String pinBlock, String accNo, String pinOffset)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        // pinOffset is not tested here, but an empty one is still refused by UnionPutFldIntoStr
        // when its field is built.
        if (zpkName.length() == 0 || pvkName.length() == 0 ||pinBlock.length() == 0 || accNo.length() == 0  )
        {
            throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: parameter error!");
        }
        // Count "005": ZPK name, PVK name, PIN block, account number, PIN offset.
        packageBuf = printCStyle(3,5);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //ZPK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName, zpkName, zpkName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldFirstWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //PVK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, pvkName, pvkName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldSecondWKName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //pinblock
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK, pinBlock, pinBlock.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK1!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UUnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //Pinoffset
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIBMPinOffset, pinOffset, pinOffset.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UUnionVerifyPinOffsetAndPinByZpk:: UnionPutFldIntoStr for conEsscFldIBMPinOffset!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;	
               
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("461", packageBuf, offset);	
        // Only the sign of the exchange result decides success.
        if(Len<0){
            throw new Exception("in UUnionVerifyPinOffsetAndPinByZpk:: UnionCommWithEsscSvr");
        }
        return 0;
    }
    /**
     * Sends a requested cipher length, clear PIN and account number under service "431" and
     * returns the reply's PIN-under-LMK field.
     */
    public String UnionEncryptPinByLmk( int pinCyperLen, String clearPin, String accNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        if (clearPin.length() == 0 || accNo.length() == 0  )
        {
            throw new Exception("in UnionEncryptPinByLmk:: parameter error!");
        }
        packageBuf = printCStyle(3,3);
        offset = 3;
        // The integer length is sent as decimal text, e.g. 16 becomes "16" with a length header of
        // 0002.
        String tmpBuf = String.valueOf(pinCyperLen);
        esscFldTagDef fldTag = new esscFldTagDef();
        //pin密文长度
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldForPinLength, tmpBuf, tmpBuf.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionEncryptPinByLmk:: UnionPutFldIntoStr for conEsscFldForPinLength!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
               
        //明文pin 
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPlainPin, clearPin, clearPin.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionEncryptPinByLmk:: UnionPutFldIntoStr for conEsscFldPlainPin!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //帐号
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionEncryptPinByLmk:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
             
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The returned length bounds the reply field search.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("431", packageBuf, offset);	

        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldEncryptedPinByLMK0203);

    }
    /**
     * Sends ZPK name, PIN block, account number and the PIN under LMK as four fields under service
     * "465"; returns 0 when the exchange result is non-negative.
     */
    public int UnionVerifyPinByLmkAndPinByZpk( String zpkName, String pinBlock, String accNo, String pinByLmk)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        // pinByLmk is not tested here; an empty value is refused later by UnionPutFldIntoStr.
        if (zpkName.length() == 0 || pinBlock.length() == 0 ||accNo.length() == 0  )
        {
            throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: parameter error!");
        }
        // Count "004" matches the four fields.
        packageBuf = printCStyle(3,4);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //ZPK密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, zpkName, zpkName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //ZPK密钥保护pin
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK, pinBlock, pinBlock.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByZPK!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
             
        //帐号
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, accNo, accNo.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldAccNo!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
               
        //LMK(02-03)保护密码pin
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByLMK0203, pinByLmk, pinByLmk.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionPutFldIntoStr for conEsscFldEncryptedPinByLMK0203!");			
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;	
        
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("465", packageBuf, offset);	
        // A negative exchange result becomes an Exception; the reply body is ignored.
        if(Len<0){
            throw new Exception("in UnionVerifyPinByLmkAndPinByZpk:: UnionCommWithEsscSvr");
        }
        return 0;
    }
    /**
     * Sends application ID, data and format flag under service "134" and returns the reply's
     * signature field as plain text.
     */
    public String UnionGenerateSignature( String idOfApp, String flag, int lenOfData, String data)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        // Only idOfApp and data are tested; an empty flag is refused later by UnionPutFldIntoStr.
        if (idOfApp.length() == 0 || data.length() == 0  )
        {
            throw new Exception("in UnionGenerateSignature:: parameter error!");
        }
        // Count "003": application ID, data, format flag.
        packageBuf = printCStyle(3,3);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //应用ID
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp, idOfApp, idOfApp.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGenerateSignature:: UnionPutFldIntoStr for conEsscFldIDOfApp!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //带签名的数据
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData, data, data.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
             
        //数据报文格式
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag, flag, flag.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        // The reply length from this call bounds the signature field search.
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("134", packageBuf, offset);	
        return UnionReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldSign);

    }
    /**
     * Sends key name, data, signature and format flag under service "133"; returns 0 on a
     * non-negative exchange result.
     */
    public int UnionVerifySignature( String keyName, String flag, int lenOfData, String data, String sign, int lenOfSign)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        // lenOfSign must be positive; lenOfData is only checked for being non-negative, inside
        // UnionPutFldIntoStr.
        if (keyName.length() == 0 || data.length() == 0 ||lenOfSign <=0  )
        {
            throw new Exception("in UnionVerifySignature:: parameter error!");
        }
        // Count "004": key name, data, signature, format flag.
        packageBuf = printCStyle(3,4);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, keyName, keyName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //签名数据
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData, data, lenOfData);
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldSignData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //签名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSign, sign, lenOfSign);
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldSign!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
             
        //报文格式
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag, flag, flag.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionVerifySignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("133", packageBuf, offset);	
        // Success is judged only by the sign of the exchange result.
        if(Len<0){
            throw new Exception("in UnionVerifySignature:: UnionCommWithEsscSvr");
        }
        return 0;
    }
    /**
     * Like UnionGenerateSignature but adds a hash algorithm field and sends four fields under
     * service "134". The signature field is read through UnionBitReadSpecFldFromStr, so the caller
     * gets it after bcdhex_to_aschex conversion rather than as raw reply text.
     */
    public String UnionNewGenerateSignature(String idOfApp, String flag,String hashID, int lenOfData, String data)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset;
        // hashID and flag are not tested here; empty values are refused when their fields are
        // built.
        if (idOfApp.length() == 0 || data.length() == 0  )
        {
            throw new Exception("in UnionNewGenerateSignature:: parameter error!");
        }
        // Count "004": application ID, data, format flag, hash algorithm.
        packageBuf = printCStyle(3,4);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //应用ID
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp, idOfApp, idOfApp.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldIDOfApp!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //带签名的数据
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData, data, data.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //数据报文格式
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag, flag, flag.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
             
        //哈希算法
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode, hashID, hashID.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewGenerateSignature:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        commWithEsscSvr.returnPackage="";
        int Len= commWithEsscSvr.UnionCommWithEsscSvr("134", packageBuf, offset);	
        // The raw field is converted before return; the other text-returning signature call above
        // returns it unconverted.
        return UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, Len, fldTag.conEsscFldSign);

    }
    /**
     * Builds four text fields (key name, data, format flag, hash algorithm), then appends the
     * signature as a binary field. The combined bytes go through UnionBitCommWithEsscSvr under
     * service "133", and the method returns 0 when the result is non-negative.
     */
    public  int UnionNewVerifySignature(String keyName, String flag, String hashID, int lenOfData, String data, String sign, int lenOfSign)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        byte[] packageBufFldBit ;
        byte[] packageBufBit ;
        int offset;
        if (keyName.length() == 0 || data.length() == 0 ||lenOfSign <=0  )
        {
            throw new Exception("in UnionNewVerifySignature:: parameter error!");
        }
        // Count "005" includes the binary signature field appended after the four text fields.
        packageBuf = printCStyle(3,5);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, keyName, keyName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldKeyName!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //签名数据
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignData, data, lenOfData);
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldSignData!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
              
        //报文格式
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSignDataPadFlag, flag, flag.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldSignDataPadFlag!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //哈希算法
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode, hashID, hashID.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionNewVerifySignature:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        //签名转为BCD后按二进制域发送
        unionStr us =new unionStr();
        // The resulting byte array, not the original sign string, determines the binary field's
        // length and content.
        byte[] signBcd= us.aschex_to_bcdhex(sign);
                
        // The header length is signBcd.length, so lenOfSign is only used in the parameter check.
        packageBufFldBit = UnionBitPutFldIntoStr(fldTag.conEsscFldSign, signBcd, signBcd.length) ;
        if (packageBufFldBit.length == 0)
        {
            throw new Exception("in UnionNewVerifySignature:: UnionBitPutFldIntoStr for conEsscFldSign!");
        }
        // offset ends as the total byte count of text part plus binary field, e.g. 30 text
        // characters and a 7 + 128 byte field give 165.
        offset += packageBufFldBit.length;
        
        // The text part is converted with ISO-8859-1 so each character becomes one byte and offset
        // stays an accurate byte count, then the binary field is appended after it.
        packageBufBit=bytePlusByte(packageBuf.getBytes(StandardCharsets.ISO_8859_1),packageBufFldBit);
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        int Len= commWithEsscSvr.UnionBitCommWithEsscSvr("133", packageBufBit, offset);	
        // A negative result from the byte exchange becomes an Exception; no reply field is read.
        if(Len<0){
            throw new Exception("in UnionNewVerifySignature:: UnionBitCommWithEsscSvr");
        }
        return 0;
    } 
    /**
     * Stores a key value and check value under a key name using a named ZMK, four fields under
     * service "286"; returns 0 on a non-negative exchange result.
     */
    public  int UnionStoreKeyBySpecZmk(String fullKeyName,String zmkName, String keyValue,String checkValue)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        // zmkName is not tested here; an empty one is refused when its field is built.
        if (fullKeyName.length() == 0 || keyValue.length() == 0 || checkValue.length() == 0)
        {
             throw new Exception("in UnionStoreKeyBySpecZmk:: parameter error!");
        }
        // Count "004": key name, ZMK name, key value, check value.
        packageBuf = printCStyle(3,4);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
		
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZMKName, zmkName, zmkName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldZMKName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyValue, keyValue, keyValue.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyValue!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue, checkValue, checkValue.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // Only the returned int is used; returnPackage is not read.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("286", packageBuf, offset);	

        if(ret<0){
            throw new Exception("in UnionStoreKeyBySpecZmk:: UnionCommWithEsscSvr return result < 0!");
        }
        return 0;
    }

    /**
     * Sends key name, plain data, IV and algorithm flag under service "703", then returns the
     * reply's cipher data field after the bit-read conversion.
     */
    public  String UnionEncryptData(String fullKeyName,int clearDataLen,String clearData,String initIV,String arithmeticFlag)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        // All four strings must be non-empty; clearDataLen is only checked for being non-negative,
        // inside UnionPutFldIntoStr.
        if (fullKeyName.length() == 0 || clearData.length() == 0 || initIV.length() == 0 || arithmeticFlag.length() == 0)
        {
             throw new Exception("in UnionEncryptData:: parameter error!");
        }
        // Count "004" for the four fields in the order key name, data, IV, algorithm flag.
        packageBuf = printCStyle(3,4);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionStoreKeyBySpecZmk:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        // clearDataLen becomes the data field's length header and must equal clearData.length().
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPlainData, clearData, clearDataLen);
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionEncryptData:: UnionPutFldIntoStr for conEsscFldPlainData!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIV, initIV, initIV.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionEncryptData:: UnionPutFldIntoStr for conEsscFldIV!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode, arithmeticFlag, arithmeticFlag.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionEncryptData:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;		
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("703", packageBuf, offset);	
        // The negative check runs before parsing, so a failed exchange never reaches the field
        // search.
        if(ret<0){
            throw new Exception("in UnionEncryptData:: UnionCommWithEsscSvr return result < 0!");
        }
        // The returned int is the reply length bound, and the cipher field is passed through
        // bcdhex_to_aschex on the way out.
        return UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldCiperData);
    }

    /**
     * Mirror of UnionEncryptData: sends key name, cipher data, IV and algorithm flag under service
     * "704" and returns the reply's plain data field after the bit-read conversion.
     */
    public String UnionDecryptData(String fullKeyName,int cryptographLen,String cryptograph,String initIV,String arithmeticFlag )throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        // All strings must be non-empty; cryptographLen is validated only by UnionPutFldIntoStr.
        if (fullKeyName.length() == 0 || cryptograph.length() == 0 || initIV.length() == 0 || arithmeticFlag.length() == 0)
        {
             throw new Exception("in UnionDecryptData:: parameter error!");
        }
        // Count "004" for key name, cipher data, IV, algorithm flag.
        packageBuf = printCStyle(3,4);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName, fullKeyName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        // cryptographLen is the header length for the cipher data and must match
        // cryptograph.length().
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCiperData, cryptograph, cryptographLen);
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldCiperData!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIV, initIV, initIV.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldIV!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithmMode, arithmeticFlag, arithmeticFlag.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionDecryptData:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;	
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("704", packageBuf, offset);	
        // A negative exchange result is turned into an Exception before any parsing.
        if(ret<0){
            throw new Exception("in UnionDecryptData:: UnionCommWithEsscSvr return result < 0!");
        }
        return UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldPlainData);
    }
    
    /**
     * Sends a key name, a PVK name, a PIN block and an account number under service "520" and
     * returns the reply's PIN offset. The offset is read through the bit reader, then converted
     * back with aschex_to_bcdhex and rebuilt as a String.
     */
    public String UnionDerivePinOffsetFromPinByIBM(String fullKeyName1, String fullKeyName2, String pinBlock1, String AccNo)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        String tmpStr;
        String pinOffset;
        if (fullKeyName1.length() == 0 || fullKeyName2.length() == 0 || pinBlock1.length() == 0 || AccNo.length() == 0)
        {
             throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: parameter error!");
        }
        // Count "004": key name, PVK name, PIN block, account number.
        packageBuf = printCStyle(3,4);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, fullKeyName1, fullKeyName1.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        // The second key name goes in the dedicated PVK field rather than the second-key field
        // used by the other PIN offset request.
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldPVKName, fullKeyName2, fullKeyName2.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldCiperData!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK, pinBlock1, pinBlock1.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldIV!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo, AccNo, AccNo.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionPutFldIntoStr for conEsscFldAlgorithmMode!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;		
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // Service "520"; the returned length bounds the reply search.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("520", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionDerivePinOffsetFromPinByIBM:: UnionCommWithEsscSvr return result < 0!");
        }
        // The bit reader converts the raw field with bcdhex_to_aschex, and the next lines apply
        // aschex_to_bcdhex to that result.
        tmpStr=UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldPinOffset);
        unionStr us =new unionStr();
        byte[] bcdStr= us.aschex_to_bcdhex(tmpStr);
        // new String(byte[]) decodes with the platform default charset, so the returned text
        // depends on the JVM's default encoding.
        pinOffset= new String(bcdStr);
        return pinOffset;
    }
    /**
     * PIN translation with two account numbers and a separate algorithm mode for each key, sent as
     * seven fields under service "510". The result is read through the bit reader and converted
     * back with aschex_to_bcdhex before it is returned.
     */
    public String UnionTranslatePinWith2AccNo2Arith( String fullKeyName1, String fullKeyName2, String pinBlock1, String accNo1, String accNo2, String arithmeticMode1, String arithmeticMode2)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        String tmpStr;
        String pinBlock2;
        // pinBlock1 must be exactly 16 characters; all other strings must be non-empty.
        if (fullKeyName1.length() == 0 || fullKeyName2.length() == 0 || pinBlock1.length() != 16 || accNo1.length() == 0 || accNo2.length() == 0 || arithmeticMode1.length() == 0 || arithmeticMode2.length() == 0)
        {
             throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: parameter error!");
        }
        // Count "007": two key names, PIN block, two account numbers, two algorithm modes.
        packageBuf = printCStyle(3,7);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldFirstWKName, fullKeyName1, fullKeyName1.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldFirstWKName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldSecondWKName, fullKeyName2, fullKeyName2.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldEncryptedPinByZPK1, pinBlock1, pinBlock1.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldSecondWKName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo1, accNo1, accNo1.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAccNo1!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAccNo2, accNo2, accNo2.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAccNo2!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        // The first algorithm mode uses its own tag, separate from the second one that follows.
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithm01Mode, arithmeticMode1, arithmeticMode1.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAlgorithm01Mode!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldAlgorithm02Mode, arithmeticMode2, arithmeticMode2.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionPutFldIntoStr for conEsscFldAlgorithm02Mode!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;	
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // The returned length bounds the reply search for the translated PIN block.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("510", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionTranslatePinWith2AccNo2Arith:: UnionCommWithEsscSvr return result < 0!");
        }
        tmpStr=UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldEncryptedPinByZPK2);
        unionStr us =new unionStr();
        byte[] bcdStr= us.aschex_to_bcdhex(tmpStr);
        // Bytes are decoded with the platform default charset.
        pinBlock2= new String(bcdStr);
        return pinBlock2;
    }
    /**
     * Sends an application number and key index under service "517" and returns the reply's key
     * value field, read through the bit reader and converted back with aschex_to_bcdhex.
     */
    public String UnionGetPKValue(String appNo, String index)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        String tmpStr;
        String pkValue;
        // index is not tested here; an empty one is refused when its field is built.
        if (appNo.length() == 0 )
        {
            throw new Exception("in UnionGetPKValue:: parameter error!");
        }
        // Count "002": application number and key index.
        packageBuf = printCStyle(3,2);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp, appNo, appNo.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGetPKValue:: UnionPutFldIntoStr for conEsscFldIDOfApp!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex, index, index.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionGetPKValue:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // The exchange result is checked for sign and then used as the reply length bound.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("517", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionGetPKValue:: UnionCommWithEsscSvr return result < 0!");
        }
        tmpStr=UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldKeyValue);
        unionStr us =new unionStr();
        byte[] bcdStr= us.aschex_to_bcdhex(tmpStr);
        // The decoded bytes become a String using the platform default charset.
        pkValue= new String(bcdStr);
        return pkValue;

    }
    /**
     * Sends application number, key index and key length under service "516" and returns the
     * reply's key value field, processed the same way as in UnionGetPKValue.
     */
    public String UnionGeneRsaPK(String appNo, String index, int pkLen)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        String tmpStr;
        String pkValue;
        if (appNo.length() == 0 )
        {
            throw new Exception("in UnionGeneRsaPK:: parameter error!");
        }
        // Count "003": application number, key index, key length.
        packageBuf = printCStyle(3,3);
        offset = 3;
        esscFldTagDef fldTag = new esscFldTagDef();
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldIDOfApp, appNo, appNo.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGeneRsaPK:: UnionPutFldIntoStr for conEsscFldIDOfApp!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex, index, index.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionGeneRsaPK:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        // The key length is sent as decimal text, e.g. 1024 becomes "1024" with length header
        // 0004.
        String tmp2=Integer.toString(pkLen);
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldLengthOfKey, tmp2, tmp2.length());
        if (packageBufFld.length() == 0) {
            throw new Exception("in UnionGeneRsaPK:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // The returned length bounds the reply search for the key value tag.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("516", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionGeneRsaPK:: UnionCommWithEsscSvr return result < 0!");
        }
        tmpStr=UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldKeyValue);
        unionStr us =new unionStr();
        byte[] bcdStr= us.aschex_to_bcdhex(tmpStr);
        // The conversion back to text uses the platform default charset.
        pkValue= new String(bcdStr);
        return pkValue;

    }
    /**
     * Local operation with no network exchange: the key string is turned into bytes with
     * aschex_to_bcdhex, then mode 1 encrypts inData and mode 2 decrypts it through
     * Union3DesAlgorithm.
     */
    public String UnionEncryptOrDecrypt(String key, String inData,int iMode)throws Exception {
        //密钥转为BCD
        unionStr us=new unionStr();
        byte[] inKey=us.aschex_to_bcdhex(key);
        byte[] outData;
        String str1Out;
        //加密
        if (iMode == 1) {
            // inData.getBytes() uses the platform default charset, and the cipher bytes are turned
            // into text by bcdhex_to_aschex.
            outData = Union3DesAlgorithm.encryptMode(inKey, inData.getBytes());
            str1Out=us.bcdhex_to_aschex(outData);
            return str1Out;
        } else if (iMode == 2) {
            byte[] data=us.aschex_to_bcdhex(inData);
            outData = Union3DesAlgorithm.decryptMode(inKey, data);
            String str2Out=new String (outData);
            return str2Out;
        }
        // Any iMode other than 1 or 2 yields null rather than an Exception, so callers must test
        // for null.
        return null;
    }
    /**
     * Sends a key value under a public key, encrypted data, a key index, a target key name and its
     * check value as five fields under service "518". The reply's cipher data field is returned
     * after the bit reader and aschex_to_bcdhex processing.
     */
    public String UnionTransEncDataByZekName(String zek1ByPk,String checkValue,String encData,String vkIndex,String zek2Name)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        int offset = 0;
        // checkValue and vkIndex are not tested here; empty values are refused when their fields
        // are built.
        if (zek1ByPk.length() == 0 || encData.length() == 0 || zek2Name.length() == 0)
        {
            throw new Exception("in UnionTransEncDataByZekName:: parameter error!");
        }
        // Count "005" matches the five fields, whose order differs from the parameter order: the
        // check value is appended last.
        packageBuf = printCStyle(3,5);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //原密钥
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZekByPK, zek1ByPk, zek1ByPk.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldZekByPK!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
		
        //加密数据
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldCiperData, encData, encData.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldCiperData!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        //KEY索引
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyIndex, vkIndex, vkIndex.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldKeyIndex!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;

        //目的密钥名
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, zek2Name, zek2Name.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        //目的密钥校验值 
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyCheckValue, checkValue, checkValue.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionTransEncDataByZekName:: UnionPutFldIntoStr for conEsscFldKeyCheckValue!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
		
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // The returned length bounds the search for the cipher data tag in the reply.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("518", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionTransEncDataByZekName:: UnionCommWithEsscSvr return result < 0!");
        }
        String tmpStr=UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldCiperData);
        unionStr us =new unionStr();
        byte[] bcdStr= us.aschex_to_bcdhex(tmpStr);
        // The bytes are decoded with the platform default charset.
        String cipherData= new String(bcdStr);
        return cipherData;
    }
    /**
     * Sends a key name and a ZMK name under service "519" and returns the reply's key value field
     * after bit-reader and aschex_to_bcdhex processing.
     */
    public String UnionGenerateKeyByZMK( String keyName,String zmkName)throws Exception{
        String packageBuf ;
        String packageBufFld ;
        String keyValue;
        int offset = 0;
        // zmkName is not tested here; an empty one is refused when its field is built.
        if (keyName.length() == 0 )
        {
            throw new Exception("in UnionGenerateKeyByZMK:: parameter error!");
        }
        // Count "002": key name, ZMK name.
        packageBuf = printCStyle(3,2);
        offset = 3;

        esscFldTagDef fldTag = new esscFldTagDef();
        //KEY名字
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldKeyName, keyName, keyName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGenerateKeyByZMK:: UnionPutFldIntoStr for conEsscFldKeyName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
		
        //ZMK名字
        packageBufFld = UnionPutFldIntoStr(fldTag.conEsscFldZMKName, zmkName, zmkName.length());
        if (packageBufFld.length() == 0)
        {
            throw new Exception("in UnionGenerateKeyByZMK:: UnionPutFldIntoStr for conEsscFldZMKName!\n");
        }
        offset += packageBufFld.length();
        packageBuf += packageBufFld;
        // The full request package is printed to standard output, without a newline, before it is
        // sent.
        System.out.print(packageBuf);
        CommWithEsscSvr commWithEsscSvr = new  CommWithEsscSvr(this.esscIp, this.esscPort, this.timeOut,this.gunionIDOfEsscAPI);
        // The returned length bounds the reply search after the sign check.
        int ret= commWithEsscSvr.UnionCommWithEsscSvr("519", packageBuf, offset);	
        if(ret<0){
            throw new Exception("in UnionGenerateKeyByZMK:: UnionCommWithEsscSvr return result < 0!");
        }
        String tmpStr=UnionBitReadSpecFldFromStr(commWithEsscSvr.returnPackage, ret, fldTag.conEsscFldKeyValue);
        unionStr us =new unionStr();
        byte[] bcdStr= us.aschex_to_bcdhex(tmpStr);
        // The conversion to text uses the platform default charset.
        keyValue= new String(bcdStr);
        return keyValue;
    }
    /**@param args the command line arguments
     */
    public static void main(String[] args) {
        String ip = "203.0.113.40";
        // A first command-line argument replaces the built-in host; any further arguments are
        // ignored.
        if (args.length > 0) {
            ip = args[0];
        }
        int port = 26102;
        int timeOut = 30;
        String gunionIDOfEsscAPI = "TE";
        // The port, timeout and identifier come from the constants above, so only the host can be
        // changed from the command line.
        UnionAPI unapi = new UnionAPI(ip, port, timeOut, gunionIDOfEsscAPI);
        try {
            String zpk1="zzzd.20000001.zpk";
            System.out.println(zpk1);
            // Runs a single key-generation request and prints the key value and check value it
            // returns, one line each with its array index.
            String temp[]=unapi.UnionGenerateKey(zpk1);
            for (int j = 0; j < temp.length; j++) {
                System.out.println("unapi["+j+"]:"+temp[j]);
            }
            // The return leaves main right after printing; the catch only runs if the request or
            // printing threw.
            return;
        } catch (Exception ex) {
            // Any failure, including connection errors and missing reply fields, is logged at
            // SEVERE with a null message, and main then ends normally without a non-zero exit
            // status.
            Logger.getLogger(UnionAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
