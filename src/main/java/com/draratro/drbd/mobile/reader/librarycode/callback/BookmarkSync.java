package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.Ssx.Xml;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Handles the response of a bookmark request: pulling the markups of a book,
 * or storing the id and etag returned for a pushed bookmark.
 */
public final class BookmarkSync 
{	
	Annotation bookmark = null;
	AnnotationDbOperation dbOperation = null;
	ProxyResponse feed = null;
	Book book = null;
	
	/**
	 * 
	 * @param f response of the request, null if the request did not complete.
	 * @param t request type: 0 pulls the markups, 1 and 2 update the bookmark from the returned entry
	 * @param o database operation object
	 * @param a annotation object
	 * @param b book object
	 * @param s activation service object, used to report the error when f is null
	 */
	public BookmarkSync(ProxyResponse f, int t, AnnotationDbOperation o, Annotation a, Book b, ActivationService s)
	{
		dbOperation = o;
		bookmark = a;
		feed = f;
		book = b;
		
		// Without a response nothing is parsed and the book is not saved. The service's last error
		// is reported only when s is given.
		if (f == null)
		{
			/* No response; report the error of the service instead. */
			if (null != s)
			{
				ErrorActionHandler act = new ErrorActionHandler();
				act.reportAction(s.getErrorCount(), s.getLastStatus(), s.getErrorType(), s.getStoreId());
			}
			return;
		}

		// A value of t other than 0, 1 or 2 skips parsing, but the book is still saved below.
		switch (t) // the cases all jump to the end of the method
		{
			case 0:
				processPull(f);
				break;
		
			// Cases 1 and 2 do the same work: they copy the id and etag of the returned entry onto
			// the bookmark and mark it as no longer to be posted. A parse failure leaves the
			// bookmark unchanged.
			case 1:
				if (null != bookmark)
				{
					try
					{
						Ssx ssxParser = SsxFactory.createSsx();
						Ssx.Xml rootNode = ssxParser.parse(f.content, 0, f.retryCount, ""); //$NON-NLS-1$
						rootNode = rootNode.getNode("entry"); //$NON-NLS-1$
						if (null != rootNode)
						{
							bookmark.setBookmark_id(rootNode.get("id")); //$NON-NLS-1$
							bookmark.setBookmark_etag(rootNode.get("cat:etag")); //$NON-NLS-1$ 
							bookmark.setTo_be_posted("false"); //$NON-NLS-1$
							b.updateMarkup(bookmark, false);
						}	
					} 
					catch (Exception ex)
					{
						// If we can't get the info, it's too late to do anything. We'll still update the Annotation during the pull
					}
				} 
				break;
			
			case 2:
				if (null != bookmark)
				{  
					try
					{
						Ssx ssxParser = SsxFactory.createSsx();
						Ssx.Xml rootNode = ssxParser.parse(f.content, 0, f.retryCount, ""); //$NON-NLS-1$

						rootNode = rootNode.getNode("entry"); //$NON-NLS-1$
						if (null != rootNode)
						{
							bookmark.setBookmark_id(rootNode.get("id")); //$NON-NLS-1$
							bookmark.setBookmark_etag(rootNode.get("cat:etag")); //$NON-NLS-1$
							bookmark.setTo_be_posted("false"); //$NON-NLS-1$
							b.updateMarkup(bookmark, false);
						} 
					} 
					catch (Exception ex)
					{
						// If we can't get the info, it's too late to do anything. We'll still update the Annotation during the pull
					}
				}
				break;
		}
		
		// Save the book
		BookDbOperation.getInstance().update(b, false);
	}
	
	
	
