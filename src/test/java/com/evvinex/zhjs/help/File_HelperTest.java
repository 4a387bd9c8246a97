/*
 * Checks File_Helper.upZipFile against zip archives built in a JUnit temporary folder. A normal
 * archive unpacks under the target folder and the call returns 0. An entry whose name climbs out
 * with "../" makes the call return -1 and leaves nothing beside the folder.
 */
package com.evvinex.zhjs.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class File_HelperTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String... names) throws Exception
    {
        // Each entry's content is its own name, so a read-back can be compared with the entry
        // path.
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            for (String name : names)
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void unzipsIntoTheFolder() throws Exception
    {
        File html = new File(tmp.getRoot(), "Html");
        // The target path ends with "/" here, and the nested entry js/app.js must be created with
        // its subfolder.
        assertEquals(0, new File_Helper().upZipFile(zip("index.html", "js/app.js").getPath(), html.getPath() + "/"));
        assertEquals("js/app.js", new String(Files.readAllBytes(new File(html, "js/app.js").toPath())));
    }

    @Test
    public void refusesAnEntryOutsideTheFolder() throws Exception
    {
        File html = new File(tmp.getRoot(), "Html");
        // The target has no trailing slash here, unlike the first test.
        assertEquals(-1, new File_Helper().upZipFile(zip("../evil.txt").getPath(), html.getPath()));
        // "../evil.txt" resolved against the Html folder would land in the temporary root, so that
        // is the file checked.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
