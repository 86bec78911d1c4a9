/*
 * Callbacks that receive a ZebraPrintTask on each update and a final success flag.
 */
package com.app.phlebio.print;

public interface PrintTaskListener {

	void taskUpdate(ZebraPrintTask printTask);
	void taskFinished(boolean success);

}
