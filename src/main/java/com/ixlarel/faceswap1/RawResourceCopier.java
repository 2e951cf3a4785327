/*
 * Copies a raw resource byte for byte to a file path in 1 KB chunks. Any Exception from opening,
 * reading or writing is printed and swallowed, and whatever was already written stays in the file.
 * An Error is rethrown after both streams are closed.
 */
package com.ixlarel.faceswap1;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawResourceCopier {
    public static final void copyRawResourceToFile(@NonNull Context context, @RawRes int resourceId, @NonNull String filePath) {
        InputStream in = context.getResources().openRawResource(resourceId);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            byte[] buff = new byte[1024];
            while (true) {
                int read = in.read(buff);
                // read returns -1 at end of stream, and a return of 0 also ends the copy.
                if (read <= 0) {
                    break;
                }
                out.write(buff, 0, read);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        } catch (Throwable th) {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            throw th;
        }
        // Reached only when the loop ended normally, which means out was opened, so it is closed
        // without a null check.
        try {
            if (in != null) {
                in.close();
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
