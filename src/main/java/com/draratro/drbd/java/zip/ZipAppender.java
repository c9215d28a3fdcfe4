package com.draratro.drbd.java.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;

/**
 * A class that can append entry and content to an existing ZIP file in the file system.
 * The entry is stored uncompressed. Pros: can avoid decompressing existing entries (fast and memory saving).
 * An existing entry with the same name is removed first.
 */
public final class ZipAppender
{		
	
	
	/**
	 * Appends an entry to a ZIP archive.
	 * 
	 * @param zipPathAndFile ZIP archive file.
	 * @param entryFile Entry file in ZIP entry.
	 * @param data Binary data of the entry file.
	 * @return true if the entry was written.
	 */	
	public static boolean append(String zipPathAndFile, String entryFile, byte[] data)
	{
		// Every failure returns false, because IO exceptions are swallowed; by then the file may
		// already have been rewritten in part.
		boolean status = false;		
		
		// Build file object and make sure its writable. Will fail if file doesn't exists or write access denied.
		File zipFileObj = new File(zipPathAndFile);
		// A missing file fails both checks, so nothing is created.
		if (!zipFileObj.canRead() || !zipFileObj.canWrite())
			return false;
		
		RandomAccessFile zip = null;
		
		try
		{
			zip = new RandomAccessFile(zipFileObj, "rw");
			long fileSize = zipFileObj.length();
						
			// Find the central directory data structure at the end of the file.
			int maxEmbeddedComment = 65000;	// size of the area at the end of the file searched for the end of central directory
			// The search starts at most 65000 bytes before the end; smaller files are searched
			// from offset 0, and the first signature found wins.
			if (fileSize > maxEmbeddedComment)
				zip.seek(fileSize - maxEmbeddedComment);
			// Null when no end record is found; then nothing is written and false is returned.
			EndOfCentralDirectory endCentralDir = EndOfCentralDirectory.read(zip);
			
			if (endCentralDir != null)
			{
				// Read current central directory entries
				List<CentralDirectoryEntry> entries = new ArrayList<CentralDirectoryEntry>(endCentralDir.entriesOnDisk);
				zip.seek(endCentralDir.centralDirOffset);
				// Reading stops at the first record that can't be read, so entries may hold fewer
				// than entriesOnDisk.
				for (int i = 0; i < endCentralDir.entriesOnDisk; i++)
				{
					CentralDirectoryEntry entry = CentralDirectoryEntry.read(zip);
					if (entry != null)
						entries.add(entry);
					else
						break;
				}
				
				// ------------------------------------------------------------------------------------------------------------------------------------------------
				// findEntryInCentralDir (inline) -- check if entry exists and remove by basically removing entries in central dir and moving data (move file data in zip up)
				// ------------------------------------------------------------------------------------------------------------------------------------------------
				
				// Find entry and its index in central directory
				int index = -1;
				CentralDirectoryEntry centralEntry = null;
				for (int i = 0; i < entries.size(); i++)
				{
					CentralDirectoryEntry entry = entries.get(i);
					// Exact, case-sensitive match against the name decoded with the platform
					// charset.
					if ((entry.name != null) && (entry.name.equals(entryFile)))
					{
						centralEntry = entry;
						index = i;
						break;
					}
				}
				
				// If entry already exists, remove it
				if (centralEntry != null && index >= 0)
				{
					// Distance to the next local header, or to the central directory when the entry is the last one
					int shiftSize = endCentralDir.centralDirOffset - centralEntry.localHeaderOffset;
					// Example: local headers at 0 and 120; removing the first gives a shiftSize of
					// 120.
					if ((index < (entries.size() - 1)))
					{
						// local directory entry is assumed consecutive starting from first entry, and one-by-one without offset.   
						shiftSize = entries.get(index + 1).localHeaderOffset - centralEntry.localHeaderOffset;
					}
				
					// Adjust offset of all entries beyond the removed entry.
					// Consolidate zip file by shifting the offset of every entry beyond the removed entry by offset.
					for (int i = index + 1; i < entries.size(); i++)
					{
						CentralDirectoryEntry next = entries.get(i); 
						next.localHeaderOffset -= shiftSize;
					}
					
					// Update zip file catalog data: 
					endCentralDir.entriesOnDisk--;
					endCentralDir.totalEntries--;
					// 46 is the fixed size of a central directory record before its name, extra
					// and comment fields.
					endCentralDir.centralDirSize -= (46 + centralEntry.extraLength + centralEntry.nameLength + centralEntry.commentLength); 
					endCentralDir.centralDirOffset -= shiftSize;
					
					// Remove the entry from the central directory.
					entries.remove(index);
					
					
					// Move the rest of the file down by shiftSize bytes
					int targetPos = centralEntry.localHeaderOffset;
					// Copying proceeds from low to high offsets, so each source block lies past
					// its target and is read before it is overwritten.
					byte[] buffer = new byte[32768];
					int bytesRead;
					do
					{
						zip.seek(targetPos + shiftSize);
						bytesRead = zip.read(buffer);
						if (bytesRead >= 0)
						{
							zip.seek(targetPos);
							zip.write(buffer, 0, bytesRead);
							targetPos += bytesRead;
						}
					}
					while (bytesRead >= 0);
					
					// Truncate the file at the last written position.
					zip.setLength(zip.length() - shiftSize);
				}
				
				// ------------------------------------------------------------------------------------------------------------------------------------------------
				// End check and remove of entry
				// ------------------------------------------------------------------------------------------------------------------------------------------------
				
	
				// ------------------------------------------------------------------------------------------------------------------------------------------------
				// Now we have an adjusted central directory after having removed duplicated entry
				// ------------------------------------------------------------------------------------------------------------------------------------------------
				
				
				// Create a new local file header for the file.
				short mdate;
				short mtime;
				Calendar cal = Calendar.getInstance();
				// DOS date: years since 1980 in bits 9-15, month 1-12 in bits 5-8 (Calendar months
				// start at 0, hence +1), day in bits 0-4; a year offset of 10 gives 10 << 9 =
				// 5120.
				mdate = (short) ( (((cal.get(Calendar.YEAR) - 1980) << 9) | ((cal.get(Calendar.MONTH)+1) << 5) | (cal.get(Calendar.DATE)) ));
				// DOS time keeps seconds in 2-second units, so 59 is stored as 29.
				mtime = (short) ( (((cal.get(Calendar.HOUR_OF_DAY)) << 11) | ((cal.get(Calendar.MINUTE)) << 5) | (cal.get(Calendar.SECOND) >> 1)));
				
				// CRC checksum of uncompressed binary
				CRC32 crc = new CRC32();
				crc.update(data);  // Update the CRC-32 checksum with the specified array of bytes
				// The cast keeps the low 32 bits, which is what the 4-byte CRC field holds.
				int crcValue32 = (int) crc.getValue(); // Returns current checksum value

				// Build the local file header
				LocalFileHeader localFileHeader = new LocalFileHeader();
				localFileHeader.versionNeeded = (20);			// Version needed: 2.0
				localFileHeader.flags = (0);					// General Purpose Flag
				localFileHeader.compressionMethod = (0);		// Compression Method: STORED
				localFileHeader.modificationTime = mtime;		// Modification time
				localFileHeader.modificationDate = mdate;		// Modification date
				localFileHeader.crc = crcValue32;				// CRC-32 of the data
				localFileHeader.compressedSize = data.length;	// Compressed size
				localFileHeader.uncompressedSize = data.length;	// Uncompressed size
				localFileHeader.name = entryFile.getBytes(Charset.forName("UTF-8"));
				localFileHeader.nameLength = (short) localFileHeader.name.length;
				localFileHeader.extraLength = (0);
				localFileHeader.extra = null;
				// 30 is the fixed size of a local header before name and extra; it is used below
				// to move centralDirOffset forward.
				int localHeaderSize = (30 + localFileHeader.nameLength + localFileHeader.extraLength);
				
				// Write the local file header.
				zip.seek(endCentralDir.centralDirOffset);
				// Local file header signature "PK\3\4".
				LittleEndianFile.writeInt(0x04034b50, zip);
				LittleEndianFile.writeShort(localFileHeader.versionNeeded, zip);
				LittleEndianFile.writeShort(localFileHeader.flags, zip);
				LittleEndianFile.writeShort(localFileHeader.compressionMethod, zip);
				LittleEndianFile.writeShort(localFileHeader.modificationTime, zip);
				LittleEndianFile.writeShort(localFileHeader.modificationDate, zip);
				LittleEndianFile.writeInt(localFileHeader.crc, zip);
				LittleEndianFile.writeInt(localFileHeader.compressedSize, zip);
				LittleEndianFile.writeInt(localFileHeader.uncompressedSize, zip);
				LittleEndianFile.writeShort(localFileHeader.nameLength, zip);
				LittleEndianFile.writeShort(localFileHeader.extraLength, zip);
				if (localFileHeader.name != null && localFileHeader.nameLength > 0)
					zip.write(localFileHeader.name);
				if (localFileHeader.extra != null && localFileHeader.extraLength > 0)
					zip.write(localFileHeader.extra);
				
				// Write the entry data.
				zip.write(data);
				
				// Update the catalog data in ZIP file.
				for (CentralDirectoryEntry dirEntry : entries)
					dirEntry.write(zip);
				
				// Write the new central directory entry.
				CentralDirectoryEntry newEntry = new CentralDirectoryEntry();
				newEntry.versionMadeBy = (20);					// Version made by
				newEntry.versionNeeded = (20);					// Version needed to extract (minimum)  -- default Version: 2.0
				newEntry.flags = (0);							// General purpose bit flag
				newEntry.compressionMethod = (0);				// Compression method
				newEntry.modificationDate = mdate;				// File last modification date
				newEntry.modificationTime = mtime;				// File last modification time
				newEntry.crc = (crcValue32);					// CRC-32
				newEntry.compressedSize = (data.length);		// Compressed size
				newEntry.uncompressedSize = (data.length);		// Uncompressed size
				newEntry.extraLength = (0);						// Extra field length
				newEntry.commentLength = (0);					// File comment length
				newEntry.diskNumber = (0);						// Disk number start
				newEntry.internalAttributes = (0);				// Internal file attributes
				newEntry.externalAttributes = (32);				// External file attributes (dos attribute: 32 => Archive bit set)
				// centralDirOffset is still the old value here, which is where the new local
				// header was written.
				newEntry.localHeaderOffset = (endCentralDir.centralDirOffset); // Relative offset of local header, which is the current central directory offset
				newEntry.nameBytes = entryFile.getBytes(Charset.forName("UTF-8"));
				newEntry.nameLength = (short) newEntry.nameBytes.length;
				newEntry.extraBytes = null;
				newEntry.commentBytes = null;
				int centralEntrySize = 46 + newEntry.extraLength + newEntry.nameLength + newEntry.commentLength ; 
				newEntry.write(zip);
				
				// Update the central directory location. entriesOnDisk: Last central entry is the new one.
				endCentralDir.totalEntries++; // the total number of entries in all the central directories on all disks of this archive
				endCentralDir.entriesOnDisk++; // Number of central directory entries on this disk
				// Add the file
				endCentralDir.centralDirOffset += data.length + localHeaderSize;
				endCentralDir.centralDirSize += centralEntrySize; 
				endCentralDir.write(zip);
				
				// Done!
				status = true;
	
				// ------------------------------------------------------------
				// Catalog is complete and saved. Entry has been added.
				// ------------------------------------------------------------			
			} // if (endCentralDir != null)
		}
		catch (FileNotFoundException e)
		{}
		catch (IOException e)
		{}
		finally
		{
			// Always close zip file
			if (zip != null)
			{
				// Errors on close are ignored; status has already been decided.
				try { zip.close(); } catch (Exception ignore) {} 
			}
		}
		
		return status;
	}
}
