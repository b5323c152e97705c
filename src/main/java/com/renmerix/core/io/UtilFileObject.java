package com.renmerix.core.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A text file at an absolute path, read and written whole as UTF-8.
 */
public class UtilFileObject {

    private File file;

    public UtilFileObject(String path) {
        this.file = new File(path);
    }

    /** @return the file's contents, or "" when it cannot be read */
    public String read() {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Writes content, creating the parent folders. @return false when the file cannot be written */
    public boolean write(String content) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean delete() {
        return file.delete();
    }
}
