package com.evvinex.zhjs.activity.uploadidcard;

import java.io.File;

/**
 * 文件大小：sizeType 1-B 2-KB 3-MB 4-GB
 */
public class FileSizeUtils {

    /** The size of the file, or of the folder with everything in it, in the unit of sizeType. */
    public static double getFileOrFilesSize(String path, int sizeType) {
        // Divides by 1024^(sizeType-1). For example, 3145728 bytes with sizeType 3 gives 3.0.
        return getSize(new File(path)) / Math.pow(1024, sizeType - 1);
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        // This is null for a plain file or a missing path. A missing path counts as 0.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
