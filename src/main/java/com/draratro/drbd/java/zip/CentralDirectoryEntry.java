package com.draratro.drbd.java.zip;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One central directory record; its fields are in on-disk order and are read and written
 * little-endian.
 */
final class CentralDirectoryEntry
{
	/**
	 * "PK\1\2", the central directory record signature.
	 */
	public static final byte[] SIGNATURE = { 0x50, 0x4b, 0x01, 0x02 };
	
	public short versionMadeBy; 
	public short versionNeeded; 
	public short flags; 
	public short compressionMethod; 
	public short modificationTime; 
	public short modificationDate; 
	public int crc; 
	public int compressedSize; 
	public int uncompressedSize; 
	public short nameLength; 
	public short extraLength; 
	public short commentLength; 
	public short diskNumber; 
	public short internalAttributes; 
	public int externalAttributes; 
	public int localHeaderOffset;
	public String name;
	
	byte[] nameBytes;		// Zip file entry filename
	byte[] extraBytes;		// Zip file entry extra data (optional)
	byte[] commentBytes;	// Zip file entry comment (optional)

	public static CentralDirectoryEntry read(RandomAccessFile zip)
	{
		CentralDirectoryEntry entry = null; 
		
		try
		{
			// Scans forward from the current position, so any bytes before the next signature are
			// skipped.
			if (seekSignature(zip))
			{
				entry = new CentralDirectoryEntry();
				entry.versionMadeBy = LittleEndianFile.readShort(zip);
				entry.versionNeeded = LittleEndianFile.readShort(zip);
				entry.flags = LittleEndianFile.readShort(zip);
				entry.compressionMethod = LittleEndianFile.readShort(zip);
				entry.modificationTime = LittleEndianFile.readShort(zip);
				entry.modificationDate = LittleEndianFile.readShort(zip);
				entry.crc = LittleEndianFile.readInt(zip);
				entry.compressedSize = LittleEndianFile.readInt(zip);
				entry.uncompressedSize = LittleEndianFile.readInt(zip);
				entry.nameLength = LittleEndianFile.readShort(zip);
				entry.extraLength = LittleEndianFile.readShort(zip);
				entry.commentLength = LittleEndianFile.readShort(zip);
				entry.diskNumber = LittleEndianFile.readShort(zip);
				entry.internalAttributes = LittleEndianFile.readShort(zip);
				entry.externalAttributes = LittleEndianFile.readInt(zip);
				entry.localHeaderOffset = LittleEndianFile.readInt(zip);
				
				if (entry.nameLength > 0)
				{
					entry.nameBytes = new byte[entry.nameLength];
					zip.read(entry.nameBytes);
				}
				if (entry.extraLength > 0)
				{
					entry.extraBytes = new byte[entry.extraLength];
					zip.read(entry.extraBytes);
				}
				if (entry.commentLength > 0)
				{
					entry.commentBytes = new byte[entry.commentLength];
					zip.read(entry.commentBytes);
				}
				// name is decoded with the platform default charset; write emits nameBytes, so the
				// stored name bytes are kept as they were.
				entry.name = new String(entry.nameBytes);
			}
		}						
		catch (IOException e)
		{
			// A partly read entry is not returned.
			entry = null;
		}
		
		return entry;
	}	

    /**
     * Returns true with the file pointer just past the four signature bytes; end of file gives
     * false.
     */
    private static boolean seekSignature(RandomAccessFile zip)
    {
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
						status = true; 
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
	 * Writes at the current position: 46 fixed bytes, then the name, extra and comment. IO errors
	 * reach the caller.
	 */
	public final void write(RandomAccessFile zip) throws IOException
	{
		zip.write(SIGNATURE);							// "PK\1\2"
		LittleEndianFile.writeShort(versionMadeBy, zip);			// Version made by
		LittleEndianFile.writeShort(versionNeeded, zip);			// Version needed to extract (minimum)
		LittleEndianFile.writeShort(flags, zip);					// General purpose bit flag
		LittleEndianFile.writeShort(compressionMethod, zip);		// Compression method
		LittleEndianFile.writeShort(modificationTime, zip);		// File last modification time
		LittleEndianFile.writeShort(modificationDate, zip);		// File last modification date
		LittleEndianFile.writeInt(crc, zip);						// CRC-32
		LittleEndianFile.writeInt(compressedSize, zip);			// Compressed size
		LittleEndianFile.writeInt(uncompressedSize, zip);		// Uncompressed size
		LittleEndianFile.writeShort(nameLength, zip);				// File name length
		LittleEndianFile.writeShort(extraLength, zip);				// Extra field length
		LittleEndianFile.writeShort(commentLength, zip);			// File comment length
		LittleEndianFile.writeShort(diskNumber, zip);				// Disk number start
		LittleEndianFile.writeShort(internalAttributes, zip);		// Internal file attributes
		LittleEndianFile.writeInt(externalAttributes, zip);		// External file attributes
		LittleEndianFile.writeInt(localHeaderOffset, zip);		// Relative offset of local header

		// Nothing is written for a null array or a zero length.
		if (nameBytes != null && nameLength > 0)
			zip.write(nameBytes);
		if (extraBytes != null && extraLength > 0)
			zip.write(extraBytes);
		if (commentBytes != null && commentLength > 0)
			zip.write(commentBytes);
	}
}
