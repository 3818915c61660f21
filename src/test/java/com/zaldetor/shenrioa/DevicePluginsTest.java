/*
 * Robolectric tests that call the device, download and talk plugins through the web view bridge,
 * as a page would. They check the callback scripts the page receives, the files written and the
 * requests the stub server records. Each test first loads the main screen against the stub server.
 * exec waits for the answer to its call, while send returns at once with the callback id. Answers
 * carry the callback id, a success flag, a status number and a payload array, for example "true,
 * 1, [...]" or "false, 5, [...]".
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

	@Test
	public void deviceNoAndTokenReachThePage() throws Exception {
		androidId("a1b2c3");
		ShadowBuild.setBrand("HONOR");
		ShadowBuild.setModel("X9");
		MainActivity main = mainActivity();
		// The device number is "ANDROIDID" plus the secure Android id, brand and model are joined
		// with "_", and the screen sizes come from the emulated display.
		assertTrue(exec(main.cwv, "DeviceNoFetcher", "getDeviceNo").contains(", true, 1, [{\"deviceNo\":\"ANDROIDIDa1b2c3\",\"olddevNo\":\"\",\"brand\":\"HONOR_X9\",\"release\":\"15\",\"widthPixels\":320,\"heightPixels\":470}]"));
		// The token for this device number is checked against a fixed value, so any change to how
		// it is computed shows up here.
		assertTrue(exec(main.cwv, "DeviceNoFetcher", "encryptNo", "ANDROIDIDa1b2c3").contains("[{\"tokenNo\":\"jumNbG2E4wqnjoJ0dMGXHQDD\"}]"));
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28); // Android 9, phone state not granted
		try {
			// With SDK_INT lowered to 28, the device number is still built from the Android id.
			assertEquals("ANDROIDIDa1b2c3", deviceNo(main));
		} finally {
			// Restored in finally, so a failed assertion cannot leak the lowered level into later
			// tests.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// The last permission request the screen made is for phone state.
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void knownBadOrMissingAndroidIdGivesOneSavedUuid() throws Exception {
		MainActivity main = mainActivity();
		// Set after the screen has loaded, so only the getDeviceNo call below sees this id.
		androidId("9774d56d682e549c");
		String uuid = deviceNo(main);
		assertTrue(uuid.matches("UUID[0-9a-f]+"));
		// The UUID is saved under DEVICE_UUID. With the id then cleared to null, the same saved
		// UUID comes back instead of a new one.
		assertEquals(uuid, prefs().getString("DEVICE_UUID", ""));
		androidId(null);
		assertEquals(uuid, deviceNo(main));
	}

	@Test
	public void downloadFileSavesTheServerFileInTheAppDir() throws Exception {
		MainActivity main = mainActivity();
		byte[] data = new byte[20000];
		// Seeded random bytes give fixed content that can be compared byte for byte.
		new Random(1).nextBytes(data);
		Files.write(new File(files(), "a.bin").toPath(), data);
		String id = send(main.cwv, "FileDownloader", "downloadFile", server().url() + "/files/a.bin", new JSONObject());
		List<String> sent = new ArrayList<>(List.of(""));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time and records the last script after each, so early
		// progress messages are seen before later ones replace them. The loop stops at status 100
		// or after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !sent.get(sent.size() - 1).contains("\"status\":100") && System.currentTimeMillis() < end;) {
			if (looper.isIdle())
				Thread.sleep(5);
			else {
				looper.runOneTask();
				sent.add(String.valueOf(lastScript(main.cwv)));
			}
		}
		// An early message reports status 0 for a.bin, and the last one reports status 100 with
		// all 20000 bytes read.
		assertTrue(sent.stream().anyMatch(s -> s.contains("'" + id + "', true, 1, [{\"status\":0,\"file\":\"a.bin\",")));
		assertTrue(sent.get(sent.size() - 1).contains("'" + id + "', true, 1, [{\"status\":100,\"file\":\"a.bin\","));
		assertTrue(sent.get(sent.size() - 1).endsWith("\"totalReaded\":20000}], true);"));
		assertArrayEquals(data, Files.readAllBytes(new File(app().getAppDir(), "a.bin").toPath()));
	}

	@Test
	public void downloadReadsLocalFilesAndRefusesMissingFilesAndBadNamesAndStops() throws Exception {
		MainActivity main = mainActivity();
		new File(app().getAppDir()).mkdirs();
		// A 5-byte b.bin already sits in the app dir, while the server has no none.bin.
		Files.write(new File(app().getAppDir(), "b.bin").toPath(), new byte[5]);
		String url = server().url() + "/files/none.bin";
		// With readLocal and a fileName that exists locally, the download finishes at status 100
		// although the server lacks the file.
		assertTrue(exec(main.cwv, "FileDownloader", "downloadFile", url, new JSONObject("{fileName:'b.bin',readLocal:'true'}"))
				.contains(", true, 1, [{\"status\":100,\"file\":\"b.bin\","));
		assertTrue(exec(main.cwv, "FileDownloader", "downloadFile", url, new JSONObject()).contains(", false, 5, [404], false);"));
		// readLocal without a fileName still ends in the server's 404.
		assertTrue(exec(main.cwv, "FileDownloader", "downloadFile", url, new JSONObject("{readLocal:'true'}")).contains(", false, 5, [404], false);"));
		// A name that leaves the app dir is refused, and nothing is written beside the app dir.
		assertTrue(exec(main.cwv, "FileDownloader", "downloadFile", url, new JSONObject("{fileName:'../c.bin'}")).contains(", false, 5, [\"文件名无效！\"]"));
		assertFalse(new File(app().getAppDir(), "../c.bin").exists());
		// 8 << 20 bytes is 8 MiB (8,388,608); the interrupt is sent right after this download
		// starts.
		Files.write(new File(files(), "big.bin").toPath(), new byte[8 << 20]);
		url = server().url() + "/files/big.bin";
		send(main.cwv, "FileDownloader", "downloadFile", url, new JSONObject());
		assertTrue(exec(main.cwv, "FileDownloader", "downloadInterupt", url).contains(", true, 1, [{}]"));
		File big = new File(app().getAppDir(), "big.bin");
		// After a second and a drain of the looper, no completion has reached the page and the
		// partial file is gone.
		Thread.sleep(1000);
		waitFor(() -> true);
		assertFalse(lastScript(main.cwv).contains("\"status\":100"));
		assertFalse(big.exists());
	}

	@Test
	public void talkSendsTheMicrophoneUntilStopped() throws Exception {
		MainActivity main = mainActivity();
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Each read waits 50 ms and fills the buffer with 0xFB, which gives a steady microphone
		// signal that can be recognized in the uploads.
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				Arrays.fill(audioData, offset, offset + size, (byte) 0xFB);
				return size;
			}
		};
		AudioRecord[] mic = new AudioRecord[1];
		// The provider keeps the AudioRecord it serves, so the test can later check that it was
		// released.
		ShadowAudioRecord.setSourceProvider(record -> {
			mic[0] = record;
			return source;
		});
		exec(main.cwv, "VideoTalkHelper", "liveqing_init", server().url() + "/talk?id=7", "u", "p");
		assertTrue(exec(main.cwv, "VideoTalkHelper", "liveqing_start").contains(", true, 1, [{}]"));
		// Removes everything up to "audio=" and from "&_=" on, which leaves the encoded audio
		// parameter of the first matching request.
		String audio = awaitRecorded("/talk?id=7&audio=").replaceAll(".*audio=|&_=.*", "");
		byte[] pcm = new byte[AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)];
		Arrays.fill(pcm, (byte) 0xFB);
		// One request carries exactly one minimum-size buffer of 8 kHz mono 16-bit PCM,
		// Base64-encoded and then URL-encoded.
		assertArrayEquals(pcm, Base64.getDecoder().decode(URLDecoder.decode(audio, "UTF-8")));
		exec(main.cwv, "VideoTalkHelper", "liveqing_stop");
		// The first pause lets requests already in flight arrive; the count must then stay the
		// same over the next 500 ms.
		Thread.sleep(500);
		long sent = audioRequests();
		Thread.sleep(500);
		assertEquals(sent, audioRequests());
		exec(main.cwv, "VideoTalkHelper", "liveqing_start");
		// Destroying right after a restart must still release the recorder, which shows as
		// STATE_UNINITIALIZED.
		exec(main.cwv, "VideoTalkHelper", "liveqing_destroy");
		waitFor(() -> mic[0].getState() == AudioRecord.STATE_UNINITIALIZED);
	}

	@Test
	public void talkWithoutMicrophonePermissionFails() {
		MainActivity main = mainActivity();
		// Without RECORD_AUDIO granted, init fails at once and asks for that permission.
		assertTrue(exec(main.cwv, "VideoTalkHelper", "liveqing_init", server().url() + "/talk?id=8", "u", "p")
				.contains(", false, 5, [\"需要授权麦克风权限，请授权后重试！\"]"));
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
	}

	private static void androidId(String id) {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	private static String deviceNo(MainActivity main) throws Exception {
		String script = exec(main.cwv, "DeviceNoFetcher", "getDeviceNo");
		// Parses the JSON object between the first '[' and the last ']' of the callback script.
		return new JSONObject(script.substring(script.indexOf('[') + 1, script.lastIndexOf(']'))).getString("deviceNo");
	}

	private static long audioRequests() {
		return server().recorded().stream().filter(uri -> uri.contains("audio=")).count();
	}
}
