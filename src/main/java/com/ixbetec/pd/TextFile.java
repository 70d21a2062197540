package com.ixbetec.pd;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes a text file in the app's files folder.
 */
final class TextFile {
    private TextFile() {
    }

    /** Throws FileNotFoundException when there is no such file. */
    static String read(Context context, String name) throws IOException {
        try (FileInputStream in = context.openFileInput(name)) {
            byte[] data = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static void write(Context context, String name, String text) throws IOException {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
