/*
 * Computes checksums and MD5 digests: a signed byte sum of a string, a lowercase hex MD5 of a file
 * read in 64 KiB chunks or of a string's bytes, and a check of a file's MD5 against an expected
 * code. The MD5 helpers catch every exception and return "0" instead of throwing, so callers such
 * as checkMd5sum must treat "0" as a failure value.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MathProxy {
	private static final String TAG = "MathProxy";
	/**
	 * Java bytes are signed, so bytes of 0x80 and above subtract from the sum; for example "AB"
	 * gives 65 + 66 = 131. The bytes come from the platform default charset, a null string gives
	 * 0, and a very long input wraps around int silently.
	 */
	public static int getCheckSum(String origin_string){
		int check_sum_integer =0;
		if( origin_string != null ){
			// Change origin_string to byte array 
			byte[ ] origin_string_byte = origin_string.getBytes();
			// Add all by check sum algorithm
			for( int i = 0 ; i < origin_string_byte.length ;  i++ )
				check_sum_integer += origin_string_byte[i]; 
		}
		return check_sum_integer;
	}

	/**
	 * The match is exact and case-sensitive against a lowercase digest, so an uppercase md5_code
	 * never matches; an unreadable file yields "0" and so fails unless md5_code is "0".
	 */
	public static boolean checkMd5sum(String file_full_path, String md5_code) {
		String file_md5 = getFileMd5( file_full_path );
		Log.d( TAG,"checkMd5sum(): file path=["+ file_full_path + "] md5_code=[" +md5_code + "] file_md5=["+ file_md5 +"]" );
		return  file_md5.equals(md5_code); 
	}

	public static String getFileMd5(String file_full_path) {
		String file_md5 = "0";	
		File file = new File(file_full_path);
		InputStream is = null;
		byte[] digesta = null;
		try{
			is = new BufferedInputStream(new FileInputStream(file));
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] cbuffer = new byte[1024*64];
			int byte_read = 0;
			// read returns -1 at end of stream, and the loop also stops on a 0-byte read.
			while((byte_read = is.read(cbuffer)) > 0) {
				md.update(cbuffer, 0, byte_read);

			}
			digesta = md.digest();
			String hexString = "0123456789abcdef";
			StringBuilder sb = new StringBuilder(digesta.length * 2);
			for (int i = 0; i < digesta.length; i++) {
				// Each byte becomes two hex digits, high nibble first, so byte 0xA5 gives "a5";
				// masking before the shift keeps negative bytes from sign-extending into a wrong
				// index.
				sb.append(hexString.charAt((digesta[i] & 0xf0) >> 4));
				sb.append(hexString.charAt((digesta[i] & 0x0f) >> 0));
			}
			file_md5 = sb.toString();
		}catch(Exception ex){
			Log.e( TAG,"getFileMd5 got error");
		}finally{
			if(is!=null)
				try { is.close();
				} catch (IOException e) { Log.e( TAG,"getFileMd5 close input failed"); }
		}

		Log.d( TAG,"getFileMd5(): file="+ file_full_path + " md5_code=["+ file_md5 +"]" );
		return file_md5;
	}

	/**
	 * A null checking_string throws NullPointerException inside the try, so it also returns "0";
	 * bytes use the platform default charset.
	 */
	public static String getMd5(String checking_string) {
		String md5_result = "0";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] cbuffer = checking_string.getBytes();
			md.update(cbuffer, 0, cbuffer.length);

			byte[] digesta = md.digest();
			String hexString = "0123456789abcdef";
			StringBuilder sb = new StringBuilder(digesta.length * 2);
			for (int i = 0; i < digesta.length; i++) {
				sb.append(hexString.charAt((digesta[i] & 0xf0) >> 4));
				sb.append(hexString.charAt((digesta[i] & 0x0f) >> 0));
			}
			md5_result = sb.toString();
		} catch (Exception e) {
			Log.e( TAG,"getMd5 got error");
		}
		Log.d( TAG,"getMd5(): md5_code=["+ md5_result +"]" );
		return md5_result;
	}
}
