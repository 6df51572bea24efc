/*
 * Writes the bundled default Symbol DataWedge profile into the DataWedge storage directory,
 * following the same steps as the Motorola task with a different raw resource. The resource stream
 * is opened at construction, copied to a temporary file, opened to all users, renamed into place
 * and then closed. Because the stream is owned by the task and closed after one run, each instance
 * performs a single copy.
 */
package com.elveRel.Scan.DataWedge;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.elveRel.Scan.R;
import com.elveRel.Scan.bMobileScanConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SymbolDataWedgeProfileInstallTask extends AsyncTask<String, Integer, Boolean>
{
	private InputStream fis;
	private ProgressDialog pd;

	SymbolDataWedgeProfileInstallTask(Context context)
	{
		fis = context.getResources().openRawResource(R.raw.defaultsymboldatawedge);
	}

	@Override
	protected Boolean doInBackground(String... arg0)
	{
		try
		{
			String dwStrg = bMobileScanConstants.SymbolDataWedgeDBStorage;
			String tmpEP = bMobileScanConstants.DataWedgeTempEndPoint;
			String dstEP = bMobileScanConstants.DataWedgeEndPoint;

			File f = new File(dwStrg);
			File ftmp = new File(f, tmpEP);
			File fdst = new File(f, dstEP);

			FileOutputStream fos = new FileOutputStream(ftmp);

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read signals end of stream with -1; an empty
			// resource produces an empty temporary file that is still renamed.
			while ((len = fis.read(buf)) > 0)
			{
				fos.write(buf, 0, len);
			}

			fos.flush();

			try
			{
				fos.close();
			}
			catch(Exception e)
			{

			}
			finally
			{
				// Reached after close whether or not it threw, so the temporary file always gets
				// world access and is renamed once its bytes are written.
				ftmp.setExecutable(true, false);
				ftmp.setReadable(true, false);
				ftmp.setWritable(true, false);

				// move the finished profile into place for DataWedge to pick up
				ftmp.renameTo(fdst);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (Exception e)
			{

			}
		}

		// The result is true even when the copy failed and the stack trace was printed.
		return true;
	}

	/**
	 * These overrides only call AsyncTask's defaults, and none of them is invoked when
	 * doInBackground is called directly, as the DataWedge check does.
	 */
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
	}
}
