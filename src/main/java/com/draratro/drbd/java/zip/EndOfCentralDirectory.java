package com.draratro.drbd.java.zip;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * End of central directory record; ZipAppender adjusts its counts and offsets and writes it back.
 */
final class EndOfCentralDirectory
{
	/**
	 * "PK\5\6", the end of central directory signature.
	 */
	public static final byte[] SIGNATURE = { 0x50, 0x4b, 0x05, 0x06 };
	
	public short diskNumber;
	public short startDisk;
	public short entriesOnDisk;
	public short totalEntries;
	public int centralDirSize;
	public int centralDirOffset;
	public short commentLength;
	public byte[] comment;

	/**
	 * Private, so instances come only from read.
	 */
	private EndOfCentralDirectory()
	{
		super();
	}

	   /**
	    * Read zip file catalog.
	    * @param zip Zip file object.
	    * @return Zip file catalog object, a null object if failed.
	    */
		public static EndOfCentralDirectory read(RandomAccessFile zip)
		{
			EndOfCentralDirectory endOfCentdir = null; 
			
			try
			{
				// Finds the first signature at or after the current position, so the caller seeks
				// near the end first.
				if (seekSignature(zip))
				{
					endOfCentdir = new EndOfCentralDirectory();
					endOfCentdir.diskNumber = LittleEndianFile.readShort(zip);
					endOfCentdir.startDisk = LittleEndianFile.readShort(zip);
					endOfCentdir.entriesOnDisk = LittleEndianFile.readShort(zip);
					endOfCentdir.totalEntries = LittleEndianFile.readShort(zip);
					endOfCentdir.centralDirSize = LittleEndianFile.readInt(zip);
					endOfCentdir.centralDirOffset = LittleEndianFile.readInt(zip);
					endOfCentdir.commentLength = LittleEndianFile.readShort(zip);
					// The comment bytes are kept so that write puts the archive comment back
					// unchanged.
					if (endOfCentdir.commentLength > 0)
					{
						endOfCentdir.comment = new byte[endOfCentdir.commentLength];
						zip.read(endOfCentdir.comment);
					}
				}
			}						
			catch (IOException e)
			{
				// A partly read structure is not returned.
				endOfCentdir = null;
			}
			
			return endOfCentdir;
		}
	    
	    /**
	     *  Find the signature of the end of central directory structure. The file pointer is left
	     *     just after the signature when it is found.
	     *  @param zip  ZIP file object.
	     *  @return  true if the signature was found.
	     */
	    private static boolean seekSignature(RandomAccessFile zip)
	    {
	    	// On success the file pointer is left just past the signature, where read continues.
	    	boolean status = false;
	    	int previous = 0;
			try
			{
		    	int currentByte;
		    	do
		    	{
					currentByte = zip.readByte();
					if (currentByte == SIGNATURE[previous])
					{
						if (++previous == 4)
						{
							status = true; // Structure found.
							break;
						}
					}
					else
					{
						previous = (currentByte == SIGNATURE[0]) ? 1 : 0;
					}
		    	}
		    	while (true);				
			}
			catch (IOException e) {}
			
			return status;
	    }
		
		/**
		 * Write end central directory into ZIP file
		 * @param zip Zip file object.
		 */
		public final void write(RandomAccessFile zip) throws IOException
		{							
			// An error reaches the caller, which then reports the archive as not updated.
			zip.write(SIGNATURE);					// "PK\5\6"
			LittleEndianFile.writeShort(diskNumber, zip);			// Number of this disk (which contains end of central directory)
			LittleEndianFile.writeShort(startDisk, zip);			// Disk number (i.e on which disk this central directory starts on - which contains start of central directory)
			LittleEndianFile.writeShort(entriesOnDisk, zip);		// Number of central directory entries on this disk
			LittleEndianFile.writeShort(totalEntries, zip);		// Total number of central directory entries 
			LittleEndianFile.writeInt(centralDirSize, zip);		// Size of the central directory
			LittleEndianFile.writeInt(centralDirOffset, zip);	// Offset start of central directory relative to start of archive (disk)
			LittleEndianFile.writeShort(commentLength, zip);		// Zip File (or) Archive comment length
			if (comment != null && commentLength > 0)
				zip.write(comment);
		}
}
