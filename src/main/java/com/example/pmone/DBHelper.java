/*
 * Keeps the app's local SQLite store of audits, employees, biometric templates, clockings, jobs,
 * job actions, device access settings, vehicles and drivers. Android's SQLiteOpenHelper calls
 * onCreate once when pmone.db is new, and onUpgrade when the stored version is below
 * DATABASE_VERSION; onCreate also replays the upgrade so both paths end with the same schema. Each
 * data method gets the helper's connection through getWritableDatabase or getReadableDatabase,
 * fills a ContentValues or binds arguments, and runs one insert, update or delete. Timestamps are
 * formatted as text at write time. The cursors returned by getTableData and getAllEmployee stay
 * open and belong to the caller.
 */
package com.example.pmone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Name of the file the helper opens in the app's database directory; the constructor resolves
     * the same name to databasePath.
     */
    public static final String DATABASE_NAME = "pmone.db";
    /**
     * Table-name constants used by onCreate; the insert, update and delete methods below spell the
     * same names as string literals, so a rename has to change both places.
     */
    public static final String CONTACTS_TABLE_NAME = "audits";
    public static final String EMPLOYEE_TABLE_NAME = "employees";
    public static final String TEMPLATES_TABLE_NAME = "templates";
    public static final String ACCESS_SETTINGS_TABLE_NAME = "access_settings";
    public static final String CLOCKINGS_TABLE_NAME = "clockings";
    public static final String JOBS_TABLE_NAME = "jobs";
    public static final String JOB_ACTIONS_TABLE_NAME = "job_actions";
    public static final String JOB_CLOCKINGS_TABLE_NAME = "job_clockings";
    public static final String CONTACTS_COLUMN_ID = "id";
    /**
     * Column names that getAllAudits reads back through getColumnIndex; they must match the names
     * in the audits create statement.
     */
    public static final String CONTACTS_COLUMN_AACTION = "AuditAction";
    public static final String CONTACTS_COLUMN_DT = "EntryDateTime";
    public static final String SETTINGS_DEVICECODE = "DeviceCode";
    /**
     * Full path of pmone.db as Android resolves it for this context, set by the constructor; the
     * file need not exist yet, because the helper creates it on first open.
     */
    public String databasePath = "";
    private HashMap hp;
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * the next open, with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Kept so copyDataBase can reach the app's assets.
     */
    private final Context mContext;

    public DBHelper(Context context)
    {
        // A null cursor factory gives the default cursors; the file is not opened here but on the
        // first getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        databasePath = context.getDatabasePath(DATABASE_NAME).getPath();
        this.mContext = context;
    }


    /**
     * Builds the schema as it stood at version 3 and then replays the 3-to-4 step, so a fresh
     * install ends with the same access_settings columns as a device upgraded from 3.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // audits, job_clockings and clockings get AUTOINCREMENT keys, so their ids only grow and
        // deleteTX can address a range; the other tables have no primary key and accept duplicate
        // ids.
        db.execSQL("create table "+CONTACTS_TABLE_NAME+" (id integer primary key AUTOINCREMENT, AuditAction text,EntryDateTime datetime)");
        // jobs and job_actions hold caller-supplied id values with no key constraint; job_actions
        // links to its job through JobId, which deleteJobActionsByJobCode relies on.
        db.execSQL("create table "+JOBS_TABLE_NAME+" (id integer, ImageId integer,JobCode text,Description text, FileName text,status integer)");
        db.execSQL("create table "+JOB_ACTIONS_TABLE_NAME+" (id integer, ImageId integer,ActionCode text, JobId integer,Description text,FileName text, status integer)");
        db.execSQL("create table "+JOB_CLOCKINGS_TABLE_NAME+"  (id integer primary key AUTOINCREMENT,employee_id integer,EmployeeNumber text, JobCode text,ActionCode text, Status integer, TXDateTime datetime)");
        // Rows here are addressed by the pair employee_id and template_number, which is what
        // updateTemplate, updateTemplateStatus and deleteTemplates match on.
        db.execSQL("create table "+TEMPLATES_TABLE_NAME+" (employee_id integer, template_number integer,template blob,status integer,template_data text)");
        db.execSQL("create table employee_images (employee_id integer, display_image blob,status integer)");
        // employees has no id column; methods that target rows use EmployeeNumber, employee_id or
        // the implicit SQLite rowid.
        db.execSQL("create table "+EMPLOYEE_TABLE_NAME+" (employee_id integer, FirstName text,LastName text,EmployeeNumber text,TagNumber text, ClockState integer, Status integer, LastUpdateDateTime datetime,RSAID text,MobileNumber text,Email text)");
        db.execSQL("create table "+CLOCKINGS_TABLE_NAME+"  (id integer primary key AUTOINCREMENT,employee_id integer,EmployeeNumber text, ClockState integer, Status integer, TXDateTime datetime, JobData text)");
        // access_settings is written as a whole table: every update method below passes no where
        // clause and so changes all of its rows.
        db.execSQL("create table "+ACCESS_SETTINGS_TABLE_NAME+" (relay_delay integer, relay_state integer,visitor_hosting integer,access_mode integer, ta_mode integer,guarding integer,bt_mifare integer,bt_mifare_bank integer,bt_mifare_offset_start integer,bt_mifare_offset_end integer,mifaretid integer,counting integer,mifareencoding integer,onboarding integer,vehicles integer,manual_lock integer,card_prefix text)");
        db.execSQL("create table vehicles (vehicle_id integer,disc_no text,license_no text,vehicle_registration_no text,vehicle_description text,vehicle_make text,vehicle_model text,vehicle_color text,vin text,engine_no text,driver_id integer,employee_id integer,status integer)");
        db.execSQL("create table drivers (driver_id integer,license_code text,surname text,initials text,prdp_code text,id_country_of_issue text,license_country_of_issue text,vehicle_restrictions text,license_number text,id_number text,id_type text,license_code_issue_date text,driver_restriction_code text,prdp_expiry_date text,license_issue_number text,birth_date text,license_valid_from text,license_valid_to text,gender text,employee_id integer,status integer)");
        // Passing 3 as oldVersion reuses the upgrade step instead of listing the version-4 columns
        // here as well; without this call new installs would lack sleep_state and the other
        // columns added in onUpgrade.
        onUpgrade(db, 3, DATABASE_VERSION);
    }

    /**
     * Only the step from version 3 is defined: it adds seven nullable columns to access_settings,
     * which existing rows read as NULL until an update method writes them. SQLite rejects ALTER
     * TABLE ADD for a column that already exists, so this step must run at most once per file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE access_settings ADD sleep_state integer;");
            db.execSQL("ALTER TABLE access_settings ADD liveness_threshold integer;");
            db.execSQL("ALTER TABLE access_settings ADD device_mode integer;");
            db.execSQL("ALTER TABLE access_settings ADD detection_interval integer;");
            db.execSQL("ALTER TABLE access_settings ADD master_port integer;");
            db.execSQL("ALTER TABLE access_settings ADD master_ip text;");
            db.execSQL("ALTER TABLE access_settings ADD false_face_threshold integer;");
        }
    }

    /**
     * Streams the database bundled in the app assets at databases/pmone.db to a fixed file on
     * external storage. The source is the asset, not the live file at databasePath, so rows
     * written at runtime are not in the copy. Throws IOException if the asset cannot be opened or
     * the output cannot be created or written.
     */
    public void copyDataBase() throws IOException {

        //Open the bundled asset db as the input stream
        InputStream mInput = mContext.getAssets().open("databases/pmone.db");

        // Path of the backup copy
        String outFileName = "/sdcard/dbbackup.db";

        // This File is used only to find and create the parent directory; the stream below opens
        // the same path from the string.
        File createOutFile = new File("/sdcard/dbbackup.db");

        //if the parent path doesn't exist first, create it
        File parentDir = createOutFile.getParentFile();
        // If the directory still cannot be made, FileOutputStream throws below and that exception
        // reaches the caller.
        if (parentDir != null && !parentDir.exists())
            parentDir.mkdirs();

        //Open the backup file as the output stream
        OutputStream mOutput;
        // The asset stream is already open at this point, so it is closed before the exception is
        // rethrown.
        try {
            mOutput = new FileOutputStream(outFileName);
        } catch (IOException e) {
            mInput.close();
            throw e;
        }

        //transfer bytes from the input file to the output file
        byte[] mBuffer = new byte[1024];
        int mLength;
        // read returns -1 at end of stream, which ends the loop; each pass writes only the mLength
        // bytes filled, so a last partial chunk of, say, 300 bytes from the 1024-byte buffer is
        // written as 300 bytes.
        while ((mLength = mInput.read(mBuffer)) > 0)
        {
            mOutput.write(mBuffer, 0, mLength);
        }

        //Close the streams
        mOutput.flush();
        mOutput.close();
        mInput.close();

    }


    /**
     * Adds one drivers row with every column taken from the arguments, with dates and codes stored
     * as the text given. Returns the new rowid, or -1 when SQLite rejects the insert; the table
     * has no key, so two calls with the same driver_id store two rows.
     */
    public long insertDriver(Integer driver_id,String license_code,String surname,String initials,String prdp_code,
                             String id_country_of_issue,String license_country_of_issue,String vehicle_restrictions,String license_number,String id_number,
                             String id_type, String license_code_issue_date, String driver_restriction_code, String prdp_expiry_date, String license_issue_number,
                             String birth_date, String license_valid_from, String license_valid_to, String gender, Integer employee_id,Integer status)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("driver_id",driver_id);
        contentValues.put("license_code",license_code);
        contentValues.put("surname",surname);
        contentValues.put("initials",initials);
        contentValues.put("prdp_code",prdp_code);
        contentValues.put("id_country_of_issue",id_country_of_issue);
        contentValues.put("license_country_of_issue",license_country_of_issue);
        contentValues.put("vehicle_restrictions",vehicle_restrictions);
        contentValues.put("license_number",license_number);
        contentValues.put("id_number",id_number);
        contentValues.put("id_type",id_type);
        contentValues.put("license_code_issue_date",license_code_issue_date);
        contentValues.put("driver_restriction_code",driver_restriction_code);
        contentValues.put("prdp_expiry_date",prdp_expiry_date);
        contentValues.put("license_issue_number",license_issue_number);
        contentValues.put("birth_date",birth_date);
        contentValues.put("license_valid_from",license_valid_from);
        contentValues.put("license_valid_to",license_valid_to);
        contentValues.put("gender",gender);
        contentValues.put("employee_id",employee_id);
        contentValues.put("status",status);

        long id = db.insert("drivers", null, contentValues);

        return id;
    }

    /**
     * Follows the insertDriver pattern for vehicles: one row per call, driver_id and employee_id
     * stored as plain integers without checking that those records exist, and the rowid or -1
     * returned.
     */
    public long insertVehicle(Integer vehicle_id,String disc_no,String license_no,String vehicle_registration_no,String vehicle_description,
                              String vehicle_make,String vehicle_model,String vehicle_color,String vin,String engine_no, Integer driver_id,Integer employee_id,Integer status)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("vehicle_id",vehicle_id);
        contentValues.put("disc_no",disc_no);
        contentValues.put("license_no",license_no);
        contentValues.put("vehicle_registration_no",vehicle_registration_no);
        contentValues.put("vehicle_description",vehicle_description);
        contentValues.put("vehicle_make",vehicle_make);
        contentValues.put("vehicle_model",vehicle_model);
        contentValues.put("vehicle_color",vehicle_color);
        contentValues.put("vin",vin);
        contentValues.put("engine_no",engine_no);
        contentValues.put("driver_id",driver_id);
        contentValues.put("employee_id",employee_id);
        contentValues.put("status",status);

        long id = db.insert("vehicles", null, contentValues);

        return id;
    }

    /**
     * Appends an audit entry stamped with the current time; the id comes from AUTOINCREMENT. The
     * return value is fixed at true, and the rowid or -1 from insert is discarded.
     */
    public boolean insertAudit  (String AuditAction)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The fixed-width yyyy-MM-dd HH:mm:ss pattern makes the text sort in time order, so
        // comparing EntryDateTime as strings orders entries by time; formatting uses the device's
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date = new Date();

        ContentValues contentValues = new ContentValues();

        contentValues.put("EntryDateTime", dateFormat.format(date));
        contentValues.put("AuditAction", AuditAction);

        db.insert("audits", null, contentValues);
        return true;
    }

    /**
     * Stores one display image row for an employee; ImageData is put in as a String, so SQLite
     * keeps it as text in the blob-declared column. Returns true whatever the insert outcome.
     */
    public boolean insertEmployeeImage (Integer EmployeeId, String ImageData,Integer ImageStatus)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("employee_id", EmployeeId);
        contentValues.put("display_image", ImageData);
        contentValues.put("status", ImageStatus);

        db.insert("employee_images", null, contentValues);
        return true;
    }

    /**
     * Adds a template row for one employee and template number, always with status 2; a second row
     * with the same pair is accepted, and updateTemplate and updateTemplateStatus would then
     * change both rows.
     */
    public boolean insertTemplate (Integer EmployeeId, Integer TemplateNumber,String Template,String template_data)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("employee_id", EmployeeId);
        contentValues.put("template_number", TemplateNumber);
        contentValues.put("template", Template);
        contentValues.put("template_data", template_data);
        contentValues.put("status", 2);

        db.insert("templates", null, contentValues);
        return true;
    }

    /**
     * Replaces the template text of rows matching employee_id and template_number and resets
     * status to 2, leaving template_data unchanged. Writing the two key columns back does nothing,
     * since they equal the match values; if no row matches, nothing is written and true is still
     * returned.
     */
    public boolean updateTemplate (Integer EmployeeId, Integer TemplateNumber,String Template)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("employee_id", EmployeeId);
        contentValues.put("template_number", TemplateNumber);
        contentValues.put("template", Template);
        contentValues.put("status", 2);

        db.update("templates", contentValues, "employee_id = ? AND template_number = ? ", new String[] {EmployeeId.toString(),TemplateNumber.toString() });
        return true;
    }

    /**
     * Sets only status on rows matching the employee and template number; both identifiers must be
     * non-null, because toString is called on them.
     */
    public boolean updateTemplateStatus (Integer EmployeeId, Integer TemplateNumber,Integer Status)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("status", Status);

        db.update("templates", contentValues, "employee_id = ? AND template_number = ? ", new String[] {EmployeeId.toString(),TemplateNumber.toString() });
        return true;
    }

    /**
     * Returns the number of rows removed. TemplateNumber 0 acts as a wildcard: deleteTemplates(5,
     * 0) removes every template of employee 5, while deleteTemplates(5, 2) removes only template
     * 2. The comparison unboxes TemplateNumber, so null throws NullPointerException.
     */
    public Integer deleteTemplates(Integer EmployeeId, Integer TemplateNumber) {

        SQLiteDatabase db = this.getWritableDatabase();
        if (TemplateNumber == 0)
        {
            return db.delete("templates", "employee_id = ? ", new String[]{EmployeeId.toString()});
        }
        else
        {return db.delete("templates", "employee_id = ? AND template_number = ? ", new String[]{EmployeeId.toString(), TemplateNumber.toString()});}
    }

    /**
     * Adds an employee row stamped with the current time and returns its rowid, which
     * updateEmployeeNameLastnameById, deleteEmployeeById and deleteUsersWithIds later use to
     * address the row; -1 means the insert failed. Duplicate EmployeeNumber or employee_id values
     * are accepted.
     */
    public long insertEmployee (Integer EmployeeId, String FirstName, String LastName, String EmployeeNumber, String TagNumber,Integer ClockState,Integer Status, String RSAID, String MobileNumber, String Email)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date = new Date();

        ContentValues contentValues = new ContentValues();

        contentValues.put("LastUpdateDateTime", dateFormat.format(date));
        contentValues.put("FirstName", FirstName);
        contentValues.put("LastName", LastName);
        contentValues.put("EmployeeNumber", EmployeeNumber);
        contentValues.put("TagNumber", TagNumber);
        contentValues.put("ClockState", ClockState);
        contentValues.put("Status", Status);
        contentValues.put("employee_id", EmployeeId);
        contentValues.put("RSAID", RSAID);
        contentValues.put("MobileNumber", MobileNumber);
        contentValues.put("Email", Email);

        long id = db.insert("employees", null, contentValues);

        return id;
    }

    /**
     * Adds a job with a caller-chosen Id; SQLite matches column names without regard to case, so
     * Id and Status land in id and status. The returned value is the rowid, which is separate from
     * the Id argument.
     */
    public long insertJobs (String JobCode, String Description, String FileName, Integer ImageId, Integer Id, Integer Status)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("JobCode", JobCode);
        contentValues.put("Description", Description);
        contentValues.put("FileName", FileName);
        contentValues.put("ImageId", ImageId);
        contentValues.put("Id", Id);
        contentValues.put("Status", Status);

        long id = db.insert("jobs", null, contentValues);

        return id;
    }

    /**
     * Adds an action under JobId, the id of its job rather than its code. Returns the rowid or -1.
     */
    public long insertJobActions (Integer JobId, String Description, String ActionCode, String FileName, Integer ImageId, Integer Id, Integer Status)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("JobId", JobId);
        contentValues.put("ActionCode", ActionCode);
        contentValues.put("Description", Description);
        contentValues.put("FileName", FileName);
        contentValues.put("ImageId", ImageId);
        contentValues.put("Id", Id);
        contentValues.put("Status", Status);

        long id = db.insert("job_actions", null, contentValues);

        return id;
    }

    /**
     * Records one clocking with the current time in TXDateTime; AUTOINCREMENT gives each later row
     * a larger id, which lets deleteTX remove a range of ids. The result is always true.
     */
    public boolean insertClocking (String EmployeeNumber, Integer ClockState,Integer Status,Integer EmployeeId,String JobData)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date = new Date();

        ContentValues contentValues = new ContentValues();

        contentValues.put("TXDateTime", dateFormat.format(date));
        contentValues.put("EmployeeNumber", EmployeeNumber);
        contentValues.put("JobData", JobData);
        contentValues.put("employee_id", EmployeeId);
        contentValues.put("ClockState", ClockState);
        contentValues.put("Status", Status);

        db.insert("clockings", null, contentValues);
        return true;
    }

    /**
     * Works like insertClocking for job_clockings, storing job and action codes as text instead of
     * a ClockState and JobData; the result is always true.
     */
    public boolean insertJobClocking (String EmployeeNumber, String JobCode, String ActionCode, Integer Status, Integer EmployeeId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date = new Date();

        ContentValues contentValues = new ContentValues();

        contentValues.put("TXDateTime", dateFormat.format(date));
        contentValues.put("EmployeeNumber", EmployeeNumber);
        contentValues.put("employee_id", EmployeeId);
        contentValues.put("JobCode", JobCode);
        contentValues.put("ActionCode", ActionCode);
        contentValues.put("Status", Status);

        db.insert("job_clockings", null, contentValues);
        return true;
    }

    /**
     * Adds a settings row with the seventeen version-3 columns; the seven columns added in
     * onUpgrade stay NULL until their own update methods run. The update methods change all rows,
     * so each extra call here adds a row that later updates also rewrite.
     */
    public boolean insertAccessSettings (Integer relay_delay, Integer relay_state, Integer visitor_hosting, Integer access_mode, Integer ta_mode, Integer guarding,Integer bt_mifare, Integer bt_mifare_bank,
                                         Integer bt_mifare_offset_start, Integer bt_mifare_offset_end, Integer mifaretid, Integer counting, Integer mifareencoding, Integer onboarding, Integer vehicles, Integer manual_lock, String card_prefix)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("relay_delay", relay_delay);
        contentValues.put("relay_state", relay_state);
        contentValues.put("visitor_hosting", visitor_hosting);
        contentValues.put("access_mode", access_mode);
        contentValues.put("ta_mode", ta_mode);
        contentValues.put("guarding", guarding);
        contentValues.put("bt_mifare", bt_mifare);
        contentValues.put("bt_mifare_bank", bt_mifare_bank);
        contentValues.put("bt_mifare_offset_start", bt_mifare_offset_start);
        contentValues.put("bt_mifare_offset_end", bt_mifare_offset_end);
        contentValues.put("mifaretid", mifaretid);
        contentValues.put("counting", counting);
        contentValues.put("mifareencoding", mifareencoding);
        contentValues.put("onboarding", onboarding);
        contentValues.put("vehicles", vehicles);
        contentValues.put("manual_lock", manual_lock);
        contentValues.put("card_prefix", card_prefix);


        db.insert("access_settings", null, contentValues);

        return true;
    }

    /**
     * Overwrites the seventeen base columns in every access_settings row, since the where clause
     * is null, and a null argument writes NULL. On an empty table nothing is created, so the
     * values are only kept once insertAccessSettings has added a row.
     */
    public boolean updateAccessSettings (Integer relay_delay, Integer relay_state, Integer visitor_hosting, Integer access_mode, Integer ta_mode, Integer guarding,Integer bt_mifare, Integer bt_mifare_bank,
                                         Integer bt_mifare_offset_start, Integer bt_mifare_offset_end, Integer mifaretid, Integer counting, Integer mifareencoding,  Integer onboarding, Integer vehicles, Integer manual_lock, String card_prefix)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("relay_delay", relay_delay);
        contentValues.put("relay_state", relay_state);
        contentValues.put("visitor_hosting", visitor_hosting);
        contentValues.put("access_mode", access_mode);
        contentValues.put("ta_mode", ta_mode);
        contentValues.put("guarding", guarding);
        contentValues.put("bt_mifare", bt_mifare);
        contentValues.put("bt_mifare_bank", bt_mifare_bank);
        contentValues.put("bt_mifare_offset_start", bt_mifare_offset_start);
        contentValues.put("bt_mifare_offset_end", bt_mifare_offset_end);
        contentValues.put("mifaretid", mifaretid);
        contentValues.put("counting", counting);
        contentValues.put("mifareencoding", mifareencoding);
        contentValues.put("onboarding", onboarding);
        contentValues.put("vehicles", vehicles);
        contentValues.put("manual_lock", manual_lock);
        contentValues.put("card_prefix", card_prefix);


        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Sets sleep_state on every row. The column exists only after the 3-to-4 step in onUpgrade,
     * and the method returns true even when the table is empty.
     */
    public boolean updateSleepState (Integer sleep_state)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("sleep_state", sleep_state);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Like updateSleepState, for liveness_threshold across every row.
     */
    public boolean updateLivenessThreshold (Integer liveness_threshold)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("liveness_threshold", liveness_threshold);

        db.update("access_settings", contentValues, null, null);

        return true;
    }


    /**
     * Writes device_mode to all access_settings rows; returns true without reporting how many rows
     * changed.
     */
    public boolean updateDeviceMode (Integer device_mode)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("device_mode", device_mode);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Writes detection_interval to every row, another column added in onUpgrade.
     */
    public boolean updateDetectionInterval (Integer detection_interval)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("detection_interval", detection_interval);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Changes only relay_state and leaves the rest of each row as it was, unlike
     * updateAccessSettings, which rewrites all base columns.
     */
    public boolean updateRelayState (Integer relay_state)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("relay_state", relay_state);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Sets relay_delay in every row, the same column updateAccessSettings writes first.
     */
    public boolean updateRelayTimer (Integer relay_delay)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("relay_delay", relay_delay);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Writes master_port to every row; the column is added in onUpgrade.
     */
    public boolean updateMasterPort (Integer master_port)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("master_port", master_port);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Stores master_ip as text in every row, exactly as passed.
     */
    public boolean updatemasterIp (String master_ip)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("master_ip", master_ip);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * The argument is written to false_face_threshold, one of the columns added in onUpgrade.
     */
    public boolean updateFaceThreshold (Integer FalseReadThreshold)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("false_face_threshold", FalseReadThreshold);

        db.update("access_settings", contentValues, null, null);

        return true;
    }

    /**
     * Runs the caller's full SQL text with no bound arguments and returns the open cursor,
     * positioned before the first row; the caller must close it.
     */
    public Cursor getTableData (String CustomQuery){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery(CustomQuery, null);
        return res;
    }

    /**
     * Counts rows with SELECT COUNT(*) on the named table and casts the long result to int.
     * TableName goes into the SQL as given, so it must name an existing table or the call throws.
     */
    public int numberOfRows(String TableName){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, TableName);
        return numRows;
    }

    /**
     * Matches rows by EmployeeNumber and rewrites the names, state, status and contact fields with
     * a fresh LastUpdateDateTime. EmployeeNumber is both the match key and a written value, so it
     * cannot change here; TagNumber and employee_id keep their values. Every row sharing the
     * number is updated.
     */
    public boolean updateEmployee (String FirstName,String LastName,String EmployeeNumber, Integer  ClockState,Integer Status, String RSAID, String MobileNumber, String Email)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date = new Date();
        contentValues.put("LastUpdateDateTime", dateFormat.format(date));
        contentValues.put("FirstName", FirstName);
        contentValues.put("LastName", LastName);
        contentValues.put("EmployeeNumber", EmployeeNumber);
        contentValues.put("ClockState", ClockState);
        contentValues.put("Status", Status);
        contentValues.put("RSAID", RSAID);
        contentValues.put("MobileNumber", MobileNumber);
        contentValues.put("Email", Email);
        db.update("employees", contentValues, "EmployeeNumber = ? ", new String[]{EmployeeNumber} );
        return true;
    }

    /**
     * Updates jobs rows by Id and leaves JobCode untouched; Filename reaches the FileName column
     * because SQLite column names are case-insensitive.
     */
    public boolean updateJob (Integer Id, String Description, Integer ImageId, String Filename, Integer Status)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("Description", Description);
        contentValues.put("Filename", Filename);
        contentValues.put("ImageId", ImageId);
        contentValues.put("Status", Status);

        db.update("jobs", contentValues, "Id = ? ", new String[]{Id.toString()} );
        return true;
    }

    /**
     * Rewrites the action matching Id, including its JobId, which can move the action to another
     * job; Id itself is written back unchanged.
     */
    public boolean updateJobAction (Integer Id, Integer JobId, String ActionCode, String Description, Integer ImageId, String FileName, Integer Status)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("JobId", JobId);
        contentValues.put("ActionCode", ActionCode);
        contentValues.put("Description", Description);
        contentValues.put("FileName", FileName);
        contentValues.put("ImageId", ImageId);
        contentValues.put("Id", Id);
        contentValues.put("Status", Status);

        db.update("job_actions", contentValues, "Id = ? ", new String[]{Id.toString()} );
        return true;
    }

    /**
     * Renames every employee row with the given EmployeeNumber and refreshes LastUpdateDateTime;
     * other columns keep their values.
     */
    public boolean updateEmployeeNameLastnameByEmployeeNumber (String FirstName,String LastName,String EmployeeNumber)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date = new Date();
        contentValues.put("LastUpdateDateTime", dateFormat.format(date));
        contentValues.put("FirstName", FirstName);
        contentValues.put("LastName", LastName);

        db.update("employees", contentValues, "EmployeeNumber = ? ", new String[]{EmployeeNumber} );
        return true;
    }

    /**
     * Makes the same change as the previous method but matches on rowid, which is unique, so at
     * most one row changes.
     */
    public boolean updateEmployeeNameLastnameById (String FirstName,String LastName,Integer  Id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date date = new Date();
        contentValues.put("LastUpdateDateTime", dateFormat.format(date));
        contentValues.put("FirstName", FirstName);
        contentValues.put("LastName", LastName);

        // employees has no id column: Id is the rowid that insertEmployee returns.
        db.update("employees", contentValues, "rowid = ? ", new String[]{Id.toString()} );
        return true;
    }



    /**
     * Removes the audit with the given AUTOINCREMENT id and returns 0 or 1; id is unboxed by
     * Integer.toString, so null throws.
     */
    public Integer deleteAudit(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("audits",
                "id = ? ",
                new String[] { Integer.toString(id ) });
    }

    /**
     * Takes a comma-separated id list and binds each id as a separate argument, so the values
     * never become part of the SQL text. For example, "'12', 7" becomes the arguments ["12","7"]
     * with the clause "rowid IN (?,?)", the rowids that insertEmployee returns. An empty string
     * still yields one placeholder bound to "".
     */
    public Integer deleteUsersWithIds (String ids) {
        SQLiteDatabase db = this.getWritableDatabase();
        // split keeps inner empty pieces and drops trailing ones: "1,,2" gives three values with
        // an empty middle one, which matches no integer rowid, while "1,2," gives two.
        String[] idValues = ids.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < idValues.length; i++) {
            String value = idValues[i].trim();
            // Quotes are stripped only when a value starts and ends with one and has at least two
            // characters, so a lone ' stays as it is and a pair of quotes becomes an empty string.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            idValues[i] = value;
            // A comma goes only between placeholders, which keeps the number of ? equal to
            // idValues.length, as the binding requires.
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        // Returns the number of employee rows removed; ids that match no row are ignored.
        return db.delete("employees",
                "rowid IN (" + placeholders +") ", idValues);
    }

    /**
     * With an empty where clause SQLiteDatabase.delete adds no WHERE part, so every employee row
     * is removed and their count returned.
     */
    public Integer deleteAllUsers () {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("employees","",null);
    }

    /**
     * Deletes all rows with this EmployeeNumber and returns how many were removed; templates and
     * images for the employee are left in their tables.
     */
    public Integer deleteEmployee(String EmployeeNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("employees",
                "EmployeeNumber = ? ",
                new String[] { EmployeeNumber });
    }

    /**
     * Same as deleteEmployee but matched on employee_id, the id supplied at insert, not the rowid.
     */
    public Integer deleteEmployeeByEmployeeId(Integer EmployeeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("employees",
                "employee_id = ? ",
                new String[] { EmployeeId.toString() });
    }

    /**
     * Executes one statement through execSQL, which returns nothing, so any rows a SELECT would
     * produce are discarded.
     */
    public void CustomQuery(String CusQuery) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(CusQuery);
    }

    /**
     * Deletes every jobs row with this id, since id has no uniqueness constraint; the job's
     * actions in job_actions remain.
     */
    public Integer deleteJobById(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("jobs",
                "id = ? ",
                new String[] { id.toString() });
    }

    /**
     * Deletes job_actions rows by their own id, not by JobId.
     */
    public Integer deleteJobActionById(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("job_actions",
                "id = ? ",
                new String[] { id.toString() });
    }

    /**
     * Removes the actions of every job whose JobCode matches and returns 0 when the code is
     * unknown; the jobs rows themselves remain.
     */
    public Integer deleteJobActionsByJobCode(String JobCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        // job_actions holds the job's id, not its code, so the code is looked up in jobs.
        return db.delete("job_actions",
                "JobId IN (SELECT id FROM jobs WHERE JobCode = ?) ",
                new String[] { JobCode });
    }

    /**
     * Removes the single employee whose rowid equals id, the value insertEmployee returned.
     */
    public Integer deleteEmployeeById(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("employees",
                "rowid = ? ",
                new String[] { id.toString() });
    }

    /**
     * Deletes clockings with ids in the inclusive range: StartID 5 and EndId 8 remove ids 5, 6, 7
     * and 8. If StartID is greater than EndId nothing matches and 0 is returned; both arguments
     * are unboxed, so null throws.
     */
    public Integer deleteTX(Integer StartID, Integer EndId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("clockings",
                "id >= ? AND id <= ?",
                new String[] { Integer.toString(StartID),Integer.toString(EndId) });
    }

    /**
     * Flattens audits into one list of pairs, action then timestamp: two entries give [action1,
     * time1, action2, time2]. On an empty table moveToFirst leaves the cursor after the last row,
     * so the loop is skipped and an empty list is returned. The cursor is closed before returning.
     */
    public ArrayList<String> getAllAudits()
    {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from audits", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(CONTACTS_COLUMN_AACTION)));
            array_list.add(res.getString(res.getColumnIndex(CONTACTS_COLUMN_DT)));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    /**
     * Runs the given SQL as it is, the same as getTableData; the returned cursor stays open and
     * the caller must close it.
     */
    public Cursor getAllEmployee (String CustomQuery) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res =  db.rawQuery( CustomQuery, null );

        return res;
    }

}
