/*
 * Downloads a zip archive from the URL in the start intent to a local file, unpacks it with
 * Decompress, then asks the media scanner to index the image cache directory. IntentService calls
 * onHandleIntent on its worker thread. The intent supplies "strURL" and "downloadPath", and
 * "bufferSize" is optional. downloadZipFile does the HTTP transfer and reports success only for a
 * final 200 response. Extraction and the scan broadcast happen only after that success.
 */
package com.talredex.Mirivex.BGService.Service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Utils.Decompress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFeedDownloadService extends IntentService {

    private static final String TAG = "ImageDownloadService";

	public ImageFeedDownloadService() 
	{
		// The name passed to IntentService labels its worker thread.
		super(ImageFeedDownloadService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent workIntent) 
	{
		Log.d(TAG, "Service Started!");
		
		String url = workIntent.getStringExtra("strURL");
		String downloadPath = workIntent.getStringExtra("downloadPath");
		// Without a "bufferSize" extra, each read uses a 15360-byte buffer (1024 * 15).
		int bufferSize = workIntent.getIntExtra("bufferSize", 1024 * 15);
		
		// A null or empty URL skips all work and falls straight through to the stop log.
		if(!TextUtils.isEmpty(url))
		{
			try
			{
				//download zip
				if(downloadZipFile(url,downloadPath,bufferSize))
				{
					Log.d(TAG,  "Image zip file: " + downloadPath + ", ExtractPath: " + ApplicationController.ImageCacheDir);
					// Decompress gets only the zip path; the scan below targets ImageCacheDir, the
					// directory the log above reports as the extract path.
					Decompress decompressedResource =  new Decompress(downloadPath);
					boolean checkZip = decompressedResource.unzip();
					if(checkZip)
					{
						Log.d(TAG, "Resource images extracted");

                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(ApplicationController.ImageCacheDir)));
                        sendBroadcast(intent);
					}
					else
					{
						Log.e(TAG, "Resource images extraction failed");
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(getClass().getName(), ex.getMessage());
			}
		}
		Log.d(TAG, "Service Stopping!");
		this.stopSelf();
	}

	/**
	 * Returns true only when the final response is 200 and the body was written to downloadPath;
	 * any exception, including an unwritable path, is logged and yields false.
	 */
	private boolean downloadZipFile(String strURL, String downloadPath,int bufferSize)
	{
		try {
			if(TextUtils.isEmpty(strURL))
				return false;

			URL url = new URL(strURL);
			//create the new connection

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			// Automatic following does not switch between http and https, so a 3xx can still
			// arrive here; the block below makes one manual hop.
			urlConnection.setInstanceFollowRedirects(true);
			int responseCode = urlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

				// Only one hop is taken: if the new URL also answers 301, 302 or 303, the code is
				// not 200 and the method returns false.
				String newUrl = urlConnection.getHeaderField("Location");

				urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
				urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
				urlConnection.addRequestProperty("User-Agent", "Mozilla");
				urlConnection.addRequestProperty("Referer", "google.com");

				responseCode = urlConnection.getResponseCode();

				Log.i(TAG, "Redirect to URL : " + newUrl);
			}

			// 200 represents HTTP OK
			if (responseCode == HttpURLConnection.HTTP_OK) {

				String disposition = urlConnection.getHeaderField("Content-Disposition");
				String contentType = urlConnection.getContentType();
				int contentLength = urlConnection.getContentLength();

				Log.i(TAG, "Content-Type = " + contentType);
				Log.i(TAG, "Content-Disposition = " + disposition);
				Log.i(TAG, "Content-Length = " + contentLength);


				InputStream inputStream = urlConnection.getInputStream();

				// opens an output stream to save into file
				FileOutputStream outputStream = new FileOutputStream(downloadPath);

				byte[] databuffer = new byte[bufferSize];
				int bufferLength = 0;

				// Each pass writes just the bytes read, so a final short read of, say, 4000 of
				// 15360 bytes adds no leftover buffer data.
				while ((bufferLength = inputStream.read(databuffer)) != -1) {
					outputStream.write(databuffer, 0, bufferLength);
				}
				outputStream.close();
				inputStream.close();

				Log.i(TAG,"File downloaded");

			}
			else {
				Log.i(TAG, "No file to download. Server replied HTTP code: " + responseCode);
			}
			urlConnection.disconnect();

			return responseCode == HttpURLConnection.HTTP_OK;
		}
		catch(Exception ex)
		{
			Log.d(TAG, "Unable to download zip file");
			ex.printStackTrace();
		}
		return false;
	}
}
