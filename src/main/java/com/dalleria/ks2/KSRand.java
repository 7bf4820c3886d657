/*
 * Produces byte strings in 20-byte chunks, each a digest over a 10-byte input built from the
 * sequence number and the clock, then _rand_key, then 20 fresh SecureRandom bytes. getRandByte
 * calls randEngine once per chunk and copies the result out of the shared _rand_value buffer.
 */
package com.dalleria.ks2;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Calendar;

public class KSRand implements Serializable {
	public short _rand_seq;
	public static boolean bDEBUG = false;
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	// key mixed into every digest
	public byte[] _rand_key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };

	/**
	 * Chunk size and length of _rand_value; getRandByte copies at most this many bytes after each
	 * randEngine call.
	 */
	public int RANDOMNUMBER = 20;

	public byte[] _rand_value;

	public KSRand() {
		_rand_value = new byte[RANDOMNUMBER];
		_rand_seq = 0;
	}
	public KSRand(short i) {
		_rand_value = new byte[RANDOMNUMBER];
		_rand_seq = i;
	}	
	public byte[] getRandByte(int len) {
		if(bDEBUG){
			byte[] randoms = new byte[len];
			for(int i = 0 ; i < len ; i++)      randoms[i] = 0x30;
			return randoms;
		}
		int pos = 0;
		byte randoms[] = new byte[len];

		// Whole chunks are taken while more than 20 bytes remain, and the tail takes the rest: len
		// 45 copies 20, 20, then 5; len 40 copies 20 here and 20 in the tail; len 0 returns an
		// empty array.
		while ((len - pos) > RANDOMNUMBER) {
			randEngine();
			System.arraycopy(_rand_value, 0, randoms, pos, RANDOMNUMBER);
			pos += RANDOMNUMBER;
		}

		if (len - pos > 0) {
			randEngine();
			System.arraycopy(_rand_value, 0, randoms, pos, len - pos);
		}
		return randoms;
	}

	void randEngine() {
		byte[] _rand_input;//temp byte array
		_rand_input = new byte[10];
		int pos = 0;

		// For Time
		Calendar cal = Calendar.getInstance();
		// Each nibble of _rand_seq becomes an ASCII hex digit: below 10 adds 0x30, otherwise 0x37,
		// so 0x01AF gives "01AF".
		_rand_input[0] = (byte)((_rand_seq >> 12) & 0x0f);
		_rand_input[1] = (byte)((_rand_seq >> 8) & 0x0f);
		_rand_input[2] = (byte)((_rand_seq >> 4) & 0x0f);
		_rand_input[3] = (byte)((_rand_seq) & 0x0f);

		_rand_input[0] += _rand_input[0] < 10 ? (byte) 0x30 : (byte) 0x37; 
		_rand_input[1] += _rand_input[1] < 10 ? (byte) 0x30 : (byte) 0x37; 
		_rand_input[2] += _rand_input[2] < 10 ? (byte) 0x30 : (byte) 0x37; 
		_rand_input[3] += _rand_input[3] < 10 ? (byte) 0x30 : (byte) 0x37; 
		
		pos = 4;
		_rand_input[pos++] = (byte) cal.get(Calendar.MILLISECOND);
		_rand_input[pos++] = (byte) cal.get(Calendar.MONTH);
		_rand_input[pos++] = (byte) cal.get(Calendar.DAY_OF_MONTH);
		_rand_input[pos++] = (byte) cal.get(Calendar.HOUR);
		_rand_input[pos++] = (byte) cal.get(Calendar.MINUTE);
		_rand_input[pos++] = (byte) cal.get(Calendar.SECOND);

		KSSha1 digest = new KSSha1();
		digest.update(_rand_input, 0, _rand_input.length);
		digest.update(_rand_key, 0, _rand_key.length);
		byte[] _rand_seed = new byte[RANDOMNUMBER];
		// New SecureRandom bytes on every call make each digest differ even when the clock and
		// sequence repeat.
		SECURE_RANDOM.nextBytes(_rand_seed);
		digest.update(_rand_seed, 0, _rand_seed.length);
		digest.doFinal(_rand_value, 0);
	}

	/**
	 * Packs the low 32 bits big-endian and drops higher bits: 0x100000102 gives 00 00 01 02.
	 */
	byte[] toBytes(long time) {
		byte[] result = new byte[4];

		result[0] = (byte) (time >> 24);
		result[1] = (byte) (time >> 16);
		result[2] = (byte) (time >> 8);
		result[3] = (byte) (time);

		return result;
	}

}
