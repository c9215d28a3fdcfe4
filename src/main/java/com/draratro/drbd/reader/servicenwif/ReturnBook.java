/*
 * Holds the inputs of a return-book request: the book and loan ids, a data string, a Context and a
 * Handler. Each is set and read through plain accessors with no checks.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;

public class ReturnBook
{
	private Context context;

	private String bookId;

	private String data;

	private Handler handler;
	/**
	 * This field is package-private, unlike the other fields, so classes in this package can read
	 * it directly as well as through getLoanid.
	 */
	String loanId;

	public ReturnBook()
	{
	}

	public String getBookId()
	{
		return bookId;
	}

	public Context getContext()
	{
		return context;
	}

	public String getData()
	{
		return data;
	}

	public Handler getHandler()
	{
		return handler;
	}

	public String getLoanid()
	{
		return loanId;
	}

	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public void setLoanid(String loanid)
	{
		this.loanId = loanid;
	}
}
