package drasara.uda.planroom.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ItemBaseHelperTest {
    @Test
    public void createsTheTablesTheLabsUse() {
        SQLiteDatabase db = new ItemBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[]{ItemDbSchema.FolderFileTable.NAME, ItemDbSchema.ContactTable.NAME,
                ItemDbSchema.CallLogTable.NAME}) {
            Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
                    new String[]{table});
            c.moveToFirst();
            assertEquals(table, 1, c.getInt(0));
            c.close();
        }
    }
}
