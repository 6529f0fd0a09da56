/*
 * Holds one list's metadata: name, upload status, row count, cid, slot, group id, a global flag, a
 * persistent-data flag and a type code, each behind a plain getter and setter that stores or
 * returns the value with no checks. Status values are the STATUS_ codes, which getStatusString
 * turns into display text by using them as array indexes.
 */
package com.garrobex.nfcleadcapture.grid;

//---------------------------------------------------------------------------
public class MGBasicList {

//--------------------------------------------------------------------------
public static final int STATUS_UNDEFINED            = 0;
public static final int STATUS_NOTUPLOADED          = 1;
public static final int STATUS_WAITING              = 2;
public static final int STATUS_UPLOADING            = 3;
public static final int STATUS_UPLOADED             = 4;
public static final int STATUS_FAIL                 = 5;
public static final int STATUS_SERVER_ERROR         = 6;
public static final int STATUS_DISCARDED            = 7;
public static final int STATUS_EDITING              = 8;
public static final int STATUS_CONNECTION_BROKEN    = 9;

//--------------------------------------------------------------------------
public static final int CIH_INV_TYPE_RECEIVE        = 1;
public static final int CIH_INV_TYPE_USE            = 2;
public static final int CIH_INV_TYPE_PHYSINV        = 3;



/**
 * Display text per status code, indexed by the code's value, so the order here must stay in step
 * with the STATUS_ constants 0 to 9.
 */
private static final String [] STATUS_TEXT   = {"Undefined",         // 0
                                                "New",               // 1
                                                "Waiting for upload",// 2
                                                "Uploading",         // 3
                                                "Uploaded",          // 4
                                                "Network Connection Failed", // 5
                                                "Server error",      // 6
                                                "Discarded",         // 7
                                                "Editing",           // 8
                                                "Connection broken", // 9
                                                };

private String m_strListName;
/**
 * One of the STATUS_ codes; starts as STATUS_UNDEFINED.
 */
private int    m_iListStatus;
/**
 * Stored as given; nothing in this class counts rows.
 */
private int    m_iListRowNumber;
private String m_strListCid;
private int    m_iListSlot;
private String m_strListGroupID;
private boolean m_bGlobalDB;
private boolean m_bIslPersistentData;
/**
 * Meant for one of the CIH_INV_TYPE_ codes 1 to 3; the constructor sets 0, which matches none of
 * them.
 */
private int     m_iCihInvType;

//--------------------------------------------------------------------------
public MGBasicList()
{
    // The name starts null while cid and group id start as empty strings, so callers meet both
    // cases.
    m_strListName   = null;
    m_iListStatus   = STATUS_UNDEFINED;
    m_iListRowNumber= 0;
    m_bGlobalDB     = false;
    m_strListCid    = "";
    m_iListSlot     = 0;
    m_strListGroupID= "";
    m_bIslPersistentData = false;
    m_iCihInvType   = 0;
} // MGBasicList constructor

//--------------------------------------------------------------------------
public static final String getStatusString(int iStatus)
{
    // iStatus must be 0 to 9, or the array access throws ArrayIndexOutOfBoundsException;
    // STATUS_UPLOADED (4) gives Uploaded.
    return (STATUS_TEXT[iStatus]);
} // getStatusString

//--------------------------------------------------------------------------
//////////////////////////////////////////////////////////////////////////////
///////////////                  Setter/Getters                 /////////////
//////////////////////////////////////////////////////////////////////////////

//--------------------------------------------------------------------------
public void setListName(String strListName)
{
    m_strListName = strListName;
} // setListName

//--------------------------------------------------------------------------
public String getListName()
{
    return (m_strListName);
} // getListName

//--------------------------------------------------------------------------
public void setListStatus(int iListStatus)
{
    // No range check here, so a value outside 0 to 9 set now makes a later getStatusString call
    // with it throw.
    m_iListStatus = iListStatus;
} // setListStatus

//--------------------------------------------------------------------------
public int getListStatus()
{
    return (m_iListStatus);
} // getListStatus

//--------------------------------------------------------------------------
public void setListRowNumber(int iListRowNumber)
{
    m_iListRowNumber = iListRowNumber;
} // setListRowNumber

//--------------------------------------------------------------------------
public int getListRowNumber()
{
    return(m_iListRowNumber);
} // getListRowNumber

//--------------------------------------------------------------------------
public void setListCid( String strListCid)
{
    m_strListCid = strListCid;
} // setListCid

//--------------------------------------------------------------------------
public String getListCid()
{
    return(m_strListCid);
} // getListCid

//--------------------------------------------------------------------------
public void setListGlobal( boolean bGlobalFlag )
{
    // The flag kept here is the one getListGlobal returns; it starts false.
    m_bGlobalDB = bGlobalFlag;
} // setListGlobal

//--------------------------------------------------------------------------
public boolean getListGlobal()
{
    return (m_bGlobalDB);
} // getListGlobal

//--------------------------------------------------------------------------
public void setListSlot(int iListSlot)
{
    m_iListSlot = iListSlot;
} // setListSlot

//--------------------------------------------------------------------------
public int getListSlot()
{
    return (m_iListSlot);
} // getListSlot

//--------------------------------------------------------------------------
public void setListGroupId(String strListGroupId)
{
    m_strListGroupID = strListGroupId;
} // setListGroupId

//--------------------------------------------------------------------------
public String getListGroupId()
{
    return (m_strListGroupID);
} // getListGroupId

//--------------------------------------------------------------------------
public void setListIslPersistentData(boolean bIslPersistentData)
{
    m_bIslPersistentData = bIslPersistentData;
} // setListIslPersistentData

//--------------------------------------------------------------------------
public boolean getListIslPersistentData()
{
    return (m_bIslPersistentData);
} // getListIslPersistentData

//--------------------------------------------------------------------------
public void setListIslCihInvType(int iCihInvType)
{
    m_iCihInvType = iCihInvType;
} // setListIslCihInvType

//--------------------------------------------------------------------------
public int getListIslCihInvType()
{
    return (m_iCihInvType);
} // getListIslCihInvType

} // MGBasicList class
