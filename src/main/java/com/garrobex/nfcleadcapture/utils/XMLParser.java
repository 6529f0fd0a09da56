/*
 * Abstract base for parsers that subclasses complete through parse; its package-level helpers pull
 * a typed value out of raw XML-RPC text with plain indexOf searches. Each successful string or int
 * lookup records the matched tag's index in iNextPos.
 */
package com.garrobex.nfcleadcapture.utils;

import java.util.List;

public abstract class XMLParser
{
	/**
	 * Stays -1 until a lookup matches, then holds the index where strTag was found, not where its
	 * value ends.
	 */
	protected int 		iNextPos = -1;
	protected String	m_strISLCodeString = null;
	
	public XMLParser()
	{}

	public String getLastCodeString()
	{
		return m_strISLCodeString;
	}

	public abstract <T> List<T> parse(StringBuffer xmlString);
		
	/**
	 * Returns the text between the first <strType> and </strType> found after strTag: with tag
	 * "<name>" and type "int", "<name>x</name><int>42</int>" yields Integer 42. Other types yield
	 * null, and a non-numeric int body throws NumberFormatException.
	 */
	Object getValueObject(String xmlrpc, String strTag, String strType)
	{
		Object 					value = null;
		int 					iPos = xmlrpc.indexOf(strTag);

		if(iPos != -1)
		{
			String 					strTagTypeBegin = "<" + strType + ">";
			String 					strTagTypeEnd = "</" + strType + ">";
			int 					iPosTagTypeBegin = xmlrpc.indexOf(strTagTypeBegin, iPos);
			int 					iPosTagTypeEnd = xmlrpc.indexOf(strTagTypeEnd, iPos);

			if( (iPosTagTypeBegin != -1) && (iPosTagTypeEnd != -1) )
			{
				String		strValue = xmlrpc.substring(iPosTagTypeBegin + strTagTypeBegin.length(), iPosTagTypeEnd);

				if(strType.equalsIgnoreCase("string") )
				{
					value = new String(strValue);
					
					iNextPos = iPos;
				}

				if(strType.equalsIgnoreCase("int") )
				{
					value = new Integer(strValue);
		
					iNextPos = iPos;
				}
			}
		}
		
		return value;
	}

	/**
	 * Same search, but only the "string" type returns text; any other type gives null.
	 */
	String getValueString(String xmlrpc, String strTag, String strType)
	{
		int 					iPosTagTypeBegin;
		int 					iPosTagTypeEnd;
		String 					value = null;
		String					strValue = null;
		int 					iPos = xmlrpc.indexOf(strTag);

		if(iPos != -1)
		{
			String 					strTagTypeBegin = "<" + strType + ">";
			String 					strTagTypeEnd = "</" + strType + ">";

			iPosTagTypeBegin = xmlrpc.indexOf(strTagTypeBegin, iPos);
			iPosTagTypeEnd = xmlrpc.indexOf(strTagTypeEnd, iPos);

			if( (iPosTagTypeBegin != -1) && (iPosTagTypeEnd != -1) )
			{
				strValue = xmlrpc.substring(iPosTagTypeBegin + strTagTypeBegin.length(), iPosTagTypeEnd);

				if(strType.equalsIgnoreCase("string") )
				{
					value = new String(strValue);

					iNextPos = iPos;
				}
			}
		}
		
		return value;
	}
	
	int getValueInt(String xmlrpc, String strTag, String strType)
	{
		return 0;
	}
	
	long getValueLong(String xmlrpc, String strTag, String strType)
	{
		return 0;
	}
}
