/*
 * Extracts a zip archive into a folder, overwriting files with the same name. It refuses any entry
 * whose real path would fall outside that folder.
 */
package com.evvinex.zhjs.help;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class File_Helper
{
    /**
     * Unzips zipPath into folderPath, replacing files that are there.
     * @return 0 on success, -1 when an entry would land outside folderPath
     */
    public int upZipFile(String zipPath, String folderPath) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links, so the prefix check below compares real
        // locations.
        File folder = new File(folderPath).getCanonicalFile();
        try (ZipFile zip = new ZipFile(zipPath))
        {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName()).getCanonicalFile();
                // The separator suffix keeps a sibling such as "out2" from passing as inside
                // "out", and the equals check allows an entry that names the folder itself.
                // Extraction stops at the first entry outside the folder, and entries already
                // written stay on disk.
                if (!target.getPath().startsWith(folder.getPath() + File.separator) && !target.equals(folder))
                    return -1;
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                // File entries can come without entries for their folders, so the parent folders
                // are created here.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target))
                {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1)
                        out.write(buffer, 0, len);
                }
            }
        }
        // 0 is returned only after every entry has passed the path check and been written.
        return 0;
    }
}
