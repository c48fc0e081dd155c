package org.chromium.service_server;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MathProxy {
    private static final String TAG = "MathProxy";

    public static int getCheckSum(String origin_string) {
        int check_sum_integer = 0;

        if (origin_string != null) {
            byte[] origin_string_byte = origin_string.getBytes();
            for (int i = 0; i < origin_string_byte.length; i++) {
                check_sum_integer += origin_string_byte[i];
            }
        }

        return check_sum_integer;
    }

    public static boolean checkMd5sum(String file_full_path, String md5_code) {
        String file_md5 = getFileMd5(file_full_path);

        Log.d(TAG, "checkMd5sum(): md5_code=[" + md5_code + "] file_md5=[" + file_md5 + "]");

        return file_md5.equals(md5_code);
    }

    public static String getFileMd5(String file_full_path) {
        String file_md5 = "0";

        File file = new File(file_full_path);
        InputStream in = null;

        try {
            in = new BufferedInputStream(new FileInputStream(file));
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[64 * 1024];
            int byteCount;
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] digest = digester.digest();

            String hexString = "0123456789abcdef";
            StringBuilder sb = new StringBuilder(2 * digest.length);
            for (int i = 0; i < digest.length; i++) {
                sb.append(hexString.charAt((digest[i] & 0xf0) >> 4)).append(
                        hexString.charAt((digest[i] & 0x0f) >> 0));
            }

            file_md5 = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "getFileMd5 got error");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "getFileMd5 close input failed");
                }
            }
        }

        Log.d(TAG, "getFileMd5(): file=" + file_full_path + " md5_code=[" + file_md5 + "]");
        return file_md5;
    }
}
