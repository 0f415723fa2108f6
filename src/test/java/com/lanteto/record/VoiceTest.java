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
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.lanteto.R;
import com.lanteto.TestSupport;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private EmergencyServer server;
	private ContactDB db;
	private TemplateData fire;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(folder.getRoot());
		db = new ContactDB(RuntimeEnvironment.getApplication());
		db.open();
		db.createTable();
		fire = db.getTemplate(TestSupport.insertTemplate(db, "Fire", "There is a fire"));
		// The microphone hears a steady tone of 0x11 bytes, a read at a time as a device gives them.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x11);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private File recording(String name) {
		return new File(Environment.getExternalStorageDirectory(), "emergency/" + name + ".wav");
	}

	private VoiceRecord record() throws Exception {
		VoiceRecord voice = Robolectric.buildActivity(VoiceRecord.class, new Intent().putExtra("templatedata", fire)).setup().get();
		assertFalse(voice.findViewById(R.id.playBtn).isEnabled());
		assertFalse(voice.findViewById(R.id.uploadBtn).isEnabled());
		voice.findViewById(R.id.recordBtn).performClick();
		Thread.sleep(200);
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
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(wav.length - 44, header.getInt(40));
		assertEquals(0x11, wav[44]);
	}

	@Test
	public void playPlaysTheRecording() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording("audiorecordtest1").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		VoiceRecord voice = record();
		voice.findViewById(R.id.playBtn).performClick();
		assertEquals("Playing", ((TextView) voice.findViewById(R.id.recordCaption)).getText().toString());
	}

	@Test
	public void uploadStoresTheLinkAndListenPlaysTheRenamedFile() throws Exception {
		VoiceRecord voice = record();
		byte[] recorded = Files.readAllBytes(recording("audiorecordtest1").toPath());
		voice.findViewById(R.id.uploadBtn).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Voice Saved /emergency/"));
		waitFor("the upload", voice::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());

		TemplateData stored = db.getTemplate(fire.getId());
		String linkId = stored.getTemplateLinkId();
		assertEquals(server.getUrl() + "/emergency/" + linkId + ".wav", stored.getTemplateLink());
		assertArrayEquals(recorded, Files.readAllBytes(recording(linkId).toPath()));
		try (InputStream served = new URL(stored.getTemplateLink()).openStream()) {
			assertArrayEquals(recorded, served.readAllBytes());
		}

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording(linkId).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, new Intent().putExtra("templatedata", fire)).setup().get();
		contacts.findViewById(R.id.expandIcon).performClick();
		android.view.ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		items.getChildAt(1).performClick();
		assertNotEquals("Voice message is lost from SD Card , Please re-record", ShadowToast.getTextOfLatestToast());
		assertEquals(stored.getTemplateLink(), db.getTemplate(fire.getId()).getTemplateLink());
	}

	@Test
	public void uploadWithTheServerDownStoresNoLink() throws Exception {
		VoiceRecord voice = record();
		server.stop();
		voice.findViewById(R.id.uploadBtn).performClick();
		waitFor("the upload", voice::isFinishing);
		assertNull(db.getTemplate(fire.getId()).getTemplateLink());
		server.start();
	}
}
