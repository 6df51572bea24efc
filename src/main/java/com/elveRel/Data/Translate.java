/*
 * Reads bMobileTranslate.txt from the given directory into a list, one entry per line.
 */
package com.elveRel.Data;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class Translate {
    private static String fileName ="bMobileTranslate.txt";

    /**
     * Returns null when the file is missing or reading throws, and an empty list for an empty
     * file.
     */
    public static ArrayList<String> T(Activity act, String srcPath) {
        ArrayList<String> items =new ArrayList<String>();

        File f =new File(srcPath + "/" + fileName);
        if (!f.exists())
            return null;

        try {
            BufferedReader r =new BufferedReader(new FileReader(f));
            String s;
            while ((s = r.readLine()) != null)
                items.add(s);
            r.close();
            return items;
        }
        catch (Exception ex) {
            items =null;
        }
        return items;
    }
}
