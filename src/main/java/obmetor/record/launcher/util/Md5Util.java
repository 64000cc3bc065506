/*
 * Hashes a string's bytes, in the platform default charset, with MD5 and returns the digest as
 * lowercase hex, or an empty string if MD5 is unavailable.
 */
package obmetor.record.launcher.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    
    public static String md5(String string) {  
        byte[] hash;  
        try {  
            MessageDigest md5 = MessageDigest.getInstance("MD5");  
            md5.update(string.getBytes());
            StringBuffer hex = new StringBuffer();
            hash =  md5.digest();  
            int i;  
            for (int offset = 0; offset < hash.length; offset++) {  
                i = hash[offset];  
                // Adding 256 maps a signed byte such as -1 to 255, and a leading zero keeps every
                // byte at two hex digits.
                if(i<0)  
                    i+= 256;  
                if(i<16)  
                    hex.append("0");  
                hex.append(Integer.toHexString(i));  
            }  
            return hex.toString();  
        } catch (NoSuchAlgorithmException e1) {  
            e1.printStackTrace();  
        }
        return "";
    } 
}
