/*
 * Each test fills one order, including umlauts and the XML-special characters & and <, and writes
 * it with writeXML into a JUnit temporary folder. It then checks the stored path, the raw file
 * text, or what loadTaskFromFile and getTaskIdFromFile return. The folder is new for each test, so
 * names like 0.xml and 1.xml depend only on that test's writes.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The order file rules: what writeXML stores, under which name, and what loadXML reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Tasks order(String tid) {
        Tasks t = AppTestBase.task(tid, "A-1", "Schmidt", "Bäckerei & Söhne", "Heizung <warten>", "01.09.2016", "1");
        t.Street = "Hauptstr. 1";
        t.ZIP = "10115";
        t.City = "Berlin";
        t.Phone = "030 1";
        t.Fax = "030 2";
        t.Mobil = "0170 3";
        t.Email = "a@example.com";
        t.Web = "https://example.com";
        t.Remark = "Hof";
        t.TaskRemark = "jährlich";
        t.MaterialRemark = "Dichtung";
        t.WorkRemark = "getauscht";
        // FlagLocal is the one public field the round-trip check skips, so this value is not
        // expected back from the file.
        t.FlagLocal = "1";
        return t;
    }

    @Test
    public void writtenOrderReadsBackWithEveryField() throws Exception {
        // The user subfolder does not exist yet, so writeXML has to create it for the write to
        // succeed.
        String folder = temp.getRoot().getAbsolutePath() + "/user/";
        Tasks written = order("17");
        assertTrue(written.writeXML(folder));
        assertEquals(folder + "17.xml", written.xmlFilePath);
        // The date 01.09.2016 is stored as 2016/09/01, yet the field comparison below expects it
        // back as 01.09.2016.
        assertTrue(new String(Files.readAllBytes(new File(folder + "17.xml").toPath()), "UTF-8").contains("<TDate>2016/09/01</TDate>"));

        Tasks read = Tasks.loadTaskFromFile(folder + "17.xml");
        for (java.lang.reflect.Field field : Tasks.class.getFields()) {
            if (!field.getName().equals("FlagLocal")) assertEquals(field.getName(), field.get(written), field.get(read));
        }
        assertEquals(17, Tasks.getTaskIdFromFile(folder + "17.xml"));
    }

    @Test
    public void fileNameFollowsFolderAndTid() throws Exception {
        String root = temp.getRoot().getAbsolutePath() + "/";
        Tasks first = order("0");
        // Tid 0 is expected as 0.xml on the first write and 1.xml on the second into the same
        // folder, with or without trailing slash, while tid 8 gives 8.xml.
        first.writeXML(root + "new");
        Tasks second = order("0");
        second.writeXML(root + "new/");
        assertEquals(root + "new/0.xml", first.xmlFilePath);
        assertEquals(root + "new/1.xml", second.xmlFilePath);
        Tasks server = order("8");
        server.writeXML(root + "edit/");
        assertEquals(root + "edit/8.xml", server.xmlFilePath);
    }

    @Test
    public void badDateMissingOrBrokenFileFail() throws Exception {
        Tasks bad = order("3");
        assertTrue(bad.writeXML(temp.getRoot().getAbsolutePath()));
        bad.Date = "2016-09-01";
        // A date not in dd.MM.yyyy form makes writeXML return false and leaves the earlier 3.xml
        // unchanged.
        assertFalse(bad.writeXML(temp.getRoot().getAbsolutePath()));
        assertEquals("01.09.2016", Tasks.loadTaskFromFile(temp.getRoot().getAbsolutePath() + "/3.xml").Date);

        assertNull(Tasks.loadTaskFromFile(temp.getRoot().getAbsolutePath() + "/none.xml"));
        assertEquals(-1, Tasks.getTaskIdFromFile(temp.getRoot().getAbsolutePath() + "/none.xml"));
        File broken = temp.newFile("4.xml");
        Files.write(broken.toPath(), "<TaskNotes><Users>".getBytes());
        assertNull(Tasks.loadTaskFromFile(broken));
    }
}
