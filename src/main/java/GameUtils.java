/*
 * Static helpers for copying arrays, an integer square root, and loading data from bundled
 * resources and the record store. readTextResource reads one line of a text resource, by default
 * /text.txt. splitTextLines and parseIntRecords build on it: they cut that line with
 * BitmapFont.wrapText, and parseIntRecords also parses each piece as an int.
 * loadLengthPrefixedResource and loadResourceBytes read binary resources, with readInto and
 * readFully filling buffers from a stream. loadRecordBytes and saveRecord read and write the first
 * record of a named record store, and most of these methods catch every exception and return null,
 * an empty array or 0 instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
	/**
	 * Returns a new array of length count holding the first elements of the source; if the source
	 * is shorter the rest stay false, and if it is longer it is cut.
	 */
	public static final boolean[] copyBooleans(boolean[] array, int count)
	{
		boolean[] result = new boolean[count];
		System.arraycopy(array, 0, result, 0, Math.min(array.length, count));
		return result;
	}

	public static final long[] copyLongs(long[] array, int count)
	{
		long[] result = new long[count];
		System.arraycopy(array, 0, result, 0, Math.min(array.length, count));
		return result;
	}

	public static final char[] copyChars(char[] array, int count)
	{
		char[] result = new char[count];
		System.arraycopy(array, 0, result, 0, Math.min(array.length, count));
		return result;
	}

	/**
	 * Bit-by-bit integer square root: each step tries the next root bit and subtracts trial from
	 * remainder when it fits. For arg 100, every trial fails until 64 fits (remainder 36, root
	 * 64), then 36 fits at root 16 (remainder 0, root 20), and the last step halves root to 10. A
	 * negative argument returns 0, since no trial can fit.
	 */
	public static final long sqrt(long arg)
	{
		long root = 0;
		long shift = 0;
		long remainder = arg;
		long trial;

		// Scale the value down into 32 bits; the root is shifted back by the same count at the end
		while (remainder > 4294967296L)
		{
			// Each division by 4 halves the root, so the low bits of a large argument are lost and
			// the result is a multiple of 2 to the power shift.
			remainder >>= 2;
			shift++;
		}

		// Bit-by-bit square root, two bits of the argument per step
		trial = root + 0x40000000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x40000000L;
		}

		trial = root + 0x10000000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x10000000L;
		}

		trial = root + 0x4000000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x4000000L;
		}

		trial = root + 0x1000000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x1000000L;
		}

		trial = root + 0x400000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x400000L;
		}

		trial = root + 0x100000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x100000L;
		}

		trial = root + 0x40000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x40000L;
		}

		trial = root + 0x10000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x10000L;
		}

		trial = root + 0x4000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x4000L;
		}

		trial = root + 0x1000L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x1000L;
		}

		trial = root + 0x400L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x400L;
		}

		trial = root + 0x100L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x100L;
		}

		trial = root + 0x40L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x40L;
		}

		trial = root + 0x10L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x10L;
		}

		trial = root + 0x4L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x4L;
		}

		trial = root + 0x1L;
		root >>= 1;
		if (trial <= remainder)
		{
			remainder -= trial;
			root |= 0x1L;
		}

		return root << (int)shift;
	}
	
	/**
	 * Any parse failure, including null input, gives 0, so unparsable text cannot be told apart
	 * from a real 0.
	 */
	public static final int parseIntOrZero(String str)
	{
		try
		{
			return Integer.parseInt(str);
		}		
		catch (Exception e)
		{
			return 0;	
		}
	}
	
	public static final byte[] loadResourceBytes(String path)
	{
		try
		{
			// Reads 32000-byte chunks into a growing stream until read returns -1; if the resource
			// is missing, the wrapped stream is null, the first read throws and the method returns
			// null.
			byte[] buf = new byte[32000];
			DataInputStream dis = new DataInputStream(buf.getClass().getResourceAsStream(path));
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteStream);
			int cnt = dis.read(buf);
			
			while (cnt >= 0)
			{
				dos.write(buf, 0, cnt);
				cnt = dis.read(buf);
			}
			
			byte[] data = byteStream.toByteArray();
			dis.close();
			dos.close();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The resource is a run of entries, each a two-byte big-endian length followed by that many
	 * bytes. The loop skips indexInFile entries and returns the next one. For index 1 it reads
	 * length 0, skips those bytes, reads length 1 and stops, so data gets that length; index 0 or
	 * below returns the first entry.
	 */
	public static final byte[] loadLengthPrefixedResource(String path, int indexInFile)
	{		
		byte[] data;
		InputStream inputStream;
		int firstIndex;
		int bytesRead;
		
		try
		{
			inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
			
			do
			{
				bytesRead = (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
				
				if (indexInFile > 0)
				{
					readInto(inputStream, new byte[bytesRead]);
				}	
			
				firstIndex= indexInFile;
				indexInFile--;
			}
			while (firstIndex > 0);
			
			data = new byte[bytesRead];
			readInto(inputStream, data);
			inputStream.close();
		}
		catch (Exception e)
		{
			data = null;
		}
		
		return data;
	}

	public static final byte[] loadRecordBytes(String recordStoreName)
	{
		// Starts empty, so a missing store, a store with no records or any error all give a
		// zero-length array rather than null.
		byte[] data = new byte[0];
		
		try
		{
			// With false the store is not created when missing; the open then throws and the
			// exception is caught.
			RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			
			try
			{
				if (records.hasNextElement())
				{	
					data = store.getRecord(records.nextRecordId());
				}
			}
			finally
			{
				// Runs even when getRecord throws, so the enumeration and the store are always
				// released.
				records.destroy();
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
		
		return data;
	}
	
	/**
	 * Pieces of the text line that are not integers become 0.
	 */
	public static final int[] parseIntRecords(int recordIndex, BitmapFont numberFont)
	{
		String[] valueStrings = splitTextLines(recordIndex, numberFont);
		int[] values = new int[valueStrings.length];
		
		for (int i = 0; i < values.length; i++)
		{
			values[i] = parseIntOrZero(valueStrings[i]);
		}
		
		return values;
	}
	
	public static final int[] loadIntRecords(int recordIndex)
	{
		return parseIntRecords(recordIndex, null);
	}

	public static final void readFully(InputStream inputStream, byte[] data, int offset, int maxBytes)
	{
		try
		{
			int cnt;

			do
			{
				// Loops because read may return fewer bytes than asked. It stops on -1 or a full
				// buffer, and an exception leaves the buffer partly filled with no sign to the
				// caller.
				cnt = inputStream.read(data, offset, maxBytes);
				offset += cnt;
				maxBytes -= cnt;
			}
			while (cnt != -1 && maxBytes > 0);
		}
		catch (Exception ex)
		{
		}
	}

	public static final void readInto(InputStream inputStream, byte[] data)
	{
		readFully(inputStream, data, 0, data.length);
	}

	public static final String readTextResource(String path, int lineNumber)
	{
		int c;
		char c2;
		InputStream inputStream;
		String str;
		
		try
		{
			str = "";
			
			if (path == null) 
			{
				path = "/text.txt";
			}
			
			inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
			c = inputStream.read();
		
			while (c >= 0)
			{
				c2 = (char)c;
		
				// A negative lineNumber keeps the whole resource, '\n' and '\r' included.
				if (lineNumber < 0)
				{
					str = str + c2;
				}
				else if (c2 == '\n')
				{
					if (--lineNumber < 0)
					{
						break;
					}
				}
				else if (lineNumber == 0 && c2 != '\r')
				{
					str = str + c2;
				}
		
				c = inputStream.read();
			}
		
			inputStream.close();
		}		
		catch (Exception e)
		{
			str = null;
		} 
		
		return str;
	}
	
	public static final String readTextLine(int lineNumber)
	{
		return readTextResource(null, lineNumber);
	}
	
	public static final String[] splitTextLines(int recordIndex, BitmapFont font)
	{
		// Even without a font, wrapText splits at '|' and '\n' and takes at most 25 characters per
		// piece.
		return BitmapFont.wrapText(readTextLine(recordIndex), 256, false, font);
	}
	
	public static final String[] loadSplitText(int recordIndex)
	{
		return splitTextLines(recordIndex, null);
	}

	/**
	 * Any exception is caught, so the caller gets no sign of whether the save happened.
	 */
	public static final void saveRecord(String recordStoreName, byte[] buffer)
	{
		try
		{
			// the old record is written over, so that a failed write keeps it
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				// the store's one record, added first, has the id 1
				store.setRecord(1, buffer, 0, buffer.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
