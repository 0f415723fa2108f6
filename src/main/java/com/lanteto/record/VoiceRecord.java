/*
 * Records a voice clip to a fixed WAV path under external storage, lets the user preview it and
 * uploads it to a server. Toggling the record checkbox starts or stops the recorder. The play
 * button replays that same path through one shared MediaPlayer. The upload button builds an
 * HttpMultipartPost, whose constructor first renames the fixed file to a random UUID name; its
 * background step posts the file. Its final step stores the resulting link in ContactDB, shows a
 * notification and finishes the activity with RESULT_OK. The static mFileName is the path shared
 * by recording, playback and the post-upload rename.
 */
package com.lanteto.record;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteto.R;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.TemplateData;
import com.lanteto.quickaction.ActionItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class VoiceRecord extends Activity {
	/**
	 * Static, so every new instance overwrites it in the constructor with the fixed recording
	 * path; a successful upload swaps the fixed name for the UUID.
	 */
	private static String mFileName = null;
	private static String mNewFileName = null;
	private CheckBox mRecordBtn;
	private Button mPlayBtn;
	private Button mUploadBtn;
	private TextView mRecordCaption;
	private TextView mRecordSubCaption;
	private MediaPlayer mPlayer = null;
	private String templateID;
	private ContactDB templateDB;
	private TemplateData glbTemplateData;
	/**
	 * The upload tasks spell "/emergency/" out literally, so this folder name and those strings
	 * must change together.
	 */
	private String dirPath = "emergency";
	private File fileLoc;
	private NotificationManager mNotification;
	/**
	 * A fixed id makes each upload notification replace the previous one instead of stacking.
	 */
	final int NOTIF_ID = 449;
	/**
	 * Captured when the instance is built; updateTextView counts seconds from this moment.
	 */
	private long start_time = System.currentTimeMillis();
	ExtAudioRecorder extAudio = ExtAudioRecorder.getInstance(false);
	final Handler handler = new Handler();

	/**
	 * Each run calls updateTextView, which posts this runnable again, so one post starts a
	 * once-per-second loop.
	 */
	Runnable update_runnable = new Runnable() {
		public void run() {
			updateTextView();
		}
	};

	/**
	 * Plays any file with a throwaway MediaPlayer and returns true only if prepare succeeded; on
	 * completion or on an IOException the action item's icon is reset to sound and the player is
	 * released, so no player leaks on either path.
	 */
	public static boolean startRecordPlay(String path,
			final ActionItem listenVoice, final Drawable sound) {
		boolean started = false;
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				listenVoice.setIcon(sound);
				mp.release();
			}
		});
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			if (!mPlayer.isPlaying())
				mPlayer.start();
			started = true;
		} catch (IOException e) {
			Log.e("VOICE RECORD", "prepare() failed");
			listenVoice.setIcon(sound);
			mPlayer.release();
		}
		return started;
	}

	/**
	 * Creates the recording folder if absent; a failed mkdirs is only logged, so later writes into
	 * it can still fail.
	 */
	public void createDefaultDir() {
		File file = new File(Environment.getExternalStorageDirectory(), dirPath);
		if (!file.exists()) {
			if (!file.mkdirs())
				Log.e("HeartAlert :: ", "Problem creating  folder");
		}
	}
	/**
	 * Runs before onCreate, so the path fields are ready before any button can use them.
	 */
	public VoiceRecord() {
		createDefaultDir();
		fileLoc = Environment.getExternalStorageDirectory();
		
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mNewFileName = mFileName;
		// With storage root R this yields R/emergency/audiorecordtest1.wav, while mNewFileName
		// keeps just R.
		mFileName += "/" + dirPath + "/" + "audiorecordtest1" + ".wav";
	
	
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.voice_record);
		mNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		templateDB = new ContactDB(VoiceRecord.this);
		// Extras are optional, but when present a "templatedata" parcelable is expected because
		// getId is called on it directly.
		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			glbTemplateData = extra.getParcelable("templatedata");
			templateID = glbTemplateData.getId();
		}
		// One player serves every preview; startPlaying resets it before each new data source.
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Log.i("Completion Listener", "Voice Complete");
				mRecordCaption.setText("Stop");
			}
		});

		mRecordCaption = (TextView) findViewById(R.id.recordCaption);
		mRecordSubCaption = (TextView) findViewById(R.id.recordSubCaption);
		mUploadBtn = (Button) findViewById(R.id.uploadBtn);
		// Constructing the task renames the recording on the UI thread before execute starts the
		// background post.
		mUploadBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				new HttpMultipartPost().execute();
			}
		});

		mPlayBtn = (Button) findViewById(R.id.playBtn);
		// With no template or no stored link there is nothing to play or upload yet; stopping a
		// recording re-enables both buttons.
		if (glbTemplateData == null || glbTemplateData.getTemplateLink() == null) {
			mPlayBtn.setEnabled(false);
			mUploadBtn.setEnabled(false);
		}
		mPlayBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onPlay(true);

			}
		});
		mRecordBtn = (CheckBox) findViewById(R.id.recordBtn);
		mRecordBtn
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checked state drives the recorder: checking starts it, and
						// unchecking stops and releases it, after which a file exists to preview
						// or upload.
						if (isChecked) {
							onRecord(true);
							mRecordBtn.setButtonDrawable(R.drawable.onmic);
							mRecordSubCaption.setText("Press to Stop Recording");
						} else {
							onRecord(false);
							mRecordBtn.setButtonDrawable(R.drawable.offmic);
							mPlayBtn.setEnabled(true);
							mUploadBtn.setEnabled(true);
							mRecordSubCaption.setText("Press Play to Preview / Re-Record");
						}

					}
				});

	}

	/**
	 * Picks the done or failed text from res, shows it in a custom RemoteViews layout, and makes a
	 * tap reopen this activity.
	 */
	public void showNotification(boolean res) {
		CharSequence text;
		if (res)
			text = getText(R.string.voice_upload_done);
		else
			text = getText(R.string.voice_upload_failed);
		Notification notif = new Notification(R.drawable.icon, text,
				System.currentTimeMillis());
		notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE
				| Notification.FLAG_SHOW_LIGHTS;
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.voice_notification);
		contentView.setImageViewResource(R.id.image, R.drawable.icon);
		contentView.setTextViewText(R.id.title, text);
		notif.contentView = contentView;
		Intent notificationIntent = new Intent(VoiceRecord.this,
				VoiceRecord.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notif.contentIntent = contentIntent;
		// Cancelling first makes the notification new, so FLAG_ONLY_ALERT_ONCE still lets it alert
		// on every upload.
		mNotification.cancel(NOTIF_ID);
		mNotification.notify(NOTIF_ID, notif);
	}

	/**
	 * A STOPPED recorder is swapped for a fresh getInstance(false) before reuse; output always
	 * goes to the static mFileName.
	 */
	private void onRecord(boolean start) {
		if (start) {
			if (extAudio.getState() == ExtAudioRecorder.State.STOPPED) {
				extAudio = ExtAudioRecorder.getInstance(false);
			}
			extAudio.setOutputFile(mFileName);
			extAudio.prepare();
			extAudio.start();
			mRecordCaption.setText("Recording");
		} else {
			extAudio.stop();
			extAudio.release();
			mRecordCaption.setText("Stop");
		}
	}

	private void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	/**
	 * reset returns the shared player to idle so setDataSource is legal on every call; an
	 * IOException sets a retry caption, and an IllegalStateException is caught without changing
	 * the caption.
	 */
	private void startPlaying() {

		try {
			mPlayer.reset();
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
			mRecordCaption.setText("Playing");
		} catch (IOException e) {

			Log.e("VOICE RECORD", "prepare() failed");
			mRecordCaption.setText("Idle - Retry");
		} catch (IllegalStateException e) {

		}
	}

	/**
	 * Stops and resets only a player that is playing, but always sets the caption.
	 */
	private void stopPlaying() {

		if ((mPlayer != null) && (mPlayer.isPlaying())) {
			mPlayer.stop();
			mPlayer.reset();
		}
		mRecordCaption.setText("Stop");
	}

	/**
	 * Leaving the screen halts any preview so audio does not continue in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if ((mPlayer != null) && (mPlayer.isPlaying())) {
			stopPlaying();
		}
	}

	/**
	 * Nulling mPlayer after release keeps the null checks in stopPlaying and onPause from touching
	 * a released player.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (templateDB.isOpen())
			templateDB.close();
		extAudio.release();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Elapsed whole seconds since start_time, e.g. 65400 ms becomes 65. Each call schedules the
	 * next one 1000 ms later.
	 */
	public void updateTextView() {
		long total = (System.currentTimeMillis() - start_time) / 1000;
		mRecordCaption.setText(String.valueOf(total));
		handler.postDelayed(update_runnable, 1000);

	}

	/**
	 * Uploads by writing the multipart body by hand over HttpURLConnection; its constructor does
	 * the same rename as HttpMultipartPost.
	 */
	private class UploadVoiceMessage extends AsyncTask<Void, Integer, String> {

		private ProgressDialog dialog;
		HttpURLConnection connection = null;
		HttpClient httpclient = new DefaultHttpClient();
		DataOutputStream out = null;
		DataInputStream in = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		int maxBufferSize = 1024 * 1024;
		String responseFromServer = "";
		String uploadLink = "http://www.voiceupload.example/emergency/upload_audio.php";
		String uuid;
		String renamedFile, fileName;
		File from, to;

		/**
		 * Runs on the calling thread; when templateID is null, from and to stay null.
		 */
		public UploadVoiceMessage() {
			if (!templateDB.isOpen())
				templateDB.open();

			if (templateID != null) {
				from = new File(fileLoc, "/emergency/audiorecordtest1" + ".wav");
				uuid = getUID();
				renamedFile = "/emergency/" + uuid + ".wav";
				to = new File(fileLoc, renamedFile);
				from.renameTo(to);
				Toast
						.makeText(VoiceRecord.this,
								"Voice Saved " + renamedFile, Toast.LENGTH_SHORT)
						.show();

			}
		}

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(VoiceRecord.this);
			dialog.setMessage("Uploading Voice Message...");
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {

			FileInputStream sourceFile = null;
			try {
				sourceFile = new FileInputStream(to);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			try {
				// The whole recording is read into memory, sized from the file length.
				byte[] data = new byte[(int) to.length()];
				sourceFile.read(data);
				URL url = new URL(uploadLink);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestMethod("POST");

				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				out = new DataOutputStream(connection.getOutputStream());

				// Multipart framing: the boundary line, then the part header naming the file after
				// templateID, then a blank line, then the bytes, then CRLF and the closing
				// boundary with trailing hyphens.
				out.writeBytes(twoHyphens + boundary + lineEnd);
				out
						.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
								+ templateID + ".wav" + "\"" + lineEnd);
				out.writeBytes(lineEnd);

				bytesAvailable = sourceFile.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];

				int bufferLength = 1024;

				// write the file in chunks so progress can be reported
				for (int i = 0; i < data.length; i += bufferLength) {
					// Percent of bytes already sent. For 2500 bytes, i takes 0, 1024 and 2048,
					// giving 0, 40 and 81. The last pass writes the remaining 452 bytes through
					// the else branch.
					publishProgress((int) ((i / (float) data.length) * 100));
					if (data.length - i >= bufferLength) {

						out.write(data, i, bufferLength);
					} else {
						out.write(data, i, data.length - i);
					}
				}
				out.writeBytes(lineEnd);
				out.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				sourceFile.close();
				out.flush();
				out.close();

			} catch (MalformedURLException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Only an IOException yields null, which onPostExecute reports as a timeout.
				return null;
			}
			return "success";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			dialog.setProgress(progress[0]);

		}

		/**
		 * Each response line stores the template link, repoints mFileName and shows a success
		 * notification. Whatever happens, the activity then finishes with RESULT_OK.
		 */
		@Override
		protected void onPostExecute(String result) {

			if (result == null)
				Toast.makeText(VoiceRecord.this,
						"Timeout , Please re-upload it", Toast.LENGTH_LONG).show();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			try {
				in = new DataInputStream(connection.getInputStream());
				if (connection.getResponseCode() == 200) {
					while ((responseFromServer = in.readLine()) != null) {
						Log.e("Debug", "Server Response "
								+ responseFromServer);
						templateDB
								.insertTemplateLink(
										templateID,
										uuid,
										"http://www.voiceupload.example/emergency/"
												+ uuid + ".wav");
						mFileName = mFileName.replace("audiorecordtest1", uuid);
						showNotification(true);
					}
				}

				in.close();
			} catch (IOException ioex) {
				showNotification(false);
				Toast.makeText(VoiceRecord.this,
						"Unable to get the server response", Toast.LENGTH_LONG).show();
				Log.e("Debug", "error: " + ioex.getMessage(), ioex);
			}

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * The uploader wired to the upload button; it posts through Apache HttpClient with a
	 * progress-reporting multipart entity.
	 */
	private class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {
		String uploadLink = EmergencyConstant.VOICE_HOST + "/emergency/upload_audio.php";
		ProgressDialog pd;
		String uuid;
		/**
		 * Set only after the file part is added; the progress callback divides by it.
		 */
		long totalSize;
		String renamedFile;
		HttpResponse response;
		File from, to;

		public HttpMultipartPost() {
			if (!templateDB.isOpen())
				templateDB.open();

			if (templateID != null) {
				from = new File(fileLoc, "/emergency/audiorecordtest1" + ".wav");
				uuid = getUID();
				renamedFile = "/emergency/" + uuid + ".wav";
				to = new File(fileLoc, renamedFile);
				from.renameTo(to);
				Toast.makeText(VoiceRecord.this, "Voice Saved " + renamedFile,
						Toast.LENGTH_SHORT).show();

			}
		}

		protected void onPreExecute() {
			pd = new ProgressDialog(VoiceRecord.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Uploading Voice Message...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(HttpResponse... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(uploadLink);
			// A 5000 ms limit applies both to connecting and to waiting for data; a connect
			// timeout arrives as ConnectTimeoutException.
			httpClient.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpClient.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 5000);
			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percent of the body transferred, e.g. 50000 of 200000 bytes
								// gives 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				// FileBody carries the recorded audio file
				multipartContent.addPart("uploadedfile", new FileBody(to));
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				// The response is kept in a field for onPostExecute; any exception leaves it null,
				// which is reported as a failure.
				response = httpClient.execute(httpPost, localContext);
				httpClient.getConnectionManager().shutdown();
				return "success";
			} catch (ConnectTimeoutException e) {
				// the toast is shown from the main thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(VoiceRecord.this,
								"Connection Timeout , Please try again",
								Toast.LENGTH_LONG).show();
					}
				});
			} catch (Exception e) {
				
				System.out.println(e);
			}
			// Reached only on the exception paths, which also shut the connection manager down.
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			pd.setProgress(progress[0]);
		}

		/**
		 * Success needs a response with status 200: it stores the link under the constant host
		 * with the UUID name, points mFileName at the renamed file and notifies. Every other
		 * outcome shows the failure notification.
		 */
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			try {
				if (response != null) {
					if (response.getStatusLine().getStatusCode() == 200) {
						templateDB
								.insertTemplateLink(
										templateID,
										uuid,
										EmergencyConstant.VOICE_HOST + "/emergency/"
												+ uuid + ".wav");

						mFileName = mFileName.replace("audiorecordtest1", uuid);
						showNotification(true);
					} else
						showNotification(false);
				} else
					showNotification(false);
			} catch (ParseException e) {
				showNotification(false);
				e.printStackTrace();
				Toast.makeText(VoiceRecord.this,
						"Unable to get the server response", Toast.LENGTH_LONG)
						.show();
			}
			setResult(RESULT_OK);
			finish();
		}

	}

	/**
	 * A fresh random UUID string per call, used as both the renamed file name and the stored link
	 * name.
	 */
	public String getUID() {
		return UUID.randomUUID().toString();
	}

}
