/*
 * The system UI controller posts this runnable 4000 ms after the system UI turns visible; it hides
 * the UI again unless the controller's keep-visible flag is set.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

class ReadingActivity$SystemUIController$1 implements Runnable {
		final ReadingActivity$SystemUIController controller;

		ReadingActivity$SystemUIController$1(final ReadingActivity$SystemUIController controller) {
			this.controller = controller;
		}

		public void run() {
			controller.hideSystemUI(false);
		}
	}
