/*
 * Records from a simulated microphone in VoiceRecord, then checks the WAV file it writes, its
 * playback and its upload to a local EmergencyServer that serves files from a temporary folder.
 * setUp creates a Fire template in ContactDB that every recording belongs to. record() is the
 * shared path: it takes a 200 ms recording and keeps the controller in a field for lifecycle
 * steps. The upload tests wait for the activity to finish, then read the stored link back from the
 * database and check the notification the upload left behind.
 */
package com.lanteto.record;

import static com.lanteto.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.lanteto.R;
import com.lanteto.TestSupport;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.contact.ContactActivity;
import com.lanteto.data.ContactDB;
import com.lanteto.data.TemplateData;
import com.lanteto.stubs.EmergencyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private EmergencyServer server;
	private ContactDB db;
	private TemplateData fire;
	private ActivityController<VoiceRecord> controller;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server rooted in its own temporary folder, and tearDown stops it
		// again.
		server = TestSupport.startServer(folder.getRoot());
		db = new ContactDB(RuntimeEnvironment.getApplication());
		db.open();
		db.createTable();
		// The inserted template is read back so it carries its database id, which the upload
		// writes the link against.
		fire = db.getTemplate(TestSupport.insertTemplate(db, "Fire", "There is a fire"));
		// The microphone hears a steady tone of 0x11 bytes, a read at a time as a device gives them.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x11);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// The interrupt is flagged again instead of dropped, so the thread reading
					// audio still sees it.
					Thread.currentThread().interrupt();
				}
				// Every read reports a full buffer, so the recorded length depends only on how
				// long recording runs.
				return sizeInBytes;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private File recording(String name) {
		// Raw takes are saved as "audiorecordtest1", and after upload the file is named by its
		// link id in the same folder.
		return new File(Environment.getExternalStorageDirectory(), "emergency/" + name + ".wav");
	}

	private VoiceRecord record() throws Exception {
		controller = Robolectric.buildActivity(VoiceRecord.class, new Intent().putExtra("templatedata", fire)).setup();
		VoiceRecord voice = controller.get();
		// Play and upload stay disabled until a recording exists.
		assertFalse(voice.findViewById(R.id.playBtn).isEnabled());
		assertFalse(voice.findViewById(R.id.uploadBtn).isEnabled());
		voice.findViewById(R.id.recordBtn).performClick();
		// At 8000 samples a second and 2 bytes a sample, 200 ms comes to about 3200 bytes of
		// audio, well over the 1000 checked later.
		Thread.sleep(200);
		// The second click stops recording and enables play and upload.
		voice.findViewById(R.id.recordBtn).performClick();
		assertTrue(voice.findViewById(R.id.playBtn).isEnabled());
		assertTrue(voice.findViewById(R.id.uploadBtn).isEnabled());
		return voice;
	}

	@Test
	public void recordingWritesAWavWhoseHeaderHoldsItsLength() throws Exception {
		record();
		byte[] wav = Files.readAllBytes(recording("audiorecordtest1").toPath());
		assertTrue(wav.length > 44 + 1000);
		// This is the standard 44-byte little-endian RIFF/WAVE header. The fields checked below
		// are the two sizes, PCM format tag 1, one channel, 8000 Hz and 16 bits per sample.
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size leaves out the 8 bytes taken by the tag and by the size field itself.
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		// The data size covers everything after the 44-byte header. The first audio byte is the
		// source's 0x11, so samples are written unchanged.
		assertEquals(wav.length - 44, header.getInt(40));
		assertEquals(0x11, wav[44]);
	}

	@Test
	public void playPlaysTheRecording() throws Exception {
		// Robolectric's media player cannot prepare a source with no registered info, so the
		// recording's path is given a 1000 ms clip before play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording("audiorecordtest1").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		VoiceRecord voice = record();
		// A pause and resume come first, so play must still work after that lifecycle round trip.
		controller.pause().resume();
		voice.findViewById(R.id.playBtn).performClick();
		assertEquals("Playing", ((TextView) voice.findViewById(R.id.recordCaption)).getText().toString());
	}

	@Test
	public void uploadStoresTheLinkAndListenPlaysTheRenamedFile() throws Exception {
		VoiceRecord voice = record();
		byte[] recorded = Files.readAllBytes(recording("audiorecordtest1").toPath());
		voice.findViewById(R.id.uploadBtn).performClick();
		// The toast names the saved path, but the upload keeps running after the click, so the
		// test waits for the activity to finish.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Voice Saved /emergency/"));
		waitFor("the upload", voice::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
		// The notification stays, and opens the recorder again, with nothing to play or upload.
		Notification shown = notification(R.string.voice_upload_done);
		// The notification's content intent is launched as a new recorder.
		VoiceRecord reopened = Robolectric.buildActivity(VoiceRecord.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
		assertFalse(reopened.findViewById(R.id.uploadBtn).isEnabled());

		TemplateData stored = db.getTemplate(fire.getId());
		// The link id names both the server path and the renamed local file, and both must hold
		// the recorded bytes.
		String linkId = stored.getTemplateLinkId();
		assertEquals(server.getUrl() + "/emergency/" + linkId + ".wav", stored.getTemplateLink());
		assertArrayEquals(recorded, Files.readAllBytes(recording(linkId).toPath()));
		try (InputStream served = new URL(stored.getTemplateLink()).openStream()) {
			assertArrayEquals(recorded, served.readAllBytes());
		}

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording(linkId).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, new Intent().putExtra("templatedata", fire)).setup().get();
		// The expand icon opens a popup listing tracks, and its second entry plays the template's
		// voice from the renamed file. Only the lost-file toast is ruled out, and the stored link
		// must be left unchanged.
		contacts.findViewById(R.id.expandIcon).performClick();
		android.view.ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		items.getChildAt(1).performClick();
		assertNotEquals("Voice message is lost from SD Card , Please re-record", ShadowToast.getTextOfLatestToast());
		assertEquals(stored.getTemplateLink(), db.getTemplate(fire.getId()).getTemplateLink());
	}

	@Test
	public void failedUploadsStoreNoLinkAndSaySo() throws Exception {
		VoiceRecord voice = record();
		// Three failures are tried in turn: no server listening, a path that answers with an error
		// status, and a server that never accepts.
		server.stop();
		uploadFails(voice);
		// The server is restarted so the later cases and tearDown have a running server.
		server.start();

		// A server that answers with an error status
		EmergencyConstant.VOICE_HOST = server.getUrl() + "/missing";
		uploadFails(record());

		// A server that takes no connection: its queue is full
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> queued = new ArrayList<Socket>();
			try {
				while (true) {
					Socket socket = new Socket();
					// Each socket is listed before it connects, so the one that timed out is
					// closed too.
					queued.add(socket);
					socket.connect(full.getLocalSocketAddress(), 500);
				}
			} catch (SocketTimeoutException e) {
				// the queue is full
			}
			EmergencyConstant.VOICE_HOST = "http://127.0.0.1:" + full.getLocalPort();
			uploadFails(record());
			// Only the timeout case is checked for its own toast wording.
			assertEquals("Connection Timeout , Please try again", ShadowToast.getTextOfLatestToast());
			for (Socket socket : queued) {
				socket.close();
			}
		}
	}

	private void uploadFails(VoiceRecord voice) {
		// Cancelling first keeps an earlier notification with the same id from passing the check.
		notifications().cancelAll();
		voice.findViewById(R.id.uploadBtn).performClick();
		waitFor("the upload", voice::isFinishing);
		// A failed upload leaves the template with no link and posts the failure notification.
		assertNull(db.getTemplate(fire.getId()).getTemplateLink());
		notification(R.string.voice_upload_failed);
	}

	/**
	 * The upload's notification, which must be shown with the given text.
	 */
	private Notification notification(int text) {
		// Both outcomes are posted under id 449, so only the ticker text tells success from
		// failure.
		Notification shown = shadowOf(notifications()).getNotification(449);
		assertEquals(RuntimeEnvironment.getApplication().getString(text), shown.tickerText.toString());
		return shown;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
