/*
 * Queries the per-user Workings and WorkingPhotos tables by day and by status. Day queries take
 * DateTime.getTime for a date (t) and for the following date (t2), then select rows whose time
 * lies in [t, t2). The today variants pass the current date into the same methods. Status 0 marks
 * an open working, values above 0 finished ones, and 1 the set listed for upload.
 */
package vn.com.quademex.vbl_mobile.data;

import java.util.Calendar;
import java.util.List;

import vn.com.quademex.vbl_mobile.entities.WorkingInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingPhotoInfo;
import vn.com.welrinix.library.core.DateTime;

public class WorkingController extends DefaultController {

    public WorkingInfo currentWorking(){

        Calendar startTime = DateTime.getCalendar();
        // t2 comes from the date one day later, and Calendar.add rolls over the month and year.
        // For example, 31 December gives t2 from 1 January of the next year.
        long t = DateTime.getTime(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
        startTime.add(Calendar.DATE, 1);
        long t2 = DateTime.getTime(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));

        // Only rows with status 0 that start in [t, t2) count. If several exist, the first one
        // returned is used; if none exist, the result is null.
        String sql = "SELECT * FROM Workings WHERE [Status]=0 AND [StartTime]>=" + t + " AND [StartTime]<" + t2;
        List<WorkingInfo> list = select(WorkingInfo.class, sql);
        return list != null  && list.size() > 0 ? list.get(0) : null;
    }

    public List<WorkingInfo> listWorking(int year, int month, int day) {
        Calendar startTime = DateTime.getCalendar();
        // month follows Calendar numbering, with 0 for January, because it goes straight into
        // Calendar.MONTH and back out to DateTime.getTime.
        startTime.set(Calendar.YEAR,year);
        startTime.set(Calendar.MONTH,month);
        startTime.set(Calendar.DAY_OF_MONTH,day);

        long t = DateTime.getTime(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
        startTime.add(Calendar.DATE, 1);
        long t2 = DateTime.getTime(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
        // The day's workings come newest start first.
        String sql = "SELECT * FROM Workings WHERE [StartTime]>=" + t + " AND [StartTime]<" + t2+" ORDER BY StartTime DESC";
        List<WorkingInfo> list = select(WorkingInfo.class, sql);
        return list;
    }

    public List<WorkingPhotoInfo> listWorkingPhotos(int year, int month, int day) {
        Calendar startTime = DateTime.getCalendar();
        startTime.set(Calendar.YEAR,year);
        startTime.set(Calendar.MONTH,month);
        startTime.set(Calendar.DAY_OF_MONTH,day);

        long t = DateTime.getTime(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
        startTime.add(Calendar.DATE, 1);
        long t2 = DateTime.getTime(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
        // Photos are ordered by Time ascending, unlike the day's workings, which come newest
        // first.
        String sql = "SELECT * FROM WorkingPhotos WHERE [Time]>=" + t + " AND [Time]<" + t2+" ORDER BY Time";
        List<WorkingPhotoInfo> list = select(WorkingPhotoInfo.class, sql);
        return list;
    }

    public List<WorkingInfo> todayWorking(){
        Calendar startTime = DateTime.getCalendar();
        return listWorking(startTime.get(Calendar.YEAR),startTime.get(Calendar.MONTH),startTime.get(Calendar.DAY_OF_MONTH));
    }

    public List<WorkingPhotoInfo> todayWorkingPhotos(){
        Calendar startTime = DateTime.getCalendar();
        return listWorkingPhotos(startTime.get(Calendar.YEAR),startTime.get(Calendar.MONTH),startTime.get(Calendar.DAY_OF_MONTH));
    }

    public WorkingInfo byUID(String uid){
        // Quotes in uid are doubled so that the value stays a single SQL literal.
        String sql = "SELECT * FROM Workings WHERE [UID]='"+(uid == null ? null : uid.replace("'", "''"))+"'";
        List<WorkingInfo> list = select(WorkingInfo.class, sql);
        return list != null  && list.size() > 0 ? list.get(0) : null;
    }

    public List<WorkingInfo> listWorking(){
        // Status above 0 leaves out the open working. Results are sorted with the latest EndTime
        // first.
        String sql = "SELECT * FROM Workings WHERE [Status] > 0 ORDER BY EndTime DESC";
        return select(WorkingInfo.class, sql);
    }

    public List<WorkingInfo> listUpload(){
        String sql = "SELECT * FROM Workings WHERE [Status] = 1 ORDER BY EndTime DESC";
        return select(WorkingInfo.class, sql);
    }

}
