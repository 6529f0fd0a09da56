/*
 * Holds filesystem and database helpers. They delete a path through an external rm -r process,
 * check and create folders, remove .sql-journal files and list .sql files. mergeChangesDatabases
 * applies a change database to a destination SQLite database. It reads the destination's column
 * header, then deletes rows from mainFTS and inserts rows into both mainFTS and main, driven by
 * the changes flag in the change database's main table. Both databases are closed before it
 * returns.
 */
package com.garrobex.nfcleadcapture.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.garrobex.nfcleadcapture.MainActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileManager  
{
    /**
     * Runs rm -r instead of File.delete, so a non-empty directory is removed too.
     */
    public static void DeleteFile(String path)
    {
        File file = new File(path);
        MainActivity.gLogger.putt("Try to delete file: %s\n", path);
        if( file.exists() )
        {
            String[] deleteCmd = { "rm", "-r", path };
            Runtime runtime = Runtime.getRuntime();
            try
            {
                // The rm process is waited for, but its exit status is not checked.
                // The success log means only that it was run.
                Process process = runtime.exec(deleteCmd);
                try
                {
                    process.waitFor();
                }
                catch( InterruptedException ie)
                {
                    // Restores the interrupt flag so callers can still see it; the finally block
                    // then ends the process either way.
                    Thread.currentThread().interrupt();
                }
                finally
                {
                    process.destroy();
                }
                MainActivity.gLogger.putt("File deleted successful: %s\n", path);
            }
            catch( IOException e)
            {
                MainActivity.gLogger.putt("Delete file error: %s\n", e.getMessage().toString());
            }
        }
        else
        {
            MainActivity.gLogger.putt("File not exists: %s\n", path);
        }
    }
    
    /**
     * Also true when the path is a directory.
     */
    public static boolean isFilePresent(String strFilename)
    {
        File file = new File(strFilename);
        return file.exists();
    }
    
    public static void createAppFolder(String subdir)
    {
        //create directory for app if not exists
        File subdirectory = new File(subdir);
        if( !subdirectory.exists() )
        {
            // mkdirs also creates missing parent folders; its result is not checked.
            subdirectory.mkdirs();
        }
    }
    
    /**
     * Deletes each file directly in basedir whose name ends in ".sql-journal", in any letter case,
     * without descending into subfolders.
     */
    public static void deleteOldJournalFiles(String basedir)
    {
        
        File file = new File(basedir);
        class OnlySQLJournalFilter implements FilenameFilter 
        {
        
            public boolean accept(File dir, String s)
            {
                File helper= new File(dir, s);
                return s.toLowerCase().endsWith(".sql-journal");
            }
            
        }
        
        OnlySQLJournalFilter ff = new OnlySQLJournalFilter();
        File[] filelist = file.listFiles(ff);
        // listFiles returns null when basedir is not a readable directory, leaving nothing to
        // delete.
        if(filelist != null)
        {
            for(File filetodelete : filelist)
            {
                filetodelete.delete();
            }
        }
    }
    
    /**
     * Returns true when the delete set was fetched or at least one row was inserted. Returns false
     * when either database fails to open, no header is found, or neither step ran.
     */
    static public boolean mergeChangesDatabases(String strDest, String strChanges)
    {
        Boolean bRes = false;
        MainActivity.gLogger.putt("FileManager mergeChangesDatabases %s with %s\n", strDest, strChanges);
        SQLiteHelper sqlDB1 = new SQLiteHelper(strDest, false, true);
        SQLiteHelper sqlDB2 = new SQLiteHelper(strChanges, false, true);
        if( sqlDB1.isOpened() && sqlDB2.isOpened() )
        {
            // Header names come from the destination, mainFTS first and then main; they supply the
            // delete-condition columns and the insert keys.
            String[] strHeader = sqlDB1.getHeader("mainFTS");
            
            if(strHeader == null)
            {
                strHeader = sqlDB1.getHeader("main");
            }
            
            if( strHeader == null )
            {
                MainActivity.gLogger.putt("header is null, return\n");
                sqlDB1.closeDB();
                sqlDB2.closeDB();
                return bRes;
            }

            // Change rows carry an extra leading column, so row[i+1] lines up with strHeader[i];
            // changes=3 marks rows to delete, changes=1 rows to add.
            ArrayList<String[]> rowsToDelete = sqlDB2.select("main", "*", "changes=3", false);
            if( rowsToDelete != null )
            {
                MainActivity.gLogger.putt("need to delete %d rows\n", rowsToDelete.size());
                String[] straDeleteWhere = new String[rowsToDelete.size()];
                int i = 0;
                // build delete conditions for the mainFTS table
                for(String[] row : rowsToDelete)
                {
                    // Matches on the first two header columns only, e.g. "c0='A' AND c1='B'".
                    String strDeleteWhere = String.format("%s=%s AND %s=%s", strHeader[0], quoteValue(row[1]), strHeader[1], quoteValue(row[2]));
                    straDeleteWhere[i] = strDeleteWhere;
                    i++;
                }

                // Deletes reach only mainFTS, while the inserts below go to both tables.
                sqlDB1.deleteBulkRows("mainFTS", straDeleteWhere);
                MainActivity.gLogger.putt("rows deleted\n");
                
                // Set even when the delete set is empty, since only null is tested.
                bRes = true;
            }
            
            //now insert all rows which should be added
             ArrayList<String[]> rowsToAdd = sqlDB2.select("main", "*", "changes=1", false);
            if( rowsToAdd != null && rowsToAdd.size() > 0 )
            {
                MainActivity.gLogger.putt("rows to insert: %d\n", rowsToAdd.size());
                ContentValues[] cv = new ContentValues[rowsToAdd.size()];
                int iRow = 0;
                for(String[] row : rowsToAdd)
                {
                    cv[iRow] = new ContentValues();
                    // Each change row needs at least strHeader.length + 1 columns, or this
                    // indexing throws.
                    for(int i=0; i<strHeader.length; i++)
                    {
                        cv[iRow].put(strHeader[i], row[i+1]);//+1 here to skip the first column of the changes row
                    }
                    iRow++;
                }
                // The same ContentValues array feeds both inserts.
                sqlDB1.insertBulkData("mainFTS", cv);
                sqlDB1.insertBulkData("main", cv);
                MainActivity.gLogger.putt("rows added\n");
                
                bRes = true;
            }
        }         
        sqlDB1.closeDB();
        sqlDB2.closeDB();
        
        MainActivity.gLogger.putt("merging done\n");
        return bRes;
    }

    /**
     * Makes a single-quoted SQL literal with inner quotes doubled, e.g. O'Hara becomes 'O''Hara';
     * String.valueOf turns null into the text 'null'.
     */
    private static String quoteValue(String value)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    
        /**
     * Return names of .sql files in a directory
     * @param directory 
     */
    public final static List<String> getFilesListForFolder(final String directory)
    {
        List<String> list;
        list = new ArrayList<String>();
        File currentDir = new File(directory);
        final File[] files = currentDir.listFiles();
        // A missing or unreadable folder gives an empty list. Otherwise bare names, not paths, of
        // plain files directly in the folder are returned. The suffix test ignores case, so ".SQL"
        // matches and ".sql-journal" does not.
        if (files == null)
        {
            return list;
        }
        for (File file : files)
        {
            if ((!file.isDirectory()) && (file.getName().toLowerCase().endsWith(".sql")))
            {
                list.add(file.getName());
            }
        }
        return list;
    }    
}
