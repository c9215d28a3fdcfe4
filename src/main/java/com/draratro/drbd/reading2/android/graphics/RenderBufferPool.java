/*
 * Keeps a bounded set of RenderBuffer objects that threads take with checkOut and return with
 * checkIn, with all list access guarded by the list's own monitor. setCount rebuilds the pool with
 * fresh buffers, and checkIn destroys a returned buffer whenever the list already holds count
 * entries.
 */
package com.draratro.drbd.reading2.android.graphics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RenderBufferPool 
{
	private final List buffers;
	private int count;
	
	public RenderBufferPool()
	{
		count = 0;
		buffers = new ArrayList();
	}
	
	public void checkIn(RenderBuffer buffer)
	{
		if(buffer != null)
			synchronized(buffers)
			{
				// If setCount ran while this buffer was out, the list was refilled to count, so
				// this buffer is destroyed unless other buffers are still out.
				if(buffers.size() >= count) {
					buffer.destroy();
				} else {
					buffers.add(buffer);
					buffers.notifyAll();
				}
			}
	}
	
	public RenderBuffer checkOut(boolean waitForOne)
	{
		RenderBuffer buffer = null;
		
		synchronized(buffers)
		{
			// Poll in short intervals until a buffer is checked back in.
			while(buffers.isEmpty()) {
				// With waitForOne false or a pool size of zero it gives up at once and returns
				// null; an interrupt also yields null.
				if(waitForOne && (count > 0)) {					
					try {
						buffers.wait(20);
					} catch(InterruptedException ex) {
						return buffer;
					}
				} else {
					break;
				}
			}
			if(!buffers.isEmpty())
				buffer = (RenderBuffer)buffers.remove(0);
		}
		
		return buffer;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public void setCount(int newCount)
	{
		if(newCount != count)
			synchronized(buffers)
			{
				count = newCount;
				
				Iterator i = buffers.iterator();
				
				while(i.hasNext()) {
					((RenderBuffer)i.next()).destroy();
				}
				
				buffers.clear();
				
				for(int j = 0; j < newCount; j++) {
					buffers.add(new RenderBuffer());
				}
			}
	}
}
