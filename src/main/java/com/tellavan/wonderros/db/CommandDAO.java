/*
 * query opens a fresh helper on every call. The first open creates command.db, whose onCreate
 * makes the table and copies in every ROWS entry; later reads go to the stored table, so edits to
 * ROWS do not reach an existing database. Rows are filtered by the robot name given to the
 * constructor and ordered by row number.
 */
package com.tellavan.wonderros.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one robot's preset actions from the app's SQLite table "command", which is filled with the shipped rows on first use.
 */
public class CommandDAO {

    /** robot, row, title (simplified Chinese), title (traditional Chinese), title (English), action name. */
    private static final String[][] ROWS = {
            {"ROSpug", "0", "站立", "站立", "Stand", "stand"},
            {"ROSpug", "1", "趴下", "趴下", "Lie down", "lie_down"},
            {"ROSpug", "2", "坐下", "坐下", "Sit", "sit"},
            {"ROSpug", "3", "鞠躬", "鞠躬", "Bow", "bow"},
            {"ROSpug", "4", "打招呼", "打招呼", "Wave", "wave"},
            {"ROSpug", "5", "伸懒腰", "伸懶腰", "Stretch", "stretch"},
            {"ROSpug", "6", "点头", "點頭", "Nod", "nod"},
            {"ROSpug", "7", "摇头", "搖頭", "Shake head", "shake_head"},
            {"ROSpug", "8", "俯卧撑", "俯臥撐", "Push-up", "push_up"},
            {"ROSpug", "9", "扭身", "扭身", "Twist", "twist"},
            {"ROSpug", "10", "踢左脚", "踢左腳", "Left kick", "kick_left"},
            {"ROSpug", "11", "踢右脚", "踢右腳", "Right kick", "kick_right"},
            {"ROSpug", "12", "太空步", "太空步", "Moonwalk", "moonwalk"},
            {"ROSpug", "13", "跳舞", "跳舞", "Dance", "dance"},
            {"ROSpug", "14", "握手", "握手", "Shake hands", "shake_hands"},
            {"Rosspider", "0", "打招呼", "打招呼", "Wave", "wave"},
            {"Rosspider", "1", "舞蹈一", "舞蹈一", "Dance 1", "dance_1"},
            {"Rosspider", "2", "舞蹈二", "舞蹈二", "Dance 2", "dance_2"},
            {"Rosspider", "3", "舞蹈三", "舞蹈三", "Dance 3", "dance_3"},
            {"Rosspider", "4", "扭身", "扭身", "Twist", "twist"},
            {"Rosspider", "5", "俯卧撑", "俯臥撐", "Push-up", "push_up"},
            {"Rosspider", "6", "伸展", "伸展", "Stretch", "stretch"},
            {"Rosspider", "7", "站立", "站立", "Stand", "stand"},
            {"Rosspider", "8", "自定义", "自訂", "Custom", "custom"},
    };

    private final Context context;
    /**
     * Matched exactly against the robot column, for example "ROSpug" or "Rosspider"; any other
     * name gives an empty list.
     */
    private final String robot;

    public CommandDAO(Context context, String robot) {
        this.context = context;
        this.robot = robot;
    }

    /** The robot's actions in row order, from row number rowNum on (0 gives all). */
    public List<CommandModel> query(int rowNum) {
        List<CommandModel> list = new ArrayList<>();
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Both values are bound as parameters. SQLite applies the INTEGER column's numeric
        // affinity to the bound row text, so the comparison is numeric: rowNum 8 for Rosspider
        // returns only the Custom row.
        Cursor cursor = db.rawQuery("SELECT title, title_tw, title_en, action FROM command WHERE robot = ? AND row_num >= ? ORDER BY row_num",
                new String[]{robot, String.valueOf(rowNum)});
        while (cursor.moveToNext()) {
            // Columns are read by position in SELECT order, which must match the CommandModel
            // constructor order: title, traditional title, English title, action.
            list.add(new CommandModel(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        // The helper is closed after every query, so each call reopens the database file.
        helper.close();
        return list;
    }

    /** Creates the table and inserts the shipped rows when the database file is first made. */
    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Version 1, with an empty onUpgrade; raising the number would run nothing and leave
            // the old table as it is.
            super(context, "command.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when command.db does not exist yet.
            db.execSQL("CREATE TABLE command (robot TEXT, row_num INTEGER, title TEXT, title_tw TEXT, title_en TEXT, action TEXT)");
            for (String[] r : ROWS) {
                // The row number string is parsed to an int so row_num holds integers and sorts
                // numerically, with 10 placed after 9 rather than after 1.
                db.execSQL("INSERT INTO command (robot, row_num, title, title_tw, title_en, action) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{r[0], Integer.parseInt(r[1]), r[2], r[3], r[4], r[5]});
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
