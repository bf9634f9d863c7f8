/*
 * Stores FileInfo records and starts their upload. saveFile saves a record and, when the record is
 * new, starts SyncFileService and broadcasts the record. deleteFile removes the row and then the
 * file on disk. listFiles and setStatus read and change the Status column that selects files by
 * upload state.
 */
package vn.com.quademex.vbl_mobile.data;

import android.content.Intent;

import java.io.File;
import java.util.List;

import vn.com.quademex.vbl_mobile.entities.FileInfo;
import vn.com.quademex.vbl_mobile.services.SyncFileService;
import vn.com.welrinix.library.core.StringUtils;

public final class FileController extends FileContext {

    public void saveFile(FileInfo info) {
        // This check must run before saveOrUpdate, because a _id below 1 is what marks a record
        // that has not been stored yet. Only such new records start an upload.
        boolean isInsert = info.get_id() < 1;
        saveOrUpdate(info);
        if (isInsert) {
            Intent intent = new Intent(getContext(), SyncFileService.class);
            getContext().startService(intent);

            // The record travels as the EXTRA_IMAGE extra of an ACTION_UPLOAD_IMAGE broadcast,
            // sent right after the service start is requested.
            Intent upload_intent = new Intent(SyncFileService.ACTION_UPLOAD_IMAGE);
            upload_intent.putExtra(SyncFileService.EXTRA_IMAGE, info);
            getContext().sendBroadcast(upload_intent);
        }
    }

    public void deleteFile(long _id) {
        FileInfo info = getById(FileInfo.class, _id);
        if (info != null) {
            // The row is deleted first. Any failure to delete the file on disk afterwards is
            // ignored, and the row stays gone.
            delete(FileInfo.class, "_id=" + info.get_id());
            if (!StringUtils.isEmpty(info.getFilePath())) {
                File f = new File(info.getFilePath());

                if (f.exists()) {
                    try {
                        new File(info.getFilePath()).delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public List<FileInfo> listFiles(int STATUS_UPLOAD) {
        String sql = "SELECT * FROM Files WHERE [Status] = " + STATUS_UPLOAD;
        return select(FileInfo.class, sql);
    }

    public void setStatus(long _id, int STATUS) {
        FileInfo file = getById(FileInfo.class, _id);
        if (file != null) {
            file.setStatus(STATUS);
            saveOrUpdate(file);
        }
    }
}
