/*
 * Writes log text to one file, with almost every method synchronized on the instance, so each call
 * finishes before another thread's call starts. open creates the streams that every put, putHex
 * and putt method needs, and each of those methods returns at once when none exist. Before
 * writing, each method compares the file size with a byte limit. When the limit is exceeded and is
 * not zero, the method deletes and reopens the file through reopen and clear. Every write is
 * flushed straight away, so the size read from the channel tracks what has been logged.
 */
package com.garrobex.loggerlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.IllegalFormatException;

/*
 * Thread-safe file logger
 */

public class Logger{
	
	/**
	 * When m_lFileLength equals this value, every writer skips the reopen step, so the file grows
	 * without bound.
	 */
	public static final long FILE_NO_LIMIT  = 0;
	public static final long DEFAULT_LIMIT  = 4096;
	public static final boolean DEFAULT_LOGGING = true; /* Logging is enabled by default */
	
	/** <b>Functions open() reopen() should set up this variable</b><br>
	 * Example:
	 * <li>$open(m_sFileName...) ->
	 * <li>m_sFileName = $arg$(m_sFileName)
	 */
	private String m_sFileName = "";
	
	/**
	 * Rotation threshold in bytes, 4194304 until setFileLengthLimit changes it.
	 */
	private long m_lFileLength = 4*1024*1024;
	
	private FileOutputStream file;
	private OutputStreamWriter fileStream;
	
