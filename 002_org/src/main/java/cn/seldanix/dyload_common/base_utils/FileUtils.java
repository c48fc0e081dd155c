/*
 * Checksum and asset helpers. getMD5Sum streams a file through MD5 in 8 KiB chunks and writes the
 * digest as 32 lowercase hex characters, which checkMD5Sum and compareMD5Sum then match against an
 * expected value. extractFromAssets copies a bundled asset to an absolute path, creating the
 * parent directory through DiskIOUtils. readableFileSize formats a byte count with 1024-based
 * units.
 */
package cn.seldanix.dyload_common.base_utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;

public class FileUtils {
    public static String getMD5Sum(String path)
        throws IOException,NoSuchAlgorithmException {
        byte[] buffer = new byte[8192];
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis = new FileInputStream(path);
        int num;
        while((num = fis.read(buffer)) > 0) {
            md.update(buffer,0,num);
        }
        fis.close();
        byte[] hash = md.digest();
        final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
        char[] chars = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            // Each byte yields two hex digits, high nibble first. Masking with 0xF removes sign
            // extension, so byte 0xA7 (-89) gives 'a' then '7'.
            chars[i * 2] = HEX_DIGITS[(hash[i] >> 4) & 0xF];
            chars[i * 2 + 1] = HEX_DIGITS[hash[i] & 0xF];
        }
        String md5sum = new String(chars);
        return md5sum;
    }

    public static boolean checkMD5Sum(String path, String md5val)
        throws IOException,NoSuchAlgorithmException {
        String md5sum = getMD5Sum(path);
        return compareMD5Sum(md5sum, md5val);
    }

    public static boolean compareMD5Sum(String md5sum, String md5val)
    {
        // Only the expected value is lowercased, so md5sum must already be lowercase, as getMD5Sum
        // produces it.
        return md5sum.equals(md5val.toLowerCase(Locale.getDefault()));
    }

    public static void extractFromAssets(
            Context context,
            String filename,
            String target_absname)
        throws IOException {
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;
        try {
            inputStream = context
                .getApplicationContext()
                .getAssets()
                .open(filename);

            File outFile = new File(target_absname);
            // For a bare name with no parent, getParent is null and createDir just returns false,
            // so the file is opened relative to the working directory.
            DiskIOUtils.createDir(outFile.getParent());
            fileOutput = new FileOutputStream(outFile);
            byte[] buf = new byte[16 * 1024];
            int len;
            while ((len = inputStream.read(buf)) > 0)
            {
                fileOutput.write(buf, 0, len);
            }
        }
        finally {
            if (fileOutput != null)
            {
                fileOutput.close();
            }
        }
    }

    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // digitGroups is the floor of log base 1024 of size: 1536 gives 1 and prints as '1.5 kB',
        // while values up to 1023 stay in bytes.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
