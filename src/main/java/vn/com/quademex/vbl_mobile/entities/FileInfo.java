package vn.com.quademex.vbl_mobile.entities;

import java.io.File;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

@Table(Name = "Files")
public class FileInfo extends EntityInfo {

    private static final long serialVersionUID = 1347265209380671727L;

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public FileInfo() {
    }

    /**
     * Delegates to the File constructor, so a nonexistent path fails with the same
     * RuntimeException.
     */
    public FileInfo(String pathFile) {
        this(new File(pathFile));
    }

    /**
     * Copies name, size, modification time and path once, at construction. Later changes to the
     * file on disk are not reflected. A missing file throws RuntimeException, and a null file
     * throws NullPointerException at exists().
     */
    public FileInfo(File file) {
        if (file.exists() == false) {
            throw new RuntimeException("File not exists");
        }
        this.FileName = file.getName();
        this.FileSize = file.length();
        // Milliseconds since the epoch; File.lastModified() returns 0 when it cannot be read.
        this.DateModified = file.lastModified();
        // getPath() keeps the path as given, so a relative path stays relative rather than being
        // resolved.
        this.FilePath = file.getPath();
        // Records built from a real file always start at status 0.
        this.Status = 0;
    }

    // </editor-fold >
    
    // <editor-fold defaultstate="collapsed" desc="Mapping fields">

    @Column
	private String FileName;
    @Column
    private long DateModified;
    @Column
    private String FilePath;
    @Column
    private long FileSize;
    @Column
    private int Status;

    // </editor-fold >

    //<editor-fold defaultstate="collapsed" desc="Getters & Setters">

    /**
     * @return the FileName
     */
    public final String getFileName() {
        return FileName;
    }

    /**
     * @param FileName the FileName to set
     */
    public final void setFileName(String FileName) {
        this.FileName = FileName;
    }

    /**
     * @return the FilePath
     */
    public final String getFilePath() {
        return FilePath;
    }

    /**
     * @param FilePath the FilePath to set
     */
    public final void setFilePath(String FilePath) {
        this.FilePath = FilePath;
    }

    /**
     * @return the DateModified
     */
    public final long getDateModified() {
        return DateModified;
    }

    /**
     * @param DateModified the DateModified to set
     */
    public final void setDateModified(long DateModified) {
        this.DateModified = DateModified;
    }
    /**
     * @return the FileSize
     */
    public final long getFileSize() {
        return FileSize;
    }

    /**
     * @param FileSize the FileSize to set
     */
    public final void setFileSize(long FileSize) {
        this.FileSize = FileSize;
    }

    /**
     * @return the Status
     */
    public final int getStatus() {
        return Status;
    }

    /**
     * @param Status the Status to set
     */
    public final void setStatus(int Status) {
        this.Status = Status;
    }

    //</editor-fold >
}
