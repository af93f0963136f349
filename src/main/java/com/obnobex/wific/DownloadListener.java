/*
 * Download callback: progress as position of total, then a final report with status, downloaded
 * flag and record count.
 */
package com.obnobex.wific;

public interface DownloadListener
{
	public void onFinish( boolean status, boolean downloaded, long recCount );
	public void onProgress( int position, int total );
}
