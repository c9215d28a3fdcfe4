/*
 * Contract for a file-backed stream: it repeats the Istream operations and adds string getters for
 * the path, file name, extension and MIME type. file_stream implements every method by passing its
 * native handle to a matching native call.
 */
package org.zennevex.core.utility;

import org.zennevex.base.BytePointer;
import org.zennevex.base.INativeObject;
import org.zennevex.core.io.Istream;
import org.zennevex.core.io.position;

public interface Ifile_stream extends INativeObject, Istream
{
    @Override
    long capabilities();
    
    String extension();
    
    String filename();
    
    @Override
    boolean good();
    
    @Override
    long length();
    
    String mimetype();
    
    String path();
    
    @Override
    long read(long i, BytePointer b);
    
    @Override
    void release();

    @Override
    void releaseAll();
    
    @Override
    long seek(long i, position origin);
    
    @Override
    long write(long i, BytePointer b);
}
