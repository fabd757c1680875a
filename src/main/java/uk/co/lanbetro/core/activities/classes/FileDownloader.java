/*
 * Downloads a list of archives one at a time into a single temporary file on external storage and
 * unzips each into a data folder there. downloadFiles fills a static stack and total size, then
 * processNextFile pops one entry and starts an AsyncTask. The task's onPostExecute calls
 * processNextFile again, so downloads run strictly one after another. Progress is a percentage of
 * the combined size and is only logged. Because every download reuses the same temp file, the
 * chain must stay sequential.
 */
package uk.co.lanbetro.core.activities.classes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Stack;

import trikita.log.Log;

/**
 * Activity that downloads files to SD card using thread.
 */
public class FileDownloader extends Activity {
	 private ProgressDialog mProgressDialog;
	 
	 /**
	  * Dialog id handled by onCreateDialog.
	  */
	 public static final int DIALOG_DOWNLOAD_PROGRESS = 0; 
	 private String extdir;
	 private String TEMP_FILE;
	 /**
	  * Static, so each downloadFiles call replaces the stack that a running chain pops from next.
	  */
	 private static Stack<FileInfo> _fl;
	 /**
	  * Sum of all listed sizes; the base for every progress percentage.
	  */
	 private static long totalSize;

	 public FileDownloader(){
		 super();
		 extdir = Environment.getExternalStorageDirectory().getPath();
		 TEMP_FILE = "/temparchive.dat";
	 }
	 
	 /**
	  * Files are pushed in list order and popped from the top, so the last file in the list
	  * downloads first. An empty list starts nothing.
	  */
	 public void downloadFiles(ArrayList<FileInfo> files) {
		 Log.i("FileDownloader", "External Storage Dir:" + extdir);
	     _fl = new Stack<FileInfo>();
	     totalSize = 0;
	     for (FileInfo f : files) {
	    	 totalSize += f.getSize();
	    	 _fl.push(f);
	     }
	     Log.i("FileDownloader", "Total size to be downloaded: " + totalSize);
	     processNextFile();
	 }
	 
	 /**
	  * Called at the start and after each task; an empty stack ends the chain with no further
	  * callback.
	  */
	 private void processNextFile() {
		 if (_fl.size()>0) {
			 FileInfo next = _fl.pop();
			 startDownload(next.getPath());
		 }
	 }

	 // ProgressBar updates are done in a separate thread from Downloading process
	 // to keep the UI thread free
	 // Params, Progress, Result
     public class DownloadFileAsync extends AsyncTask<String, String, String> {
		     
		     @Override
		     protected void onPreExecute() {
		         super.onPreExecute();
		     }

		     /**
		      * Streams the URL in 1 KB chunks into the temp file, closes it, then unzips it. Any
		      * exception ends the task quietly with null, and onPostExecute still moves on to the
		      * next file. The finally block closes streams left open by a failure.
		      */
		     @Override
		     protected String doInBackground(String... urls) {
		         int count;
		         InputStream input = null;
		         OutputStream output = null;
		         try {
		             URL url = new URL(urls[0]);
		             URLConnection conexion = url.openConnection();
		             conexion.connect();

		             input = new BufferedInputStream(url.openStream());
		             output = new FileOutputStream(extdir + TEMP_FILE);

		             byte data[] = new byte[1024];

		             long total = 0;

		             while ((count = input.read(data)) != -1) {
		                 total += count;
		                 // publishing the progress....
		                 publishProgress("" + (int) ((total * 100) / totalSize));
		                 output.write(data, 0, count);
		             }
		             output.flush();
		             output.close();
		             input.close();
		             // Unzip the archive
		             Decompressor d = new Decompressor(extdir + TEMP_FILE, extdir + "/.heartofteesdale.data/");
		             d.unzip();
		             
		         } catch (Exception e) {} finally {
		             try { if (output != null) output.close(); } catch (Exception e) {}
		             try { if (input != null) input.close(); } catch (Exception e) {}
		         }
		         return null;
		     }
		     
		     protected void onProgressUpdate(String... progress) {
		          Log.i("Download Progress", progress[0]);
		     }
		    
		     @Override
		     protected void onPostExecute(String unused) {
		         processNextFile();
		     }
     }
     
     protected Dialog onCreateDialog(int id) {
         switch (id) {
         case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
             mProgressDialog = new ProgressDialog(this);
             mProgressDialog.setMessage("Downloading file..");
             mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
             mProgressDialog.setCancelable(false);
             mProgressDialog.show();
             return mProgressDialog;
         default:
             return null;
         }
     }
     
     private void startDownload(String url) {
    	 // A fresh task is needed each time because an AsyncTask instance can execute only once.
    	 new DownloadFileAsync().execute(url);
     }
}
