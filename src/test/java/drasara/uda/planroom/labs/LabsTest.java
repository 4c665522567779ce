/*
 * Runs the folder-and-file, contact and call-log labs against the Robolectric application context,
 * with each model parsed by Gson from JSON. Each test stores rows, reads them back to check that
 * fields survive the round trip, then updates and deletes them. The tests pass when the store
 * holds only their own rows, since they assert exact list contents such as a single project or an
 * empty list.
 */
package drasara.uda.planroom.labs;

import drasara.uda.planroom.RobolectricCase;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.FolderFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The labs over the app's SQLite file, fed with models built by Gson from server JSON as Retrofit
 * builds them.
 */
public class LabsTest extends RobolectricCase {
    private Context mContext;

    @Before
    public void setUp() {
        // Each lab is fetched with this context through its static get method.
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Every single quote becomes a double quote, so "{'ID':2}" parses as {"ID":2}; as a result, no
     * JSON value written here can contain an apostrophe.
     */
    private static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    /**
     * extra is pasted in before the closing brace, so it must start with a comma: project(5,
     * ",'IS_ARCHIVED':true") parses {"ID":5,"NAME":"P5","EXT":"","IS_ARCHIVED":true}.
     */
    private static FolderFile project(int id, String extra) {
        FolderFile project = json("{'ID':" + id + ",'NAME':'P" + id + "','EXT':''" + extra + "}", FolderFile.class);
        // As Services.downloadProjects marks what /api/Projects returns.
        project.setIsProject(true);
        // -1 stands for no parent, and the read-back check expects it to survive storage.
        project.setParent(-1);
        return project;
    }

    @Test
    public void storesAProjectWithAFolderAndAFileAndDeletesThem() {
        FolderFileLab lab = FolderFileLab.get(mContext);
        FolderFile project = project(1, ",'EDIT_PROJECT':1");
        project.addChild(2);
        FolderFile folder = json("{'ID':2,'NAME':'Plans','PARENT_ID':1,'PRJ_ID':1,'IS_FOLDER':true,'EXT':''}", FolderFile.class);
        folder.addChild(3);
        folder.addChild(4); // a child that a refresh deleted: Services.addFilesRefresh leaves it in its parent's list
        FolderFile file = json("{'ID':3,'NAME':'Level 1','PARENT_ID':2,'PRJ_ID':1,'EXT':'.pdf','SIZE':4096,"
                + "'SHARED_WITH_CLIENTS':true}", FolderFile.class);
        file.setModifiedDate(new Date(1000));
        lab.addFolderFile(project);
        lab.addFolderFile(folder);
        lab.addFolderFile(file);

        FolderFile readProject = lab.getFolderFile(1);
        assertTrue(readProject.isProject());
        assertEquals(Integer.valueOf(-1), readProject.getParent());
        assertEquals(Collections.singletonList(2), readProject.getChildren());
        assertEquals(1, readProject.getmEditProject());
        // Neither DELETE_PROJECT nor COUNTRY_SETTING appears in the project's JSON, yet this one
        // reads back as 0 while the file's country setting below reads back as null.
        assertEquals(0, readProject.getmDeleteProject());
        FolderFile readFolder = lab.getFolderFile(2);
        assertTrue(readFolder.isFolder());
        assertEquals(Integer.valueOf(1), readFolder.getParent());
        // Id 4 was never stored, but the stored child list still holds it, in its original order.
        assertEquals(Arrays.asList(3, 4), readFolder.getChildren());
        FolderFile readFile = lab.getFolderFile(3);
        assertEquals("Level 1", readFile.getName());
        assertEquals(".pdf", readFile.getExt());
        assertEquals(Long.valueOf(4096), readFile.getSize());
        assertEquals(Integer.valueOf(1), readFile.getProjectId());
        assertEquals(1000, readFile.getModifiedDate().getTime());
        assertTrue(readFile.isSharedWithClients());
        assertFalse(readFile.isFolder());
        assertTrue(readFile.getChildren().isEmpty());
        assertNull(readFile.getCountrySetting());
        assertNull(readFile.getFilePath());
        // The read project is compared by equality with the in-memory one, and it is the only row
        // marked as a project.
        assertEquals(Collections.singletonList(project), lab.getProjects());

        readFile.setName("Level 2");
        lab.updateFolderFile(readFile);
        assertEquals("Level 2", lab.getFolderFile(3).getName());

        // Only descendants 2 and 3 go; row 1 stays, so removing the project itself takes the
        // separate deleteFolderFile call.
        lab.deleteFolderWithChildren(1);
        assertNull(lab.getFolderFile(2));
        assertNull(lab.getFolderFile(3));
        assertNotNull(lab.getFolderFile(1));
        lab.deleteFolderFile(readProject);
        assertTrue(lab.getFolderFiles().isEmpty());
    }

    @Test
    public void listsArchivedProjectsAndOfflineFiles() {
        FolderFileLab lab = FolderFileLab.get(mContext);
        FolderFile active = project(1, "");
        FolderFile archived = project(5, ",'IS_ARCHIVED':true");
        FolderFile archivedDeleted = project(7, ",'IS_ARCHIVED':true,'IS_DELETED':true");
        FolderFile offline = json("{'ID':6,'NAME':'Photo','PARENT_ID':1,'EXT':'.jpg','IS_PHOTO':true}", FolderFile.class);
        offline.setFilePath("/sdcard/6.jpg");
        for (FolderFile f : Arrays.asList(active, archived, archivedDeleted, offline)) {
            lab.addFolderFile(f);
        }

        // Runs after the rows exist, and before the offline id 98 is added, which has no row.
        lab.initializeArchiveProjectsAndOfflineFiles();
        lab.addOfflineFile(98); // kept offline, then deleted by a refresh
        // Archived projects 5 and 7 are left out, leaving only the active one.
        assertEquals(Collections.singletonList(active), lab.getProjects());
        // Project 7 is archived but also deleted, so only 5 is returned.
        assertEquals(Collections.singletonList(archived), lab.getArchivedProjects());
        List<FolderFile> offlineFiles = lab.getOfflineFiles();
        // Id 98 has no row and does not appear; the stored row keeps its file path.
        assertEquals(Collections.singletonList(offline), offlineFiles);
        assertEquals("/sdcard/6.jpg", offlineFiles.get(0).getFilePath());

        // An archived id with no row is pruned from the list as it is read.
        lab.addArchivedProject(99);
        lab.removeArchivedProject(5);
        // Reading the list prunes 99, so the id list checked next is already empty; the order of
        // these two checks matters.
        assertTrue(lab.getArchivedProjects().isEmpty());
        assertTrue(lab.getArchivedProjectsIds().isEmpty());
        lab.removeOfflineFile(6);
        assertTrue(lab.getOfflineFiles().isEmpty());
    }

    @Test
    public void storesContactsWithoutTheUserAndGroupsThemByLetter() {
        // The user's own id is saved before the lab is built, which is why contact 10 is not among
        // the three counted below.
        mContext.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit().putInt("id_pref", 10).commit();
        ContactLab lab = ContactLab.get(mContext);
        lab.addContact(json("{'ID':10,'FIRST_NAME':'Me','LAST_NAME':'Self'}", Contact.class));
        lab.addContact(json("{'ID':12,'FIRST_NAME':'Alice','LAST_NAME':'Zed'}", Contact.class));
        lab.addContact(json("{'ID':13,'FIRST_NAME':'Bob','LAST_NAME':'Bee','COUNTRY_SETTING':2,"
                + "'MOBILE_PHONE':'555 1000','FIELD':'Architect','IS_COMPANY':true}", Contact.class));
        lab.addContact(json("{'ID':11,'FIRST_NAME':'Adam','LAST_NAME':'Ant'}", Contact.class));

        assertEquals(3, lab.getContacts().size());
        Contact bob = lab.getContact(13);
        assertEquals("Bee", bob.getLastName());
        assertEquals(Integer.valueOf(2), bob.getCountrySetting());
        assertEquals("555 1000", bob.getMobilePhone());
        assertEquals("Architect", bob.getField());
        assertTrue(bob.isCompany());
        // A contact whose JSON has no COUNTRY_SETTING reads back with null.
        assertNull(lab.getContact(11).getCountrySetting());

        // By these assertions, only the first contact under each first-name initial is a letter
        // contact: Adam precedes Alice under A although Alice was added first, and Bob is alone
        // under B.
        lab.createListOfContactLetters();
        assertTrue(lab.containsLetterContact(lab.getContact(11)));
        assertFalse(lab.containsLetterContact(lab.getContact(12)));
        assertTrue(lab.containsLetterContact(bob));

        bob.setPhone("555 2000");
        lab.updateContact(bob);
        assertEquals("555 2000", lab.getContact(13).getPhone());
        lab.deleteContact(bob);
        assertNull(lab.getContact(13));
    }

    @Test
    public void storesUpdatesAndDeletesACallLog() {
        CallLogLab lab = CallLogLab.get(mContext);
        // IS_MOBILE arrives as the string 'true' but reads back as a boolean, while the start time
        // stays the raw string.
        lab.addCallLog(json("{'ID':21,'CON_ID':11,'CON_NAME':'Adam Ant','START_TIME':'2020-01-02T03:04:05',"
                + "'END_TIME':'2020-01-02T03:05:00','NUMBER':'555 1000','IS_MOBILE':'true','TYPE':2}", CallLog.class));

        CallLog log = lab.getCallLog(21);
        assertEquals(Integer.valueOf(11), log.getmConId());
        assertEquals("2020-01-02T03:04:05", log.getmStartTime());
        assertEquals("555 1000", log.getmCallerNumber());
        assertTrue(log.ismIsMobile());
        assertEquals(2, log.getType());
        // The project id is absent from the JSON, so it is null until it is set below.
        assertNull(log.getmProjectId());

        log.setmNotes("call back");
        log.setmProjectId(1);
        lab.updateCallLog(log);
        assertEquals("call back", lab.getCallLog(21).getmNotes());
        // The updated project id is read through the full list, so the change is checked there as
        // well as on the single fetch.
        assertEquals(Integer.valueOf(1), lab.getCallLogs().get(0).getmProjectId());
        lab.deleteCallLog(log);
        assertTrue(lab.getCallLogs().isEmpty());
    }
}
