/*
 * Callback through which a download reports a size as an int.
 */
package com.lantalix.download;

public   interface  DownloadProgressListener {  
    public   void  onDownloadSize( int  size);  
}
