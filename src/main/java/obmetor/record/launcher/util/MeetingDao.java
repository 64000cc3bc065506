/*
 * Reads and writes rows of the Record table through DatabaseHelper, one MeetingBean per row. Every
 * method opens a writable database and works inside a transaction. It marks the transaction
 * successful only after its statement has run, then ends it and closes the database in finally, so
 * a failure midway rolls the change back. Updates and deletes select rows by their path column,
 * and insert writes all nine columns. Exceptions are logged and swallowed, so only insert tells
 * the caller whether its write took effect.
 */
package obmetor.record.launcher.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import obmetor.record.launcher.bean.MeetingBean;

public class MeetingDao {
    private Context context;
    /**
     * Supplies the database that each method opens and closes on its own.
     */
    private DatabaseHelper dbHelper;

    public MeetingDao(Context context) {
        this.context=context;
        dbHelper=new DatabaseHelper(context);
    }
    /**
     * Builds one bean per Record row in cursor order, copying type, both texts, title, path, time,
     * fileid, isedit and status; on any exception the rows read so far are still returned.
     */
    public ArrayList<MeetingBean> queryAll(boolean isEdit){
        SQLiteDatabase db=null;
        ArrayList<MeetingBean> meetings = new ArrayList<>();
        try {
            db = dbHelper.getWritableDatabase();
            // No row is changed here, so ending the transaction without marking it successful
            // loses nothing.
            db.beginTransaction();
            Cursor cursor=db.rawQuery("select * from Record",null);
            if (cursor !=null) {
                while (cursor.moveToNext()) {
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String chinesetext=cursor.getString(cursor.getColumnIndex("chinesetext"));
                    // When isEdit is set, chinesetext is parsed as a JSON array; text that is not
                    // JSON throws and is skipped by the catch, and the bean below still gets the
                    // raw text.
                    if(isEdit) {
                        try {
                            JSONArray jsonArray = new JSONArray(chinesetext);
                            JSONArray newArray = new JSONArray();
                            int length = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(0);
                                if (jsonObject != null) {
                                    newArray.put(jsonObject);
                                    length += jsonObject.optString("txt").length();
                                    if (length > 21) break;
                                }
                            }
                        } catch (Exception e) {
                            //非JSON文本时忽略
                        }
                    }

                    Log.e("qwer", chinesetext + "bb");
                    String englishtext=cursor.getString(cursor.getColumnIndex("englishtext"));
                    String title=cursor.getString(cursor.getColumnIndex("title"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    String time=cursor.getString(cursor.getColumnIndex("time"));
                    String fileid=cursor.getString(cursor.getColumnIndex("fileid"));
                    String isEdited=cursor.getString(cursor.getColumnIndex("isedit"));
                    String status=cursor.getString(cursor.getColumnIndex("status"));
                    MeetingBean meetingBean = new MeetingBean();
                    meetingBean.setType(type);
                    meetingBean.setChinesetext(chinesetext);
                    meetingBean.setTitle(title);
                    meetingBean.setPath(path);
                    meetingBean.setTime(time);
                    meetingBean.setEnglishtext(englishtext);
                    meetingBean.setFileid(fileid);
                    meetingBean.setIsedit(isEdited);
                    meetingBean.setStatus(status);
                    meetings.add(meetingBean);
                }
                // With no rows, get(0) throws; the catch logs it, setTransactionSuccessful is
                // skipped, and the empty list is still returned.
                Log.e("qwer",meetings.get(0).getFileid());
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (db!=null) {
                // endTransaction rolls back unless setTransactionSuccessful ran, then close
                // releases the connection opened at the top of the method.
                db.endTransaction();
                db.close();
            }
        }
        return meetings;
    }

    /**
     * Deletes every row whose path equals the argument; the value is bound as a parameter, and
     * finding no match is not an error.
     */
    public void deleteByPath(String path) {
        SQLiteDatabase db=null;
        try {
            db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            db.execSQL("delete from "+"Record"+" where path = ?", new Object[]{path});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("delete",e.getMessage());
            e.printStackTrace();
        }finally {
            if(db!=null) {
                db.endTransaction();
                db.close();
            }
        }
    }
    /**
     * Sets fileid on every row whose path matches; if no row matches, the table is left as is and
     * nothing is reported.
     */
    public void updateFileId(String fileId,String path){
        SQLiteDatabase db=null;
        try {
            db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv=new ContentValues();
            cv.put("fileid",fileId);
            db.update("Record",cv, "path"+"=?",new String[]{path});
            db.setTransactionSuccessful();
            Log.e("qqw","ss");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(db!=null) {
                db.endTransaction();
                db.close();
            }
        }
    }
    /**
     * Returns whether the row was added.
     */
    public boolean insert(MeetingBean bean) {
        // Returns false when SQLite reports -1 or any exception is caught; the early return still
        // runs finally, which ends the transaction unmarked and so rolls the insert back.
        SQLiteDatabase db=null;
        try {
            db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("type",bean.getType());
            cv.put("chinesetext",bean.getChinesetext());
            cv.put("englishtext",bean.getEnglishtext());
            cv.put("title",bean.getTitle());
            cv.put("time",bean.getTime());
            cv.put("path",bean.getPath());
            cv.put("fileid",bean.getFileid());
            cv.put("isedit",bean.getIsedit());
            cv.put("status",bean.getStatus());
            if (db.insert("Record", null, cv) == -1) return false;
            db.setTransactionSuccessful();
            Log.e("qwer","addtrue");
        } catch (Exception e) {
            Log.e("qwer",e.getMessage());
            e.printStackTrace();
            return false;
        }finally {
            if (db!=null) {
                db.endTransaction();
                db.close();
            }
        }
        return true;
    }
    /**
     * Writes the status column of the rows with this path, using the same open, update, mark and
     * close sequence as updateFileId.
     */
    public void updateStatus(String status,String path){
        SQLiteDatabase db=null;
        try {
            db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv=new ContentValues();
            cv.put("status",status);
            db.update("Record",cv, "path"+"=?",new String[]{path});
            db.setTransactionSuccessful();
            Log.e("map",status+"success");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(db!=null) {
                db.endTransaction();
                db.close();
            }
        }
    }
    /**
     * Only the title column changes, and the bean's path picks the rows.
     */
    public void updateTitle( MeetingBean bean){
        SQLiteDatabase db=null;
        try {
            db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv=new ContentValues();
            cv.put("title",bean.getTitle());
            db.update("Record",cv, "path"+"=?",new String[]{bean.getPath()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(db!=null) {
                db.endTransaction();
                db.close();
            }
        }
    }
    /**
     * Stores the isEdit string as given in the isedit column of the rows with this path.
     */
    public void updateIsEdit(String isEdit,String path){
        SQLiteDatabase db=null;
        try {
            db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv=new ContentValues();
            cv.put("isedit",isEdit);
            db.update("Record",cv, "path"+"=?",new String[]{path});
            db.setTransactionSuccessful();
            Log.e("map",isEdit+"success");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(db!=null) {
                db.endTransaction();
                db.close();
            }
        }
    }
    //修改ChineseText
    public void updateChineseText(MeetingBean bean){
        // Only chinesetext is replaced, on rows matching the bean's path; failures are logged
        // under the isedit tag and dropped.
        SQLiteDatabase db=null;
        try {
            db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv=new ContentValues();
            cv.put("chinesetext",bean.getChinesetext());
            db.update("Record",cv, "path"+"=?",new String[]{bean.getPath()});
            db.setTransactionSuccessful();
            Log.e("isedit","success");
        } catch (Exception e) {
            Log.e("isedit",e.toString());
            e.printStackTrace();
        }finally {
            if(db!=null) {
                db.endTransaction();
                db.close();
            }
        }
    }
}
