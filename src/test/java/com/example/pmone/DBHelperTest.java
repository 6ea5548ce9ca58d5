/*
 * Exercises DBHelper under Robolectric with one test per table group: employees, templates,
 * images, clockings, jobs and job actions, access settings, audits, vehicles and drivers. Each
 * test writes through the helper's insert, update and delete methods. It then reads the table
 * back, joined into one comparable string by rows, and checks the counts that deletes return. The
 * last two tests cover the copy written by copyDataBase and the upgrade of a version 3 file to
 * version 4.
 */
package com.example.pmone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private DBHelper db;

    @Before
    public void open() {
        // Every test relies on an empty database, which is why its ids start at 1.
        db = new DBHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.close();
    }

    /** Reads every row as "a,b;c,d" and closes the cursor. */
    private static String rows(Cursor c) {
        StringBuilder out = new StringBuilder();
        try (c) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? ";" : "");
                // A NULL column comes back from getString as null and is appended as the text
                // null, which is how the access settings expectations spell empty columns.
                for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? "," : "").append(c.getString(i));
            }
        }
        return out.toString();
    }

    private String rows(String sql) {
        return rows(db.getTableData(sql));
    }

    @Test
    public void employees() {
        // Returns the new row's id, 1 for the first row of an empty table.
        assertEquals(1, db.insertEmployee(7, "Ann", "Lee", "E7", "T7", 0, 1, "R7", "082", "a@x"));
        db.insertEmployee(8, "Bob", "Ray", "E8", "T8", 0, 1, "R8", "083", "b@x");
        db.insertEmployee(9, "Cy", "Ng", "E9", "T9", 0, 1, "R9", "084", "c@x");
        // Keyed by employee number E7. The id and tag number T7 stay as inserted, while the names,
        // clock state, status, RSA id, mobile and email change.
        assertTrue(db.updateEmployee("Anna", "Lee", "E7", 1, 2, "R70", "085", "d@x"));
        assertTrue(db.updateEmployeeNameLastnameByEmployeeNumber("Bo", "Roy", "E8"));
        assertEquals("7,Anna,Lee,E7,T7,1,2,R70,085,d@x;8,Bo,Roy,E8,T8,0,1,R8,083,b@x;9,Cy,Ng,E9,T9,0,1,R9,084,c@x",
                rows(db.getAllEmployee("select employee_id, FirstName, LastName, EmployeeNumber, TagNumber, ClockState,"
                        + " Status, RSAID, MobileNumber, Email from employees")));
        assertEquals(1, (int) db.deleteEmployee("E7"));
        assertEquals(1, (int) db.deleteEmployeeByEmployeeId(8));
        // Only Cy is left at this point, so one row is reported.
        assertEquals(1, (int) db.deleteAllUsers());
        assertEquals(0, db.numberOfRows("employees"));
    }

    @Test
    public void employeesByRowid() {
        // The insert results are used as ids for the by-id calls below. Ann's row has employee_id
        // 7 but id 1, so deleteEmployeeById works on that returned id.
        int ann = (int) db.insertEmployee(7, "Ann", "Lee", "E7", "T7", 0, 1, "R7", "082", "a@x");
        int bob = (int) db.insertEmployee(8, "Bob", "Ray", "E8", "T8", 0, 1, "R8", "083", "b@x");
        int cy = (int) db.insertEmployee(9, "Cy", "Ng", "E9", "T9", 0, 1, "R9", "084", "c@x");
        int di = (int) db.insertEmployee(10, "Di", "Oh", "E10", "T10", 0, 1, "R10", "085", "d@x");
        assertTrue(db.updateEmployeeNameLastnameById("Bo", "Roy", bob));
        assertEquals(1, (int) db.deleteEmployeeById(ann));
        // The id list is one prebuilt string. With cy 3 and di 4 it reads '3', 4, a quoted id and
        // a bare one, and both rows go.
        assertEquals(2, (int) db.deleteUsersWithIds("'" + cy + "', " + di));
        assertEquals("8,Bo,Roy", rows("select employee_id, FirstName, LastName from employees"));
    }

    @Test
    public void templates() {
        db.insertTemplate(7, 1, "t1", "d1");
        db.insertTemplate(7, 2, "t2", "d2");
        db.insertTemplate(8, 1, "t3", "d3");
        // Changes only the template text of employee 7's template 1; its status stays at the 2
        // that every insert gets.
        assertTrue(db.updateTemplate(7, 1, "t1b"));
        assertTrue(db.updateTemplateStatus(7, 2, 5));
        assertEquals("7,1,t1b,2,d1;7,2,t2,5,d2;8,1,t3,2,d3",
                rows("select employee_id, template_number, template, status, template_data from templates"));
        assertEquals(1, (int) db.deleteTemplates(8, 1));
        // Template number 0 removes all of employee 7's remaining templates, two rows.
        assertEquals(2, (int) db.deleteTemplates(7, 0));
    }

    @Test
    public void employeeImages() {
        assertTrue(db.insertEmployeeImage(7, "aW1n", 1));
        assertEquals("7,aW1n,1", rows("select employee_id, display_image, status from employee_images"));
    }

    @Test
    public void clockingsAndJobClockings() {
        for (int state = 0; state < 3; state++) db.insertClocking("E7", state, 0, 7, "J1");
        assertTrue(db.insertJobClocking("E7", "J1", "A1", 0, 7));
        // Ids run 1 to 3 in insert order. TXDateTime is filled in by the helper, so only its
        // length, 19, is checked.
        assertEquals("1,7,E7,0,0,J1,19;2,7,E7,1,0,J1,19;3,7,E7,2,0,J1,19", rows("select id, employee_id,"
                + " EmployeeNumber, ClockState, Status, JobData, length(TXDateTime) from clockings"));
        assertEquals("1,7,E7,J1,A1,0,19", rows("select id, employee_id, EmployeeNumber, JobCode, ActionCode,"
                + " Status, length(TXDateTime) from job_clockings"));
        assertEquals(2, (int) db.deleteTX(1, 2));
        // deleteTX(1, 2) removed clockings 1 and 2, leaving only row 3.
        assertEquals("3", rows("select id from clockings"));
    }

    @Test
    public void jobsAndJobActions() {
        db.insertJobs("J1", "One", "j1.png", 3, 10, 1);
        db.insertJobs("J2", "Two", "j2.png", 4, 11, 1);
        // Keyed by id 10. It sets the name, the number that the insert's fourth argument put in
        // the second column, the image and the status, and the code J1 stays.
        assertTrue(db.updateJob(10, "First", 5, "j1b.png", 0));
        assertEquals("10,5,J1,First,j1b.png,0;11,4,J2,Two,j2.png,1", rows("select * from jobs"));
        assertEquals(1, (int) db.deleteJobById(11));
        db.insertJobActions(10, "In", "A1", "a.png", 6, 20, 1);
        // Column order differs from argument order: the 7 passed fifth lands in the second column,
        // and job id 10 sits after the code.
        assertTrue(db.updateJobAction(20, 10, "A2", "Out", 7, "b.png", 0));
        assertEquals("20,7,A2,10,Out,b.png,0", rows("select * from job_actions"));
        assertEquals(1, (int) db.deleteJobActionById(20));
        assertEquals(0, db.numberOfRows("job_actions"));
        db.insertJobActions(10, "In", "A1", "a.png", 6, 21, 1);
        db.insertJobActions(10, "Out", "A2", "b.png", 6, 22, 1);
        db.insertJobActions(12, "In", "A1", "c.png", 6, 23, 1);
        // J1 resolves to job 10 through the jobs table, so actions 21 and 22 go and action 23 of
        // job 12 stays.
        assertEquals(2, (int) db.deleteJobActionsByJobCode("J1"));
        assertEquals("23", rows("select id from job_actions"));
    }

    @Test
    public void accessSettings() {
        db.insertAccessSettings(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, "P");
        // The update replaces all seventeen values that the insert set.
        assertTrue(db.updateAccessSettings(2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, "Q"));
        // The seven trailing nulls are the columns the upgrade test shows being added; the
        // single-field updaters below set them.
        assertEquals("2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,Q,null,null,null,null,null,null,null",
                rows("select * from access_settings"));
        // Each call sets one column of the settings row; the relay timer lands in relay_delay and
        // the face threshold in false_face_threshold.
        assertTrue(db.updateSleepState(1));
        assertTrue(db.updateLivenessThreshold(2));
        assertTrue(db.updateDeviceMode(3));
        assertTrue(db.updateDetectionInterval(4));
        assertTrue(db.updateRelayState(5));
        assertTrue(db.updateRelayTimer(6));
        assertTrue(db.updateMasterPort(7));
        assertTrue(db.updatemasterIp("master.local"));
        assertTrue(db.updateFaceThreshold(9));
        assertEquals("1,2,3,4,5,6,7,master.local,9", rows("select sleep_state, liveness_threshold, device_mode,"
                + " detection_interval, relay_state, relay_delay, master_port, master_ip, false_face_threshold from access_settings"));
    }

    @Test
    public void audits() {
        assertTrue(db.insertAudit("start"));
        db.insertAudit("stop");
        List<String> audits = db.getAllAudits();
        // getAllAudits gives two entries per audit, the text and then its timestamp, so the texts
        // sit at 0 and 2.
        assertEquals(Arrays.asList("start", "stop"), Arrays.asList(audits.get(0), audits.get(2)));
        assertTrue(audits.get(3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, (int) db.deleteAudit(1));
        // Deleting audit 1 drops its pair, leaving entries 2 and 3 of the earlier list.
        assertEquals(audits.subList(2, 4), db.getAllAudits());
    }

    @Test
    public void vehiclesAndDrivers() {
        assertEquals(1, db.insertVehicle(1, "D1", "L1", "R1", "van", "make", "model", "red", "V1", "N1", 2, 7, 1));
        // Vehicle and driver rows read back in argument order, so their columns follow the insert
        // parameters one to one.
        assertEquals("1,D1,L1,R1,van,make,model,red,V1,N1,2,7,1", rows("select * from vehicles"));
        assertEquals(1, db.insertDriver(2, "C", "Lee", "A", "P", "ZA", "ZA", "0", "L9", "I9", "RSA", "2020-01-01",
                "1", "2027-01-01", "3", "1990-01-01", "2020-01-01", "2030-01-01", "F", 7, 1));
        assertEquals("2,C,Lee,A,P,ZA,ZA,0,L9,I9,RSA,2020-01-01,1,2027-01-01,3,1990-01-01,2020-01-01,2030-01-01,F,7,1",
                rows("select * from drivers"));
    }

    @Test
    public void customQueryAndRowCount() {
        db.insertAudit("start");
        db.insertAudit("stop");
        assertEquals(2, db.numberOfRows("audits"));
        // Runs the SQL it is given; here it empties the audits table.
        db.CustomQuery("delete from audits");
        assertEquals(0, db.numberOfRows("audits"));
    }

    @Test
    public void copyDataBaseWritesTheBundledDatabase() throws IOException {
        // copyDataBase writes to this fixed path. The test removes the file afterwards, and the
        // directory too if the copy created it.
        File backup = new File("/sdcard/dbbackup.db");
        boolean hadDir = backup.getParentFile().exists();
        // Android adds android_metadata to the databases it opens; leaving it out lets the two
        // schemas compare whether or not the copy has it.
        String schema = "select name, sql from sqlite_master where name != 'android_metadata' order by name";
        try {
            db.copyDataBase();
            SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (copy) {
                assertEquals(4, copy.getVersion());
                assertEquals(rows(schema), rows(copy.rawQuery(schema, null)));
            }
        } finally {
            backup.delete();
            if (!hadDir) backup.getParentFile().delete();
        }
    }

    @Test
    public void upgradeAddsTheSettingsColumnsToAVersion3Database() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME);
        path.getParentFile().mkdirs();
        // Builds a version 3 file at the helper's own path before the helper's first database
        // call. It holds the two old columns and one row.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            old.execSQL("create table access_settings (relay_delay integer, card_prefix text)");
            old.execSQL("insert into access_settings values (?, ?)", new Object[] {5, "P"});
            old.setVersion(3);
        }
        // The helper's first call opens the file, upgrades it to version 4 and then updates the
        // existing row.
        assertTrue(db.updatemasterIp("master.local"));
        assertEquals(4, db.getReadableDatabase().getVersion());
        // The old values 5 and P survive, the added columns are null, and master_ip holds the
        // value just set.
        assertEquals("5,P,null,null,null,null,null,master.local,null", rows("select relay_delay, card_prefix, sleep_state,"
                + " liveness_threshold, device_mode, detection_interval, master_port, master_ip, false_face_threshold from access_settings"));
    }
}
