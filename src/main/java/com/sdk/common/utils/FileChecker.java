/*
 * Computes one combined SHA-1 fingerprint over a set of files kept in the "conffiles" area. The
 * inner FileList holds file names in a set that it can save to and load from a text file, one name
 * per line, and FileChecker owns one such list backed by filelist.txt. calcHash reloads that list,
 * can drop the names listed in exclude.txt, then walks the remaining names, hashes each file and
 * adds the digests together byte by byte. FileList keeps a single iterator, so getFirstString must
 * start each walk before getNextString is called.
 */
package com.sdk.common.utils;

import android.content.Context;

import com.torrovik.common.utils.FilesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FileChecker
{
	// class attributes -----------------------------------------------------------------------------------------------------------------------------

	public class FileList
	{
		/**
		 * Names are kept in a HashSet, so duplicates collapse and the walk order is the set's
		 * order, not insertion or file order.
		 */
		private Set<String> fileNamesSet = new HashSet<>();
		private String filesListFileName;
		/**
		 * Cursor shared by getFirstString and getNextString; it is null until getFirstString runs,
		 * and adding or removing names in the middle of a walk makes the set's fail-fast iterator
		 * throw on the next call.
		 */
		private Iterator iterator;

		FileList(String filesListFileName)
		{
			this.filesListFileName = filesListFileName;
		}

		public boolean isPresent(String fileName)
		{
			return fileNamesSet.contains(fileName);
		}

		public void addString(String str)
		{
			fileNamesSet.add(str);
		}

		public boolean empty()
		{
			return fileNamesSet.isEmpty();
		}

		/**
		 * Restarts the walk from the beginning; an empty set returns "" at once, which callers
		 * treat as the end.
		 */
		String getFirstString()
		{
			iterator = fileNamesSet.iterator();
			return getNextString();
		}

		/**
		 * The empty string marks the end of the walk, so a stored empty name would also end it
		 * early.
		 */
		String getNextString()
		{
			if (iterator.hasNext())
				return (String) iterator.next();
			else
				return "";
		}

		/**
		 * Writes each name followed by CRLF; returns false when no writer can be obtained or a
		 * write throws.
		 */
		public boolean save(Context context)
		{
			FileWriter writer = FilesUtils.getFileWriter(context, "conffiles", filesListFileName, false);
			if (writer == null)
				return false;
			try
			{
				for (String fileName : fileNamesSet)
				{
					writer.append(fileName);
					writer.append("\r\n");
				}
				writer.flush();
				writer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * The set is cleared first, so a missing file or a read error returns false and leaves the
		 * list empty or partly filled; readLine strips the CRLF that save writes.
		 */
		public boolean load(Context context)
		{
			fileNamesSet.clear();
			FileReader fileReader = FilesUtils.getFileReader(context, "conffiles", filesListFileName);
			if (fileReader == null)
				return false;
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			try
			{
				String str = bufferedReader.readLine();
				while (str != null)
				{
					fileNamesSet.add(str);
					str = bufferedReader.readLine();
				}
				bufferedReader.close();
				fileReader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Walks the other list with that list's own iterator and removes each of its names from
		 * this set, stopping at the first empty string.
		 */
		void removeStringsListedInAnotherList(FileList theOtherList)
		{
			String str = theOtherList.getFirstString();
			while ((str != null) && str.isEmpty() == false)
			{
				fileNamesSet.remove(str);
				str = theOtherList.getNextString();
			}
		}
	}  // class FileList

	private final static String filesListFileName = "filelist.txt";
	private final static String excludeFilesListFileName = "exclude.txt";

	// instance attributes --------------------------------------------------------------------------------------------------------------------------

	private FileList fileList;

	// class methods --------------------------------------------------------------------------------------------------------------------------------

	public static byte[] calcFileHash(Context context, String fileName, String algorithm)
	{
		// calculate file hash
		MessageDigest messageDigest;
		// Returns null when MessageDigest does not know the algorithm name or the file cannot be
		// located; otherwise it returns the digest of the file, read in 8 KiB chunks.
		try
		{
			messageDigest = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		}

		File file = FilesUtils.getFile(context, "conffiles", fileName);
		if (file != null)
		{
			try
			{
				InputStream inputStream = new FileInputStream(file);
				byte[] buffer = new byte[8 * 1024]; //read the bytes 8*1024 at a time
				int bytesCount = 0;
				// read returns -1 at end of stream, which ends the loop; a read of zero bytes is
				// skipped by the count check.
				while (bytesCount != -1)
				{
					bytesCount = inputStream.read(buffer);//read the bytes
					if (bytesCount > 0)
						messageDigest.update(buffer, 0, bytesCount);//Update the digest
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return messageDigest.digest();
		}
		return null;
	}

	// constructor ----------------------------------------------------------------------------------------------------------------------------------

	public FileChecker()
	{
		fileList = new FileList(filesListFileName);
	}

	// instance methods -----------------------------------------------------------------------------------------------------------------------------

	public FileList getFileList()
	{
		return fileList;
	}

	/**
	 * Must run before each walk: it reloads filelist.txt and, in exclude mode, removes the names
	 * read from exclude.txt. Load failures are ignored, leaving an empty or partial list.
	 */
	private void loadLists(Context context, boolean excludeMode)
	{
		// load main list of file names
		fileList.load(context);
		// load file list to exclude file names
		if (excludeMode)
		{
			FileList exclude = new FileList(excludeFilesListFileName);
			exclude.load(context);
			fileList.removeStringsListedInAnotherList(exclude);
		}
	}

	/**
	 * Each file's digest is added into resultHash one byte at a time, and byte overflow wraps; for
	 * example, 0x7F + 0x02 gives 0x81. Because the addition is order-independent, the set's walk
	 * order does not change the result, and files whose hash is null are skipped.
	 */
	public byte[] calcHash(Context context, boolean excludeMode)
	{
		byte[] resultHash = new byte[20]; // SHA-1 digest size

		// loop through all files and calculate their hashes
		// all hashes are summarized into resultHash
		loadLists(context, excludeMode);
		String fileName = fileList.getFirstString();
		while (fileName != null && fileName.length() > 0)
		{
			byte[] currentHash = calcFileHash(context, fileName, "SHA-1");
			if (currentHash != null)
				for (int index = 0; index < 20; index++)
					resultHash[index] += currentHash[index];
			fileName = fileList.getNextString();
		}

		return resultHash;
	}
}
