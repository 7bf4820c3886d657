/*
 * Checks that KSClientBigfile and KSServerBigfile, built from the same Base64 text of 104 random
 * bytes, decrypt each other's encrypted files byte for byte. It also checks that one flipped bit
 * in an encrypted file makes decryption throw KSException.
 */
package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BigfileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clientAndServerOpenEachOthersFiles() throws Exception {
		byte[] key = KSBase64.encode(new KSRand().getRandByte(104));
		KSClientBigfile client = new KSClientBigfile(key);
		KSServerBigfile server = new KSServerBigfile(key);
		// A 3-byte and a 100-byte file are each round-tripped, and the second direction overwrites
		// the enc and out files of the first.
		for (int size : new int[] { 3, 100 }) {
			byte[] data = new KSRand().getRandByte(size);
			File in = tmp.newFile(), enc = tmp.newFile(), out = tmp.newFile();
			Files.write(in.toPath(), data);

			client.encryptBig(in.getPath(), enc.getPath());
			server.decryptBig(enc.getPath(), out.getPath());
			assertArrayEquals(data, Files.readAllBytes(out.toPath()));

			server.encryptBig(in.getPath(), enc.getPath());
			client.decryptBig(enc.getPath(), out.getPath());
			assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		}
	}

	@Test(expected = KSException.class)
	public void tamperedFileIsRefused() throws Exception {
		byte[] key = KSBase64.encode(new KSRand().getRandByte(104));
		File in = tmp.newFile(), enc = tmp.newFile();
		Files.write(in.toPath(), "some file content".getBytes());
		new KSClientBigfile(key).encryptBig(in.getPath(), enc.getPath());
		try (RandomAccessFile f = new RandomAccessFile(enc, "rw")) {
			// Flips the lowest bit of the byte at offset 20 in place, so the file keeps its
			// length.
			f.seek(20);
			int b = f.read();
			f.seek(20);
			f.write(b ^ 1);
		}
		new KSServerBigfile(key).decryptBig(enc.getPath(), tmp.newFile().getPath());
	}
}
