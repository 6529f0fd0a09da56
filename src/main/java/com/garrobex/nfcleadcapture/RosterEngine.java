/*
 * Manages roster databases: files ending in ".sql" under Constants.ROSTER_PATH. Static helpers
 * list or delete these files and decide whether a server-described file must be downloaded,
 * comparing size, modification time and MD5. One lazily created instance holds a single
 * SQLiteHelper that openRoster reuses for each roster it opens.
 */
package com.garrobex.nfcleadcapture;

import com.garrobex.nfcleadcapture.cih.ISLFile;
import com.garrobex.nfcleadcapture.utils.MD5;
import com.garrobex.nfcleadcapture.utils.SQLiteHelper;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RosterEngine {
    static RosterEngine instance;

    private SQLiteHelper m_sqlRoster = null;

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static final RosterEngine getInstance() {
        if (null == instance) {
            instance = new RosterEngine();
        }
        return instance;
    }

    /**
     * Closes the open roster but keeps the instance and its helper, so a later openRoster reopens
     * through the same helper.
     */
    public static void releaseResources() {
        if (null != instance) {
            instance.closeRoster();
        }
    }
	
	/**
	 * Deletes every non-directory file whose lowercased name ends in ".sql". A failed delete is
	 * logged and the loop continues. A missing directory makes listFiles return null, and nothing
	 * is deleted.
	 */
	public static final void removeOldDatabases(){
		File currentDir = new File(Constants.ROSTER_PATH);
		File[] files = currentDir.listFiles();

		if(files != null){
			for (File file : files) {
				if (!file.isDirectory()) {
					String strImgName = file.getName().toLowerCase();
					if (strImgName.endsWith(".sql")) {
						if (!file.delete()) {
							MainActivity.gLogger.putt("Unable to delete file: %s\n", file.getName());
						}
					}
				}
			}
		}
	}

    /**
     * Uses the same case-insensitive ".sql" filter as removeOldDatabases. A missing directory
     * yields an empty list, not null.
     */
    public static final List<File> getRostersList() {
        List<File> entriesFile = new ArrayList<File>();
        File currentDir = new File(Constants.ROSTER_PATH);
        File[] files = currentDir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    String strImgName = file.getName().toLowerCase();
                    if (strImgName.endsWith(".sql")) {
                        entriesFile.add(file);
                    }
                }
            }
        }

        return entriesFile;
    }

    /**
     * Returns true when the file must be downloaded. bRes means "local copy matches": the file
     * must exist with the server's size, a server modification time no later than its own, and an
     * MD5 equal ignoring case. For example, equal sizes and equal MD5s but a later server time
     * still return true.
     */
    public static final boolean isFileNew(ISLFile islfile) {
        boolean bRes = false;
        File file = new File(Constants.ROSTER_PATH, islfile.getFilename());
        long fileLength = file.length();

        MainActivity.gLogger.putt("checkFile: %s\n", islfile.getFilename());
        long islFileLength = islfile.getFilesize();
        MainActivity.gLogger.putt("length: %d\n", islFileLength);
        int changes = islfile.getChanges();
        MainActivity.gLogger.putt("DB type: %d\n", changes);
        MainActivity.gLogger.putt("modification date: %s\n", islfile.getModificationDate());

        if (file.exists() && fileLength == islfile.getFilesize()) {
            bRes = true;
        }

        if (!bRes) {
            if (!file.exists()) {
                MainActivity.gLogger.putt("file not found\n");
                // With no local file, changes is reset to 0 before returning true.
                islfile.setChanges(0);
                MainActivity.gLogger.putt("try to download full DB\n");
            } else if (fileLength != islfile.getFilesize()) {
                MainActivity.gLogger.putt("file length is different\n");
            } else if (islfile.getChanges() == 2) {
                MainActivity.gLogger.putt("This is new DB on server and need to download it anyway\n");
            }
            MainActivity.gLogger.putt("length on FS: %d\n", fileLength);
        } else {
            Date filemobiledate = new Date(file.lastModified());
            // kk is the 1–24 hour field.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            MainActivity.gLogger.putt("file date on mobile: %s\n", sdf.format(filemobiledate));
            String fileMD5 = MD5.calculateMD5(file);
            MainActivity.gLogger.putt("file MD5 on mobile: %s\n", fileMD5);

            String cihMD5 = islfile.getMD5();
            MainActivity.gLogger.putt("file MD5 on CIH: %s\n", cihMD5);
			
			
			// Timestamp.valueOf throws IllegalArgumentException unless the server date is in
			// yyyy-[m]m-[d]d hh:mm:ss[.f...] form.
			long timestamp = Timestamp.valueOf(islfile.getModificationDate()).getTime();
            if (timestamp > file.lastModified() || !fileMD5.equalsIgnoreCase(islfile.getMD5())) {
                bRes = false;				
                MainActivity.gLogger.putt("file on ISL is newer, download it anyway\n");
            }
        }

        return !bRes;
    }

    /**
     * The first call builds the helper for ROSTER_PATH/strName. Later calls close the current
     * roster and reopen the same helper on the new path. The result is whether that database is
     * now open.
     */
    public boolean openRoster(String strName) {
        MainActivity.gLogger.putt("openRoster: %s\n", strName);
        if (null == m_sqlRoster) {
            m_sqlRoster = new SQLiteHelper(Constants.ROSTER_PATH + "/" + strName, false, true);
        } else {
            closeRoster();
            m_sqlRoster.openDB(Constants.ROSTER_PATH + "/" + strName, true);
        }
        return m_sqlRoster.isOpened();
    }

    public String getRosterName() {
        return (null == m_sqlRoster) ? null : m_sqlRoster.getName();
    }

    /**
     * Closes only an opened database; the helper object is kept for reuse.
     */
    public void closeRoster() {
        MainActivity.gLogger.putt("closeRoster\n");
        if (null != m_sqlRoster) {
            if (m_sqlRoster.isOpened()) {
                m_sqlRoster.closeDB();
            }
        }
    }
}
