package com.draratro.drbd.mobile.reader.librarycode.util;

import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** LibraryCode: ExclusiveSet
 *
 *  Set of ids in which adding an id waits until that id is no longer present
 *
 */

public class ExclusiveSet {
	
	private static final String logTag = ExclusiveSet.class.getSimpleName();
	
	/**
	 * One shared instance, so every caller of getInstance waits on the same lock, condition and
	 * set of ids.
	 */
	private static final ExclusiveSet INSTANCE = new ExclusiveSet();
	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	
	private Set ids = new HashSet();
	
	public static ExclusiveSet getInstance() {
		return INSTANCE;
	}
	
	/** add: add the id to this set
	 *   waits for an id not to be present before adding it.
	 * @param label - used to print a label at the start of each log line
	 * @param id - the id to add
	 */
	public void add(String label, String id)
	{
		// A null or empty id is never added, and the method returns without taking the lock.
		if(TextUtils.isEmpty(id))
		{
			return;
		}
		lock.lock();
		try
		{
			// This is a loop rather than a single check because signalAll wakes every waiter.
			// Another thread may add the same id again before this one gets the lock back.
			while(ids.contains(id))
			{
				LogAdapter.verbose(logTag, "["+label+"] add: waiting for removal of id: " + id);
				// await releases the lock while waiting, so remove can take it and signal.
				condition.await();
			}
			if(ids.contains(id))
			{
				LogAdapter.verbose(logTag, "["+label+"] add: set already contains id: " + id);
			}
			LogAdapter.verbose(logTag, "["+label+"] add: adding id: " + id);
			ids.add(id);
		}
		catch (InterruptedException e)
		{
			LogAdapter.errorWithException(logTag, "["+label+"] add: InterruptedException", e);
			// await holds the lock again when it throws, so the wait goes on until the id can be added.
			while(ids.contains(id))
			{
				condition.awaitUninterruptibly();
			}
			LogAdapter.verbose(logTag, "["+label+"] add: adding id: " + id);
			ids.add(id);
			Thread.currentThread().interrupt();
		}
		finally
		{
			lock.unlock();
		}
	}

	/** remove: remove a tag from the set
	 * signals all waiting threads
	 *
	 * @param label - used to print a label at the start of each log line
	 * @param id - the id to remove
	 */
	public void remove(String label, String id)
	{
		// The single id is wrapped so that logging and signalling follow one path. A null id is
		// then skipped as empty.
		String[] ids = {id} ;
		remove (label, ids);
	}
	
	/** remove: remove tags from the set
	 * signals all waiting threads
	 *
	 * @param label - used to print a label at the start of each log line
	 * @param idList - the ids to remove
	 */
	public void remove(String label, String[] idList)
	{
		if(idList == null || idList.length <= 0)
		{
			return;
		}
		lock.lock();
		try
		{
			for(String id : idList)
			{
				if(TextUtils.isEmpty(id))
				{
					continue;
				}
				if(ExclusiveSet.this.ids.contains(id))
				{
					ExclusiveSet.this.ids.remove(id);
					LogAdapter.verbose(logTag, "["+label+"] remove: removed id: " + id + "; " + ids.size() + " ids remaining");
				}
				else
				{
					LogAdapter.verbose(logTag, "["+label+"] remove: set does not contain id: " + id + "; " +ids.size() + " ids remaining");
				}
			}
			// This signals once after the whole list, even when nothing was removed. Each waiter
			// checks its own id again.
			condition.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}
}