	/**
	 * Opens log. Appends to an existing file or truncates it, depending on 'append'. Creates the file if it doesn't exist
	 */
	public synchronized boolean open(String fileName, boolean append){
		m_sFileName = fileName;
		
		try {
			// With append false an existing file is truncated; a file that cannot be opened raises
			// FileNotFoundException, which is caught below and leaves both stream fields
			// unassigned by this call.
			file = new FileOutputStream(fileName, append);
			fileStream = new OutputStreamWriter(file);
			// The first line of each newly opened log records the limit in bytes.
			putt("Log opened. Max size: %d bytes\n", m_lFileLength);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return (fileStream == null) ? false : true; 
	}
	
	public String getFilename(){
		return m_sFileName;
	}
	
	protected synchronized long getFileSize(){
		long result = 0;
		if(file == null){
			return result;
		}
		try {
			// The channel size is the file length, and because writers flush after every write it
			// includes everything logged so far.
			result = file.getChannel().size();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public synchronized void close(){
		if(fileStream == null){
			return;
		}
		try {
			// The writer is flushed and closed before the byte stream, and the fields are nulled
			// only after both closes succeed; once they are null, later writers return early.
			fileStream.flush();
			fileStream.close();
			file.flush();
			file.close();
			fileStream = null;
			file = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	}
	
	protected synchronized boolean reopen(boolean append){
		// clear() already opens the emptied file again when one was open.
		clear();
		// Synchronized methods re-enter a lock the thread already holds, so writers that call this
		// while locked do not block; open runs only when clear found nothing open to reopen.
		return isOpened() || open(m_sFileName, append);
	}
	
	/**
	 * If the log file was removed, it is opened again automatically
	 */
	public synchronized boolean clear(){
		boolean res = false;
		if(isOpened()){
			close();
			res = (new File(m_sFileName)).delete();
			open(m_sFileName, true);
			String message = (res == true) ? "Log removed successfully." : "Couldn't remove log." ;
			this.putt("%s\n", message);
			// With no format arguments this call resolves to putt(String), so the text is written
			// literally and not used as a format.
			this.putt("=== Start new log ===\n");
		}
		return res;
	}
	
	public synchronized boolean isOpened(){
		// False before any open, after close, and whenever the channel itself has been closed.
		return (file == null) ? false : file.getChannel().isOpen();
	}
	
	/**Sets up maximum size in KB. After log file is filled up to this size, it is erased and started from very beginning*/
	public synchronized void setFileLengthLimit(long limitKb){
		putt("Log.setFileLengthLimit: %d KB\n", limitKb);
		// A limitKb of 512 gives 524288 bytes, and 0 disables rotation; the message is logged
		// before the new limit takes effect.
		m_lFileLength = (limitKb)*1024;
	}
	
	public synchronized void put(char symbol){
		if(fileStream == null){
			return;
		}
		try {
			// Rotation happens before the write, so the file can end up over the limit by the size
			// of one message; the other writers follow the same order.
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			fileStream.write(symbol);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public synchronized void put(char[] buffer){
		if(fileStream == null){
			return;
		}
		if(buffer == null){
			return;
		}
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			fileStream.write(buffer, 0, buffer.length);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public synchronized void put(String buffer){
		if(fileStream == null){
			return;
		}
		if(buffer == null){
			// A null string is written as the marker instead of being skipped, unlike put(char[]),
			// which skips a null buffer.
			buffer = "--null--";
		}
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			fileStream.write(buffer, 0, buffer.length());
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * To prevent errors, try to use this version instead of others, because here there is some protection from user's mistakes
	 */
	public synchronized void put(byte[] target){
		if(fileStream != null && target != null){
			int _size = target.length;
			try {
				if(getFileSize() > m_lFileLength){
					if(m_lFileLength != FILE_NO_LIMIT){
						reopen(true);
					}
				}
				
				for(int i = 0; i < _size; ++i){
					// Each byte is widened to a code point: 0–127 are defined characters and are
					// written as they are, while negative bytes are not and print as hex, so -1
					// prints as [FF].
					if(Character.isDefined(target[i])){
						fileStream.write((char)target[i]);
					}else{
						String buf = String.format("[%02X]", target[i]);
						fileStream.write(buf, 0, buf.length());
					}
				}
				// Unlike put(String), this overload ends the entry with a newline.
				fileStream.write("\n");
				fileStream.flush();
				file.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * To prevent errors, try to use this version instead of others, because here there is some protection from user's mistakes
	 */
	public synchronized void putHex(byte[] target){
		if(fileStream != null && target != null){
			try {
				if(getFileSize() > m_lFileLength){
					if(m_lFileLength != FILE_NO_LIMIT){
						reopen(true);
					}
				}
				
				for(int i = 0; i < target.length; ++i){
					// Every byte becomes bracketed hex, so {10, -1} prints as [0A][FF].
					String buf = String.format("[%02X]", target[ i ]);
					fileStream.write(buf, 0, buf.length());
				}
				fileStream.write("\n", 0, 1);
				fileStream.flush();
				file.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Puts up to 'limit' # of bytes. Puts the whole buffer if 'limit' is -1 or 'limit' > target.length
	 */
	public synchronized void putHex(byte[] target, int limit){
		if(fileStream == null || target == null){
			return;
		}
		
		/* Automatically make limit as max size of buffer */
		if(limit == -1){
			limit = target.length;
		}
		
		/* Automatically overwrite max value */
		if(limit > target.length){
			limit = target.length;
		}
		
		// After clamping, a negative limit other than -1 leaves the loop empty and only the
		// newline is written.
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			
			for(int i = 0; i < limit; ++i){
				String symbol = "";
				try{
					// Control bytes print as hex, so 10 becomes [0A]. A negative byte is neither a
					// control character nor a letter, so %c rejects it as an invalid code point
					// and the catch prints it as hex, so -1 becomes [FF].
					if((Character.isLetterOrDigit(target[i]) == false) && Character.isISOControl(target[i])){
						symbol = String.format("[%02X]", target[i]);
					}else{
						symbol = String.format("%c", target[i]);
					}
				}catch(IllegalFormatException e){
					symbol = String.format("[%02X]", target[i]);
				}
				
				fileStream.write(symbol, 0, symbol.length());
			}
			fileStream.write("\n", 0, 1);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public synchronized void putHex2D(byte[] target, int strLength){
		if(fileStream == null){
			return;
		}
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			
			// strLength must be positive, because 0 makes the remainder throw an uncaught
			// ArithmeticException. With strLength 2, bytes 1 to 5 give the lines "01 02", "03 04"
			// and "05".
			for(int i = 0; i < target.length; ++i){
				String buf = "";
				try{
					buf = String.format("%02X ", target[ i ]);
				}catch(IllegalFormatException e){
					buf = String.format("%02X ", target[ i ]);
				}
				if((i+1)%strLength == 0){
					buf += "\n";
				}
				fileStream.write(buf, 0, buf.length());
			}
			fileStream.write("\n", 0, 1);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public synchronized void putHex(char[] target){
		if(fileStream == null){
			return;
		}
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			
			for(int i = 0; i < target.length; ++i){
				String buf = "";
				// Letters and digits print as themselves and every other char as its hex code, so
				// a space prints as [20].
				if(Character.isLetterOrDigit(target[ i ])){
					buf = String.format("%c", target[ i ]);
				}else{
					buf = String.format("[%02X]", (int)target[ i ]);
				}
				fileStream.write(buf, 0, buf.length());
			}
			fileStream.write("\n", 0, 1);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public synchronized void putt(char[] buffer){
		if(fileStream == null){
			return;
		}
		Calendar cal = Calendar.getInstance();
		// The prefix holds the ISO date, the time with milliseconds, and then the calling thread's
		// id in brackets.
		String prefix = String.format("%tF %tT.%tL [%d]: ", cal, cal, cal, Thread.currentThread().getId());
		
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			fileStream.write(prefix);
			fileStream.write(buffer, 0, buffer.length);
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public synchronized void putt(String st){
		if(fileStream == null){
			return;
		}
		if(st == null){
			st = "--null--";
		}
		Calendar cal = Calendar.getInstance();
		String prefix = String.format("%tF %tT.%tL [%d]: ", cal, cal, cal, Thread.currentThread().getId());
		
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			fileStream.write(prefix);
			// The text is written literally, so % signs need no escaping in this overload.
			fileStream.write(st, 0, st.length());
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	public synchronized void putt(String fmt, Object... args){
		if(fileStream == null){
			return;
		}
		Calendar cal = Calendar.getInstance();
		if(fmt == null){
			fmt = "--null--";
		}
		String prefix = String.format("%tF %tT.%tL [%d]: ", cal, cal, cal, Thread.currentThread().getId());
		
		try {
			if(getFileSize() > m_lFileLength){
				if(m_lFileLength != FILE_NO_LIMIT){
					reopen(true);
				}
			}
			// Formatting happens after rotation; a fmt that does not match args throws an
			// IllegalFormatException, which is not caught here.
			String progress = String.format(fmt, args);
			fileStream.write(prefix);
			fileStream.write(progress, 0, progress.length());
			fileStream.flush();
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
}
