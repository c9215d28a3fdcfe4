/*
 * Holds ZIP local file header fields; ZipAppender fills them and writes them little-endian just
 * before the entry's data.
 */
package com.draratro.drbd.java.zip;

final class LocalFileHeader
{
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
	public byte[] name;
	public byte[] extra;
}
