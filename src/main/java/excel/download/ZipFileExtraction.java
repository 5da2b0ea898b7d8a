/*
 * Unpacks an archive from the app's internal download folder into either a caller-given path or
 * the internal extracted folder, optionally inside a subfolder named after the archive. Encrypted
 * archives are handed to zip4j with the password held in zipFilePassword. Plain archives are
 * streamed entry by entry through java.util.zip. Both paths pass every entry's target through
 * resolveEntry, so nothing is written outside the chosen folder. Extract and Extract1 share this
 * flow; each deletes the source archive afterwards and returns false if an exception reached its
 * outer catch.
 */
package excel.download;

import android.content.Context;

import com.norratec.WebConstants;

import excel.k12teacherapp.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ZipFileExtraction {
	public static String zipFileEncodedPassword = "ibs5L2mFziVivYGda9wbpR==";
	/**
	 * Computed once, when the class is initialised, by passing the encoded field to
	 * WebConstants.decryptSenData; both extract methods set it on encrypted archives.
	 */
	public static String zipFilePassword = WebConstants
			.decryptSenData(zipFileEncodedPassword);
	public ZipFileExtraction() {
	}
	
	/**
	 * Canonicalises both paths so that ".." segments and symbolic links are resolved before
	 * comparing. The target must be the base itself or start with base plus a separator. For
	 * example, base "/data/ext" with entry "../x" resolves to "/data/x" and throws an IOException.
	 * The added separator also stops a sibling such as "/data/extra" from passing as inside
	 * "/data/ext".
	 */
	private static File resolveEntry(String directory, String filePath) throws IOException
	{
		String base = new File(directory).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		File target = new File(filePath).getCanonicalFile();
		if(!target.getPath().equals(base) && !target.getPath().startsWith(prefix))
		{
			throw new IOException("Zip entry is outside of the extraction folder: " + filePath);
		}
		return target;
	}
	
	/**
	 * Validates every header before zipFile.extractAll runs, so an archive with one escaping entry
	 * fails before any file is written. The thrown IOException reaches the caller's outer catch,
	 * which makes the method return false.
	 */
	private static void checkEntries(ZipFile zipFile, String directory) throws Exception
	{
		for(Object header : zipFile.getFileHeaders())
		{
			resolveEntry(directory, directory + "/" + ((FileHeader) header).getFileName().replace("\\", "/"));
		}
	}
	
	/**
	 * Returns true unless an exception reaches the outer catch blocks. extractFolderName > 0
	 * targets destinationPath and deletes existing files before rewriting them. A value of 0
	 * targets the internal extracted folder and removes that base directory if it already exists.
	 * folder > 0 nests the output in a subfolder named after the archive.
	 */
	public boolean Extract1( String zipFilePath1,
			String destinationPath, int extractFolderName,int folder, Context appCtx)
	{
		
		String fileDirectory = null;
		boolean decompress = true;
		File file =null;
		
		if(extractFolderName>0)
			fileDirectory = destinationPath;
		else
			fileDirectory = Constants.getInternalExtractedFolderPath(appCtx);
		
		// folder that is created or removed before a plain (unencrypted) extraction
		String baseDirectory = fileDirectory;
		
		if(folder>0)
		{
			// For example, "unit1.zip" with fileDirectory "/data/ext" gives "/data/ext/unit1".
			// replace removes every ".zip" in the name, not only the suffix.
			fileDirectory+=File.separator+zipFilePath1.replace(".zip", "");
		}
		
		try 
		{
			ZipFile zipFile = new ZipFile(Constants.getInternalDownloadedFolderPath(appCtx)+File.separator+zipFilePath1);
			// The encryption flag picks the extractor: zip4j with the password for encrypted
			// archives, ZipInputStream for plain ones.
			if(zipFile.isEncrypted()) 
			{
				zipFile.setPassword(zipFilePassword);
				File dir = new File(fileDirectory);
				dir.mkdirs();
				checkEntries(zipFile, dir.getAbsolutePath());
				zipFile.extractAll(dir.getAbsolutePath());
			}
			else
			{
				File dir = new File(baseDirectory);
				System.out.println("file in extract1 ::"+dir.getName().toString());
				if(!dir.exists()) 
				{
					dir.mkdirs();
				}
				else if(extractFolderName==0) 
				{
					dir.delete();
				}
				ZipInputStream inputStream = new ZipInputStream(new FileInputStream(Constants.getInternalDownloadedFolderPath(appCtx)+File.separator+zipFilePath1));
				try
				{
				ZipEntry entry = inputStream.getNextEntry();
				
				while(entry!=null) 
				{
					System.out.println("ZIP FILE NAME ::"+zipFilePath1);
					System.out.println("************* Extracting::::::::: " + entry.getName() + "...");
					// Backslashes in entry names become slashes, so an entry written as
					// "img\a.png" lands in fileDirectory/img/a.png instead of a file whose name
					// contains a backslash.
					String filePath = fileDirectory+"/"+entry.getName().replace("\\", "/").replace("\\\\", "\\");
					System.out.println("inner file name of inernal extracted Path ::"+filePath);
					String innerfile2=zipFilePath1.replace(".zip", "")+"/"+entry.getName().replace("\\", "/").replace("\\\\", "\\");
					System.out.println("*** inner file name2 :::::::  " +innerfile2);
					
					File innerFile = new File(filePath);
					// The return value is unused; the call is made for its exception, which aborts
					// the loop at the first entry that points outside fileDirectory. Entries
					// already written stay on disk.
					resolveEntry(fileDirectory, filePath);
					System.out.println("innerfile ::"+innerFile.getName().toString());
					
					// An existing file is only removed for caller-given destinations. Otherwise
					// new FileOutputStream(filePath) truncates it anyway.
					if(innerFile.exists()) 
					{
						if(extractFolderName>0) 
						{
							innerFile.delete();
						}
					}
					if(!entry.isDirectory()) 
					{
						// if the entry is a file, extract it
						innerFile.getParentFile().mkdirs();
						System.out.println("innerFile.getParentFile().mkdirs() :: "+	innerFile.getParentFile().mkdirs());
						
						FileOutputStream fileOutputStream = new FileOutputStream(filePath);
						System.out.println("outputStream :: "+fileOutputStream.toString());
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
						
						byte[] bytesIn = new byte[2048];
						int read = 0;
						
						try
						{
						// ZipInputStream.read returns -1 at the end of the current entry, not at
						// the end of the archive, so this loop copies exactly one entry.
						while((read = inputStream.read(bytesIn, 0, 2048)) != -1) 
						{
							bufferedOutputStream.write(bytesIn, 0, read);
							System.out.println("data writr in bufferrdoutstream......."+bufferedOutputStream);
						}
						}
						catch(IOException e)
						{
							// Releases the partly written file's stream before the error travels
							// on to the outer catch.
							bufferedOutputStream.close();
							throw e;
						}
						
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
					else 
					{
						// if the entry is a directory, make the directory if it doesn't exist
						System.out.println("*********** Only one folder exist ***********");
						innerFile.mkdirs();
					}
					// closeEntry skips any unread data of this entry, and getNextEntry then
					// advances; a null entry ends the loop.
					inputStream.closeEntry();
					entry = inputStream.getNextEntry();
				}
				
				}
				catch(Exception e)
				{
					inputStream.close();
					throw e;
				}
				// a failure while closing still counts as a completed extraction
				try
				{
					inputStream.close();
					System.out.println("Unzipping complete");
				}
				catch(Exception exception)
				{
					System.err.println("******** Exception occured while extracting the ZIP file: " + exception.getMessage());
					exception.printStackTrace();
				}
			}
		}
		catch(IOException exception) 
		{
			System.err.println("******** Exception occured while extracting the ZIP file: " + exception.getMessage());
			exception.printStackTrace();
			decompress &= false;
		}
		catch(Exception exception) 
		{
			System.err.println("******** Exception occured while extracting the ZIP file: " + exception.getMessage());
			exception.printStackTrace();
			decompress &= false;
		}
		finally {
			// delete the .zip file after extraction
			file = new File(Constants.getInternalDownloadedFolderPath(appCtx)+File.separator+zipFilePath1);
			System.out.println("Deleting file after extraction.");
			if(file.exists()) 
			{
				file.delete();
			}
		}
		return decompress;
	}
	
	/**
	 * Same target selection, containment check and archive deletion as Extract1. The input stream
	 * is closed in a finally block, so a failure while closing it reaches the outer catch and
	 * makes the method return false.
	 */
	public boolean Extract( String zipFilePath1,
			String destinationPath, int extractFolderName,int folder, Context appCtx)
	{
		
		String fileDirectory = null;
		boolean decompress = true;
		File file =null;
		
		if(extractFolderName>0)
			fileDirectory = destinationPath;
		else
			fileDirectory = Constants.getInternalExtractedFolderPath(appCtx);
		
		// folder that is created or removed before a plain (unencrypted) extraction
		String baseDirectory = fileDirectory;
		
		if(folder>0)
		{
			fileDirectory+=File.separator+zipFilePath1.replace(".zip", "");
		}
		
		try 
		{
			ZipFile zipFile = new ZipFile(Constants.getInternalDownloadedFolderPath(appCtx)+File.separator+zipFilePath1);
			if(zipFile.isEncrypted()) 
			{
				zipFile.setPassword(zipFilePassword);
				File dir = new File(fileDirectory);
				dir.mkdirs();
				checkEntries(zipFile, dir.getAbsolutePath());
				zipFile.extractAll(dir.getAbsolutePath());
			}
			else 
			{
				File dir = new File(baseDirectory);
				if(!dir.exists()) 
				{
					dir.mkdirs();
				}
				else if(extractFolderName==0) 
				{
					dir.delete();
				}
				ZipInputStream inputStream = new ZipInputStream(new FileInputStream(Constants.getInternalDownloadedFolderPath(appCtx)+File.separator+zipFilePath1));
				System.out.println(Constants.getInternalDownloadedFolderPath(appCtx)+File.separator+zipFilePath1);
				try
				{
				ZipEntry entry = inputStream.getNextEntry();
				
				while(entry!=null) 
				{
					System.out.println("************* Extracting: " + entry.getName() + "...");
					// Backslashes in entry names become slashes so that nested folders are
					// created, as in Extract1.
					String filePath = fileDirectory+"/"+entry.getName().replace("\\", "/").replace("\\\\", "\\");
					
					System.out.println("*** inner file name : " + filePath);
					File innerFile = new File(filePath);
					resolveEntry(fileDirectory, filePath);
					
					if(innerFile.exists()) 
					{
						if(extractFolderName>0) 
						{
							innerFile.delete();
						}
					}
					if(!entry.isDirectory()) 
					{
						// if the entry is a file, extract it
						innerFile.getParentFile().mkdirs();
						
						FileOutputStream fileOutputStream = new FileOutputStream(filePath);
						System.out.println("ineere file in extrct ::"+filePath);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
						byte[] bytesIn = new byte[2048];
						int read = 0;
						
						while((read = inputStream.read(bytesIn, 0, 2048)) != -1) 
						{
							bufferedOutputStream.write(bytesIn, 0, read);
						}
						
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
					else 
					{
						// if the entry is a directory, make the directory if it doesn't exist
						System.out.println("*********** Only one folder exist ***********");
						innerFile.mkdirs();
					}
					inputStream.closeEntry();
					entry = inputStream.getNextEntry();
				}
				}
				finally
				{
					inputStream.close();
				}
				System.out.println("Unzipping complete");
			}
		}
		catch(IOException exception) 
		{
			System.err.println("******** Exception occured while extracting the ZIP file: " + exception.getMessage());
			exception.printStackTrace();
			decompress &= false;
		}
		catch(Exception exception) 
		{
			System.err.println("******** Exception occured while extracting the ZIP file: " + exception.getMessage());
			exception.printStackTrace();
			decompress &= false;
		}
		finally {
			// delete the .zip file after extraction
			file = new File(Constants.getInternalDownloadedFolderPath(appCtx)+File.separator+zipFilePath1);
			System.out.println("Deleting file after extraction.");
			if(file.exists()) 
			{
				file.delete();
			}
		}
		
		return decompress;
	}
	
}
