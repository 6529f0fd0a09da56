/*
 * Turns an XML-RPC file-list reply into a list of ISLFile objects. parse calls getNextFileInfo
 * until it returns null, and getNextFileInfo consumes the caller's StringBuffer by deleting text
 * up to each member it reads, so each call starts at the next entry. An error reply or a "No
 * files." reply yields no entry and stores its text in m_strISLCodeString, which getLastCodeString
 * returns. The buffer passed in is changed in place.
 */
package com.garrobex.nfcleadcapture.utils;

import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.cih.ISLFile;

import java.util.ArrayList;
import java.util.List;

public class XMLFileListParser extends XMLParser
{
    @Override
    public <T> List<T> parse(StringBuffer xmlrpc)
    {
        ISLFile islfile;
        List<T> files = new ArrayList<T>();
        // Stops at the first call that finds no file name, an error or the no-files text; the list
        // can come back empty.
        while(true) {
            islfile = this.getNextFileInfo(xmlrpc);
            if (islfile == null)
                break;
            // Unchecked cast: the elements are ISLFile whatever T the caller asks for.
            files.add((T) islfile);
        }
        return files;
    }

    @Override
    public String getLastCodeString() {
        // Only the error and no-files branches of getNextFileInfo assign this value.
        return m_strISLCodeString;
    }

    protected ISLFile getNextFileInfo(StringBuffer xmlrpc)
    {
        ISLFile islfile = null;

        Integer dwActive = null;
        String strError = null;
        String strFileName = null;
        String strMD5 = null;
        Integer dwFileSize = null;
        Integer dwChanges = null;
        String strModificationDate = null;

        String strTagError = new String("<value><string>Error: ");
        String strTagNoFiles = new String("No files.");
        String strTagName = new String("fileName");
        String strTagSize = new String("fileSize");
        String strTagMD5 = new String("md5");
        String strTagModificationDate = new String("modificationDate");
        String strTagChanges = new String("changes");
        String strTagActive = new String("active");

        String strTypeString = new String("string");
        String strTypeInt = new String("int");

//		 <struct>
//		  <member>
//		   <name>md5</name>
//		   <value><string>BE6F43AB29E3ACD4427CFB4E7C4B3790</string></value>
//		  </member>
//		  <member>
//		   <name>fileSize</name>
//		   <value><int>74651</int></value>
//		  </member>
//		  <member>
//		   <name>modificationDate</name>
//		   <value><string>20120515073926</string></value>
//		  </member>
//		  <member>
//		   <name>changes</name>
//		   <value><int>64</int></value>
//		  </member>
//		  <member>
//		   <name>fileName</name>
//		   <value><string>...</string></value>
//		  </member>
//		 </struct>

        strError = (String) this.getValueObject(xmlrpc.toString(), strTagError, strTypeString);
        // An error needs both iNextPos other than -1 and a non-null value; this branch returns no
        // entry and deletes nothing, so parse stops here.
        if (iNextPos != -1 && strError != null) {            // error detected
            MainActivity.gLogger.putt("Error detected: %s\n", strError);
            m_strISLCodeString = strError;
        }
        else if (xmlrpc.toString().indexOf(strTagNoFiles)>0) {
            MainActivity.gLogger.putt("No files detected\n");
            m_strISLCodeString = strTagNoFiles;
        }
        else {
            strFileName = (String) this.getValueObject(xmlrpc.toString(), strTagName, strTypeString);
            if (iNextPos != -1 && strFileName != null) {
                // Deletes up to iNextPos plus 10 characters, so the following lookups search only
                // the text after this member.
                xmlrpc.delete(0, iNextPos+10);              // next pos to get
                dwFileSize = (Integer) this.getValueObject(xmlrpc.toString(), strTagSize, strTypeInt);
                if (iNextPos != -1 && strFileName != null) {
                    xmlrpc.delete(0, iNextPos + 10);
                    strMD5 = (String) this.getValueObject(xmlrpc.toString(), strTagMD5, strTypeString);
                    // md5, modificationDate and active may be missing; a missing one stays null
                    // and leaves the buffer as it is.
                    if (iNextPos != -1 && strMD5 != null) {
                        xmlrpc.delete(0, iNextPos + 10);
                    }
                    dwChanges = (Integer) this.getValueObject(xmlrpc.toString(), strTagChanges, strTypeInt);
                    if (iNextPos != -1 && strFileName != null) {
                        xmlrpc.delete(0, iNextPos+10);
                    }
                    strModificationDate = (String) this.getValueObject(xmlrpc.toString(), strTagModificationDate, strTypeString);
                    if (iNextPos != -1 && strModificationDate != null) {
                        xmlrpc.delete(0, iNextPos + 10);
                    }
                    dwActive = (Integer) this.getValueObject(xmlrpc.toString(), strTagActive, strTypeInt);
                    if (iNextPos != -1 && dwActive != null) {
                        xmlrpc.delete(0, iNextPos+10);
                    }
                    // Built once the file name and size have been read; the size is stored as a
                    // long.
                    islfile = new ISLFile();
                    islfile.setFilename(strFileName);
                    islfile.setFilesize(dwFileSize.longValue());
                    islfile.setModificationDate(strModificationDate);
                    islfile.setMD5(strMD5);
                    islfile.setChanges(dwChanges);
                    MainActivity.gLogger.putt("filename: %s\n", strFileName);
                    MainActivity.gLogger.putt("filesize: %d\n", dwFileSize.longValue());
                    MainActivity.gLogger.putt("MD5: %s\n", strMD5);
                    MainActivity.gLogger.putt("modificationDate: %s\n", strModificationDate);
                    MainActivity.gLogger.putt("Changes: %d\n", dwChanges.intValue());
                    // active is set only when it was found in the reply.
                    if (dwActive != null) {
                        islfile.setActive(dwActive);
                        MainActivity.gLogger.putt("Active: %d\n", dwActive.intValue());
                    }
                }
            }
        }
        return islfile;
    }
}
