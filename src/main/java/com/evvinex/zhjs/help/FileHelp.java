package com.evvinex.zhjs.help;

import java.io.File;

public class FileHelp
{
    /** Deletes the file, or the folder with all it holds. */
    public static boolean deletePath(String path)
    {
        return delete(new File(path));
    }

    private static boolean delete(File file)
    {
        // Children are deleted first because File.delete fails on a folder that is not empty. Only
        // this path's own result is returned.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        return file.delete();
    }
}
