/*
 * Packs a directory tree into a zip file. zipDirectory opens the archive and hands the source to
 * addDirectory. addDirectory passes each child to addEntry, which writes files and recurses back
 * into addDirectory for subdirectories. Together they name every entry as the source directory's
 * own name followed by the relative path, e.g. src/sub/b.txt.
 */
package com.solrirel.activation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DirectoryZipper {

    private static void addEntry(String base, String source, ZipOutputStream target) throws Exception {

        File sourceF = new File(source);
        if (sourceF.isDirectory()) {
            addDirectory(base, source, target);
        } else {
            byte[] buffer = new byte[1024];
            FileInputStream in = new FileInputStream(source);
            // Opening the next entry makes ZipOutputStream close the previous one, so entries need
            // no explicit closeEntry.
            target.putNextEntry(new ZipEntry(base + "/" + sourceF.getName()));
            int count;

            while ((count = in.read(buffer)) > 0) {
                target.write(buffer, 0, count);
            }
            in.close();
        }

    }
    private static void addDirectory(String base, String source, ZipOutputStream target) throws Exception {
        File sourceF = new File(source);
        String[] list = sourceF.list();
        // list() yields null when the path cannot be listed; that directory, like an empty one,
        // adds no entry.
        if(null==list) {
            return;
        }
        for (String string : list) {
         // At the top level base is empty, so names start with the source directory's name instead
         // of a leading slash.
         if(base.equals("")) {
                addEntry(sourceF.getName(), source + "/" + string, target);   
            }
            else {
                addEntry(base + "/" + sourceF.getName(), source + "/" + string, target);
            }
        }
    }

    public static void zipDirectory(File dirSource, File dirDest) throws Exception {
        // These checks run only when assertions are enabled with -ea.
        assert (dirSource.exists());
        assert (dirSource.isDirectory());
        assert (dirDest.exists());

        FileOutputStream f = new FileOutputStream(dirDest, false);
        ZipOutputStream out = new ZipOutputStream(f);
        addDirectory("", dirSource.getAbsolutePath(), out);
        out.flush();
        // Closing writes the zip's central directory, without which the archive cannot be read.
        out.close();
    }
}
