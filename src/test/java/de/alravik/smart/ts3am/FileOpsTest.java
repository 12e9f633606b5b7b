/*
 * Tests the FileOps helpers on a temporary folder, without starting the activity. Covered are the
 * next free number in a folder of numbered XML files, a search by suffix that stays in one folder,
 * and copying that refuses both a copy into the source's own folder and a non-XML source. Removing
 * a list of paths returns only those that were actually deleted.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes the content to a file under the temporary root, creating its parent folders first,
     * and returns the file's absolute path.
     */
    private String file(String name, String content) throws Exception {
        File f = new File(temp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f.getAbsolutePath();
    }

    @Test
    public void nextFileNumberAndSearch() throws Exception {
        String root = temp.getRoot().getAbsolutePath();
        // A missing folder yields 0, the number of the first file.
        assertEquals(0, FileOps.getHighestFileInFolder(root + "/missing"));
        file("a/3.xml", "x");
        file("a/10.xml", "x");
        file("a/notes.txt", "x");
        // The highest number is 10, compared as a number rather than as text (where "3.xml" sorts
        // after "10.xml"), so the next free number is 11; notes.txt is ignored.
        assertEquals(11, FileOps.getHighestFileInFolder(root + "/a"));
        file("b/1.xml", "x");
        file("b/1.txt", "x");
        file("b/sub/2.xml", "x");
        // Only b/1.xml matches: 1.txt has the wrong suffix and sub/2.xml lies in a subfolder.
        assertEquals(Arrays.asList(root + "/b/1.xml"), FileOps.searchForFiles(root + "/b", ".xml"));
    }

    @Test
    public void copyKeepsOrRenamesAndRefusesItself() throws Exception {
        String root = temp.getRoot().getAbsolutePath();
        String source = file("user/5.xml", "order");
        // A target without .xml is treated as a folder and the copy keeps the name 5.xml; a target
        // ending in .xml becomes the new file name, as with 7.xml below.
        assertTrue(FileOps.copyFile(source, root + "/user/delete"));
        assertEquals("order", new String(Files.readAllBytes(new File(root + "/user/delete/5.xml").toPath())));
        assertTrue(FileOps.copyFile(source, root + "/other/7.xml"));
        assertTrue(new File(root + "/other/7.xml").exists());
        // A copy into the source's own folder fails, and the source keeps its content.
        assertFalse(FileOps.copyFile(source, root + "/user/"));
        assertEquals("order", new String(Files.readAllBytes(new File(source).toPath())));
        // A source without the .xml suffix is refused.
        assertFalse(FileOps.copyFile(file("note.txt", "x"), root + "/user/"));
    }

    @Test
    public void removeFilesReturnsOnlyTheRemoved() throws Exception {
        String kept = temp.getRoot().getAbsolutePath() + "/none.xml";
        String removed = file("1.xml", "x");
        ArrayList<String> list = new ArrayList<>(Arrays.asList(removed, kept));
        // none.xml never existed, so only the path of 1.xml comes back.
        assertEquals(Arrays.asList(removed), FileOps.removeFiles(list));
        assertFalse(new File(removed).exists());
    }
}