	/**
	 * Reads an OpenSearch value, trying the lowercase name when the first one is missing.
	 * 
	 * @param feedNode node holding the values
	 * @param name1 name of the value
	 * @param name2 backup name of the value
	 * @return the value, 0 if missing or not readable
	 */
	private static int getOpenSearchInt(Ssx.Xml feedNode, String name1, String name2)
	{
		// A missing node, a missing value and an unreadable value all give 0. The caller takes 0
		// total results as the last page.
		int o = 0;
		try
		{
			Ssx.Xml node = feedNode.getNode(name1);
			if (null == node)
			{
				node = feedNode.getNode(name2);
			}
			if (null != node)
			{
				o = node.getInt();
			}
		} 
		catch (Exception e) 
		{
			LogAdapter.errorWithException("HandleBookmarks", "getOpenSearchValue: " + name1 + ": caught Exception", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		return o;
	}
	
	/**
	 * Linear scan that returns the first annotation whose bookmark id equals bId, or null when
	 * none does.
	 */
	@SuppressWarnings("nls")
	private static Annotation findAnnotation(ArrayList<Annotation> allAnnotations, String bId)
	{
		for (int i=0; i<allAnnotations.size(); i++) 
		{
			Annotation a = (Annotation)allAnnotations.get(i);
			if (a.getBookmark_id().equals(bId))
			{
				return a;
			}
		}
			
		return null;
	}
	
	/**
	 * Applies one page of the markups feed to the book. It deletes local annotations whose ids are
	 * absent from cat:idList, then updates or adds one annotation per entry. Last, it either
	 * requests the next page or stores the feed's updated time as the sync time.
	 */
	private void processPull(ProxyResponse f)
	{
		// Without a db operation or a response this returns at once, and the reading activity is
		// not notified.
		if (dbOperation == null || f == null)
		{
			return;
		}
		
		Ssx ssxParser = SsxFactory.createSsx();
		try
		{
			Ssx.Xml response = ssxParser.parse(f.content, 0, f.retryCount, ""); //$NON-NLS-1$
			
			// Dump the response obtained from the request
			LogAdapter.verbose("HandleBookmarks", "markups feed: " + new String(f.content)); //$NON-NLS-1$ //$NON-NLS-2$
			
			// First, get the updated timestamp
			String updated = response.get("updated"); //$NON-NLS-1$
			
			// Then, pick off the list of Bookmark IDs we received. We'll use this to decide if any existing Annotations
			// need to be deleted because their Bookmark IDs no longer exist on the server
			List<String> idList = new ArrayList<String>();
			// Without cat:idList the list stays empty, so every existing annotation is deleted
			// below. Ids are split on commas without trimming, so they must match the stored ids
			// exactly.
			Ssx.Xml ids = response.getNode("cat:idList"); //$NON-NLS-1$
			if (ids != null)
			{
				String vals = ids.get();
				String[] valArray = vals.split(","); //$NON-NLS-1$
				
				idList = Arrays.asList(valArray);
				
				LogAdapter.verbose("HandleBookmarks", "idList: " + idList.size() + " ids: " + idList); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			
			// Get opensearch values -- used to decide whether another page has to be pulled
			int items_per_page = getOpenSearchInt(response, "openSearch:itemsPerPage", "opensearch:itemsPerPage"); //$NON-NLS-1$ //$NON-NLS-2$
			int total_results = getOpenSearchInt(response, "openSearch:totalResults", "opensearch:totalResults"); //$NON-NLS-1$ //$NON-NLS-2$
			int start_index = getOpenSearchInt(response, "openSearch:startIndex", "opensearch:startIndex"); //$NON-NLS-1$ //$NON-NLS-2$
			LogAdapter.verbose("HandleBookmarks", "processPull: items_per_page: " + items_per_page + ", total_results: " + total_results + ", start_index: " + start_index); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			
			// Get all existing annotations. At this point, we'll start checking existing Annotations against the Bookmark IDs
			// we received in the pull
			ArrayList<Annotation> allAnnotations = book.getAllMarkupVector(false);
			if (null == allAnnotations)
			{
				allAnnotations = new ArrayList<Annotation>();
			}
			
			if (LogAdapter.loggingEnabled)
			{
				LogAdapter.verbose("HandleBookmarks", "processPull: " + allAnnotations.size() + " existing annotations"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				for (Annotation anno : allAnnotations)
				{
					LogAdapter.verbose("HandleBookmarks", "processPull: " + anno.getBookmark_id() + ", type: " + anno.getAnno_type() + ", page: " + anno.getIntrinsicPage() + " (" + new String(anno.getStartPos()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				}
			}
			int index = 0;
			while (index < allAnnotations.size())
			{
				// For each existing annotation, check to see if the bookmark exists in the ID list from the last pull.
				// If the bookmark does not exist in the list, delete it (without a Push!) and remove it from the list.
				// If it does exist, leave it and increment the index.
				Annotation annotation = allAnnotations.get(index);
    			String id = annotation.getBookmark_id();
    			if (!idList.contains(id))
    			{
    				LogAdapter.verbose("HandleBookmarks", "processPull: deleting annotation " + id); //$NON-NLS-1$ //$NON-NLS-2$
    				AnnotationDbOperation.getInstance().delete(annotation, false, book);
    				// The index is not advanced after a removal, because the following elements
    				// shift down into it.
    				allAnnotations.remove(index);
    			} 
    			else
    			{
    				index++;
    			}
			}
			
			// Iterate over all incoming Entries via their Nodes
            Ssx.Xml entryNode = response.getNode("entry"); //$NON-NLS-1$
            Ssx.Xml oldEntryNode = null;
            // percent lives outside the loop. A new entry whose percent is missing or unreadable
            // reuses the previous entry's value, or 0 for the first.
            int percent = 0;
            
            // The check against oldEntryNode stops the scan if nextSameName hands back the same
            // node. The continue statements below advance first, so they skip only that entry.
            while (entryNode != null && oldEntryNode != entryNode)
            {
            	oldEntryNode = entryNode;
            	String type = entryNode.get("usr:markupType"); //$NON-NLS-1$
            	String bId = entryNode.get("id"); //$NON-NLS-1$
            	
            	// Check to see if a Bookmark with this ID already exists in the list. If it does, update the fields in it
            	Annotation a = findAnnotation(allAnnotations, bId);
            	if (a != null)
            	{
                	a.setUpdated_time(BookmarkSyncHandler.parseTimestamp(entryNode.get("updated"))); //$NON-NLS-1$
                	a.setSync_status("true"); //$NON-NLS-1$
                	a.setBookmark_comment(entryNode.get("usr:comment")); //$NON-NLS-1$
                	a.setBookmark_title(entryNode.get("title")); //$NON-NLS-1$
                	// Any type other than bookmark is stored as type 2.
                	a.setAnno_type(type.equals("bookmark") ? 1 : 2); //$NON-NLS-1$
                	LogAdapter.verbose("HandleBookmarks", "processPull: updating annotation " + bId); //$NON-NLS-1$ //$NON-NLS-2$
                	
                	// Update the record
                	book.updateMarkup(a, false);
            	}
            	else
            	{
            		String position = entryNode.get("usr:position@start"); //$NON-NLS-1$
            		if (position == null)
            		{
            			// Skip this entry and move on to the next one
            			entryNode = entryNode.nextSameName();
            			continue;
            		}
            		
            		try
            		{
            			String percentStr = entryNode.get("usr:position@percent"); //$NON-NLS-1$
            			if (null != percentStr)
            			{
            				percent = Integer.valueOf(percentStr);
            			}
            		} 
            		catch (Exception e)
            		{
            			// Keep the previous percent value
            		}
            		
            		// Bookmarks need only a start position. Other markups need both ends, or the
            		// entry is skipped.
            		if (type.equals("bookmark")) //$NON-NLS-1$
            		{
            			a = new Annotation(getBytesFromPosString(position), percent, 1, book.getStorage_path());
            			
            			// The end position is optional for bookmarks
            			position = entryNode.get("usr:position@end"); //$NON-NLS-1$
            			if (position != null)
            			{
            				a.setEnd_pos(getBytesFromPosString(position));
            			}
            		}
            		else
            		{
            			String endPosition = entryNode.get("usr:position@end"); //$NON-NLS-1$
                		if (endPosition == null)
                		{
                			// Skip this entry and move on to the next one
                			entryNode = entryNode.nextSameName();
                			continue;
                		}
                		
            			a = new Annotation(getBytesFromPosString(position), getBytesFromPosString(endPosition), percent, 2, book.getStorage_path());
            		}
            		
            		String svcCreateDate = entryNode.get("usr:svcCreateDate"); //$NON-NLS-1$
            		a.setCreated_time(BookmarkSyncHandler.parseTimestamp(svcCreateDate));
            			
            		a.setUpdated_time(BookmarkSyncHandler.parseTimestamp(entryNode.get("updated"))); //$NON-NLS-1$
        			a.setSync_status("true"); //$NON-NLS-1$
        			a.setBookmark_comment(entryNode.get("usr:comment")); //$NON-NLS-1$
        			a.setBookmark_title(entryNode.get("title")); //$NON-NLS-1$
        			a.setBookmark_id(entryNode.get("id")); //$NON-NLS-1$
        			a.setBookmark_etag(entryNode.get("cat:etag")); //$NON-NLS-1$
            		
            		LogAdapter.verbose("HandleBookmarks", "processPull: adding annotation " + bId); //$NON-NLS-1$ //$NON-NLS-2$
        			book.addMarkup(a, false);
            	}
            	
            	entryNode = entryNode.nextSameName();
            }
            
            // Check to see if there are more pages
            start_index += items_per_page;
            // start_index now points past this page. For example, with itemsPerPage 20, startIndex
            // 1 and totalResults 45, the values 21 and 41 request more pages, and 61 exceeds 45
            // and ends the sync. Zero total results always ends it.
            if ((total_results == 0) || (total_results < start_index))
            {
            	// The sync time is stored only after the last page, so an interrupted multi-page
            	// pull keeps the previous sync time.
            	book.setMarkup_Synctime(updated);
            	BookDbOperation.getInstance().update(book, true);
            } 
            else 
            {
            	// Get next page
            	MarkupRequest request = new MarkupRequest();
            	request.book = book;
            	// count carries the start index of the next page.
            	request.count = start_index;
            	request.type = 0;
            	ExternalTask task = new ExternalTask(2);
            	task.setPayload(request);
            	// Returning here skips the notification below, leaving it to the page that ends
            	// the sync.
            	new BookmarkSyncHandler(task);
            	// Don't update sync time yet because we're getting more pages
            	return;
            }		
		} 
		catch (Exception e)
		{
			// A parse or database failure is only logged. The sync time is not stored, but the
			// activity is still notified.
			LogAdapter.errorWithException("HandleBookmarks", "processPull: Exception", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Annotations may have changed, so notify the reading activity.
		ReadingActivity curContext = (ReadingActivity)SessionManager.getInstance().getContext();
		if (null != curContext)
		{
			Message msg = new Message();
			msg.what = 1;
			curContext.sendMessage(msg);
		}
	}
	
	/**
	 * function to get the byte array from the position string
	 * @param posString position string
	 * @return byte array, null for an empty string
	 */
	private static byte[] getBytesFromPosString(String posString) 
	{	
		// Returns null for null or empty input.
		if (TextUtils.isEmpty(posString)) {
			return null;
		}
		
		byte[] posBytes = null;

		// Without Base64 positions the UTF-8 bytes are copied with a trailing zero, so "ab" gives 3
		// bytes: 0x61 0x62 0x00.
		if (ReaderAppInfo.getReaderStoreInfo().usesBase64Positions()) { 
			posBytes = Base64.decode(posString, Base64.URL_SAFE | Base64.NO_WRAP);
		}
		else { // startPos bytes = n+1, zero terminated
			try {
				byte[] origBytes = posString.getBytes("UTF-8"); //$NON-NLS-1$
				posBytes = new byte[origBytes.length + 1];
				for (int j = 0; j < origBytes.length; j++)
					posBytes[j] = origBytes[j];
				posBytes[origBytes.length] = 0;
			} 
			catch (UnsupportedEncodingException e) 
			{
				LogAdapter.verbose("HandleBookmarks", "getBytesFromPosString exception: " + e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				// This fallback returns the bytes without the terminating zero.
				try 
				{
					posBytes = posString.getBytes("UTF-8"); //$NON-NLS-1$
				} 
				catch (Exception e1) 
				{
					// leave the result as it is
				}
			}
		} 

		return posBytes;
	}
}
