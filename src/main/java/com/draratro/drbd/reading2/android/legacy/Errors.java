package com.draratro.drbd.reading2.android.legacy;

import org.zennevex.core.errors$error;

public class Errors {
	/**
	 * Drains every pending core error and throws them as one chain, with the first popped error
	 * outermost. Returns normally when none are pending.
	 */
	public static void check(String file) throws Errors$CoreException {
		Errors$CoreException coreException = null;

		while(org.zennevex.core.errors.exist()){
			// pop fills this holder with the code and message of the next pending error.
			errors$error err = new errors$error(0, "");
			org.zennevex.core.errors.pop(err);
			Errors$CoreException newCoreException = new Errors$CoreException(err.getcode(), err.getmessage());

			if (coreException == null){
				coreException = newCoreException;
			}
			else{
				// Appends at the end of the chain so the errors keep the order in which they were
				// popped.
				Errors$CoreException lastCoreException = coreException;
				while (lastCoreException.innerException != null){
					lastCoreException = lastCoreException.innerException;
				}

				lastCoreException.innerException = newCoreException;
			}
		}
		
		if (coreException != null){
			// The chain itself is thrown, not wrapped; callers catch it as a CoreException.
			throw sneakyThrow(coreException);
		}
	}
	
	/**
	 * Returns whether the exception or one of its inner exceptions has a message containing the given text.
	 */
	public static boolean hasErrorWithMessage(Errors$CoreException error, String searchStartSequence) {
		while (error != null) {
			if (error.getMessage() != null && error.getMessage().contains(searchStartSequence)) {
				return true;
			}
			
			error = error.getInnerException();
		}
		
		return false;
	}

	// Throws the checked exception without declaring it on the caller
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
